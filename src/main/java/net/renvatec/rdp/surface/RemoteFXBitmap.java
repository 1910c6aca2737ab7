/*
 * Single shared holder of region rectangles and tiles. resetRects and resetTiles reuse the
 * existing array and its objects when it is long enough, and otherwise build a new array filled
 * with fresh objects. The size fields give how many leading entries are current, because the
 * arrays may be longer.
 */
package net.renvatec.rdp.surface;

import com.privitra.graphic.Rect;

public class RemoteFXBitmap {
  private Rect[] rects;
  private RemoteFXTile[] tiles;
  private int rectSize;
  private int tileSize;
  private static RemoteFXBitmap instance;
  static {
    instance = new RemoteFXBitmap();
  }
  private RemoteFXBitmap() {
  }

  public static RemoteFXBitmap getInstance() {
    return instance;
  }

  Rect[] resetRects(int size) {
    if (rects == null || rects.length < size) {
      rects = new Rect[size];
      for(int i = 0; i < size; i++) {
        rects[i] = new Rect();
      }
    }
    rectSize = size;
    return rects;
  }

  RemoteFXTile[] resetTiles(int size) {
    if (tiles == null || tiles.length < size) {
      tiles = new RemoteFXTile[size];
      for(int i = 0; i < size; i++) {
        tiles[i] = new RemoteFXTile();      
      }
    }
    tileSize = size;
    return tiles;
  }

  public int getRectSize() {
    return rectSize;
  }

  public int getTileSize() {
    return tileSize;
  }

  public Rect[] getRects() {
    return rects;
  }

  public RemoteFXTile[] getTiles() {
    return tiles;
  }
}
