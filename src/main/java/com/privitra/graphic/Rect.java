package com.privitra.graphic;

public class Rect {

	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * Writes the overlap of this rectangle and the given one into out; an empty overlap has a zero
	 * width or height.
	 */
	public void intersection(int x, int y, int width, int height, Rect out) {
		int left = Math.max(this.x, x);
		int top = Math.max(this.y, y);
		int right = Math.min(this.x + this.width, x + width);
		int bottom = Math.min(this.y + this.height, y + height);
		out.x = left;
		out.y = top;
		out.width = Math.max(0, right - left);
		out.height = Math.max(0, bottom - top);
	}

	public boolean isEmpty() {
		return width <= 0 || height <= 0;
	}
}
