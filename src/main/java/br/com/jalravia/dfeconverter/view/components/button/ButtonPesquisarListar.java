/*
 * Icon-only 40x35 button with the manage-search icon and "primary-svg" style; the implicit base
 * constructor leaves it without text.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

public class ButtonPesquisarListar extends Button {

    public ButtonPesquisarListar() {
        super.setPreferredSize(new Dimension(40, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "primary-svg");
        super.setSvgIconPath("icons/manage_search.svg");
    }

}
