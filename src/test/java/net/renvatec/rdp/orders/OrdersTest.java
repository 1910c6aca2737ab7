package net.renvatec.rdp.orders;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.privitra.record.converter.PlayerCanvas;

import net.renvatec.mcs.ChannelFactory;
import net.renvatec.rdp.RdpFastPathLayer;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

class OrdersTest {

	private static final int W = 64, H = 32;

	private RdpConfig cfg = new RdpConfig();
	private PlayerCanvas canvas;
	private RdpFastPathLayer layer;

	/** A 64x32, 24 bpp session joined as the converter joins it. */
	private void join() {
		cfg.setSize(W, H);
		cfg.setBPP(24);
		canvas = new PlayerCanvas(cfg, null);
		cfg.surface = canvas;
		layer = new RdpFastPathLayer(new ChannelFactory(), cfg);
		layer.setSurfaceCmd();
		layer.setFrags();
	}

	/** One fast-path orders update (code 0) holding n orders. */
	private void send(int n, int... orders) throws Exception {
		byte[] b = new byte[5 + orders.length];
		b[1] = (byte) (orders.length + 2);
		b[2] = (byte) ((orders.length + 2) >> 8);
		b[3] = (byte) n;
		for (int i = 0; i < orders.length; i++) {
			b[5 + i] = (byte) orders[i];
		}
		layer.process(new DataView(b), 0);
	}

	private int[] pixels() {
		int[] p = canvas.getImage().getRGB(0, 0, W, H, null, 0, W);
		for (int i = 0; i < p.length; i++) {
			p[i] &= 0xffffff;
		}
		return p;
	}

	private static int[] picture(int background) {
		int[] p = new int[W * H];
		Arrays.fill(p, background);
		return p;
	}

	private static void rect(int[] p, int x, int y, int cx, int cy, int color) {
		for (int j = y; j < y + cy; j++) {
			Arrays.fill(p, j * W + x, j * W + x + cx, color);
		}
	}

	@Test
	void anOrdersUpdateDrawsRectangleBitmapGlyphsAndLine() throws Exception {
		join();
		send(6,
				// OpaqueRect 0,0 64x32, colour bytes 10 20 30
				0x09, 0x0a, 0x7f, 0, 0, 0, 0, 64, 0, 32, 0, 0x10, 0x20, 0x30,
				// Cache Bitmap Revision 2, uncompressed: cache 0, 24 bpp, 2x2, 12 bytes, index 3,
				// rows bottom-up, pixels B G R
				0x03, 8, 0, 0xa8, 0x00, 0x04, 2, 12, 3, 0xaa, 0, 0, 0, 0xbb, 0, 0, 0, 0xcc, 0x0f, 0x0e, 0x0d,
				// MemBlt of it to 30,2 2x2, SRCCOPY
				0x09, 0x0d, 0x3e, 0x01, 30, 0, 2, 0, 2, 0, 2, 0, 0xcc, 3, 0,
				// Cache Glyph: cache 0, index 5, origin (0,-2), 3x2: X.X / .X.
				0x03, 9, 0, 0, 0, 0x03, 0, 1, 5, 0, 0, 0, 0xfe, 0xff, 3, 0, 2, 0, 0xa0, 0x40, 0, 0,
				// GlyphIndex: text colour, X 16, Y 10, glyph 5 (delta 0), glyph 5 (delta 4)
				0x09, 0x1b, 0x10, 0x00, 0x38, 0, 0, 0xff, 16, 0, 10, 0, 4, 5, 0, 5, 4,
				// LineTo (0,20) to (5,20), R2_COPYPEN, pen colour
				0x09, 0x09, 0x5e, 0x02, 0, 0, 20, 0, 5, 0, 20, 0, 0x0d, 0, 0xff, 0);

		int[] want = picture(0x102030);
		for (int x : new int[] { 16, 18, 20, 22 }) {
			want[8 * W + x] = 0x0000ff;
		}
		want[9 * W + 17] = want[9 * W + 21] = 0x0000ff;
		rect(want, 0, 20, 5, 1, 0x00ff00);
		want[2 * W + 30] = 0xcc0000;
		want[2 * W + 31] = 0x0d0e0f;
		want[3 * W + 30] = 0x0000aa;
		want[3 * W + 31] = 0x00bb00;
		assertArrayEquals(want, pixels());
	}

