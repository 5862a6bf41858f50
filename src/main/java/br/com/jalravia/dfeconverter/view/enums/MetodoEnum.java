/*
 * HTTP verbs POST, PATCH and PUT, each returning its own upper-case name from getTipo.
 */
package br.com.jalravia.dfeconverter.view.enums;

public enum MetodoEnum {
    POST("POST"),
    PATCH("PATCH"),
    PUT("PUT");

    private final String tipo;

    MetodoEnum(final String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }
}
