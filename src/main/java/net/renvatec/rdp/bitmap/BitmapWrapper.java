/*
 * Holds a pixel array with its size; pixel (col, row) sits at data[row * width + col], the layout
 * Orders indexes when drawing.
 */
package net.renvatec.rdp.bitmap;

/**
 * A decoded bitmap: ARGB pixels, top-down, width by height.
 */
public class BitmapWrapper {

	private int[] data;
	private int width;
	private int height;
	private int x;
	private int y;

	public BitmapWrapper(int[] data, int width, int height, int x, int y) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
	}

	/**
	 * Returns the held array itself, so writes into it, as Orders makes on an offscreen surface,
	 * change this bitmap.
	 */
	public int[] getBitmapData() {
		return data;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
