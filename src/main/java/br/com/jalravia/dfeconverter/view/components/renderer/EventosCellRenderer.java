/*
 * Table renderer that colors a status cell by comparing its value with the StatusEvento
 * descriptions and puts the full text in a tooltip.
 */
package br.com.jalravia.dfeconverter.view.components.renderer;

import br.com.jalravia.dfeconverter.model.enums.StatusEvento;

import com.formdev.flatlaf.ui.FlatUIUtils;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Event rows: the status text in the color of its outcome (errors Danger, success Success).
 */
public class EventosCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setToolTipText(value == null ? null : value.toString());
		// Selected cells keep the selection colors set by super.
		if (!isSelected) {
			// The component is reused for every cell, so the color is reset first; otherwise an
			// error cell's color would carry over to the cells after it.
			c.setForeground(table.getForeground());
			// equals compares the description with the cell value, so only a value equal to that
			// description matches.
			if (StatusEvento.ERRO.getDescricao().equals(value)
					|| StatusEvento.ERRO_AO_PROCESSAR_PASTA.getDescricao().equals(value)) {
				c.setForeground(FlatUIUtils.getUIColor("Danger", table.getForeground()));
			} else if (StatusEvento.SUCESSO.getDescricao().equals(value)) {
				c.setForeground(FlatUIUtils.getUIColor("Success", table.getForeground()));
			}
		}
		return c;
	}
}
