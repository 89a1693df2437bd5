/*
 * Shared separator constants: newline, dash and comma strings.
 */
package com.fentavik.grocery.ui;

public class Strings {
	public static final String NEW_LINE = "\n";
	public static final String DASH = "-";
	public static final String COMMA = ",";
}
