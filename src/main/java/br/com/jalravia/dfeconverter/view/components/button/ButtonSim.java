/*
 * Button labelled "Sim" with the check icon and "success-svg" style, at the base 135x35 preferred
 * size.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

public class ButtonSim extends Button {

    public ButtonSim() {
        super("Sim");
        super.setPreferredSize(new Dimension(135, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "success-svg");
        super.setSvgIconPath("icons/check.svg");
    }

}
