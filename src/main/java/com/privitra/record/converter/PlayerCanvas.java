package com.privitra.record.converter;

import com.privitra.record.common.ScreenImage;

import java.awt.image.BufferedImage;
import java.io.IOException;

import net.renvatec.rdp.bitmap.BitmapWrapper;
import net.renvatec.rdp.interfaces.CanvasInterface;
import net.renvatec.rdp.interfaces.Capability;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.rdp.orders.MemoryCache;

/**
 * The surface a recording is replayed on; it hands its pictures to the encoder.
 */
public class PlayerCanvas implements CanvasInterface {

	private RdpConfig cfg;

	private TimedSequenceEncoder encoder;

	/** the desktop, without the pointer */
	private ScreenImage image;

	/** bitmaps, cursors and the other caches the server fills */
	private MemoryCache cache = new MemoryCache();

	public PlayerCanvas(RdpConfig cfg, TimedSequenceEncoder encoder) {
		this.cfg = cfg;
		this.encoder = encoder;
		image = new ScreenImage(cfg.width, cfg.height, BufferedImage.TYPE_INT_RGB);
	}

	public void displayImage(byte[] data, int length, int offset, int width, int height, int x, int y, int cx,
			int cy, int Bpp) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void displayCompressedImage(byte[] data, int size, int offset, int width, int height, int x, int y,
			int cx, int cy, int Bpp) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void setRGB(int[] data, int x, int y, int width, int height, int offset, int scansize) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void putBitmap(int cacheId, int cacheIdx, BitmapWrapper bitmap) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void commitPaint() {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void registerPalette(int bpp, int count, byte[] red, byte[] green, byte[] blue) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void setNullPointer() {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void movePointer(int x, int y) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void moveCursor(int x, int y) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void cacheCursor(int hotspotX, int hotspotY, int width, int height, byte[] mask, byte[] pixel, int bpp,
			int cacheIdx) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void setCachedCursor(int cacheIdx) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void error(Exception e, boolean fatal) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void exit() {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void beep() {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void triggerReadyToSend() {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void onCapabilityChange(int changed, Capability cap) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void setTimeOffset(long timeOffset) throws IOException {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void setSize(int width, int height) {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}

	public void encodeLastFrame(long duration) throws IOException {
		throw new UnsupportedOperationException("issue 6: the converter canvas");
	}
}
