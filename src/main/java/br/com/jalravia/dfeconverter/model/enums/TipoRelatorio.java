/*
 * Chooses the report scope, either only files that failed or every processed file, each with a
 * Portuguese description for display.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum TipoRelatorio {
    APENAS_ERROS("Apenas arquivos com erro"),
    COMPLETO("Todos os arquivos processados");

    private final String descricao;

    public String getDescricao() {
        return descricao;
    }

    TipoRelatorio(final String descricao) {
        this.descricao = descricao;
    }
}
