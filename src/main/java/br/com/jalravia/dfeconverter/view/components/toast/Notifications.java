/*
 * Singleton toast service. show may be called from any thread and posts abrir to the Event
 * Dispatch Thread. There it builds an always-on-top window holding a tinted label and a border in
 * the same color, 20 px from the bottom-right of the usable screen area, and a one-shot timer
 * disposes it after 3.5 s. Each toast is its own window at that same spot, so toasts shown
 * together overlap.
 */
package br.com.jalravia.dfeconverter.view.components.toast;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Short-lived toasts near the bottom-right corner of the screen; each closes by itself.
 */
public class Notifications {

	public enum Type {
		/**
		 * Each type names a FlatLaf UI color key; a theme without the key leaves the label's
		 * default color.
		 */
		INFO("Info"), SUCCESS("Success"), WARNING("Warn"), ERROR("Danger");

		private final String corUI;

		Type(String corUI) {
			this.corUI = corUI;
		}
	}

	private static final int DURACAO_MS = 3500;
	private static Notifications instance;

	/**
	 * Synchronized, so concurrent first calls create a single instance.
	 */
	public static synchronized Notifications getInstance() {
		if (instance == null) {
			instance = new Notifications();
		}
		return instance;
	}

	/**
	 * Safe from any thread: the window is built on the Event Dispatch Thread.
	 */
	public void show(Type type, String message) {
		SwingUtilities.invokeLater(() -> abrir(type, message));
	}

	private void abrir(Type type, String message) {
		JWindow janela = new JWindow();
		janela.setAlwaysOnTop(true);
		JLabel texto = new JLabel(message);
		texto.setForeground(FlatUIUtils.getUIColor(type.corUI, texto.getForeground()));
		JPanel painel = new JPanel(new BorderLayout());
		painel.putClientProperty(FlatClientProperties.STYLE_CLASS, "surface-overlay");
		painel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createLineBorder(texto.getForeground()),
				BorderFactory.createEmptyBorder(10, 14, 10, 14)));
		painel.add(texto, BorderLayout.CENTER);
		janela.setContentPane(painel);
		janela.pack();
		// The maximum window bounds leave out areas such as the taskbar.
		Rectangle tela = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		janela.setLocation(tela.x + tela.width - janela.getWidth() - 20, tela.y + tela.height - janela.getHeight() - 20);
		janela.setVisible(true);
		// The Swing Timer fires on the Event Dispatch Thread, so dispose runs there;
		// setRepeats(false) makes it fire once.
		Timer fechar = new Timer(DURACAO_MS, e -> janela.dispose());
		fechar.setRepeats(false);
		fechar.start();
	}
}
