package dev.miku.r2dbc.mysql.codec;

import java.lang.reflect.Field;

import dev.miku.r2dbc.mysql.Parameter;

public class MyCodecAccess {

	/**
	 * Appends the bound values, comma separated; the codecs' parameters keep theirs in a field 'value'.
	 */
	public static void toString(StringBuilder sb, Parameter[] parameters) {
		if (parameters == null) {
			return;
		}
		for (Parameter parameter : parameters) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(valueOf(parameter));
		}
	}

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
