package com.privitra.tools;

public class NumberUtil {

	/**
	 * Parses the leading decimal number of s, after any white space, and ignores what follows it,
	 * so "12>>" gives 12. Text with no leading digits gives 0.
	 */
	public static int parseInt(String s) {
		s = s.trim();
		int i = 0;
		boolean negative = false;
		if (i < s.length() && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			negative = s.charAt(i) == '-';
			i++;
		}
		int v = 0;
		for (; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
			v = v * 10 + (s.charAt(i) - '0');
		}
		return negative ? -v : v;
	}
}
