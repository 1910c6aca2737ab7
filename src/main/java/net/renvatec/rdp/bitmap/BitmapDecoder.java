package net.renvatec.rdp.bitmap;

/**
 * Bitmap conversions and the RDP bitmap codecs.
 */
public class BitmapDecoder {

	/* Interleaved RLE order codes, MS-RDPBCGR 2.2.9.1.1.3.1.2.4 */
	private static final int REGULAR_BG_RUN = 0x0;
	private static final int REGULAR_FG_RUN = 0x1;
	private static final int REGULAR_FGBG_IMAGE = 0x2;
	private static final int REGULAR_COLOR_RUN = 0x3;
	private static final int REGULAR_COLOR_IMAGE = 0x4;
	private static final int LITE_SET_FG_FG_RUN = 0xC;
	private static final int LITE_SET_FG_FGBG_IMAGE = 0xD;
	private static final int LITE_DITHERED_RUN = 0xE;
	private static final int MEGA_MEGA_BG_RUN = 0xF0;
	private static final int MEGA_MEGA_FG_RUN = 0xF1;
	private static final int MEGA_MEGA_FGBG_IMAGE = 0xF2;
	private static final int MEGA_MEGA_COLOR_RUN = 0xF3;
	private static final int MEGA_MEGA_COLOR_IMAGE = 0xF4;
	private static final int MEGA_MEGA_SET_FG_RUN = 0xF6;
	private static final int MEGA_MEGA_SET_FGBG_IMAGE = 0xF7;
	private static final int MEGA_MEGA_DITHERED_RUN = 0xF8;
	private static final int SPECIAL_FGBG_1 = 0xF9;
	private static final int SPECIAL_FGBG_2 = 0xFA;
	private static final int WHITE = 0xFD;
	private static final int BLACK = 0xFE;

	/**
	 * Copies bottom-up rows of width * Bpp bytes to dst, top-down.
	 */
	public static void flip(byte[] src, int srcPos, byte[] dst, int width, int height, int Bpp) {
		int line = width * Bpp;
		for (int y = 0; y < height; y++) {
			System.arraycopy(src, srcPos + (height - 1 - y) * line, dst, y * line, line);
		}
	}

	/**
	 * Copies bottom-up rows of width pixels to dst, top-down.
	 */
	public static void flip(int[] src, int srcPos, int[] dst, int width, int height) {
		for (int y = 0; y < height; y++) {
			System.arraycopy(src, srcPos + (height - 1 - y) * width, dst, y * width, width);
		}
	}

	/**
	 * Little-endian 32-bit pixels (B, G, R, A/X bytes) to ARGB ints.
	 */
	public static int[] byte2int(byte[] data) {
		int[] out = new int[data.length / 4];
		for (int i = 0; i < out.length; i++) {
			out[i] = (int) readPixel(data, i * 4, 4);
		}
		return out;
	}

	/**
	 * Pixels of Bpp little-endian bytes to ints: 8 bpp stays a palette index,
	 * the others become opaque ARGB (2 bytes: RGB555 when server_bpp is 15,
	 * else RGB565). Gives null for null data (a failed decompress).
	 */
	public static int[] convertImage(byte[] data, int Bpp, int server_bpp) {
		if (data == null)
			return null;
		int[] out = new int[data.length / Bpp];
		for (int i = 0; i < out.length; i++) {
			out[i] = toARGB(readPixel(data, i * Bpp, Bpp), Bpp, server_bpp);
		}
		return out;
	}

	/**
	 * 8 bpp interleaved RLE to top-down palette indexes; null when malformed.
	 */
	public static byte[] decompress(int width, int height, int size, byte[] data, int pos) {
		int[] pixels = decodeInterleaved(width, height, new Stream(data, pos, size), 1);
		if (pixels == null)
			return null;
		byte[] out = new byte[pixels.length];
		for (int y = 0; y < height; y++) {
			int src = (height - 1 - y) * width;
			for (int x = 0; x < width; x++) {
				out[y * width + x] = (byte) pixels[src + x];
			}
		}
		return out;
	}

	/**
	 * Interleaved RLE (Bpp 1 to 3) or RDP 6.0 planar (Bpp 4) to top-down
	 * ARGB ints; null when malformed.
	 */
	public static int[] decompressInt(int width, int height, int size, byte[] data, int pos, int Bpp,
			int server_bpp) {
		Stream s = new Stream(data, pos, size);
		if (Bpp == 4)
			return decodePlanar(width, height, s);
		int[] pixels = decodeInterleaved(width, height, s, Bpp);
		if (pixels == null)
			return null;
		int[] out = new int[pixels.length];
		for (int y = 0; y < height; y++) {
			int src = (height - 1 - y) * width;
			for (int x = 0; x < width; x++) {
				out[y * width + x] = toARGB(pixels[src + x], Bpp, server_bpp);
			}
		}
		return out;
	}

