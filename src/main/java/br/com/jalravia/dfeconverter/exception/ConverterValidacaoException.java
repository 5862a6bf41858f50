/*
 * Unchecked validation error; the message-only constructor records no stack trace, keeping it
 * cheap to throw.
 */
package br.com.jalravia.dfeconverter.exception;

public class ConverterValidacaoException extends RuntimeException {

    public ConverterValidacaoException(String message) {
        super(message, null, true, false);
    }

    public ConverterValidacaoException(String message, Throwable cause) {
        super(message, cause);
    }
}
