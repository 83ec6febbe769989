package com.ixtavan.ether.util;

/**
 * Null-safe string helpers.
 */
public class MyStringUtils {

	/**
	 * True when s holds at least one non-whitespace character.
	 */
	public static boolean hasText(String s) {
		return s != null && s.trim().length() > 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Joins the elements' text with the separator, e.g. {"a", "b"} and "/" give "a/b".
	 */
	public static String join(Object[] elems, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < elems.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(elems[i]);
		}
		return sb.toString();
	}
}
