/*
 * Parses a recording file header from a ScreenDataView into read-only fields. The constructor
 * reads the header in one fixed order (tag, version, width, height, colour, start time, duration,
 * a flag word, then 33 reserved bytes), which leaves the buffer at the first byte after the
 * header. toString renders startTime as a local date.
 */
package com.privitra.record.converter;

import com.privitra.record.common.ScreenDataView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RdpvHeader {

    /**
     * Used only by toString, which passes startTime to new Date and so reads it as epoch
     * milliseconds.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    private String fileTag;
    private int version;
    private int width;
    private int height;
    private int color;
    private long startTime;
    private long duration;
    private int flagRail;

    private int _interval = 0;

    public RdpvHeader(ScreenDataView buffer) {
        deserialize(buffer);
    }

    /**
     * The read order must match the file layout: changing any one read shifts every field after
     * it.
     */
    private void deserialize(ScreenDataView buffer) {
        fileTag = buffer.getAscllString(4);
        version = buffer.getBigEndian16();
        width = buffer.getBigEndian16();
        height = buffer.getBigEndian16();
        color = buffer.getByte();
        startTime = buffer.getBigEndianLong();
        duration = buffer.getBigEndianLong();
        // A hundredth of duration by integer division: a duration of 12345 gives 123.
        _interval = (int)(duration / 100);
        flagRail = buffer.getBigEndian32();
        //skip the reserve field
        buffer.skipPosition(33);
    }

    public String getFileTag() {
        return fileTag;
    }

    public int getVersion() {
        return version;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getColor() {
        return color;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public int getFlagRail() {
        return flagRail;
    }

    public int get_interval() {
        return _interval;
    }

    @Override
    public String toString() {
        return String.format("fileTag=%s, version=%s, width=%s, height=%s, color=%s, startTime=%s, " +
                             "duration=%s, _interval=%s, flagRail=%s",
                fileTag, version, width, height, color, dateFormat.format(new Date(startTime)),
                duration, _interval, flagRail);
    }

}
