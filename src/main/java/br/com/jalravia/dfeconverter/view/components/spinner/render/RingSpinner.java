/*
 * Draws a ring: a full track circle in the component's darkened background, under a round-capped
 * arc in its foreground color. Angles follow Arc2D, in degrees counterclockwise from three
 * o'clock.
 */
package br.com.jalravia.dfeconverter.view.components.spinner.render;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;

/**
 * Draws the spinner as a ring: a faint full circle with an arc in the foreground color.
 */
public class RingSpinner implements SpinnerRender {

	private static final float STROKE = 4f;

	@Override
	public boolean isDisplayStringAble() {
		return true;
	}

	@Override
	public boolean isPaintComplete() {
		return true;
	}

	@Override
	public void paintCompleteIndeterminate(Graphics2D g2D, Component c, Rectangle bounds, float percent, float angle,
			float strokeSize) {
		trilha(g2D, c, bounds, strokeSize);
		// The extent runs from 30 degrees at percent 0 to 270 at percent 1, so the arc never
		// vanishes or closes.
		arco(g2D, c, bounds, angle, 30 + percent * 240, strokeSize);
	}

	@Override
	public void paintIndeterminate(Graphics2D g2D, Component c, Rectangle bounds, float strokeSize) {
		// A full circle from the top, with no track under it.
		arco(g2D, c, bounds, 90, 360, strokeSize);
	}

	@Override
	public void paintDeterminate(Graphics2D g2D, Component c, Rectangle bounds, float percent) {
		trilha(g2D, c, bounds, STROKE);
		// It starts at twelve o'clock and a negative extent runs clockwise; 0.25 gives -90, a
		// quarter ring ending at three o'clock.
		arco(g2D, c, bounds, 90, -percent * 360, STROKE);
	}

	@Override
	public int getInsets() {
		// Matches the stroke width, so the stroke, which straddles the outline, stays inside the
		// area.
		return (int) STROKE;
	}

	private void trilha(Graphics2D g2D, Component c, Rectangle b, float stroke) {
		g2D.setColor(c.getBackground().darker());
		g2D.setStroke(new BasicStroke(stroke));
		g2D.draw(new Arc2D.Float(b.x, b.y, b.width, b.height, 0, 360, Arc2D.OPEN));
	}

	private void arco(Graphics2D g2D, Component c, Rectangle b, float inicio, float extensao, float stroke) {
		g2D.setColor(c.getForeground());
		g2D.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2D.draw(new Arc2D.Float(b.x, b.y, b.width, b.height, inicio, extensao, Arc2D.OPEN));
	}
}
