/*
 * Assembles a long from eight big-endian bytes and an int from four little-endian bytes.
 */
package com.privitra.tools;

/**
 * Reads multi-byte values straight from a byte array.
 */
public class DataUtil {

	public static long getBigEndianLong(byte[] b, int pos) {
		long v = 0;
		for (int i = 0; i < 8; i++) {
			// The 0xff mask keeps a negative byte from setting the high bits.
			v = (v << 8) | (b[pos + i] & 0xff);
		}
		return v;
	}

	public static int getLittleEndian32(byte[] b, int pos) {
		return (b[pos] & 0xff) | ((b[pos + 1] & 0xff) << 8) | ((b[pos + 2] & 0xff) << 16)
				| ((b[pos + 3] & 0xff) << 24);
	}
}
