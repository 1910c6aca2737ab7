/*
 * Holds one cached glyph, unchanged after construction: Orders builds it from a Cache Glyph order
 * and reads it back, by font and character, to draw text.
 */
package net.renvatec.rdp.orders;

/**
 * One cached glyph: its 1 bpp bitmap, its origin and size, by font and character.
 */
public class FontData {

	private int font;
	private int character;
	private int offset;
	private int baseline;
	private int width;
	private int height;
	private byte[] data;

	public FontData(int font, int character, int offset, int baseline, int width, int height, byte[] data) {
		this.font = font;
		this.character = character;
		this.offset = offset;
		this.baseline = baseline;
		this.width = width;
		this.height = height;
		this.data = data;
	}

	public int getFont() {
		return font;
	}

	public int getCharacter() {
		return character;
	}

	/**
	 * Orders adds this to the pen's x, and the baseline to its y, to find the glyph's top left
	 * pixel.
	 */
	public int getOffset() {
		return offset;
	}

	public int getBaseline() {
		return baseline;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Rows of 1 bpp bits, (width + 7) / 8 bytes each, leftmost pixel in the high bit; a width of
	 * 10 gives 2 bytes a row.
	 */
	public byte[] getData() {
		return data;
	}
}
