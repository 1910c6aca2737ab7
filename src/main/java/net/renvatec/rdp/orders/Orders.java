package net.renvatec.rdp.orders;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;
import java.util.logging.Logger;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.TextData;
import net.renvatec.rdp.bitmap.BitmapDecoder;
import net.renvatec.rdp.bitmap.BitmapWrapper;
import net.renvatec.rdp.interfaces.CanvasInterface;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * The drawing orders of MS-RDPEGDI 2.2.2.2 that this client's capability sets let a server send:
 * the primary orders of the Order Capability Set, the cache orders of the bitmap, colour table and
 * glyph caches, and the offscreen bitmap orders when the offscreen cache is offered. Orders draw on
 * the canvas of the configuration, or on the offscreen bitmap a Switch Surface order selected, as
 * RGB pixels; the caches are the canvas's MemoryCache.
 */
public class Orders {

	private static Logger logger = Logger.getLogger(Orders.class.getName());

	// controlFlags (2.2.2.2.1.1.2)
	private static final int TS_STANDARD = 0x01;
	private static final int TS_SECONDARY = 0x02;
	private static final int TS_BOUNDS = 0x04;
	private static final int TS_TYPE_CHANGE = 0x08;
	private static final int TS_DELTA_COORDINATES = 0x10;
	private static final int TS_ZERO_BOUNDS_DELTAS = 0x20;

	// primary orders, by encoding number
	private static final int DSTBLT = 0x00;
	private static final int PATBLT = 0x01;
	private static final int SCRBLT = 0x02;
	private static final int LINETO = 0x09;
	private static final int OPAQUERECT = 0x0A;
	private static final int SAVEBITMAP = 0x0B;
	private static final int MEMBLT = 0x0D;
	private static final int POLYGON_SC = 0x14;
	private static final int POLYGON_CB = 0x15;
	private static final int POLYLINE = 0x16;
	private static final int ELLIPSE_SC = 0x19;
	private static final int ELLIPSE_CB = 0x1A;
	private static final int GLYPH_INDEX = 0x1B;

	// secondary orders
	private static final int CACHE_BITMAP_UNCOMPRESSED = 0x00;
	private static final int CACHE_COLOR_TABLE = 0x01;
	private static final int CACHE_BITMAP_COMPRESSED = 0x02;
	private static final int CACHE_GLYPH = 0x03;
	private static final int CACHE_BITMAP_UNCOMPRESSED_REV2 = 0x04;
	private static final int CACHE_BITMAP_COMPRESSED_REV2 = 0x05;
	private static final int CACHE_BITMAP_COMPRESSED_REV3 = 0x08;
	private static final int NO_BITMAP_COMPRESSION_HDR = 0x0400;
	private static final int GLYPH_ORDER_REV2 = 0x20;

	// alternate secondary orders
	private static final int SWITCH_SURFACE = 0x00;
	private static final int CREATE_OFFSCR_BITMAP = 0x01;
	private static final int SCREEN_BITMAP_SURFACE = 0xFFFF;
	private static final int TS_BITMAPCACHE_SCREEN_ID = 0xFF;

	private static final int BS_NULL = 0x01;
	private static final int BS_HATCHED = 0x02;
	private static final int BS_PATTERN = 0x03;

	private static final int SO_VERTICAL = 0x04;
	private static final int SO_CHAR_INC_EQUAL_BM_BASE = 0x20;

	private static final int PATCOPY = 0xF0;
	private static final int SRCCOPY = 0xCC;

	/**
	 * The fields of each primary order in wire order, a letter each: c Coord field, b byte, s
	 * signed byte, w 16-bit, i signed 16-bit, d 32-bit, r 3-byte colour, x the 7 BrushExtra bytes,
	 * v a one-byte-header variable field.
	 */
	private static final String[] FIELDS = new String[32];
	static {
		FIELDS[DSTBLT] = "ccccb";
		FIELDS[PATBLT] = "ccccbrrssbbx";
		FIELDS[SCRBLT] = "ccccbcc";
		FIELDS[LINETO] = "wccccrbbbr";
		FIELDS[OPAQUERECT] = "ccccbbb";
		FIELDS[SAVEBITMAP] = "dccccb";
		FIELDS[MEMBLT] = "wccccbccw";
		FIELDS[POLYGON_SC] = "ccbbrbv";
		FIELDS[POLYGON_CB] = "ccbbrrssbbxbv";
		FIELDS[POLYLINE] = "ccbwrbv";
		FIELDS[ELLIPSE_SC] = "ccccbbr";
		FIELDS[ELLIPSE_CB] = "ccccbbrrssbbx";
		FIELDS[GLYPH_INDEX] = "bbbbrriiiiiiiissbbxiiv";
	}

