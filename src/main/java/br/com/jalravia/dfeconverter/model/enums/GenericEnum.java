/*
 * Gives enums a common getValue accessor, so callers can read one string per constant.
 */
package br.com.jalravia.dfeconverter.model.enums;

public interface GenericEnum {
    String getValue();
}
