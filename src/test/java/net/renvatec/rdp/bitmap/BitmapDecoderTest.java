package net.renvatec.rdp.bitmap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import net.renvatec.rdp.interfaces.CanvasInterface;
import net.renvatec.rdp.orders.BitmapCache2Order;
import net.renvatec.utils.DataView;

class BitmapDecoderTest {

	private static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++)
			r[i] = (byte) v[i];
		return r;
	}

	/** Rows given top-down, as unsigned bytes. */
	private static byte[] rows(int[]... rows) {
		return b(Arrays.stream(rows).flatMapToInt(Arrays::stream).toArray());
	}

	@Test
	void cacheBitmapOrderStoresDecodedBitmap() throws Exception {
		Object[] put = new Object[3];
		CanvasInterface canvas = (CanvasInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CanvasInterface.class }, (p, m, a) -> {
					if (m.getName().equals("putBitmap"))
						System.arraycopy(a, 0, put, 0, 3);
					return null;
				});
		// cache 1, 2 bytes a pixel, square, no compression header; width 2, 3 bytes, index 5;
		// a 16 bpp colour run of 4 blue pixels
		BitmapCache2Order.read(new DataView(b(2, 3, 5, 0x64, 0x1F, 0x00)), 0x400 | 0x80 | 0x20 | 1, true, 16,
				canvas);
		assertEquals(1, put[0]);
		assertEquals(5, put[1]);
		BitmapWrapper bmp = (BitmapWrapper) put[2];
		assertEquals(2, bmp.getWidth());
		assertEquals(2, bmp.getHeight());
		int blue = 0xFF0000FF;
		assertArrayEquals(new int[] { blue, blue, blue, blue }, bmp.getBitmapData());
	}

	@Test
	void interleavedRleOrders() {
		byte[] rle = b(
				// line 0 (bottom): bg runs (black, then fg inserted), set-fg fg run, fgbg image
				0x02, 0x02, 0xC2, 0x11, 0x40, 0x01, 0x01,
				// line 1: fg run, colour run, colour image
				0x23, 0x62, 0x5A, 0x83, 0x01, 0x02, 0x03,
				// line 2: dithered run, bg run, bg run with fg inserted, black
				0xE2, 0xAA, 0xBB, 0x01, 0x02, 0xFE,
				// lines 3, 4: special fgbg 1 and 2; line 5: set-fg fgbg image of 8
				0xF9, 0xFA, 0xD1, 0x0F, 0x81,
				// line 6: mega bg, fg, set-fg, colour run, white, colour image
				0xF0, 2, 0, 0xF1, 1, 0, 0xF6, 1, 0, 0x30, 0xF3, 2, 0, 0x77, 0xFD, 0xF4, 1, 0, 0x66,
				// line 7: mega dithered, fgbg image, set-fg fgbg image
				0xF8, 1, 0, 0x01, 0x02, 0xF2, 3, 0, 0x05, 0xF7, 3, 0, 0x0F, 0x02);
		byte[] expected = rows(
				new int[] { 0x01, 0x02, 0x84, 0x8B, 0x47, 0x77, 0xF0, 0x66 },
				new int[] { 0xA5, 0xAA, 0xB4, 0x8B, 0x77, 0x77, 0xFF, 0x66 },
				new int[] { 0xA5, 0xAA, 0xBB, 0xBB, 0x5A, 0x10, 0x02, 0x0F },
				new int[] { 0xAA, 0xAA, 0xBB, 0xBB, 0x5A, 0x10, 0x02, 0x00 },
				new int[] { 0xBB, 0xAA, 0xAA, 0xBB, 0x5A, 0x10, 0x02, 0x00 },
				new int[] { 0xAA, 0xBB, 0xAA, 0xBB, 0x5A, 0x10, 0x02, 0x00 },
				new int[] { 0x11, 0x11, 0xEE, 0x5A, 0x5A, 0x01, 0x02, 0x03 },
				new int[] { 0x00, 0x00, 0xFF, 0x00, 0x11, 0x11, 0x11, 0x00 });
		assertArrayEquals(expected, BitmapDecoder.decompress(8, 8, rle.length, rle, 0));

		// long run lengths: regular (+32), lite (+16), fgbg image of 8 * n
		rle = b(0x60, 8, 0x44, 0xC0, 0, 0x01, 0x41, 0xF0);
		byte[] longRuns = new byte[64];
		Arrays.fill(longRuns, (byte) 0x44);
		Arrays.fill(longRuns, 4, 8, (byte) 0x45);
		Arrays.fill(longRuns, 16, 24, (byte) 0x45);
		assertArrayEquals(longRuns, BitmapDecoder.decompress(8, 8, rle.length, rle, 0));

		// 24 bpp: colour image, set-fg fg run, white
		rle = b(0x82, 1, 2, 3, 0xFF, 0, 0, 0xC1, 0, 0, 0xFF, 0xFD);
		assertArrayEquals(new int[] { 0xFFFC0201, 0xFFFFFFFF, 0xFF030201, 0xFF0000FF },
				BitmapDecoder.decompressInt(2, 2, rle.length, rle, 0, 3, 24));
	}

	@Test
	void pixelConversionsAndFlips() {
		assertArrayEquals(new int[] { 7 }, BitmapDecoder.convertImage(b(7), 1, 8));
		int red = 0xFFFF0000, green = 0xFF00FF00;
		assertArrayEquals(new int[] { red, green }, BitmapDecoder.convertImage(b(0x00, 0xF8, 0xE0, 0x07), 2, 16));
		assertArrayEquals(new int[] { red, green }, BitmapDecoder.convertImage(b(0x00, 0x7C, 0xE0, 0x03), 2, 15));
		assertArrayEquals(new int[] { 0xFF030201 }, BitmapDecoder.convertImage(b(1, 2, 3), 3, 24));
		assertArrayEquals(new int[] { 0xFF030201 }, BitmapDecoder.convertImage(b(1, 2, 3, 0), 4, 32));
		assertArrayEquals(new int[] { 0x80030201 }, BitmapDecoder.byte2int(b(1, 2, 3, 0x80)));

		byte[] dst = new byte[4];
		BitmapDecoder.flip(b(9, 1, 2, 3, 4), 1, dst, 1, 2, 2);
		assertArrayEquals(b(3, 4, 1, 2), dst);
		int[] dstInt = new int[6];
		BitmapDecoder.flip(new int[] { 1, 2, 3, 4, 5, 6 }, 0, dstInt, 3, 2);
		assertArrayEquals(new int[] { 4, 5, 6, 1, 2, 3 }, dstInt);
	}

	@Test
	void planarCodec() {
		// raw planes with alpha, 2x2, bottom-up, pad byte
		byte[] raw = b(0x00, 0x10, 0x11, 0x12, 0x13, 0x20, 0x21, 0x22, 0x23, 0x30, 0x31, 0x32, 0x33, 0x40, 0x41,
				0x42, 0x43, 0);
		assertArrayEquals(new int[] { 0x12223242, 0x13233343, 0x10203040, 0x11213141 },
				BitmapDecoder.decompressInt(2, 2, raw.length, raw, 0, 4, 32));

		// RLE planes with alpha, 6x3; the red plane is the example of MS-RDPEGDI 3.1.9.2
		byte[] rle = b(0x10,
				0x15, 0xFF, 0x06, 0x06,
				0x13, 0xFF, 0x20, 0xFE, 0xFD, 0x60, 0x01, 0x7D, 0xF5, 0xC2, 0x9A, 0x38, 0x60, 0x01, 0x67, 0x8B, 0xA3,
				0x78, 0xAF,
				0x15, 0x50, 0x15, 0x04, 0x06,
				0x06, 0x06, 0x06);
		int[][] red = { { 0xFD, 0x8C, 0x3E, 0x0E, 0x87, 0xC1 }, { 0xFE, 0xC0, 0x84, 0x60, 0x4B, 0x19 },
				{ 0xFF, 0xFF, 0xFF, 0xFF, 0xFE, 0xFD } };
		int[] green = { 0x52, 0x52, 0x50 };
		int[] expected = new int[18];
		for (int i = 0; i < 18; i++)
			expected[i] = 0xFF000000 | red[i / 6][i % 6] << 16 | green[i / 6] << 8;
		assertArrayEquals(expected, BitmapDecoder.decompressInt(6, 3, rle.length, rle, 0, 4, 32));

		// RLE planes without alpha, 48x1: long runs (16 + n, 32 + n), runs without raw bytes
		rle = b(0x30, 0x13, 0x10, 0xC2, 0x41, 0x1C, 0x20, 0x0F, 0xF2, 0x10, 0x05);
		expected = new int[48];
		for (int x = 0; x < 48; x++)
			expected[x] = 0xFF100000 | (x < 20 ? 0 : 0x2000) | (x == 47 ? 0x05 : 0);
		assertArrayEquals(expected, BitmapDecoder.decompressInt(48, 1, rle.length, rle, 0, 4, 32));
	}

	@Test
	void malformedDataGivesNull() {
		// colour image of 3 with 1 pixel; the caller converts what decompress gives
		assertNull(BitmapDecoder.convertImage(BitmapDecoder.decompress(4, 1, 2, b(0x83, 1), 0), 1, 8));
		// the pixel lies past size
		assertNull(BitmapDecoder.decompress(1, 1, 1, b(0x61, 7), 0));
		// 16 bpp pixel cut short
		assertNull(BitmapDecoder.decompressInt(2, 1, 2, b(0x62, 0x1F), 0, 2, 16));
		// undefined order code
		assertNull(BitmapDecoder.decompressInt(2, 1, 3, b(0xA2, 0, 0), 0, 2, 16));
		// more pixels than the bitmap holds
		assertNull(BitmapDecoder.decompressInt(1, 1, 3, b(0x62, 0, 0), 0, 2, 16));
		// planar: raw planes cut short, AYCoCg, RLE segment past the scanline
		assertNull(BitmapDecoder.decompressInt(2, 2, 6, b(0x20, 1, 2, 3, 4, 5), 0, 4, 32));
		assertNull(BitmapDecoder.decompressInt(1, 1, 5, b(0x21, 1, 2, 3, 0), 0, 4, 32));
		assertNull(BitmapDecoder.decompressInt(1, 1, 4, b(0x30, 0x03, 0x10, 0x10), 0, 4, 32));
	}
}
