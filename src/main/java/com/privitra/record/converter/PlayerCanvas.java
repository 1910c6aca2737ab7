package com.privitra.record.converter;

import com.privitra.record.common.CursorPoint;
import com.privitra.record.common.ImageUtils;
import com.privitra.record.common.ScreenImage;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.bitmap.BitmapDecoder;
import net.renvatec.rdp.bitmap.BitmapWrapper;
import net.renvatec.rdp.interfaces.CanvasInterface;
import net.renvatec.rdp.interfaces.Capability;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.orders.MemoryCache;

/**
 * The surface a recording is replayed on. It keeps the desktop in a ScreenImage and, as the
 * recording's time goes on, hands the picture with the pointer drawn on it to the encoder as video
 * frames and snapshots.
 */
public class PlayerCanvas implements CanvasInterface {

	private static final Logger logger = Logger.getLogger(PlayerCanvas.class.getName());

	private static final int CONVERT_MP4_ONLY = 0;
	private static final int CONVERT_IMAGES_ONLY = 1;

	private RdpConfig cfg;

	private TimedSequenceEncoder encoder;

	/** the desktop, without the pointer */
	private ScreenImage image;

	/** the desktop with the pointer, as the encoder is given it */
	private BufferedImage frame;

	/** bitmaps, cursors and the other caches the server fills */
	private MemoryCache cache = new MemoryCache();

	private IndexColorModel palette;

	/** the pointer's position, and its pixels while one is shown */
	private CursorPoint pointer = new CursorPoint(null, new Point(0, 0));

	private Cursor shape;

	/** a decoded pointer: ARGB pixels, its size and hot spot */
	static class Cursor {
		int[] pixels;
		int width;
		int height;
		int hotX;
		int hotY;
	}

	public PlayerCanvas(RdpConfig cfg, TimedSequenceEncoder encoder) {
		this.cfg = cfg;
		this.encoder = encoder;
		image = new ScreenImage(cfg.width, cfg.height, BufferedImage.TYPE_INT_RGB);
	}

	/** the desktop as drawn so far, without the pointer */
	public ScreenImage getImage() {
		return image;
	}

	public void displayImage(byte[] data, int length, int offset, int width, int height, int x, int y, int cx,
			int cy, int Bpp) {
		paint(BitmapDecoder.convertImage(data, Bpp, cfg.server_bpp), Bpp, width, x, y, cx, cy);
	}

	public void displayCompressedImage(byte[] data, int size, int offset, int width, int height, int x, int y,
			int cx, int cy, int Bpp) {
		int[] pixels;
		if (Bpp == 1) {
			pixels = BitmapDecoder.convertImage(BitmapDecoder.decompress(width, height, size, data, offset), Bpp,
					cfg.server_bpp);
		} else {
			pixels = BitmapDecoder.decompressInt(width, height, size, data, offset, Bpp, cfg.server_bpp);
		}
		if (pixels == null) {
			logger.warning("Failed to decompress bitmap data");
			return;
		}
		paint(pixels, Bpp, width, x, y, cx, cy);
	}

	/** Palette indexes (1 byte a pixel) are mapped through the registered palette. */
	private void paint(int[] pixels, int Bpp, int width, int x, int y, int cx, int cy) {
		if (Bpp == 1) {
			for (int i = 0; i < pixels.length; i++) {
				pixels[i] = image.checkColor(pixels[i]);
			}
		}
		setRGB(pixels, x, y, cx, cy, 0, width);
	}

	/** Draws the part of the pixels that falls on the desktop. */
	public void setRGB(int[] data, int x, int y, int width, int height, int offset, int scansize) {
		int left = Math.max(x, 0);
		int top = Math.max(y, 0);
		int right = Math.min(x + width, image.getWidth());
		int bottom = Math.min(y + height, image.getHeight());
		if (left >= right || top >= bottom) {
			return;
		}
		image.setRGB(left, top, right - left, bottom - top, data, offset + (top - y) * scansize + (left - x),
				scansize);
	}

	public void putBitmap(int cacheId, int cacheIdx, BitmapWrapper bitmap) throws RdpException {
		cache.putBitmap(cacheId, cacheIdx, bitmap);
	}

	public void commitPaint() {
	}

	public void registerPalette(int bpp, int count, byte[] red, byte[] green, byte[] blue) {
		palette = new IndexColorModel(bpp, count, red, green, blue);
		image.setIndexColorModel(palette);
	}

	public void setNullPointer() {
		shape = null;
		pointer = new CursorPoint(null, pointer.getPoint());
	}

	public void movePointer(int x, int y) {
		pointer.move(x, y);
	}

	public void moveCursor(int x, int y) {
		pointer.move(x, y);
	}

	/**
	 * Decodes a colour pointer (MS-RDPBCGR 2.2.9.1.1.4.4): XOR pixels of bpp bits and a 1 bpp AND
	 * mask, both bottom-up with rows padded to 2 bytes. AND 0 shows the XOR colour, AND 1 with XOR
	 * 0 is transparent, and AND 1 with any other XOR value, which inverts the screen, is drawn
	 * black. 32 bpp pointers carry their own alpha, unless all of it is 0.
	 */
	public void cacheCursor(int hotspotX, int hotspotY, int width, int height, byte[] mask, byte[] pixel, int bpp,
			int cacheIdx) throws RdpException {
		Cursor c = new Cursor();
		c.width = width;
		c.height = height;
		c.hotX = hotspotX;
		c.hotY = hotspotY;
		c.pixels = new int[width * height];
		int xorStride = (width * bpp + 15) / 16 * 2;
		int andStride = (width + 15) / 16 * 2;
		boolean hasAlpha = false;
		if (bpp == 32) {
			for (int i = 3; i < pixel.length; i += 4) {
				hasAlpha |= pixel[i] != 0;
			}
		}
		for (int row = 0; row < height; row++) {
			int xorLine = (height - 1 - row) * xorStride;
			int andLine = (height - 1 - row) * andStride;
			for (int col = 0; col < width; col++) {
				int rgb = xorPixel(pixel, xorLine, col, bpp);
				boolean and = mask.length > 0
						&& (mask[andLine + col / 8] & (0x80 >> (col % 8))) != 0;
				int argb;
				if (hasAlpha) {
					argb = rgb;
				} else if (!and) {
					argb = 0xff000000 | rgb;
				} else if ((rgb & 0xffffff) == 0) {
					argb = 0;
				} else {
					argb = 0xff000000;
				}
				c.pixels[row * width + col] = argb;
			}
		}
		cache.putCursor(cacheIdx, c);
	}

