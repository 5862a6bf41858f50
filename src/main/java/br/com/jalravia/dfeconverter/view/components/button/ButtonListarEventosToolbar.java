/*
 * Toolbar button labelled "Eventos" with the view-list icon, sized 40x40 preferred and 35x35
 * minimum, with focus turned off.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import com.formdev.flatlaf.FlatClientProperties;

import java.awt.Dimension;

import javax.swing.SwingConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ButtonListarEventosToolbar extends Button {

    private static final Logger log = LoggerFactory.getLogger(ButtonListarEventosToolbar.class);

    public ButtonListarEventosToolbar() {
        super("Eventos");
        super.setPreferredSize(new Dimension(40, 40));
        super.setMinimumSize(new Dimension(35, 35));
        super.setMaximumSize(new Dimension(40, 40));
        super.setFocusable(false);
        // Centring horizontally and placing the text at the bottom puts the label under the icon
        // instead of beside it.
        super.setHorizontalTextPosition(SwingConstants.CENTER);
        super.setVerticalTextPosition(SwingConstants.BOTTOM);
        // The style class together with the toolbar button type makes FlatLaf paint it as a flat
        // toolbar button with the rounded-lg theme style.
        super.putClientProperty(FlatClientProperties.STYLE_CLASS, "toolbar rounded-lg");
        super.putClientProperty(FlatClientProperties.BUTTON_TYPE, FlatClientProperties.BUTTON_TYPE_TOOLBAR_BUTTON);
        super.setSvgIconPath("icons/view_list.svg");
    }

}
