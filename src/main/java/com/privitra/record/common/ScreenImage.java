/*
 * BufferedImage for a screen whose drawing calls take plain ints: copying areas, filling
 * rectangles with an RGB value, and reading all pixels. It can carry an IndexColorModel palette,
 * which checkColor uses to turn a color index into RGB.
 */
package com.privitra.record.common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;

public class ScreenImage extends BufferedImage {

	private IndexColorModel palette;

	public ScreenImage(int width, int height, int imageType) {
		super(width, height, imageType);
	}

	public ScreenImage(ColorModel cm, WritableRaster raster, boolean isRasterPremultiplied) {
		super(cm, raster, isRasterPremultiplied, null);
	}

	/**
	 * The pixels are copied into a new raster, while the color model and palette are shared with
	 * the original.
	 */
	@Override
	public ScreenImage clone() {
		ColorModel cm = this.getColorModel();
		boolean isAlphaPremultiplied = cm.isAlphaPremultiplied();
		WritableRaster raster = this.copyData(null);
		ScreenImage si = new ScreenImage(cm, raster, isAlphaPremultiplied);
		si.palette = this.palette;
		return si;
	}

	public int[] getBitmapData() {
		// Returns width × height default ARGB ints, one row after another.
		return getRGB(0, 0, this.getWidth(), this.getHeight(), null, 0, this.getWidth());
	}

	/**
	 * The image always sits at the origin, so both coordinates are 0.
	 */
	public int getX() {
		return 0;
	}

	public int getY() {
		return 0;
	}

	public void moveArea(int x, int y, int width, int height, int dx, int dy) {
		this.getGraphics().copyArea(x, y, width, height, dx, dy);
	}

	/**
	 * new Color(int) reads the low 24 bits as RGB, so any alpha bits in color are ignored and the
	 * fill is opaque.
	 */
	public void fillRect(int x, int y, int width, int height, int color) {
		Graphics g = this.getGraphics();
		Color c = new Color(color);
		g.setColor(c);
		g.fillRect(x, y, width, height);
	}

	public void setIndexColorModel(IndexColorModel palette) {
		this.palette = palette;
	}

	/**
	 * With a palette set, color is an index and its palette RGB is returned; without one, color is
	 * returned unchanged.
	 */
	public int checkColor(int color) {
		if (palette != null)
			return palette.getRGB(color);
		else
			return color;
	}

}
