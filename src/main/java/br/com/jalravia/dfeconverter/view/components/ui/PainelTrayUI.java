package br.com.jalravia.dfeconverter.view.components.ui;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicPanelUI;

/**
 * The tray panel's background: a rounded rectangle in the theme's panel color, with a line in
 * the theme's border color.
 */
public class PainelTrayUI extends BasicPanelUI {

	static final int ARCO = 20;

	@Override
	public void installUI(JComponent c) {
		super.installUI(c);
		c.setOpaque(false);
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		Graphics2D g2 = (Graphics2D) g.create();
		FlatUIUtils.setRenderingHints(g2);
		g2.setColor(UIManager.getColor("Panel.background"));
		g2.fillRoundRect(0, 0, c.getWidth(), c.getHeight(), ARCO, ARCO);
		g2.setColor(FlatUIUtils.getUIColor("Component.borderColor", c.getForeground()));
		g2.drawRoundRect(0, 0, c.getWidth() - 1, c.getHeight() - 1, ARCO, ARCO);
		g2.dispose();
	}
}
