package br.com.jalravia.dfeconverter.view.components.renderer;

import java.awt.Component;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Proxy rule rows; the JSON path segments are shown joined by dots, as the rule is written.
 */
public class ProxyRuleCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
		Object texto = value instanceof List ? String.join(".", (List<String>) value) : value;
		return super.getTableCellRendererComponent(table, texto, isSelected, hasFocus, row, column);
	}
}
