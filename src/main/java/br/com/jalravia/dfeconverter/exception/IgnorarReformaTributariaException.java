/*
 * Checked exception with a message and an optional cause, which GlobalExceptionFilter answers with
 * HTTP 400 and its message.
 */
package br.com.jalravia.dfeconverter.exception;

public class IgnorarReformaTributariaException extends Exception {

    public IgnorarReformaTributariaException(String message) {
        super(message);
    }

    public IgnorarReformaTributariaException(String message, Throwable cause) {
        super(message, cause);
    }
}
