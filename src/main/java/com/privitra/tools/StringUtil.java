package com.privitra.tools;

/**
 * ASCII conversions, one char per byte.
 */
public class StringUtil {

	/**
	 * Appends the bytes from index from (inclusive) to to (exclusive) to sb.
	 */
	public static void fromAsciiBytes(byte[] b, int from, int to, StringBuilder sb) {
		for (int i = from; i < to; i++) {
			sb.append((char) (b[i] & 0xff));
		}
	}

	public static byte[] toAsciiBytes(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}
}
