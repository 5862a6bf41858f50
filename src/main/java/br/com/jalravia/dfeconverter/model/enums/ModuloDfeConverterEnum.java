/*
 * Names three operating modules (folders, proxy, API); getValue and getDescricao return the same
 * label, so either serves as display text.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum ModuloDfeConverterEnum implements GenericEnum {
    PASTAS("Pastas"),
    PROXY("Proxy"),
    API("API");

    private final String descricao;

    @Override
    public String getValue() { return descricao; }

    public String getDescricao() {
        return descricao;
    }

    ModuloDfeConverterEnum(final String descricao) {
        this.descricao = descricao;
    }

}
