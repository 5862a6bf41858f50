/*
 * Detects which document kind an XML string holds by a plain substring search for an opening-tag
 * prefix, without parsing the XML.
 */
package br.com.jalravia.dfeconverter.model.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum TipoDocumentoImportar {
    INVALIDO("<invalido>"),
    NFE("<NFe"),
    NFSE("<NFSe"),
    NFE_EVENTO("<procEventoNFe"),
    CTE("<cteProc"),
    CTE_OS("<cteOSProc"),
    CTE_EVENTO("<procEventoCTe");

    private final String tagBusca;
    /**
     * Tests the constants in declaration order and returns the first whose prefix occurs anywhere
     * in the text. Blank input or no match gives INVALIDO. Text containing both "<NFe" and
     * "<cteProc" is reported as NFE, because NFE is declared first.
     */
    public static TipoDocumentoImportar fromXml(String xml) {
        if (StringUtils.isBlank(xml)) return TipoDocumentoImportar.INVALIDO;
        return Arrays.stream(values())
                .filter(tipoDocumentoImportar -> xml.contains(tipoDocumentoImportar.getTagBusca()))
                .findFirst()
                .orElse(TipoDocumentoImportar.INVALIDO);
    }

    /**
     * Returns every constant whose prefix occurs, in declaration order; for example, text holding
     * both "<NFe" and "<procEventoNFe" yields [NFE, NFE_EVENTO], and empty text yields an empty
     * list. Unlike fromXml, there is no blank check, so null input throws.
     */
    public static List<TipoDocumentoImportar> findAllFromXml(String xml) {
        return Arrays.stream(values())
                .filter(tipoDocumentoImportar -> xml.contains(tipoDocumentoImportar.getTagBusca()))
                .collect(Collectors.toList());
    }

    TipoDocumentoImportar(final String tagBusca) {
        this.tagBusca = tagBusca;
    }

    public String getTagBusca() {
        return tagBusca;
    }
}
