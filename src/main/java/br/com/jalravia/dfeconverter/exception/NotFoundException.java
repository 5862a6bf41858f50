/*
 * Unchecked exception whose only state is the message it is given.
 */
package br.com.jalravia.dfeconverter.exception;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
