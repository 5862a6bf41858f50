package br.com.jalravia.dfeconverter.view.components.ui;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * The tray panel's action bar: its background with the bottom corners rounded like the panel.
 */
public class PainelTrayAcoesUI extends PainelTrayUI {

	@Override
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g.create();
		FlatUIUtils.setRenderingHints(g2);
		g2.setColor(c.getBackground());
		g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), ARCO, ARCO);
		// Square top corners: the bar meets the panel's body there.
		g2.fillRect(0, 0, c.getWidth(), ARCO);
		g2.dispose();
	}
}
