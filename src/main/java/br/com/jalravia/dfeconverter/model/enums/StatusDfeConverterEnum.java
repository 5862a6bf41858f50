/*
 * Lists four result statuses with upper-case labels; IGNORADO_CONTEM_TAGS_RT is the only constant
 * whose label differs from its own name.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum StatusDfeConverterEnum implements GenericEnum {
    SUCESSO("SUCESSO"),
    ERRO("ERRO"),
    IGNORADO("IGNORADO"),
    IGNORADO_CONTEM_TAGS_RT("IGNORADO - CONTÉM TAG'S RT");

    private final String descricao;

    @Override
    public String getValue() { return descricao; }

    public String getDescricao() {
        return descricao;
    }

    StatusDfeConverterEnum(final String descricao) {
        this.descricao = descricao;
    }
}
