package net.renvatec.rdp.tools;

import java.util.Arrays;

import net.renvatec.utils.DataView;

/**
 * MPPC bulk decompression (MS-RDPBCGR 3.1.8): RDP 4.0 (type 0, 8 KB history) and RDP 5.0
 * (type 1, 64 KB history); and RDP 6.0 bulk decompression (type 2, MS-RDPEGDI 3.1.8.1), with a
 * 64 KB history and an offset cache of four entries. The history lasts across calls until a
 * packet says PACKET_FLUSHED.
 */
public class Mppc {

	private static final int PACKET_AT_FRONT = 0x40;

	private static final int PACKET_FLUSHED = 0x80;

	/** HuffLengthLEC: bit lengths of the codes for literals 0-255, end of stream, 32 copy offsets and 4 cached ones */
	private static final byte[] LEC_LENGTHS = { 6, 6, 6, 7, 7, 7, 7, 7, 7, 7, 7, 8, 8, 8, 8, 8, 8, 8, 9, 8, 9, 9, 9, 9, 8,
			8, 9, 9, 9, 9, 9, 9, 8, 9, 9, 10, 9, 9, 9, 9, 9, 9, 9, 10, 9, 10, 10, 10, 9, 9, 10, 9, 10, 9, 10, 9, 9, 9, 10,
			10, 9, 10, 9, 9, 8, 9, 9, 9, 9, 10, 10, 10, 9, 9, 10, 10, 10, 10, 10, 10, 9, 9, 10, 10, 10, 10, 10, 10, 10, 9,
			10, 10, 10, 10, 10, 10, 8, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10,
			10, 10, 9, 10, 10, 10, 10, 10, 10, 9, 7, 9, 9, 10, 9, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 13, 10, 10, 10, 10,
			10, 10, 11, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10,
			9, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 9, 10, 10, 10, 10, 10, 10, 10,
			10, 10, 10, 10, 10, 10, 9, 10, 8, 9, 9, 10, 9, 10, 10, 10, 9, 10, 10, 10, 9, 9, 8, 7, 13, 13, 7, 7, 10, 7, 7,
			6, 6, 6, 6, 5, 6, 6, 6, 5, 6, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 5, 6, 7, 7 };

	/** HuffLengthL: bit lengths of the codes for the 32 lengths of match */
	private static final byte[] LOM_LENGTHS = { 4, 2, 3, 4, 3, 4, 4, 5, 4, 5, 5, 6, 6, 7, 7, 8, 7, 8, 8, 9, 9, 8, 9, 9, 9,
			9, 9, 9, 9, 9, 9, 9 };

	private static final int[] COPY_OFFSET_BITS = { 0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10,
			10, 11, 11, 12, 12, 13, 13, 14, 14 };