	/** One XOR pixel as RGB; at 32 bpp with its alpha. */
	private int xorPixel(byte[] pixel, int line, int col, int bpp) {
		switch (bpp) {
		case 1:
			return (pixel[line + col / 8] & (0x80 >> (col % 8))) != 0 ? 0xffffff : 0;
		case 8:
			return image.checkColor(pixel[line + col] & 0xff) & 0xffffff;
		case 15:
		case 16:
			byte[] two = { pixel[line + col * 2], pixel[line + col * 2 + 1] };
			return BitmapDecoder.convertImage(two, 2, bpp)[0] & 0xffffff;
		case 24:
			int p = line + col * 3;
			return (pixel[p] & 0xff) | (pixel[p + 1] & 0xff) << 8 | (pixel[p + 2] & 0xff) << 16;
		default:
			p = line + col * 4;
			return (pixel[p] & 0xff) | (pixel[p + 1] & 0xff) << 8 | (pixel[p + 2] & 0xff) << 16
					| (pixel[p + 3] & 0xff) << 24;
		}
	}

	public void setCachedCursor(int cacheIdx) throws RdpException {
		shape = (Cursor) cache.getCursor(cacheIdx);
		pointer = new CursorPoint(shape.pixels, pointer.getPoint());
	}

	public void error(Exception e, boolean fatal) {
		logger.warning((fatal ? "Fatal error: " : "Error: ") + e);
	}

	public void exit() {
		logger.info("Session ended");
	}

	public void beep() {
	}

	public void triggerReadyToSend() {
	}

	public void onCapabilityChange(int changed, Capability cap) {
		if ((changed & 1) != 0) {
			setSize(cap.width, cap.height);
		}
	}

	/**
	 * Called before each recorded section: the picture as it stood until timeOffset (ms) goes to
	 * the video for the time units that passed and to a snapshot for each interval that passed.
	 */
	public void setTimeOffset(long timeOffset) throws IOException {
		int type = encoder.getConvertType();
		int units = type != CONVERT_IMAGES_ONLY ? encoder.calculateVideoFrameDuration(timeOffset) : 0;
		int snapshots = type != CONVERT_MP4_ONLY ? encoder.calculateSnapshotNumber(timeOffset) : 0;
		if (units == 0 && snapshots == 0) {
			return;
		}
		BufferedImage picture = drawFrame();
		if (units > 0) {
			encoder.encode(picture, units);
		}
		for (int i = 0; i < snapshots; i++) {
			ImageUtils.persistImage(picture, encoder.getImgFolderPath());
		}
	}

	/** The desktop with the pointer on top, its hot spot at the pointer's position. */
	private BufferedImage drawFrame() {
		if (frame == null || frame.getWidth() != image.getWidth() || frame.getHeight() != image.getHeight()) {
			frame = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		}
		image.copyData(frame.getRaster());
		if (shape != null && pointer.getData() != null) {
			Point p = pointer.getPoint();
			for (int row = 0; row < shape.height; row++) {
				int y = p.y - shape.hotY + row;
				for (int col = 0; col < shape.width; col++) {
					int x = p.x - shape.hotX + col;
					int argb = pointer.getData()[row * shape.width + col];
					int alpha = argb >>> 24;
					if (alpha == 0 || x < 0 || y < 0 || x >= frame.getWidth() || y >= frame.getHeight()) {
						continue;
					}
					frame.setRGB(x, y, blend(frame.getRGB(x, y), argb, alpha));
				}
			}
		}
		return frame;
	}

	private static int blend(int under, int over, int alpha) {
		int result = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int u = (under >> shift) & 0xff;
			int o = (over >> shift) & 0xff;
			result |= ((o * alpha + u * (255 - alpha)) / 255) << shift;
		}
		return result;
	}

	/** A new desktop size keeps the part of the picture that fits. */
	public void setSize(int width, int height) {
		ScreenImage resized = new ScreenImage(width, height, BufferedImage.TYPE_INT_RGB);
		resized.getGraphics().drawImage(image, 0, 0, null);
		if (palette != null) {
			resized.setIndexColorModel(palette);
		}
		image = resized;
	}

	/** Writes the last picture up to the end of the recording, duration ms after its start. */
	public void encodeLastFrame(long duration) throws IOException {
		setTimeOffset(duration);
	}

	// Drawing orders

	public int[] getRGB(int x, int y, int width, int height) {
		int[] data = new int[width * height];
		int left = Math.max(x, 0);
		int top = Math.max(y, 0);
		int right = Math.min(x + width, image.getWidth());
		int bottom = Math.min(y + height, image.getHeight());
		if (left < right && top < bottom) {
			image.getRGB(left, top, right - left, bottom - top, data, (top - y) * width + (left - x), width);
		}
		return data;
	}

	public int getPaletteColor(int index) {
		return image.checkColor(index) & 0xffffff;
	}

	public MemoryCache getCache() {
		return cache;
	}
}
