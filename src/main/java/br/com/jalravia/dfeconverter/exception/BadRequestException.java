/*
 * Unchecked exception carrying only a message, with no cause attached.
 */
package br.com.jalravia.dfeconverter.exception;

public class BadRequestException extends RuntimeException {

    public BadRequestException(String message) {
        super(message);
    }
}
