/*
 * Builds MPPC bit streams by hand with the Bits writer and expands them with Mppc, checking the
 * output, where it lands in the history and how the flag bits move or clear that history. Two
 * tests pass compressed PDUs through the slow-path and fast-path layers to check the expanded data
 * is used. A further test replays two real RDP 6.0 packets, and the last collects inputs that must
 * return -1.
 */
package net.renvatec.rdp.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

import com.privitra.record.converter.PlayerCanvas;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.RdpFastPathLayer;
import net.renvatec.rdp.RdpSlowPathLayer;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

class MppcTest {

	/** Writes bits most significant first, as MPPC packs them. */
	private static final class Bits {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		/**
		 * acc holds the bits of the byte being filled and n how many it has, 0 to 7.
		 */
		private int acc, n;

		/**
		 * Appends the low len bits of v, high bit first, writing out each completed byte.
		 */
		Bits put(int v, int len) {
			for (int i = len - 1; i >= 0; i--) {
				acc = acc << 1 | (v >> i & 1);
				if (++n == 8) {
					out.write(acc);
					acc = n = 0;
				}
			}
			return this;
		}

		Bits put(String s) {
			return put(Integer.parseInt(s, 2), s.length());
		}

		/**
		 * Bytes below 0x80 take 8 bits; others take "10" and their low 7 bits, so 0xC8 becomes 10
		 * 1001000.
		 */
		Bits lit(int b) {
			return b < 0x80 ? put(b, 8) : put("10").put(b & 0x7f, 7);
		}

		/**
		 * The prefix picks the offset's range and the width that follows; type 0 has three ranges,
		 * type 1 four. For type 0 and offset 100: "1110" then 100 - 64 = 36 in 8 bits.
		 */
		Bits off(int type, int o) {
			if (o < 64)
				return put(type == 0 ? "1111" : "11111").put(o, 6);
			if (o < 320)
				return put(type == 0 ? "1110" : "11110").put(o - 64, 8);
			if (type == 0)
				return put("110").put(o - 320, 13);
			return o < 2368 ? put("1110").put(o - 320, 11) : put("110").put(o - 2368, 16);
		}

		/**
		 * Other lengths take k ones and a zero, then the low k + 1 bits of l: for 6, k is 1,
		 * giving "10" then "10"; for 8, k is 2, giving "110" then "000".
		 */
		Bits len(int l) {
			if (l == 3)
				return put("0");
			int k = 30 - Integer.numberOfLeadingZeros(l);
			return put((1 << (k + 1)) - 2, k + 1).put(l, k + 1);
		}

		/**
		 * Pads the last byte with zero bits.
		 */
		byte[] bytes() {
			if (n > 0)
				put(0, 8 - n);
			return out.toByteArray();
		}
	}

	/** Expands the stream from the middle of a larger array, with bytes after it that must not be read. */
	private static int expand(Mppc m, Bits b, int flags) {
		// The stream is placed at offset 3 among 0xff bytes, so a read outside it would bring in
		// stray one bits.
		byte[] d = b.bytes();
		byte[] framed = new byte[d.length + 5];
		Arrays.fill(framed, (byte) 0xff);
		System.arraycopy(d, 0, framed, 3, d.length);
		return m.expand(framed, 3, d.length, flags);
	}

	/**
	 * Returns only the bytes the last expand produced, after checking the reported length matches
	 * the view's span.
	 */
	private static byte[] out(Mppc m) {
		DataView v = m.getData();
		assertEquals(m.getDecompressedLength(), v.getEnd() - v.getPosition());
		return Arrays.copyOfRange(v.getData(), v.getPosition(), v.getEnd());
	}

	@Test
	void slowPathDataPduIsDecompressed() throws Exception {
		RdpSlowPathLayer rdp = new RdpSlowPathLayer(new ChannelFactory(), new RdpConfig());
		// Save Session Info, infoType 1: a literal 01 then 00 and a match repeating it
		byte[] c = new Bits().lit(1).lit(0).off(1, 1).len(3).bytes();
		DataView pdu = new DataView(6 + c.length);
		pdu.setLittleEndian16(4);
		pdu.setByte(38);
		pdu.setByte(0xe1);
		pdu.setLittleEndian16(c.length + 18);
		pdu.setBytes(c);
		pdu.setPosition(0);
		rdp.processData(pdu, new boolean[1]);
		assertTrue(rdp.isLoggedin());
	}

