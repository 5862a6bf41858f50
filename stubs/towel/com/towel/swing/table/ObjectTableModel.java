/*
 * Stand-in for the Towel library's com.towel.swing.table.ObjectTableModel, which no package
 * registry serves. A TableModel over a list of objects, with columns given as
 * "field:Header,field:Header".
 */
package com.towel.swing.table;

import com.towel.el.annotation.AnnotationResolver;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class ObjectTableModel<T> extends AbstractTableModel {

	private final AnnotationResolver resolver;
	private final List<String> fields = new ArrayList<>();
	private final List<String> headers = new ArrayList<>();
	private final List<T> data = new ArrayList<>();

	public ObjectTableModel(AnnotationResolver resolver, String columns) {
		this.resolver = resolver;
		for (String column : columns.split(",")) {
			String[] parts = column.split(":", 2);
			fields.add(parts[0].trim());
			headers.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
		}
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return fields.size();
	}

	@Override
	public String getColumnName(int column) {
		return headers.get(column);
	}

	@Override
	public Object getValueAt(int row, int column) {
		return resolver.resolve(data.get(row), fields.get(column));
	}

	public T getValue(int row) {
		return data.get(row);
	}

	public List<T> getData() {
		return data;
	}

	public void add(T item) {
		data.add(item);
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
	}

	public void addAll(List<T> items) {
		data.addAll(items);
		fireTableDataChanged();
	}

	public void remove(int row) {
		data.remove(row);
		fireTableRowsDeleted(row, row);
	}

	public void clear() {
		data.clear();
		fireTableDataChanged();
	}
}
