/*
 * Button labelled "Salvar" with the save icon and "success" style, at the base 135x35 preferred
 * size.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

public class ButtonSalvar extends Button {

    public ButtonSalvar() {
        super("Salvar");
        super.setPreferredSize(new Dimension(135, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "success");
        super.setSvgIconPath("icons/save.svg");
    }

}
