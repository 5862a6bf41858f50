/*
 * Unchecked exception holding just a message text; no cause is kept.
 */
package br.com.jalravia.dfeconverter.exception;

public class InternalServerErrorException extends RuntimeException {

    public InternalServerErrorException(String message) {
        super(message);
    }
}
