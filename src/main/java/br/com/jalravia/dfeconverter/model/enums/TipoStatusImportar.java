/*
 * Lists three import outcomes, imported, already imported or ignored, with no labels attached.
 */
package br.com.jalravia.dfeconverter.model.enums;

public enum TipoStatusImportar {
    IMPORTADO,
    JA_IMPORTADO,
    IGNORADO
}
