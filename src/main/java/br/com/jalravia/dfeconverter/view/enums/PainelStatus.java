/*
 * Three panel states, each returning its lower-case name from getTipo; for example, CARREGANDO
 * gives "carregando".
 */
package br.com.jalravia.dfeconverter.view.enums;

public enum PainelStatus {
    PENDENTE("pendente"),
    CARREGANDO("carregando"),
    FINALIZADO("finalizado");

    private final String tipo;

    PainelStatus(final String tipo) {
        this.tipo = tipo;
    }

    public String getTipo() {
        return tipo;
    }
}
