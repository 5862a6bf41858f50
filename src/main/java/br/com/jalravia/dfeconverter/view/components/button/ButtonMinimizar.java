/*
 * Icon-only toolbar button showing the pip icon, sized 40x40 preferred and 35x35 minimum, with
 * focus turned off so clicking it leaves keyboard focus where it was.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButtonMinimizar extends Button {

    private static final Logger log = LoggerFactory.getLogger(ButtonMinimizar.class);

    public ButtonMinimizar() {
        // A null label gives no text, and the base constructor builds no icon here because the SVG
        // path is still unset.
        super(null);
        super.setPreferredSize(new Dimension(40, 40));
        super.setMinimumSize(new Dimension(35, 35));
        super.setMaximumSize(new Dimension(40, 40));
        super.setFocusable(false);
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "toolbar rounded");
        super.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_TOOLBAR_BUTTON);
        // Renders the icon at once, tinted with the current foreground colour at scale 1.0.
        super.setSvgIconPath("icons/pip.svg");
    }

}
