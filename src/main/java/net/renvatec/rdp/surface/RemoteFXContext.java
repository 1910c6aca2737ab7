/*
 * Decoder state for one RemoteFX instance: context settings, four 64x64 short buffers and a bit
 * stream.
 */
package net.renvatec.rdp.surface;

public class RemoteFXContext {

  int ctxId;
  int tileSize;
  int flags;
  int cct;
  int xft;
  int et;
  int qt;
  
  short[] yrBuffer = new short[64*64];
  short[] cbgBuffer = new short[64*64];
  short[] crbBuffer = new short[64*64];
  short[] dwtBuffer = new short[64*64];
  
  public RemoteFXContext() {
    tileSize = 64;
  }

  /**
   * Bits 0-2 are flags, 3-4 cct, 5-8 xft and 9-12 et.
   */
  void setProperties(int p) {
    flags = (p) & 0x7;
    cct = (p >> 3) & 0x3;
    xft = (p >> 5) & 0xF;
    et  = (p >> 9) & 0xF;
  }

  RfxBitStream bitStream = new RfxBitStream();
}