	@Test
	void fieldFlagsDeltasAndBoundsFollowTheOrderHistory() throws Exception {
		join();
		send(7,
				// OpaqueRect over all in colour 11
				0x09, 0x0a, 0x7f, 0, 0, 0, 0, 64, 0, 32, 0, 0x11, 0, 0,
				// same type, bounds (4,2)-(7,3) given whole, only the first colour byte: 22
				0x05, 0x10, 0x0f, 4, 0, 2, 0, 7, 0, 3, 0, 0x22,
				// bounds as deltas to (20,10)-(23,11), left and top as deltas to 21,10
				0x15, 0x03, 0xf0, 16, 8, 16, 8, 21, 10,
				// PatBlt, last bounds again, its second field flags byte left out as zero:
				// 0,0 64x32 PATCOPY, solid brush in colour 33
				0x6d, 0x01, 0x7f, 0, 0, 0, 0, 64, 0, 32, 0, 0xf0, 0, 0, 0, 0x33, 0, 0,
				// Cache Brush, not negotiated: skipped by its length of 20
				0x03, 7, 0, 0, 0, 0x07, 0, 1, 8, 8, 0, 8, 0xaa, 0x55, 0xaa, 0x55, 0xaa, 0x55, 0xaa, 0x55,
				// OpaqueRect without bounds, at 0,31 1x1, colour 22 as last time
				0x09, 0x0a, 0x0f, 0, 0, 31, 0, 1, 0, 1, 0,
				// and at 63,31 1x1 by deltas
				0x11, 0x03, 63, 0);

		int[] want = picture(0x110000);
		rect(want, 4, 2, 4, 2, 0x220000);
		rect(want, 20, 10, 4, 2, 0x330000);
		want[31 * W] = want[31 * W + 63] = 0x220000;
		assertArrayEquals(want, pixels());
	}

	@Test
	void patternBrushIsCombinedWithTheDesktopByItsRop3() throws Exception {
		join();
		send(2, 0x09, 0x0a, 0x7f, 0, 0, 0, 0, 64, 0, 32, 0, 0xff, 0, 0,
				// PatBlt 16x8, PATINVERT (0x5a), back ffffff, fore 000000, origin (1,0),
				// BS_PATTERN: bottom row (BrushHatch) 01, top row (last BrushExtra byte) 80
				0x09, 0x01, 0xfc, 0x0f, 16, 0, 8, 0, 0x5a, 0xff, 0xff, 0xff, 0, 0, 0, 1, 0, 3, 0x01,
				0, 0, 0, 0, 0, 0, 0x80);

		int[] want = picture(0xff0000);
		for (int x : new int[] { 1, 9 }) {
			want[x] = 0x00ffff;
		}
		for (int x : new int[] { 0, 8 }) {
			want[7 * W + x] = 0x00ffff;
		}
		assertArrayEquals(want, pixels());
	}

	@Test
	void anOffscreenBitmapTakesTheDrawingUntilSwitchedBackAndMemBltReadsIt() throws Exception {
		cfg.offscreenBitmap = true;
		join();
		send(5,
				// Create Offscreen Bitmap 0, 4x2; Switch Surface to it
				0x06, 0, 0, 4, 0, 2, 0, 0x02, 0, 0,
				// OpaqueRect 0,0 4x2 colour 44
				0x09, 0x0a, 0x7f, 0, 0, 0, 0, 4, 0, 2, 0, 0x44, 0, 0,
				// Switch Surface to the desktop; MemBlt from cache 0xFF entry 0 to 10,10 4x2
				0x02, 0xff, 0xff,
				0x09, 0x0d, 0xff, 0x01, 0xff, 0, 10, 0, 10, 0, 4, 0, 2, 0, 0xcc, 0, 0, 0, 0, 0, 0);

		int[] want = picture(0);
		rect(want, 10, 10, 4, 2, 0x440000);
		assertArrayEquals(want, pixels());
	}

	@Test
	void anOrderThatCannotBeReadEndsTheUpdate() throws Exception {
		join();
		assertEquals("Primary drawing order 0x0e cannot be read: it was not negotiated",
				assertThrows(OrderException.class, () -> send(1, 0x09, 0x0e, 0)).getMessage());
		assertEquals("Alternate secondary drawing order 0x00 cannot be read: it was not negotiated",
				assertThrows(OrderException.class, () -> send(1, 0x02, 0xff, 0xff)).getMessage());
		assertEquals("Primary drawing order 0x0a cannot be read: its data ends early",
				assertThrows(OrderException.class, () -> send(1, 0x09, 0x0a, 0x7f, 0, 0)).getMessage());
	}
}
