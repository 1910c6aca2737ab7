/*
 * Holds the reusable output and scratch buffers for NSCodec in one shared instance: the
 * constructor is private, and getInstance returns the object created at class load. Each reset
 * method keeps its array when it is already big enough, allocates a new one only when it is too
 * short, and then records the requested size. Arrays can therefore be longer than their logical
 * size and keep stale bytes from earlier frames.
 */
package net.renvatec.rdp.surface;

public class NSCodecBitmap {

  private int[] data;
  private int dataSize;
  private byte[] lumaPlane;
  private int lumaPlaneSize;
  private byte[] orangeChromaPlane;
  private int orangeChromaPlaneSize;
  private byte[] greenChromaPlane;
  private int greenChromaPlaneSize;
  private byte[] alphaPlane;
  private int alphaPlaneSize;
  
  private static NSCodecBitmap instance;
  
  public static NSCodecBitmap getInstance(){
    return instance;
  }
  
  static {
    instance =  new NSCodecBitmap();
  }
  
  private NSCodecBitmap(){  
  }
  
  /**
   * Pixels are packed ARGB ints, and only the first getDataSize() entries belong to the latest
   * bitmap.
   */
  public int[] getData() {
    return data;
  }
  
  public int getDataSize(){
    return dataSize;
  }
  
  int[] resetData(int size) {
    if (data == null || data.length < size) {
      data = new int[size];          
    }
    dataSize = size;
    return data;
  }

  byte[] resetLumaPlane(int size) {
    if (lumaPlane == null || lumaPlane.length < size) {
      lumaPlane = new byte[size];
    }
    lumaPlaneSize = size;
    return lumaPlane;
  }
  
  int getLumaPlaneSize() {
    return lumaPlaneSize;
  }
  byte[] resetOrangeChromaPlane(int size) {
    if (orangeChromaPlane == null || orangeChromaPlane.length < size) {
      orangeChromaPlane = new byte[size];
    }
    orangeChromaPlaneSize = size;
    return orangeChromaPlane;
  }

  int getOrangeChromaPlaneSize() {
    return orangeChromaPlaneSize;
  }
  byte[] resetGreenChromaPlane(int size) {
    if (greenChromaPlane == null || greenChromaPlane.length < size) {
      greenChromaPlane = new byte[size];
    }
    greenChromaPlaneSize = size;
    return greenChromaPlane;
  }

  int getGreenChromaPlaneSize() {
    return greenChromaPlaneSize;
  }

  byte[] resetAlphaPlane(int size) {
    if (alphaPlane == null || alphaPlane.length < size) {
      alphaPlane = new byte[size];
    }
    alphaPlaneSize = size;
    return alphaPlane;
  }

  int getAlphaPlaneSize() {
    return alphaPlaneSize;
  }
}
