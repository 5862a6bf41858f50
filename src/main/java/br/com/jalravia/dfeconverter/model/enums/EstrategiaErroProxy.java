/*
 * Enumerates three ways of handling a proxy error, each identified by a Portuguese label that
 * getValue returns and fromDescricao maps back to its constant.
 */
package br.com.jalravia.dfeconverter.model.enums;

import java.util.Arrays;

public enum EstrategiaErroProxy implements GenericEnum {
    IGNORAR("Ignorar e seguir com arquivo original"),
    RETORNAR_ERRO("Retornar erro via API"),
    SALVAR_ERRO_E_SEGUIR("Salvar em pasta de erros e seguir com arquivo original");

    private final String descricao;

    @Override
    public String getValue() {
        return descricao;
    }

    /**
     * Matches the label exactly and case-sensitively, and falls back to IGNORAR rather than
     * throwing: "Retornar erro via API" gives RETORNAR_ERRO, while "retornar erro via api", an
     * unknown label or null all give IGNORAR.
     */
    public static EstrategiaErroProxy fromDescricao(String descricao){
        return  Arrays.stream(EstrategiaErroProxy.values())
                .filter(e -> e.getValue().equals(descricao))
                .findFirst()
                .orElse(IGNORAR);
    }

    public String getDescricao() {
        return descricao;
    }

    EstrategiaErroProxy(final String descricao) {
        this.descricao = descricao;
    }
}
