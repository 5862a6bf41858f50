/*
 * Button labelled "Fechar" with the close icon and "danger" style, its width held between 140 and
 * 145 at a fixed 35 height instead of the base 130 to 135 range.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButtonFechar extends Button {

    private static final Logger log = LoggerFactory.getLogger(ButtonFechar.class);

    public ButtonFechar() {
        super("Fechar");
        // Preferred equals minimum, so a layout that honours these sizes can only stretch it by 5
        // pixels.
        super.setPreferredSize(new Dimension(140, 35));
        super.setMinimumSize(new Dimension(140, 35));
        super.setMaximumSize(new Dimension(145, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "danger");
        super.setSvgIconPath("icons/close.svg");
    }

}