	@Test
	void compressedFastPathBitmapUpdateIsDrawn() throws Exception {
		RdpConfig cfg = new RdpConfig();
		cfg.setSize(4, 1);
		cfg.surface = new PlayerCanvas(cfg, null);
		RdpFastPathLayer rdp = new RdpFastPathLayer(new ChannelFactory(), cfg);
		rdp.setSurfaceCmd();
		// update type, one 16 bpp uncompressed 4x1 rectangle of red (f800): the last three pixels repeat the first
		int[] head = { 1, 0, 1, 0, 0, 0, 0, 0, 3, 0, 0, 0, 4, 0, 1, 0, 16, 0, 0, 0, 8, 0, 0, 0xf8 };
		Bits b = new Bits();
		for (int v : head)
			b.lit(v);
		// Copying the last two bytes, 00 f8, six bytes on gives three more red pixels, since f800
		// in 16 bpp is full red.
		byte[] c = b.off(1, 2).len(6).bytes();
		DataView pdu = new DataView(4 + c.length);
		pdu.setByte(0x81); // bitmap update, compression used
		pdu.setByte(0x21);
		pdu.setLittleEndian16(c.length);
		pdu.setBytes(c);
		pdu.setPosition(0);
		rdp.process(pdu, 0);
		assertArrayEquals(new int[] { 0xffff0000, 0xffff0000, 0xffff0000, 0xffff0000 },
				((PlayerCanvas) cfg.surface).getImage().getRGB(0, 0, 4, 1, null, 0, 4));
	}

	@Test
	void literalsAndEachCopyOffsetReachingIntoEarlierOutput() {
		for (int type = 0; type < 2; type++) {
			Mppc m = new Mppc();
			int n = type == 0 ? 4000 : 6000;
			byte[] exp = new byte[8000];
			Bits b = new Bits();
			for (int p = 0; p < n; p++) {
				// The formula yields values on both sides of 0x80, so both literal forms are
				// covered.
				exp[p] = (byte) (p * 37 + (p >> 7)); // plain and high-bit literals
				b.lit(exp[p] & 0xff);
			}
			// Flags 0xe0 start from an empty history at position 0; the second expand at 0x20
			// keeps the history, so its output begins at n.
			assertEquals(n, expand(m, b, 0xe0 | type));
			assertArrayEquals(Arrays.copyOf(exp, n), out(m));

			// The offsets sit on both sides of each range edge in off(), so each prefix and width
			// is used.
			int[] offs = type == 0 ? new int[] { 1, 63, 64, 319, 320, 3999 }
					: new int[] { 1, 63, 64, 319, 320, 2367, 2368, 5999 };
			b = new Bits();
			int dst = n;
			for (int o : offs) {
				b.off(type, o).len(3);
				// Copying byte by byte from dst - o matches a decoder that may copy from bytes it
				// has just written.
				for (int i = 0; i < 3; i++, dst++)
					exp[dst] = exp[dst - o];
			}
			assertEquals(dst - n, expand(m, b, 0x20 | type));
			assertEquals(n, m.getData().getPosition());
			assertArrayEquals(Arrays.copyOfRange(exp, n, dst), out(m), "type " + type);
		}
	}

	@Test
	void eachLengthOfMatchSize() {
		Mppc m = new Mppc();
		for (int type = 0; type < 2; type++) {
			for (int k = 0; k <= (type == 0 ? 11 : 14); k++) {
				// l = 2^(k+1) + k is a length using k + 1 ones in its prefix: k = 1 gives 5, k = 2
				// gives 10, and the largest, 4107 and 32782, suit the 8 KB and 64 KB histories.
				int l = k == 0 ? 3 : (1 << (k + 1)) + k;
				// With flag 0x40 each expand writes from position 0; an offset of 2 after "xy"
				// repeats the pair.
				assertEquals(l + 2, expand(m, new Bits().lit('x').lit('y').off(type, 2).len(l), 0x60 | type));
				byte[] exp = new byte[l + 2];
				for (int i = 0; i < exp.length; i++)
					exp[i] = (byte) ("xy".charAt(i & 1));
				assertArrayEquals(exp, out(m), "length " + l);
				assertEquals(0, m.getData().getPosition());
			}
		}
	}

