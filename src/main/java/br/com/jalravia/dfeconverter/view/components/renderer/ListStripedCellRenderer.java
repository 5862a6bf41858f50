/*
 * List renderer that paints every other row in the theme's alternate table color.
 */
package br.com.jalravia.dfeconverter.view.components.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.UIManager;

/**
 * List rows with alternating backgrounds.
 */
public class ListStripedCellRenderer extends DefaultListCellRenderer {

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		// Odd indexes, the second, fourth and later rows, get the stripe. A combo box's display
		// cell, at index -1, gives -1 % 2 == -1 and stays plain. Super sets the background on
		// every call, so no stale stripe remains.
		if (!isSelected && index % 2 == 1) {
			Color alternada = UIManager.getColor("Table.alternateRowColor");
			// With no theme color for the stripe, a darker list background is used.
			c.setBackground(alternada != null ? alternada : list.getBackground().darker());
		}
		return c;
	}
}
