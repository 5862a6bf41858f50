/*
 * List cell renderer that hands each enum item's getValue text to one shared
 * DefaultListCellRenderer, which keeps the usual selection and focus painting.
 */
package br.com.jalravia.dfeconverter.view.components;

import br.com.jalravia.dfeconverter.model.enums.GenericEnum;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Shows an enum item by its GenericEnum value instead of its constant name.
 */
public class GenericEnumRenderer<E extends GenericEnum> implements ListCellRenderer<E> {

	private final DefaultListCellRenderer delegate = new DefaultListCellRenderer();

	@Override
	public Component getListCellRendererComponent(JList<? extends E> list, E value, int index,
			boolean isSelected, boolean cellHasFocus) {
		// A null item, as a combo box with no selection passes, shows as blank instead of failing
		// on getValue.
		return delegate.getListCellRendererComponent(list, value == null ? "" : value.getValue(), index,
				isSelected, cellHasFocus);
	}
}
