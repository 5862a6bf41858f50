/*
 * Maps four document types to hyphenated display names; descricao is public and is also returned
 * by its getter.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum TipoDocumento {
    NFE("NF-e"),
    NFCE("NFC-e"),
    CTE("CT-e"),
    NFSE("NFS-e");

    public final String descricao;

    public String getDescricao() {
        return descricao;
    }

    TipoDocumento(final String descricao) {
        this.descricao = descricao;
    }
}
