/*
 * Unchecked exception that carries only its message, without any cause.
 */
package br.com.jalravia.dfeconverter.exception;

public class NegocioException extends RuntimeException {

    public NegocioException(String message) {
        super(message);
    }
}
