/*
 * Remembers preferred widths by header text and applies them to every column whose header, through
 * String.valueOf, matches. The model listener added in the constructor reapplies all stored widths
 * on each model event, but only while dynamic adjustment is on.
 */
package br.com.jalravia.dfeconverter.view.util;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

/**
 * Keeps chosen columns of a table at a fixed preferred width, again after each model change when
 * the adjustment is dynamic.
 */
public class TableColumnAdjuster {

	private final JTable table;
	private final Map<String, Integer> larguras = new HashMap<>();
	private boolean dynamicAdjustment;

	public TableColumnAdjuster(final JTable table) {
		this.table = table;
		// The listener is bound to the model present now; a model installed later with setModel is
		// not observed.
		table.getModel().addTableModelListener(this::modeloAlterado);
	}

	public void setDynamicAdjustment(final boolean dynamicAdjustment) {
		this.dynamicAdjustment = dynamicAdjustment;
	}

	public void adjustColumn(final String headerName, final int width) {
		// The same header name again replaces the stored width.
		larguras.put(headerName, width);
		aplicar(headerName, width);
	}

	private void modeloAlterado(final TableModelEvent e) {
		if (dynamicAdjustment) {
			larguras.forEach(this::aplicar);
		}
	}

	private void aplicar(final String headerName, final int width) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			TableColumn coluna = table.getColumnModel().getColumn(i);
			// A null header compares as the text "null"; two columns with the same header both get
			// the width.
			if (headerName.equals(String.valueOf(coluna.getHeaderValue()))) {
				coluna.setPreferredWidth(width);
			}
		}
	}
}
