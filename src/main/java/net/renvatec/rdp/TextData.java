package net.renvatec.rdp;

/**
 * A cached glyph fragment: the glyph index bytes of a text order.
 */
public class TextData {

	private byte[] data;

	public TextData(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
