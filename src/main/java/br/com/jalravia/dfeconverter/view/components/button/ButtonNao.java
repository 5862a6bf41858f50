/*
 * Button labelled "Fechar" with the close icon and "danger-svg" style, its width held between 140
 * and 145 at a fixed 35 height.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButtonNao extends Button {

    private static final Logger log = LoggerFactory.getLogger(ButtonNao.class);

    public ButtonNao() {
        super("Fechar");
        // Preferred equals minimum, so a layout that honours these sizes can only stretch it by 5
        // pixels.
        super.setPreferredSize(new Dimension(140, 35));
        super.setMinimumSize(new Dimension(140, 35));
        super.setMaximumSize(new Dimension(145, 35));
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "danger-svg");
        super.setSvgIconPath("icons/close.svg");
    }

}
