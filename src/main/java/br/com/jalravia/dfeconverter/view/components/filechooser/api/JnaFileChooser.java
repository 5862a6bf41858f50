package br.com.jalravia.dfeconverter.view.components.filechooser.api;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Folder and file chooser. No native dialog library is on the classpath, so Swing's
 * JFileChooser does the work.
 */
public class JnaFileChooser {

	public enum Mode {
		Directories(JFileChooser.DIRECTORIES_ONLY);

		private final int jFileChooserMode;

		Mode(final int jFileChooserMode) {
			this.jFileChooserMode = jFileChooserMode;
		}
	}

	private final JFileChooser chooser = new JFileChooser();

	public void setMode(final Mode mode) {
		chooser.setFileSelectionMode(mode.jFileChooserMode);
	}

	public void setCurrentDirectory(final String diretorio) {
		chooser.setCurrentDirectory(new File(diretorio));
	}

	/**
	 * True when the user confirmed a choice.
	 */
	public boolean showOpenDialog(final Window parent) {
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION;
	}

	public File getSelectedFile() {
		return chooser.getSelectedFile();
	}
}
