package dev.miku.r2dbc.mysql.codec;

import java.lang.reflect.Field;

import dev.miku.r2dbc.mysql.Parameter;

/**
 * Joins the values bound in each parameter with commas; a comma also goes first when sb already
 * holds text.
 */
public class MyCodecAccess {

	/**
	 * Appends the bound values, comma separated (also from the values already in sb); the codecs' parameters keep theirs in a field 'value'.
	 */
	public static void toString(StringBuilder sb, Parameter[] parameters) {
		if (parameters == null) {
			return;
		}
		for (int i = 0; i < parameters.length; i++) {
			if (i > 0 || sb.length() > 0) {
				sb.append(',');
			}
			sb.append(valueOf(parameters[i]));
		}
	}

	/**
	 * Reads the private field 'value' by reflection. Any failure, including a null parameter or a
	 * class without that field, yields null, which is appended as "null".
	 */
	private static Object valueOf(Parameter parameter) {
		try {
			Field field = parameter.getClass().getDeclaredField("value");
			field.setAccessible(true);
			return field.get(parameter);
		} catch (Throwable e) {
			return null;
		}
	}
}