	private static final int[] LOM_BITS = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 6, 6,
			8, 8, 14, 14 };

	private static final int[] COPY_OFFSET_BASE = bases(1, COPY_OFFSET_BITS);

	private static final int[] LOM_BASE = bases(2, LOM_BITS);

	private static final int[][] LEC = canonical(LEC_LENGTHS);

	private static final int[][] LOM = canonical(LOM_LENGTHS);

	private int[] offsetCache = new int[4];

	private byte[] history = new byte[65536];

	private int historyOffset;

	private int outStart;

	private int outLength;

	private DataView view = new DataView(history);

	private byte[] in;

	private int bitPos;

	private int bitEnd;

	/**
	 * Decompresses length bytes of data from offset into the history.
	 *
	 * @param ctype the compression flags byte; its low 4 bits are the compression type
	 * @return the decompressed length, or -1 on an error
	 */
	public int expand(byte[] data, int offset, int length, int ctype) {
		int type = ctype & 0x0f;
		boolean big;
		if (type == 0) {
			big = false;
		} else if (type == 1 || type == 2) {
			big = true;
		} else {
			return -1;
		}
		int size = big ? 65536 : 8192;

		if ((ctype & PACKET_FLUSHED) != 0) {
			Arrays.fill(history, (byte) 0);
			historyOffset = 0;
			Arrays.fill(offsetCache, 0);
		}
		if ((ctype & PACKET_AT_FRONT) != 0) {
			if (type != 2) {
				historyOffset = 0;
			} else if (historyOffset < 32768) {
				return -1;
			} else {
				// RDP 6.0 keeps the 32 KB before the offset, at the front, and goes on from the middle
				System.arraycopy(history, historyOffset - 32768, history, 0, 32768);
				historyOffset = 32768;
			}
		}

		in = data;
		bitPos = offset * 8;
		bitEnd = (offset + length) * 8;
		int dst = historyOffset;
		if (type == 2 && (dst = expand60(dst)) < 0)
			return -1;

		// every token is at least 8 bits long; fewer bits left are padding
		while (type != 2 && bitEnd - bitPos >= 8) {
			if (bit() == 0) {
				// literal below 0x80
				if (dst >= size)
					return -1;
				history[dst++] = (byte) bits(7);
				continue;
			}
			if (bit() == 0) {
				// literal 0x80 and above
				if (dst >= size)
					return -1;
				history[dst++] = (byte) (0x80 | bits(7));
				continue;
			}

			// copy-offset
			int copyOffset;
			if (big) {
				if (bit() == 0) {
					copyOffset = bits(16) + 2368;
				} else if (bit() == 0) {
					copyOffset = bits(11) + 320;
				} else if (bit() == 0) {
					copyOffset = bits(8) + 64;
				} else {
					copyOffset = bits(6);
				}
			} else {
				if (bit() == 0) {
					copyOffset = bits(13) + 320;
				} else if (bit() == 0) {
					copyOffset = bits(8) + 64;
				} else {
					copyOffset = bits(6);
				}
			}

			// length-of-match: k ones, a zero, then k + 1 bits
			int k = 0;
			while (bit() == 1) {
				if (++k > 15)
					return -1;
			}
			int matchLength = k == 0 ? 3 : (1 << (k + 1)) | bits(k + 1);

			if (bitPos > bitEnd)
				return -1;
			int src = dst - copyOffset;
			if (src < 0 || dst + matchLength > size)
				return -1;
			// byte by byte, as a match may overlap its own output
			for (int i = 0; i < matchLength; i++) {
				history[dst++] = history[src++];
			}
		}

		outStart = historyOffset;
		outLength = dst - historyOffset;
		historyOffset = dst;
		return outLength;
	}

	/**
	 * @return the bytes of the last expand, positioned at their start and with their end marked
	 */
	public DataView getData() {
		view.setPosition(outStart);
		view.markEnd(outStart + outLength);
		return view;
	}

	public int getDecompressedLength() {
		return outLength;
	}

	/**
	 * RDP 6.0 tokens (MS-RDPEGDI 3.1.8.1.4.4) up to the end-of-stream code: a literal, or a copy
	 * offset (new, or one of the offset cache) followed by a length of match.
	 *
	 * @return the history offset after the packet, or -1 on an error
	 */
	private int expand60(int dst) {
		while (true) {
			int code = huffman(LEC);
			if (code < 0 || bitPos > bitEnd)
				return -1;
			if (code == 256)
				return dst;
			if (code < 256) {
				if (dst >= history.length)
					return -1;
				history[dst++] = (byte) code;
				continue;
			}
			int copyOffset;
			if (code < 289) {
				copyOffset = COPY_OFFSET_BASE[code - 257] + lowBits(COPY_OFFSET_BITS[code - 257]) - 1;
				System.arraycopy(offsetCache, 0, offsetCache, 1, 3);
			} else {
				// a cached offset changes places with the first
				copyOffset = offsetCache[code - 289];
				offsetCache[code - 289] = offsetCache[0];
			}
			offsetCache[0] = copyOffset;

			int lom = huffman(LOM);
			if (lom < 0 || lom >= LOM_BITS.length)
				return -1;
			int matchLength = LOM_BASE[lom] + lowBits(LOM_BITS[lom]);
			int src = dst - copyOffset;
			if (bitPos > bitEnd || src < 0 || dst + matchLength > history.length)
				return -1;
			for (int i = 0; i < matchLength; i++) {
				history[dst++] = history[src++];
			}
		}
	}

	/**
	 * Reads one canonical Huffman code, its first bit the most significant, and returns its symbol,
	 * or -1 for a code the table does not hold.
	 */
	private int huffman(int[][] table) {
		int[] count = table[0];
		int code = 0;
		int first = 0;
		int index = 0;
		for (int len = 1; len < count.length; len++) {
			code |= lowBits(1);
			if (code - first < count[len])
				return table[1][index + code - first];
			index += count[len];
			first = (first + count[len]) << 1;
			code <<= 1;
		}
		return -1;
	}

	/**
	 * The canonical Huffman code of the given bit lengths (MS-RDPEGDI 3.1.8.1.4.1): the number of
	 * codes of each length, and the symbols in the order of their codes.
	 */
	private static int[][] canonical(byte[] lengths) {
		int[] count = new int[14];
		int[] symbols = new int[lengths.length];
		int n = 0;
		for (int len = 1; len < count.length; len++) {
			for (int s = 0; s < lengths.length; s++) {
				if (lengths[s] == len) {
					count[len]++;
					symbols[n++] = s;
				}
			}
		}
		return new int[][] { count, symbols };
	}

	/** Base values of a lookup table whose entry i adds bits[i] extra bits */
	private static int[] bases(int first, int[] bits) {
		int[] base = new int[bits.length];
		for (int i = 0; i < bits.length; i++) {
			base[i] = i == 0 ? first : base[i - 1] + (1 << bits[i - 1]);
		}
		return base;
	}

	/** Next n bits of RDP 6.0 data, read from the lowest bit of each byte up; the first is the lowest of the value. */
	private int lowBits(int n) {
		int v = 0;
		for (int i = 0; i < n; i++, bitPos++) {
			if (bitPos < bitEnd) {
				v |= ((in[bitPos >> 3] >> (bitPos & 7)) & 1) << i;
			}
		}
		return v;
	}

	/** Next bit, most significant first; past the end it reads 0 and the caller checks bitPos. */
	private int bit() {
		int b = bitPos < bitEnd ? (in[bitPos >> 3] >> (7 - (bitPos & 7))) & 1 : 0;
		bitPos++;
		return b;
	}

	private int bits(int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			v = (v << 1) | bit();
		}
		return v;
	}
}
