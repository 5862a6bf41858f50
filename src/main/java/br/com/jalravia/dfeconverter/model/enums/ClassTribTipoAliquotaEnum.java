/*
 * Lists five kinds of rate setting, each with a Portuguese display label that getValue and
 * getDescricao both return unchanged, so either accessor gives the same text.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum ClassTribTipoAliquotaEnum implements GenericEnum {
    PADRAO("Padrão"),
    UNIFORME_NACIONAL("Uniforme nacional (referência)"),
    UNIFORME_SETORIAL("Uniforme setorial"),
    FIXA("Fixa"),
    SEM_ALIQUOTA("Sem alíquota");

    private final String descricao;

    @Override
    public String getValue() {
        return descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    ClassTribTipoAliquotaEnum(final String descricao) {
        this.descricao = descricao;
    }
}
