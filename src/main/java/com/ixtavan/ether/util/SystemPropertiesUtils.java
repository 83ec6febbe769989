package com.ixtavan.ether.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${name} placeholders with JVM system properties.
 */
public class SystemPropertiesUtils {

	private static Pattern placeholder = Pattern.compile("\\$\\{([^}]+)\\}");

	/**
	 * Each ${name} whose system property is set becomes its value; others stay as written. Null
	 * comes back as null.
	 */
	public static String replaceProperty(String text) {
		if (text == null)
			return null;
		Matcher m = placeholder.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = System.getProperty(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
