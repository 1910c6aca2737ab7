/*
 * Reads one client mouse event from the current position of a ScreenDataView: an event byte, then
 * flags, x and y as little-endian 16-bit values.
 */
package com.privitra.record.converter;

import com.privitra.record.common.ScreenDataView;

public class RdpvMouseInput {

    private int eventType;
    private int flags; //Little-Endian
    private int x; //Little-Endian
    private int y; //Little-Endian
    private int from;

    public RdpvMouseInput(ScreenDataView buffer) {
        deserialize(buffer);
    }

    private void deserialize(ScreenDataView buffer) {
        // Keeps only the bits above the low five: a byte of 0x60 gives event type 3.
        eventType = buffer.getByte() >> 5;
        flags = buffer.getLittleEndian16();
        x = buffer.getLittleEndian16();
        y = buffer.getLittleEndian16();
    }

    public int getEventType() {
        return eventType;
    }

    public int getFlags() {
        return flags;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getFrom() {
        return from;
    }

    @Override
    public String toString() {
        return String.format("eventType=%s, flags=%s, x=%s, y=%s, from=%s", eventType, flags, x, y, from);
    }
}
