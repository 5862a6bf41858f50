/*
 * Square 35x35 icon-only button with the info icon and "info" style; the implicit base constructor
 * leaves it without text.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

public class ButtonAjuda extends Button {

    public ButtonAjuda() {
        super.setPreferredSize(new Dimension(35, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "info");
        super.setSvgIconPath("icons/info.svg");
    }

}
