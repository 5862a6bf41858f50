/*
 * Progress bar that paints itself through a RingSpinner and never calls super's painting. A 15 ms
 * Swing timer, started and stopped by setIndeterminate, moves the rotation angle and a phase
 * value, then repaints. paintComponent turns the phase into an eased 0–1 value and passes it to
 * the render along with the angle. When determinate, the ring shows getPercentComplete.
 */
package br.com.jalravia.dfeconverter.view.components.spinner;

import br.com.jalravia.dfeconverter.view.components.spinner.render.RingSpinner;
import br.com.jalravia.dfeconverter.view.components.spinner.render.SpinnerRender;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A progress bar drawn as a spinner; when indeterminate the ring turns, its arc growing and
 * shrinking with an ease-in-out curve.
 */
public class SpinnerProgress extends JProgressBar {

	private final SpinnerRender render = new RingSpinner();
	/**
	 * About 66 ticks a second.
	 */
	private final Timer animacao = new Timer(15, e -> avancar());
	private float angulo;
	private float fase;

	public SpinnerProgress() {
		setOpaque(false);
		setBorderPainted(false);
		setPreferredSize(new Dimension(40, 40));
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		super.setIndeterminate(indeterminate);
		// updateUI in JProgressBar's constructor runs before the timer exists.
		if (animacao == null) {
			return;
		}
		if (indeterminate) {
			animacao.start();
		} else {
			animacao.stop();
		}
	}

	private void avancar() {
		// Minus 6 degrees a tick turns clockwise; % keeps the angle within (-360, 0].
		angulo = (angulo - 6) % 360;
		// The phase cycles from 0 to 2 over 200 ticks, about 3 s.
		fase = (fase + 0.01f) % 2f;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		FlatUIUtils.setRenderingHints(g2);
		int margem = render.getInsets();
		// A centered square, one margin in from each side; 40x40 with insets of 4 gives a 32 px
		// square at (4, 4).
		int lado = Math.min(getWidth(), getHeight()) - margem * 2;
		Rectangle area = new Rectangle((getWidth() - lado) / 2, (getHeight() - lado) / 2, lado, lado);
		if (isIndeterminate()) {
			// A triangle wave: phase 0.3 gives 0.3 and 1.4 gives 0.6, so the arc grows during the
			// first half of the cycle and shrinks during the second.
			float t = fase < 1 ? fase : 2 - fase;
			render.paintCompleteIndeterminate(g2, this, area, SpinnerUtils.easeInOutQuad(t), angulo, margem);
		} else {
			render.paintDeterminate(g2, this, area, (float) getPercentComplete());
		}
		g2.dispose();
	}
}
