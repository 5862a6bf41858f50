/*
 * Enumerates eight event statuses, from listing files to success or error, each with a Portuguese
 * label.
 */
package br.com.jalravia.dfeconverter.model.enums;

import java.util.Arrays;

public enum StatusEvento {
    LISTANDO_ARQUIVOS("Listando arquivos"),
    ERRO_AO_PROCESSAR_PASTA("Erro ao processar pasta"),
    NENHUM_ARQUIVO_ENCONTRADO("Nenhum arquivo encontrado"),
    ARQUIVOS_ENCONTRADOS("Arquivos encontrados"),
    IGNORADO("Ignorado"),
    JA_IMPORTADO("Já Importado"),
    ERRO("Erro"),
    SUCESSO("Sucesso");
    ;

    private final String descricao;

    /**
     * Resolves a status by constant name or by label, both matched exactly, so "JA_IMPORTADO" and
     * "Já Importado" give the same constant; any other text, null included, throws
     * IllegalArgumentException.
     */
    public static StatusEvento get(final String status) {
        return Arrays.stream(StatusEvento.values())
                .filter(a -> a.name().equals(status) || a.getDescricao().equals(status))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("StatusEvento não encontrado"));
    }

    StatusEvento(final String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }
}