	@Test
	void atFrontAndFlushedResetTheHistory() {
		Mppc m = new Mppc();
		assertEquals(3, expand(m, new Bits().lit('a').lit('b').lit('c'), 0x21));
		// Without a reset the second packet goes on from position 3.
		assertEquals(2, expand(m, new Bits().lit('d').lit('e'), 0x21));
		assertEquals(3, m.getData().getPosition());

		// Flag 0x40 moves the output back to position 0 but leaves earlier bytes, so 'b' is still
		// at index 1.
		assertEquals(1, expand(m, new Bits().lit('f'), 0x61));
		DataView v = m.getData();
		assertEquals(0, v.getPosition());
		assertEquals('b', v.getData()[1]);

		// Flag 0x80 clears the history, so the bytes after 'g' are zero.
		assertEquals(1, expand(m, new Bits().lit('g'), 0xa1));
		v = m.getData();
		assertEquals(0, v.getPosition());
		assertArrayEquals(new byte[] { 'g', 0, 0, 0, 0 }, Arrays.copyOf(v.getData(), 5));
	}

	/**
	 * Two packets from FreeRDP's RDP 6.0 compressor (ncrush_compress, flags 0x22 each): the second
	 * copies from the first and reuses offsets from the offset cache. Cut short, it is an error.
	 */
	@Test
	void rdp60PacketsShareHistoryAndOffsetCache() {
		String first = "RDP 6.0 bulk compression: the quick brown fox jumps over the lazy dog; the quick brown fox jumps again.";
		String second = "row 1: the quick brown fox, row 2: 10 20 30, row 3: the lazy dog, row 4: 10 20 30, row 5: 11 21 31, row 6: the lazy dog again.";
		byte[] a = HexFormat.of().parseHex("db4c9adab4feda439bf63ae690839bf63efcd01947ee7bd451071e7ed8064d471fb06fd311c7"
				+ "1cb837fbd8ebc8c38f3bac69bfc367361d740c8838aae9f063f73d927b1eb2e709c737ed73f8fe1b3226e8c081035ff6dc7fcf030f5bfbff0200");
		byte[] b = HexFormat.of().parseHex("6c691ab601b8c0812f439a386a5d1cc38616c57f317c281b0f076d51345baf07ec32820dc370fc17"
				+ "c387855e9fbfa369cffdf73cf0b0b5ff2f00");
		// Decoding the second packet needs the history and offset cache the first one left behind.
		Mppc m = new Mppc();
		assertEquals(first.length(), m.expand(a, 0, a.length, 0x22));
		assertEquals(first, new String(out(m), StandardCharsets.US_ASCII));
		assertEquals(second.length(), m.expand(b, 0, b.length, 0x22));
		assertEquals(second, new String(out(m), StandardCharsets.US_ASCII));

		m = new Mppc();
		m.expand(a, 0, a.length, 0x22);
		// Without its last 4 bytes the second packet cannot be decoded.
		assertEquals(-1, m.expand(b, 0, b.length - 4, 0x22));
	}

	@Test
	void errors() {
		Mppc m = new Mppc();
		// RDP 6.1 bulk compression is never asked for
		assertEquals(-1, m.expand(new byte[] { 0x41 }, 0, 1, 0x23));
		// copy-offset before the history's start
		assertEquals(-1, expand(m, new Bits().lit('a').off(0, 2).len(3), 0x60));
		// a match or a literal past the 8 KB history of type 0; type 1 has room
		assertEquals(-1, expand(m, new Bits().lit('x').lit('y').off(0, 2).len(8191), 0x60));
		// 2 literals and a match of 8190 fill the 8 KB type 0 history exactly, so the literal that
		// follows without a reset is refused, while type 1 accepts it.
		assertEquals(8192, expand(m, new Bits().lit('x').lit('y').off(0, 2).len(8190), 0x60));
		assertEquals(-1, expand(m, new Bits().lit('z'), 0x20));
		assertEquals(1, expand(m, new Bits().lit('z'), 0x21));
		// a copy-offset (4) cut off by the end of the data
		assertEquals(-1, expand(m, new Bits().lit('a').lit('b').lit('c').lit('d').put("11110001"), 0x60));
	}
}