	private static long readPixel(byte[] data, int pos, int Bpp) {
		long v = 0;
		for (int i = 0; i < Bpp; i++) {
			v |= (long) (data[pos + i] & 0xFF) << (8 * i);
		}
		return v;
	}

	private static int toARGB(long pixel, int Bpp, int server_bpp) {
		int v = (int) pixel;
		switch (Bpp) {
		case 1:
			return v;
		case 2:
			int r, g, b;
			if (server_bpp == 15) {
				r = (v >> 10) & 0x1F;
				g = (v >> 5) & 0x1F;
				g = (g << 3) | (g >> 2);
			} else {
				r = (v >> 11) & 0x1F;
				g = (v >> 5) & 0x3F;
				g = (g << 2) | (g >> 4);
			}
			b = v & 0x1F;
			return 0xFF000000 | ((r << 3) | (r >> 2)) << 16 | g << 8 | ((b << 3) | (b >> 2));
		default:
			return 0xFF000000 | (v & 0xFFFFFF);
		}
	}

	/**
	 * Reads compressed bytes; running past the end throws, which the decoders
	 * turn into null.
	 */
	private static final class Stream {
		private final byte[] data;
		private final int end;
		private int pos;

		Stream(byte[] data, int pos, int size) {
			this.data = data;
			this.pos = pos;
			this.end = Math.min(pos + size, data.length);
		}

		boolean more() {
			return pos < end;
		}

		int u8() {
			if (pos >= end)
				throw new IndexOutOfBoundsException("compressed bitmap data truncated");
			return data[pos++] & 0xFF;
		}

		int pixel(int Bpp) {
			int v = 0;
			for (int i = 0; i < Bpp; i++) {
				v |= u8() << (8 * i);
			}
			return v;
		}
	}

