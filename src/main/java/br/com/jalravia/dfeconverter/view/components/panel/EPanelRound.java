/*
 * Non-opaque panel that paints its own background as a path with four independently sized corners.
 * It can then outline that background in the foreground color, either along the same path or as a
 * plain round rectangle with a single arc. Each setter stores its value and repaints. The shape is
 * drawn on a copy of the Graphics before super.paintComponent runs; with opacity off, super fills
 * no background over it.
 */
package br.com.jalravia.dfeconverter.view.components.panel;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Path2D;

import javax.swing.JPanel;

/**
 * Panel painted with its own radius on each corner and an optional border line.
 */
public class EPanelRound extends JPanel {

	private int roundTopLeft;
	private int roundTopRight;
	private int roundBottomLeft;
	private int roundBottomRight;
	private boolean borderLineShow;
	private boolean borderLineRounded;
	private int borderLineArc;

	public EPanelRound() {
		// With opacity on, Swing would fill the whole square bounds and hide the rounded corners.
		setOpaque(false);
	}

	public void setRoundTopLeft(int roundTopLeft) {
		this.roundTopLeft = roundTopLeft;
		repaint();
	}

	public void setRoundTopRight(int roundTopRight) {
		this.roundTopRight = roundTopRight;
		repaint();
	}

	public void setRoundBottomLeft(int roundBottomLeft) {
		this.roundBottomLeft = roundBottomLeft;
		repaint();
	}

	public void setRoundBottomRight(int roundBottomRight) {
		this.roundBottomRight = roundBottomRight;
		repaint();
	}

	public void setBorderLineShow(boolean borderLineShow) {
		this.borderLineShow = borderLineShow;
		repaint();
	}

	public void setBorderLineRounded(boolean borderLineRounded) {
		this.borderLineRounded = borderLineRounded;
		repaint();
	}

	public void setBorderLineArc(int borderLineArc) {
		this.borderLineArc = borderLineArc;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		// A copy, so the hints, color and stroke set here don't leak into super's painting or the
		// children; it is released at the end.
		Graphics2D g2 = (Graphics2D) g.create();
		FlatUIUtils.setRenderingHints(g2);
		g2.setColor(getBackground());
		g2.fill(forma(0, 0, getWidth(), getHeight()));
		if (borderLineShow) {
			g2.setColor(getForeground());
			g2.setStroke(new BasicStroke(1f));
			if (borderLineRounded) {
				// This mode ignores the four corner values and uses borderLineArc for every
				// corner.
				g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, borderLineArc, borderLineArc);
			} else {
				// The width and height are one less so the 1 px line stays inside the bounds.
				g2.draw(forma(0, 0, getWidth() - 1, getHeight() - 1));
			}
		}
		g2.dispose();
		super.paintComponent(g);
	}

	private Shape forma(int x, int y, int w, int h) {
		// Each corner value works as a diameter, capped at the shorter side and then halved. For
		// example, a value of 30 on a 100x20 panel gives min(30, 20) / 2 = 10 px of curve.
		int tl = Math.min(roundTopLeft, Math.min(w, h)) / 2;
		int tr = Math.min(roundTopRight, Math.min(w, h)) / 2;
		int bl = Math.min(roundBottomLeft, Math.min(w, h)) / 2;
		int br = Math.min(roundBottomRight, Math.min(w, h)) / 2;
		Path2D.Float p = new Path2D.Float();
		p.moveTo(x + tl, y);
		p.lineTo(x + w - tr, y);
		// A quadratic curve with the corner point as its control point gives a rounded corner.
		p.quadTo(x + w, y, x + w, y + tr);
		p.lineTo(x + w, y + h - br);
		p.quadTo(x + w, y + h, x + w - br, y + h);
		p.lineTo(x + bl, y + h);
		p.quadTo(x, y + h, x, y + h - bl);
		p.lineTo(x, y + tl);
		p.quadTo(x, y, x + tl, y);
		p.closePath();
		return p;
	}
}
