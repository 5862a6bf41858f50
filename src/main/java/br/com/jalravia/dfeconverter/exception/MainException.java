/*
 * Unchecked general error that GlobalExceptionFilter maps to HTTP 400.
 */
package br.com.jalravia.dfeconverter.exception;

public class MainException extends RuntimeException {

    public MainException(String message, Throwable cause) {
        super(message, cause);
    }

    public MainException(String message) {
        // No cause and no stack trace are recorded; the third constructor lets callers choose.
        super(message, null, true, false);
    }

    public MainException(String message, Throwable cause, boolean writableStackTrace) {
        super(message, cause, true, writableStackTrace);
    }
}
