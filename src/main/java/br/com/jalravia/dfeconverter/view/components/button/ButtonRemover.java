/*
 * Button labelled "Remover" with the remove icon and "warn" style, its width held between 140 and
 * 145 at a fixed 35 height instead of the base 130 to 135 range.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButtonRemover extends Button {

    private static final Logger log = LoggerFactory.getLogger(ButtonRemover.class);

    public ButtonRemover() {
        super("Remover");
        // Preferred equals minimum, so a layout that honours these sizes can only stretch it by 5
        // pixels.
        super.setPreferredSize(new Dimension(140, 35));
        super.setMinimumSize(new Dimension(140, 35));
        super.setMaximumSize(new Dimension(145, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "warn");
        super.setSvgIconPath("icons/remove.svg");
    }

}