	/**
	 * Decodes interleaved RLE into raw pixel values in wire order (the first
	 * line is the bottom one); null when malformed.
	 */
	private static int[] decodeInterleaved(int width, int height, Stream s, int Bpp) {
		int[] out = new int[width * height];
		int white = (int) ((1L << (8 * Bpp)) - 1);
		int fgPel = white;
		boolean firstLine = true;
		boolean insertFgPel = false;
		int dst = 0;
		try {
			while (s.more()) {
				if (firstLine && dst >= width) {
					firstLine = false;
					insertFgPel = false;
				}
				int header = s.u8();
				int code;
				if ((header & 0xC0) != 0xC0)
					code = header >> 5;
				else if ((header & 0xF0) == 0xF0)
					code = header;
				else
					code = header >> 4;
				int run = runLength(code, header, s);

				if (code == REGULAR_BG_RUN || code == MEGA_MEGA_BG_RUN) {
					if (insertFgPel && run-- > 0) {
						out[dst] = (firstLine ? 0 : out[dst - width]) ^ fgPel;
						dst++;
					}
					for (; run > 0; run--, dst++) {
						out[dst] = firstLine ? 0 : out[dst - width];
					}
					insertFgPel = true;
					continue;
				}
				insertFgPel = false;

				switch (code) {
				case LITE_SET_FG_FG_RUN:
				case MEGA_MEGA_SET_FG_RUN:
					fgPel = s.pixel(Bpp);
					// fall through
				case REGULAR_FG_RUN:
				case MEGA_MEGA_FG_RUN:
					for (; run > 0; run--, dst++) {
						out[dst] = (firstLine ? 0 : out[dst - width]) ^ fgPel;
					}
					break;
				case LITE_DITHERED_RUN:
				case MEGA_MEGA_DITHERED_RUN:
					int pixelA = s.pixel(Bpp);
					int pixelB = s.pixel(Bpp);
					for (; run > 0; run--) {
						out[dst++] = pixelA;
						out[dst++] = pixelB;
					}
					break;
				case REGULAR_COLOR_RUN:
				case MEGA_MEGA_COLOR_RUN:
					int color = s.pixel(Bpp);
					for (; run > 0; run--) {
						out[dst++] = color;
					}
					break;
				case LITE_SET_FG_FGBG_IMAGE:
				case MEGA_MEGA_SET_FGBG_IMAGE:
					fgPel = s.pixel(Bpp);
					// fall through
				case REGULAR_FGBG_IMAGE:
				case MEGA_MEGA_FGBG_IMAGE:
					for (; run > 0; run -= 8) {
						dst = fgbgImage(out, dst, width, firstLine, s.u8(), fgPel, Math.min(run, 8));
					}
					break;
				case REGULAR_COLOR_IMAGE:
				case MEGA_MEGA_COLOR_IMAGE:
					for (; run > 0; run--) {
						out[dst++] = s.pixel(Bpp);
					}
					break;
				case SPECIAL_FGBG_1:
					dst = fgbgImage(out, dst, width, firstLine, 0x03, fgPel, 8);
					break;
				case SPECIAL_FGBG_2:
					dst = fgbgImage(out, dst, width, firstLine, 0x05, fgPel, 8);
					break;
				case WHITE:
					out[dst++] = white;
					break;
				case BLACK:
					out[dst++] = 0;
					break;
				default:
					return null;
				}
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		return out;
	}

	private static int runLength(int code, int header, Stream s) {
		int n;
		switch (code) {
		case REGULAR_FGBG_IMAGE:
			n = header & 0x1F;
			return n == 0 ? s.u8() + 1 : n * 8;
		case LITE_SET_FG_FGBG_IMAGE:
			n = header & 0x0F;
			return n == 0 ? s.u8() + 1 : n * 8;
		case REGULAR_BG_RUN:
		case REGULAR_FG_RUN:
		case REGULAR_COLOR_RUN:
		case REGULAR_COLOR_IMAGE:
			n = header & 0x1F;
			return n == 0 ? s.u8() + 32 : n;
		case LITE_SET_FG_FG_RUN:
		case LITE_DITHERED_RUN:
			n = header & 0x0F;
			return n == 0 ? s.u8() + 16 : n;
		case MEGA_MEGA_BG_RUN:
		case MEGA_MEGA_FG_RUN:
		case MEGA_MEGA_FGBG_IMAGE:
		case MEGA_MEGA_COLOR_RUN:
		case MEGA_MEGA_COLOR_IMAGE:
		case MEGA_MEGA_SET_FG_RUN:
		case MEGA_MEGA_SET_FGBG_IMAGE:
		case MEGA_MEGA_DITHERED_RUN:
			return s.pixel(2);
		default:
			return 0;
		}
	}

	/**
	 * Writes count pixels from the low bits of mask: a set bit is the pixel
	 * above XOR the foreground, a clear bit the pixel above (black on the
	 * first line).
	 */
	private static int fgbgImage(int[] out, int dst, int width, boolean firstLine, int mask, int fgPel,
			int count) {
		for (int i = 0; i < count; i++, dst++) {
			int above = firstLine ? 0 : out[dst - width];
			out[dst] = (mask & (1 << i)) != 0 ? above ^ fgPel : above;
		}
		return dst;
	}

	/**
	 * RDP 6.0 planar bitmap (MS-RDPEGDI 2.2.2.5.1) in ARGB planes; the lines
	 * are bottom-up. The AYCoCg colour space (colour loss level other than 0)
	 * is never asked for in the bitmap capability and gives null.
	 */
	private static int[] decodePlanar(int width, int height, Stream s) {
		int n = width * height;
		int[] out = new int[n];
		try {
			int header = s.u8();
			if ((header & 0x07) != 0)
				return null;
			boolean rle = (header & 0x10) != 0;
			boolean alpha = (header & 0x20) == 0;
			byte[][] planes = new byte[4][];
			for (int p = alpha ? 0 : 1; p < 4; p++) {
				planes[p] = new byte[n];
				if (rle) {
					rlePlane(planes[p], width, height, s);
				} else {
					for (int i = 0; i < n; i++) {
						planes[p][i] = (byte) s.u8();
					}
				}
			}
			for (int y = 0; y < height; y++) {
				int src = (height - 1 - y) * width;
				for (int x = 0; x < width; x++) {
					int i = src + x;
					int a = alpha ? planes[0][i] & 0xFF : 0xFF;
					out[y * width + x] = a << 24 | (planes[1][i] & 0xFF) << 16 | (planes[2][i] & 0xFF) << 8
							| (planes[3][i] & 0xFF);
				}
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
		return out;
	}

	/**
	 * One RLE plane: segments of raw bytes followed by a run of the last raw
	 * byte of the line (0 at its start); after the first line the values are
	 * deltas to the line before, the low bit giving the sign.
	 */
	private static void rlePlane(byte[] plane, int width, int height, Stream s) {
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int x = 0;
			int last = 0;
			while (x < width) {
				int control = s.u8();
				int run = control & 0x0F;
				int raw = control >> 4;
				if (run == 1) {
					run = 16 + raw;
					raw = 0;
				} else if (run == 2) {
					run = 32 + raw;
					raw = 0;
				}
				if (x + raw + run > width)
					throw new IndexOutOfBoundsException("RLE segment overruns the scanline");
				for (; raw > 0; raw--) {
					last = s.u8();
					plane[row + x++] = (byte) last;
				}
				for (; run > 0; run--) {
					plane[row + x++] = (byte) last;
				}
			}
			if (y > 0) {
				for (x = 0; x < width; x++) {
					int v = plane[row + x] & 0xFF;
					int delta = (v & 1) != 0 ? -((v >> 1) + 1) : v >> 1;
					plane[row + x] = (byte) (plane[row - width + x] + delta);
				}
			}
		}
	}
}
