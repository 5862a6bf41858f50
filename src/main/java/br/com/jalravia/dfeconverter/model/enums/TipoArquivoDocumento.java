/*
 * Lists three document file kinds, two XML-based and one ZIP.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum TipoArquivoDocumento {
    XML,
    XML_TOTVS,
    ZIP
}
