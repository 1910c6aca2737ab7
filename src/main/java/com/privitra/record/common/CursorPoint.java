/*
 * Holds an int array and a Point; move sets the constructor's Point in place, so anyone sharing
 * that Point sees the change.
 */
package com.privitra.record.common;

import java.awt.Point;

public class CursorPoint {

  private int[] data;
  private Point point = new Point(0, 0);

  public CursorPoint(int[] data, Point p) {
    this.data = data;
    this.point = p;
  }

  public int[] getData() {
    return data;
  }

  public Point getPoint() {
    return point;
  }

  public void move(int x, int y) {
    point.setLocation(x, y);
  }

}
