/*
 * Stand-in for the Towel library's com.towel.el.annotation.Resolvable, which no package registry
 * serves. Marks a field with its column name and the Formatter that turns its value into text.
 */
package com.towel.el.annotation;

import com.towel.bean.Formatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Resolvable {

	String colName() default "";

	Class<? extends Formatter> formatter() default Formatter.class;
}
