/*
 * Primary-styled 135x35 text button with no icon, labelled either "Primary" or the given text.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

public class ButtonPrimary extends Button {

    public ButtonPrimary() {
        super("Primary");
        super.setPreferredSize(new Dimension(135, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "primary");
        // An empty path is treated like null by the icon logic, which returns without setting an
        // icon, so the button shows text only.
        super.setSvgIconPath("");
    }

    public ButtonPrimary(String texto) {
        super(texto);
        super.setPreferredSize(new Dimension(135, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "primary");
        super.setSvgIconPath("");
    }

}
