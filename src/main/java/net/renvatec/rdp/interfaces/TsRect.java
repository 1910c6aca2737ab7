/*
 * Holds a rectangle read from a DataView as four little-endian 32-bit ints, 16 bytes in all.
 */
package net.renvatec.rdp.interfaces;

import net.renvatec.utils.DataView;

/**
 * 
 * TS_RECT
 *
 */
public class TsRect {
	int top;
	int left;
	int bottom;
	int right;
	
	public final void fromBuffer(DataView data , int cbVisibleRect){
		// On the wire the order is top, left, bottom, right, so reordering these reads would swap
		// edges.
		top = data.getLittleEndian32();
		left = data.getLittleEndian32();
		bottom = data.getLittleEndian32();
		right = data.getLittleEndian32();
	}
	
	@Override
    public String toString() {
        return new StringBuilder()
                .append("top =").append(top)
                .append(" left=").append(left)
                .append(" bottom=").append(bottom)
                .append(" right=").append(right)
                .toString();
    }

	
}
