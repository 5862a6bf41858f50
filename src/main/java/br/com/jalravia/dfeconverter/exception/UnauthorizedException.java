/*
 * Runtime exception built from a message alone; it keeps no cause.
 */
package br.com.jalravia.dfeconverter.exception;

public class UnauthorizedException extends RuntimeException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
