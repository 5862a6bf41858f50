/*
 * Primary-styled button labelled "Adicionar" with the add icon, widened to 145 pixels preferred
 * while keeping the inherited 35 pixel height.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

public class ButtonAdicionar extends Button {

    public ButtonAdicionar() {
        super("Adicionar");
        super.setPreferredSize(new Dimension(145, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "primary");
        super.setSvgIconPath("icons/add.svg");
    }

}
