/*
 * Stand-in for the Towel library's com.towel.bean.Formatter, which no package registry serves.
 * Only the members this project calls; written from its callers.
 */
package com.towel.bean;

public interface Formatter {

	String format(Object obj);

	Object parse(Object obj);
}
