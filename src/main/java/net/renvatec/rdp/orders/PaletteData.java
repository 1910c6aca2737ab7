package net.renvatec.rdp.orders;

/**
 * A cached colour table, as RGB ints.
 */
public class PaletteData {

	private int[] colors;

	public PaletteData(int[] colors) {
		this.colors = colors;
	}

	public int[] getColors() {
		return colors;
	}
}
