/*
 * Label whose text is the status description and whose foreground is the FlatLaf UI color for the
 * status group. When the theme lacks that key, the current foreground stays.
 */
package br.com.jalravia.dfeconverter.view.components.label;

import br.com.jalravia.dfeconverter.model.enums.StatusEvento;

import com.formdev.flatlaf.ui.FlatUIUtils;

import javax.swing.JLabel;

/**
 * Shows an event status by its description, in a color per status.
 */
public class LabelStatus extends JLabel {

	public LabelStatus() {
	}

	public LabelStatus(StatusEvento status) {
		setStatus(status);
	}

	public void setStatus(StatusEvento status) {
		// Null clears the text but leaves the last color set.
		if (status == null) {
			setText("");
			return;
		}
		setText(status.getDescricao());
		String chave = switch (status) {
			case ERRO, ERRO_AO_PROCESSAR_PASTA -> "Danger";
			case SUCESSO -> "Success";
			case IGNORADO, JA_IMPORTADO, NENHUM_ARQUIVO_ENCONTRADO -> "Warn";
			default -> "Info";
		};
		setForeground(FlatUIUtils.getUIColor(chave, getForeground()));
	}
}
