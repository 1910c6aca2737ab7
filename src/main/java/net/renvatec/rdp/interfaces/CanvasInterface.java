package net.renvatec.rdp.interfaces;

import java.io.IOException;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.bitmap.BitmapWrapper;
import net.renvatec.rdp.orders.MemoryCache;

/**
 * The surface the RDP layers draw on.
 */
public interface CanvasInterface {

	void displayImage(byte[] data, int length, int offset, int width, int height, int x, int y, int cx, int cy,
			int Bpp) throws RdpException;

	void displayCompressedImage(byte[] data, int size, int offset, int width, int height, int x, int y, int cx,
			int cy, int Bpp) throws RdpException;

	void setRGB(int[] data, int x, int y, int width, int height, int offset, int scansize);

	void putBitmap(int cacheId, int cacheIdx, BitmapWrapper bitmap) throws RdpException;

	void commitPaint();

	void registerPalette(int bpp, int count, byte[] red, byte[] green, byte[] blue);

	void setNullPointer();

	void movePointer(int x, int y);

	void moveCursor(int x, int y);

	void cacheCursor(int hotspotX, int hotspotY, int width, int height, byte[] mask, byte[] pixel, int bpp,
			int cacheIdx) throws RdpException;

	void setCachedCursor(int cacheIdx) throws RdpException;

	void error(Exception e, boolean fatal);

	void exit();

	void beep();

	void triggerReadyToSend();

	void onCapabilityChange(int changed, Capability cap);

	void setTimeOffset(long timeOffset) throws IOException;

	void setSize(int width, int height);

	void encodeLastFrame(long duration) throws IOException;

	// Drawing orders

	/** The desktop's pixels in the rectangle, row by row, RGB in the low 24 bits; those off it read as 0. */
	int[] getRGB(int x, int y, int width, int height);

	/** The RGB colour of an index of the palette, at 8 bpp. */
	int getPaletteColor(int index);

	/** The bitmap, glyph, fragment, saved desktop, colour table and pointer caches. */
	MemoryCache getCache();
}
