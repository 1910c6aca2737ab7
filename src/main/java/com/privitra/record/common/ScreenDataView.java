/*
 * Extends the DataView byte reader with an 8-byte big-endian read, a count of the bytes left, and
 * a copy of them.
 */
package com.privitra.record.common;

import com.privitra.tools.DataUtil;

import net.renvatec.utils.DataView;

public class ScreenDataView extends DataView {

  public ScreenDataView(byte[] b) {
    super(b);
    markEnd(getPosition() + b.length);
  }

  public long getBigEndianLong() {
    long result = DataUtil.getBigEndianLong(bb, position);
    position += 8;
    return result;
  }

  public int availableBytes() {
    return bb.length - position;
  }

  /**
   * Copies the bytes from the current position to the end without moving the position; gives an
   * empty array when none remain.
   */
  public byte[] getAvailableData() {
    int len = availableBytes();
    if (len > 0) {
      byte[] b = new byte[len];
      System.arraycopy(bb, position, b, 0, len);
      return b;
    }
    return new byte[0];
  }
}
