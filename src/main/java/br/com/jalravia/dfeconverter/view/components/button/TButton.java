/*
 * Plain JButton with a hand cursor and an 80x30 preferred size; it does not extend Button, so it
 * has neither SVG icon support nor the custom font.
 */
package br.com.jalravia.dfeconverter.view.components.button;

import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.JButton;

/**
 * Botão customizado padrão do sistema.
 */
public class TButton extends JButton {

    public TButton() {
        // Delegating with null sends both constructors through one setup path.
        this(null);
    }
    public TButton(String text) {
        super(text);
        super.setCursor(new Cursor(Cursor.HAND_CURSOR));
        super.setPreferredSize(new Dimension(80, 30));
    }
}
