/*
 * Stand-in for the Towel library's com.towel.el.annotation.AnnotationResolver, which no package
 * registry serves. Reads a field of a row object, applying the field's @Resolvable formatter.
 */
package com.towel.el.annotation;

import com.towel.bean.Formatter;

import java.lang.reflect.Field;

public class AnnotationResolver {

	private final Class<?> type;

	public AnnotationResolver(Class<?> type) {
		this.type = type;
	}

	/**
	 * The field's value, formatted to text when the field carries a @Resolvable formatter.
	 */
	public Object resolve(Object row, String fieldName) {
		try {
			Field field = type.getDeclaredField(fieldName);
			field.setAccessible(true);
			Object value = field.get(row);
			Resolvable resolvable = field.getAnnotation(Resolvable.class);
			if (value == null || resolvable == null || resolvable.formatter() == Formatter.class) {
				return value;
			}
			return resolvable.formatter().getDeclaredConstructor().newInstance().format(value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Campo inválido: " + fieldName, e);
		}
	}
}