	/** HS_HORIZONTAL to HS_DIAGCROSS as 8 rows, top first; a set bit is a line pixel */
	private static final int[][] HATCH = new int[6][8];
	static {
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				boolean[] line = { r == 7, c == 7, c == r, c == 7 - r, r == 7 || c == 7, c == r || c == 7 - r };
				for (int k = 0; k < 6; k++) {
					if (line[k]) {
						HATCH[k][r] |= 0x80 >> c;
					}
				}
			}
		}
	}

	private RdpConfig cfg;

	// the primary order history (3.2.1.1)
	private int orderType;
	private int boundLeft, boundTop, boundRight, boundBottom;
	private int[][] values = new int[32][];
	private byte[][][] bytes = new byte[32][][];

	/** the inclusive clip of the order being drawn */
	private int clipLeft, clipTop, clipRight, clipBottom;

	/** the offscreen bitmap cache, and the one drawn on; null is the desktop */
	private Map<Integer, BitmapWrapper> offscreen = new HashMap<>();
	private BitmapWrapper target;

	/** the order being read, for the error that it cannot be */
	private String order;

	private int penX, penY;

	public Orders(RdpConfig cfg) {
		this.cfg = cfg;
		resetOrderState();
	}

	public void processOrders(DataView data, int count) throws OrderException, RdpException {
		for (int i = 0; i < count; i++) {
			int flags = data.getByte();
			order = String.format("Drawing order with control flags 0x%02x", flags);
			try {
				if ((flags & TS_STANDARD) != 0 && (flags & TS_SECONDARY) != 0) {
					secondary(data);
				} else if ((flags & TS_STANDARD) != 0) {
					primary(data, flags);
				} else if ((flags & TS_SECONDARY) != 0) {
					altSecondary(data, flags >> 2);
				} else {
					throw new OrderException(order + " is of no class");
				}
			} catch (IndexOutOfBoundsException e) {
				throw new OrderException(order + " cannot be read: its data ends early");
			}
			if (data.getPosition() > data.getEnd()) {
				throw new OrderException(order + " cannot be read: it runs past the end of the update");
			}
		}
		cfg.surface.commitPaint();
	}

	/** After each Demand Active: the order type is PatBlt again, and bounds and fields are 0. */
	public void resetOrderState() {
		orderType = PATBLT;
		boundLeft = boundTop = boundRight = boundBottom = 0;
		for (int t = 0; t < FIELDS.length; t++) {
			if (FIELDS[t] != null) {
				values[t] = new int[FIELDS[t].length()];
				bytes[t] = new byte[FIELDS[t].length()][];
				for (int f = 0; f < FIELDS[t].length(); f++) {
					bytes[t][f] = new byte[FIELDS[t].charAt(f) == 'x' ? 7 : 0];
				}
			}
		}
	}

	public void release() {
		offscreen.clear();
		target = null;
		resetOrderState();
	}

	private boolean negotiated(int type) {
		switch (type) {
		case MEMBLT:
			return cfg.bitmap_caching;
		case POLYGON_SC:
		case POLYGON_CB:
		case ELLIPSE_SC:
		case ELLIPSE_CB:
			return cfg.polygon_ellipse_orders;
		default:
			return FIELDS[type] != null;
		}
	}

	private void primary(DataView data, int flags) throws OrderException, RdpException {
		if ((flags & TS_TYPE_CHANGE) != 0) {
			orderType = data.getByte();
		}
		order = String.format("Primary drawing order 0x%02x", orderType);
		if (orderType >= FIELDS.length || !negotiated(orderType)) {
			throw new OrderException(order + " cannot be read: it was not negotiated");
		}
		String fields = FIELDS[orderType];
		// ceil((fields + 1) / 8) bytes, less those the zero flags drop from the end
		int count = (fields.length() + 8) / 8 - (flags >> 6);
		int fieldFlags = 0;
		for (int i = 0; i < count; i++) {
			fieldFlags |= data.getByte() << (8 * i);
		}
		if ((flags & TS_BOUNDS) != 0) {
			if ((flags & TS_ZERO_BOUNDS_DELTAS) == 0) {
				int f = data.getByte();
				boundLeft = bound(data, f, 0x01, 0x10, boundLeft);
				boundTop = bound(data, f, 0x02, 0x20, boundTop);
				boundRight = bound(data, f, 0x04, 0x40, boundRight);
				boundBottom = bound(data, f, 0x08, 0x80, boundBottom);
			}
			clipLeft = boundLeft;
			clipTop = boundTop;
			clipRight = boundRight;
			clipBottom = boundBottom;
		} else {
			clipLeft = clipTop = 0;
			clipRight = clipBottom = 0x7fff;
		}
		int[] v = values[orderType];
		byte[][] b = bytes[orderType];
		boolean delta = (flags & TS_DELTA_COORDINATES) != 0;
		for (int i = 0; i < fields.length(); i++) {
			if ((fieldFlags & (1 << i)) == 0) {
				continue;
			}
			switch (fields.charAt(i)) {
			case 'c':
				v[i] = delta ? v[i] + (byte) data.getByte() : (short) data.getLittleEndian16();
				break;
			case 'b':
				v[i] = data.getByte();
				break;
			case 's':
				v[i] = (byte) data.getByte();
				break;
			case 'w':
				v[i] = data.getLittleEndian16();
				break;
			case 'i':
				v[i] = (short) data.getLittleEndian16();
				break;
			case 'd':
				v[i] = data.getLittleEndian32();
				break;
			case 'r':
				v[i] = data.getByte() | data.getByte() << 8 | data.getByte() << 16;
				break;
			case 'x':
				b[i] = data.getBytes(7);
				break;
			default:
				b[i] = data.getBytes(data.getByte());
			}
		}
		draw(v, b);
	}

	/** A bound given as a 1-byte delta, else as a 2-byte value, else unchanged. */
	private static int bound(DataView data, int flags, int absolute, int delta, int last) {
		if ((flags & delta) != 0) {
			return last + (byte) data.getByte();
		}
		if ((flags & absolute) != 0) {
			return (short) data.getLittleEndian16();
		}
		return last;
	}

	private void draw(int[] v, byte[][] b) throws RdpException {
		switch (orderType) {
		case DSTBLT:
			paint(v[0], v[1], v[2], v[3], v[4], null, null);
			break;
		case PATBLT:
			paint(v[0], v[1], v[2], v[3], v[4], brush(v, b, 5, false), null);
			break;
		case SCRBLT:
			// the source is always the desktop
			int[] screen = cfg.surface.getRGB(v[5], v[6], v[2], v[3]);
			int x = v[0], y = v[1], w = v[2];
			paint(x, y, v[2], v[3], v[4], null, (px, py) -> screen[(py - y) * w + px - x]);
			break;
		case OPAQUERECT:
			int fill = color(v[4] | v[5] << 8 | v[6] << 16);
			paint(v[0], v[1], v[2], v[3], PATCOPY, (px, py) -> fill, null);
			break;
		case LINETO:
			int pen = color(v[9]);
			polyline(new int[] { v[1], v[3] }, new int[] { v[2], v[4] }, v[6], (px, py) -> pen);
			break;
		case SAVEBITMAP:
			saveBitmap(v[0], v[1], v[2], v[3] - v[1] + 1, v[4] - v[2] + 1, v[5]);
			break;
		case MEMBLT:
			memBlt(v[0] & 0xff, v[8], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
			break;
		case POLYGON_SC:
			int[][] pts = points(v[0], v[1], v[5], b[6]);
			int brushColor = color(v[4]);
			polygon(pts[0], pts[1], v[3] == 2, v[2], (px, py) -> brushColor);
			break;
		case POLYGON_CB:
			pts = points(v[0], v[1], v[11], b[12]);
			polygon(pts[0], pts[1], v[3] == 2, v[2] & 0x1f, brush(v, b, 4, (v[2] & 0x80) != 0));
			break;
		case POLYLINE:
			pts = points(v[0], v[1], v[5], b[6]);
			int penColor = color(v[4]);
			polyline(pts[0], pts[1], v[2], (px, py) -> penColor);
			break;
		case ELLIPSE_SC:
			int ellipseColor = color(v[6]);
			ellipse(v[0], v[1], v[2], v[3], v[4], v[5] != 0, (px, py) -> ellipseColor);
			break;
		case ELLIPSE_CB:
			ellipse(v[0], v[1], v[2], v[3], v[4] & 0x1f, v[5] != 0, brush(v, b, 6, (v[4] & 0x80) != 0));
			break;
		default:
			glyphIndex(v, b[21]);
		}
	}

	/**
	 * Applies the ternary raster operation to the rectangle of the drawing surface, within the
	 * clip. pattern and source give P and S for a pixel of the surface (0 where null); a pattern of
	 * -1 leaves the pixel as it is.
	 */
	private void paint(int x, int y, int cx, int cy, int rop, IntBinaryOperator pattern, IntBinaryOperator source) {
		int left = Math.max(Math.max(x, clipLeft), 0);
		int top = Math.max(Math.max(y, clipTop), 0);
		int right = Math.min(x + cx, clipRight + 1);
		int bottom = Math.min(y + cy, clipBottom + 1);
		if (left >= right || top >= bottom) {
			return;
		}
		int w = right - left;
		int h = bottom - top;
		int[] d = area(null, left, top, w, h);
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				int p = pattern == null ? 0 : pattern.applyAsInt(left + i, top + j);
				if (p < 0) {
					continue;
				}
				int s = source == null ? 0 : source.applyAsInt(left + i, top + j);
				d[j * w + i] = rop3(rop, p, s, d[j * w + i]);
			}
		}
		area(d, left, top, w, h);
	}

	/**
	 * Reads (data null) or writes the rectangle of the drawing surface; pixels off the surface read
	 * as 0 and are not written.
	 */
	private int[] area(int[] data, int x, int y, int w, int h) {
		if (target == null) {
			if (data == null) {
				return cfg.surface.getRGB(x, y, w, h);
			}
			cfg.surface.setRGB(data, x, y, w, h, 0, w);
			return data;
		}
		boolean read = data == null;
		if (read) {
			data = new int[w * h];
		}
		int[] t = target.getBitmapData();
		int tw = target.getWidth();
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				if (x + i >= 0 && y + j >= 0 && x + i < tw && y + j < target.getHeight()) {
					if (read) {
						data[j * w + i] = t[(y + j) * tw + x + i];
					} else {
						t[(y + j) * tw + x + i] = data[j * w + i];
					}
				}
			}
		}
		return data;
	}

	/** The raster operation named by the index, bit by bit over P, S and D (2.2.2.2.1.1.1.7). */
	static int rop3(int rop, int p, int s, int d) {
		int r = 0;
		for (int i = 0; i < 8; i++) {
			if ((rop & (1 << i)) != 0) {
				r |= ((i & 4) != 0 ? p : ~p) & ((i & 2) != 0 ? s : ~s) & ((i & 1) != 0 ? d : ~d);
			}
		}
		return r & 0xffffff;
	}

	/** The ternary operation of a binary one (R2_BLACK 1 to R2_WHITE 16) over P and D. */
	static int rop2to3(int rop2) {
		int table = rop2 - 1;
		int r = 0;
		for (int i = 0; i < 8; i++) {
			if ((table & (1 << (((i >> 1) & 2) | (i & 1)))) != 0) {
				r |= 1 << i;
			}
		}
		return r;
	}

	/** A TS_COLOR in the session's colour depth as RGB. */
	private int color(int c) {
		switch (cfg.server_bpp) {
		case 8:
			return cfg.surface.getPaletteColor(c & 0xff);
		case 15:
		case 16:
			return BitmapDecoder.convertImage(new byte[] { (byte) c, (byte) (c >> 8) }, 2, cfg.server_bpp)[0]
					& 0xffffff;
		default:
			// its bytes are Red, Green, Blue, the first in the low bits
			return (c & 0xff) << 16 | c & 0xff00 | (c >> 16) & 0xff;
		}
	}

	/**
	 * The brush whose BackColor is v[i], followed by ForeColor, BrushOrgX, BrushOrgY, BrushStyle,
	 * BrushHatch and BrushExtra. A mono pattern shows ForeColor for 0 bits and BackColor for 1 bits;
	 * a hatch draws its lines in ForeColor on BackColor. A transparent brush leaves the background.
	 */
	private IntBinaryOperator brush(int[] v, byte[][] b, int i, boolean transparent) {
		int back = color(v[i]);
		int fore = color(v[i + 1]);
		int orgX = v[i + 2];
		int orgY = v[i + 3];
		int[] rows;
		int set;
		int clear;
		switch (v[i + 4]) {
		case BS_NULL:
			return (x, y) -> -1;
		case BS_HATCHED:
			rows = HATCH[v[i + 5]];
			set = fore;
			clear = transparent ? -1 : back;
			break;
		case BS_PATTERN:
			// BrushHatch is the bottom row, BrushExtra the rows above it from the bottom up
			rows = new int[8];
			rows[7] = v[i + 5];
			for (int r = 0; r < 7; r++) {
				rows[r] = b[i + 6][6 - r] & 0xff;
			}
			set = transparent ? -1 : back;
			clear = fore;
			break;
		default:
			return (x, y) -> fore;
		}
		return (x, y) -> (rows[(y - orgY) & 7] & (0x80 >> ((x - orgX) & 7))) != 0 ? set : clear;
	}

	/** Delta-encoded points (2.2.2.2.1.1.1.4) after the start point, as x and y arrays. */
	private static int[][] points(int x, int y, int n, byte[] encoded) {
		int[][] pts = new int[2][n + 1];
		pts[0][0] = x;
		pts[1][0] = y;
		DataView d = new DataView(encoded);
		d.setPosition((n + 3) / 4);
		for (int k = 0; k < n; k++) {
			int zero = encoded[k / 4] << (k % 4 * 2);
			pts[0][k + 1] = pts[0][k] + ((zero & 0x80) != 0 ? 0 : packed(d));
			pts[1][k + 1] = pts[1][k] + ((zero & 0x40) != 0 ? 0 : packed(d));
		}
		return pts;
	}

	/** A signed delta of 7 bits, or of 15 bits when the first byte has 0x80. */
	private static int packed(DataView d) {
		int v = d.getByte();
		if ((v & 0x80) != 0) {
			v = (v & 0x7f) << 8 | d.getByte();
			return (v & 0x4000) != 0 ? v - 0x8000 : v;
		}
		return (v & 0x40) != 0 ? v - 0x80 : v;
	}

	/** One-pixel lines through the points; each line leaves out its last pixel. */
	private void polyline(int[] xs, int[] ys, int rop2, IntBinaryOperator pen) {
		int minX = Arrays.stream(xs).min().getAsInt();
		int minY = Arrays.stream(ys).min().getAsInt();
		int w = Arrays.stream(xs).max().getAsInt() - minX + 1;
		int h = Arrays.stream(ys).max().getAsInt() - minY + 1;
		boolean[] mask = new boolean[w * h];
		for (int k = 0; k + 1 < xs.length; k++) {
			int x = xs[k], y = ys[k], x1 = xs[k + 1], y1 = ys[k + 1];
			int dx = Math.abs(x1 - x), dy = -Math.abs(y1 - y);
			int sx = x < x1 ? 1 : -1, sy = y < y1 ? 1 : -1;
			int err = dx + dy;
			while (x != x1 || y != y1) {
				mask[(y - minY) * w + x - minX] = true;
				int e2 = 2 * err;
				if (e2 >= dy) {
					err += dy;
					x += sx;
				}
				if (e2 <= dx) {
					err += dx;
					y += sy;
				}
			}
		}
		paintMask(mask, minX, minY, w, h, rop2, pen);
	}

	/** Fills the pixels whose centres lie inside, leaving out right and bottom edges. */
	private void polygon(int[] xs, int[] ys, boolean winding, int rop2, IntBinaryOperator brush) {
		int n = xs.length;
		int minX = Arrays.stream(xs).min().getAsInt();
		int minY = Arrays.stream(ys).min().getAsInt();
		int w = Arrays.stream(xs).max().getAsInt() - minX + 1;
		int h = Arrays.stream(ys).max().getAsInt() - minY + 1;
		boolean[] mask = new boolean[w * h];
		double[] cross = new double[n];
		int[] dir = new int[n];
		for (int j = 0; j < h; j++) {
			int y = minY + j;
			int m = 0;
			for (int k = 0; k < n; k++) {
				int x1 = xs[k], y1 = ys[k], x2 = xs[(k + 1) % n], y2 = ys[(k + 1) % n];
				if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
					double x = x1 + (double) (y - y1) * (x2 - x1) / (y2 - y1);
					int q = m++;
					for (; q > 0 && cross[q - 1] > x; q--) {
						cross[q] = cross[q - 1];
						dir[q] = dir[q - 1];
					}
					cross[q] = x;
					dir[q] = y2 > y1 ? 1 : -1;
				}
			}
			int wind = 0;
			for (int q = 0; q + 1 < m; q++) {
				wind += dir[q];
				if (winding ? wind != 0 : q % 2 == 0) {
					for (int x = (int) Math.ceil(cross[q]); x < Math.ceil(cross[q + 1]); x++) {
						mask[j * w + x - minX] = true;
					}
				}
			}
		}
		paintMask(mask, minX, minY, w, h, rop2, brush);
	}

	/** The ellipse in the inclusive rectangle, filled or as its outline. */
	private void ellipse(int left, int top, int right, int bottom, int rop2, boolean filled, IntBinaryOperator p) {
		int w = right - left + 1;
		int h = bottom - top + 1;
		if (w <= 0 || h <= 0) {
			return;
		}
		boolean[] in = new boolean[w * h];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				double dx = (i + 0.5) / (w / 2.0) - 1;
				double dy = (j + 0.5) / (h / 2.0) - 1;
				in[j * w + i] = dx * dx + dy * dy <= 1;
			}
		}
		boolean[] mask = in;
		if (!filled) {
			mask = new boolean[w * h];
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					int k = j * w + i;
					mask[k] = in[k] && (i == 0 || j == 0 || i == w - 1 || j == h - 1 || !in[k - 1] || !in[k + 1]
							|| !in[k - w] || !in[k + w]);
				}
			}
		}
		paintMask(mask, left, top, w, h, rop2, p);
	}

	private void paintMask(boolean[] mask, int x, int y, int w, int h, int rop2, IntBinaryOperator p) {
		paint(x, y, w, h, rop2to3(rop2), (px, py) -> mask[(py - y) * w + px - x] ? p.applyAsInt(px, py) : -1, null);
	}

	private void saveBitmap(int position, int x, int y, int cx, int cy, int operation) throws RdpException {
		MemoryCache cache = cfg.surface.getCache();
		if (operation == 0) {
			cache.putDesktop(position, cx, cy, area(null, x, y, cx, cy), x, y);
		} else {
			int[] saved = cache.getDesktopInt(position, cx, cy, x, y);
			paint(x, y, cx, cy, SRCCOPY, null, (px, py) -> saved[(py - y) * cx + px - x]);
		}
	}

	private void memBlt(int cacheId, int cacheIdx, int x, int y, int cx, int cy, int rop, int srcX, int srcY)
			throws RdpException {
		BitmapWrapper bitmap = cacheId == TS_BITMAPCACHE_SCREEN_ID ? offscreen.get(cacheIdx)
				: cfg.surface.getCache().getBitmap(cacheId, cacheIdx);
		if (bitmap == null) {
			throw new RdpException("Could not get offscreen bitmap " + cacheIdx);
		}
		int[] pixels = bitmap.getBitmapData();
		int bw = bitmap.getWidth();
		paint(x, y, Math.min(cx, bw - srcX), Math.min(cy, bitmap.getHeight() - srcY), rop, null,
				(px, py) -> pixels[(srcY + py - y) * bw + srcX + px - x]);
	}

	/**
	 * The opaque rectangle (the text background when fOpRedundant) in ForeColor, then the glyphs in
	 * BackColor, from the pen at X, Y.
	 */
	private void glyphIndex(int[] v, byte[] text) throws RdpException {
		boolean redundant = v[3] != 0;
		int left = v[redundant ? 6 : 10];
		int top = v[redundant ? 7 : 11];
		int right = v[redundant ? 8 : 12];
		int bottom = v[redundant ? 9 : 13];
		if (right > left) {
			int opaque = color(v[5]);
			paint(left, top, right - left + 1, bottom - top + 1, PATCOPY, (px, py) -> opaque, null);
		}
		penX = v[19];
		penY = v[20];
		glyphs(new DataView(text), v[0], v[1], v[2], color(v[4]));
	}

	/**
	 * Glyph indexes, each followed by its delta from the glyph before unless the advance is
	 * implicit; USE (0xFE) draws a cached fragment, ADD (0xFF) caches the bytes before it.
	 */
	private void glyphs(DataView d, int cacheId, int flAccel, int charInc, int color) throws RdpException {
		MemoryCache cache = cfg.surface.getCache();
		boolean implicit = charInc != 0 || (flAccel & SO_CHAR_INC_EQUAL_BM_BASE) != 0;
		while (d.getPosition() < d.getCapacity()) {
			int op = d.getByte();
			if (op == 0xFF) {
				int index = d.getByte();
				int size = d.getByte();
				int end = d.getPosition() - 3;
				cache.putText(index, new TextData(Arrays.copyOfRange(d.getData(), end - size, end)));
			} else if (op == 0xFE) {
				TextData fragment = cache.getText(d.getByte());
				if (!implicit) {
					advance(delta(d), flAccel);
				}
				if (fragment != null) {
					glyphs(new DataView(fragment.getData()), cacheId, flAccel, charInc, color);
				}
			} else {
				if (!implicit) {
					advance(delta(d), flAccel);
				}
				FontData glyph = cache.getFont(cacheId, op);
				if (glyph == null) {
					continue;
				}
				int gx = penX + glyph.getOffset();
				int gy = penY + glyph.getBaseline();
				int stride = (glyph.getWidth() + 7) / 8;
				byte[] bits = glyph.getData();
				paint(gx, gy, glyph.getWidth(), glyph.getHeight(), PATCOPY,
						(px, py) -> (bits[(py - gy) * stride + (px - gx) / 8] & (0x80 >> ((px - gx) % 8))) != 0 ? color
								: -1,
						null);
				if (charInc != 0) {
					advance(charInc, flAccel);
				} else if (implicit) {
					advance(glyph.getWidth(), flAccel);
				}
			}
		}
	}

	private static int delta(DataView d) {
		int b = d.getByte();
		return b == 0x80 ? (short) d.getLittleEndian16() : (byte) b;
	}

	private void advance(int delta, int flAccel) {
		if ((flAccel & SO_VERTICAL) != 0) {
			penY += delta;
		} else {
			penX += delta;
		}
	}

	private void secondary(DataView data) throws OrderException, RdpException {
		int next = data.getPosition() - 1 + (short) data.getLittleEndian16() + 13;
		int extraFlags = data.getLittleEndian16();
		int type = data.getByte();
		order = String.format("Secondary drawing order 0x%02x", type);
		switch (type) {
		case CACHE_BITMAP_UNCOMPRESSED:
		case CACHE_BITMAP_COMPRESSED:
			cacheBitmap(data, extraFlags, type == CACHE_BITMAP_COMPRESSED);
			break;
		case CACHE_COLOR_TABLE:
			int index = data.getByte();
			int[] colors = new int[data.getLittleEndian16()];
			for (int i = 0; i < colors.length; i++) {
				int blue = data.getByte();
				int green = data.getByte();
				colors[i] = data.getByte() << 16 | green << 8 | blue;
				data.skipPosition(1);
			}
			cfg.surface.getCache().put_colourmap(index, new PaletteData(colors));
			break;
		case CACHE_GLYPH:
			if ((extraFlags & GLYPH_ORDER_REV2) != 0) {
				logger.warning("Skipped a Cache Glyph Revision 2 order, which was not negotiated");
				break;
			}
			int cacheId = data.getByte();
			int glyphs = data.getByte();
			for (int i = 0; i < glyphs; i++) {
				int cacheIdx = data.getLittleEndian16();
				int x = (short) data.getLittleEndian16();
				int y = (short) data.getLittleEndian16();
				int cx = data.getLittleEndian16();
				int cy = data.getLittleEndian16();
				byte[] bits = data.getBytes(((cx + 7) / 8 * cy + 3) & ~3);
				cfg.surface.getCache().putFont(new FontData(cacheId, cacheIdx, x, y, cx, cy, bits));
			}
			break;
		case CACHE_BITMAP_UNCOMPRESSED_REV2:
		case CACHE_BITMAP_COMPRESSED_REV2:
			try {
				BitmapCache2Order.read(data, extraFlags, type == CACHE_BITMAP_COMPRESSED_REV2, cfg.server_bpp,
						cfg.surface);
			} catch (IOException e) {
				throw new OrderException(order + " cannot be read: " + e.getMessage());
			}
			break;
		case CACHE_BITMAP_COMPRESSED_REV3:
			cacheBitmapRev3(data, extraFlags);
			break;
		default:
			logger.warning(order + " is not known; skipped");
		}
		data.setPosition(next);
	}

	/** Cache Bitmap Revision 1 (2.2.2.2.1.2.2). */
	private void cacheBitmap(DataView data, int extraFlags, boolean compressed) throws RdpException {
		int cacheId = data.getByte();
		data.skipPosition(1);
		int width = data.getByte();
		int height = data.getByte();
		int Bpp = (data.getByte() + 7) / 8;
		int size = data.getLittleEndian16();
		int cacheIdx = data.getLittleEndian16();
		int[] pixels;
		if (compressed) {
			if ((extraFlags & NO_BITMAP_COMPRESSION_HDR) == 0) {
				data.skipPosition(8);
				size -= 8;
			}
			if (Bpp == 1) {
				pixels = BitmapDecoder.convertImage(
						BitmapDecoder.decompress(width, height, size, data.getData(), data.getPosition()), Bpp,
						cfg.server_bpp);
			} else {
				pixels = BitmapDecoder.decompressInt(width, height, size, data.getData(), data.getPosition(), Bpp,
						cfg.server_bpp);
			}
			if (pixels == null) {
				logger.warning("Failed to decompress bitmap data");
				return;
			}
		} else {
			byte[] flipped = new byte[width * height * Bpp];
			BitmapDecoder.flip(data.getData(), data.getPosition(), flipped, width, height, Bpp);
			pixels = BitmapDecoder.convertImage(flipped, Bpp, cfg.server_bpp);
		}
		cfg.surface.putBitmap(cacheId, cacheIdx, new BitmapWrapper(pixels, width, height, 0, 0));
	}

	/** Cache Bitmap Revision 3 (2.2.2.2.1.2.8) with uncompressed, bottom-up pixels. */
	private void cacheBitmapRev3(DataView data, int extraFlags) throws RdpException {
		int cacheIdx = data.getLittleEndian16();
		data.skipPosition(8); // key1, key2
		int Bpp = (data.getByte() + 7) / 8;
		int flags = data.getByte();
		data.skipPosition(1);
		int codecId = data.getByte();
		int width = data.getLittleEndian16();
		int height = data.getLittleEndian16();
		data.skipPosition(4); // bitmapDataLength
		if ((flags & 0x01) != 0) {
			data.skipPosition(24); // TS_COMPRESSED_BITMAP_HEADER_EX
		}
		if (codecId != 0) {
			logger.warning(order + " with codec " + codecId + " skipped");
			return;
		}
		byte[] flipped = new byte[width * height * Bpp];
		BitmapDecoder.flip(data.getData(), data.getPosition(), flipped, width, height, Bpp);
		cfg.surface.putBitmap(extraFlags & 7, cacheIdx,
				new BitmapWrapper(BitmapDecoder.convertImage(flipped, Bpp, cfg.server_bpp), width, height, 0, 0));
	}

	private void altSecondary(DataView data, int type) throws OrderException {
		order = String.format("Alternate secondary drawing order 0x%02x", type);
		if (cfg.offscreenBitmap && type == SWITCH_SURFACE) {
			int id = data.getLittleEndian16();
			target = id == SCREEN_BITMAP_SURFACE ? null : offscreen.get(id);
		} else if (cfg.offscreenBitmap && type == CREATE_OFFSCR_BITMAP) {
			int flags = data.getLittleEndian16();
			int cx = data.getLittleEndian16();
			int cy = data.getLittleEndian16();
			if ((flags & 0x8000) != 0) {
				for (int n = data.getLittleEndian16(); n > 0; n--) {
					offscreen.remove(data.getLittleEndian16());
				}
			}
			offscreen.put(flags & 0x7fff, new BitmapWrapper(new int[cx * cy], cx, cy, 0, 0));
		} else {
			throw new OrderException(order + " cannot be read: it was not negotiated");
		}
	}
}
