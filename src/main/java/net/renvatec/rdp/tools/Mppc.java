package net.renvatec.rdp.tools;

import java.util.Arrays;

import net.renvatec.utils.DataView;

/**
 * MPPC bulk decompression (MS-RDPBCGR 3.1.8): RDP 4.0 (type 0, 8 KB history) and RDP 5.0
 * (type 1, 64 KB history). The history lasts across calls until a packet says PACKET_FLUSHED.
 */
public class Mppc {

	private static final int PACKET_AT_FRONT = 0x40;

	private static final int PACKET_FLUSHED = 0x80;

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
		} else if (type == 1) {
			big = true;
		} else {
			return -1;
		}
		int size = big ? 65536 : 8192;

		if ((ctype & PACKET_FLUSHED) != 0) {
			Arrays.fill(history, (byte) 0);
			historyOffset = 0;
		}
		if ((ctype & PACKET_AT_FRONT) != 0) {
			historyOffset = 0;
		}

		in = data;
		bitPos = offset * 8;
		bitEnd = (offset + length) * 8;
		int dst = historyOffset;

		// every token is at least 8 bits long; fewer bits left are padding
		while (bitEnd - bitPos >= 8) {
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
