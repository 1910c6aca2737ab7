/*
 * Parses a RemoteFX message block by block and fills the shared RemoteFXBitmap with region
 * rectangles and decoded tiles. decode reads each 6-byte block header and dispatches on its type
 * to a handler that consumes the block body. It then always repositions to the block end, so a
 * handler that reads too little or too much does not shift later blocks. Context and tile-set
 * blocks share one RemoteFXContext, so settings from one block carry over to tiles decoded later
 * by this instance.
 */
package net.renvatec.rdp.surface;

import com.privitra.graphic.Rect;

import net.renvatec.rdp.RdpException;
import net.renvatec.utils.DataView;

public class RemoteFX {

  
  public static final int CLW_ENTROPY_RLGR1 = 0x01;
  public static final int CLW_ENTROPY_RLGR3 = 0x04;
   
  private static final int WBT_SYNC          =  0xCCC0;
  private static final int WBT_CODEC_VERSIONS=  0xCCC1;
  private static final int WBT_CHANNELS      =  0xCCC2;
  private static final int WBT_CONTEXT       =  0xCCC3;
  private static final int WBT_FRAME_BEGIN   =  0xCCC4;
  private static final int WBT_FRAME_END     =  0xCCC5;
  private static final int WBT_REGION        =  0xCCC6;
  private static final int WBT_EXTENSION     =  0xCCC7;
  
  private static final int WF_VERSION_1_0 = 0x0100;

  private RemoteFXBitmap bitmap;
  private RemoteFXContext ctx;
  public RemoteFX(){    
    bitmap = RemoteFXBitmap.getInstance();
    ctx = new RemoteFXContext();
  }
  
  public RemoteFXBitmap decode(DataView data, int length) throws RdpException {
    int end = data.getPosition() + length;
    while(data.getPosition() < end) {
      int blockType = data.getLittleEndian16();      
      int blockLen = data.getLittleEndian32();
      // A zero length would make no progress, so it ends parsing of the whole message.
      if(blockLen == 0) break;
      // block length includes the 6-byte header already read
      int next = (data.getPosition() - 6) + blockLen;
      switch(blockType) {
        case WBT_SYNC:
          processSync(data);
          break;
        case WBT_CODEC_VERSIONS:
          processCodecVersions(data);
          break;
        case WBT_CHANNELS:
          processChannels(data);
          break;
        case WBT_CONTEXT:
          processContext(data);
          
          break;
        case WBT_FRAME_BEGIN:
          processFrameBegin(data);
          break;
        case WBT_FRAME_END:
          processFrameEnd(data);
          break;
        case WBT_REGION:
          processRegion(data);
          break;
        case WBT_EXTENSION:
          processTileset(data, ctx);
          break;
        default:
          // Unknown types are logged and then skipped through the saved end position.
          System.out.println(String.format("unknown blockType 0x%X", blockType));
      }
      // A block starting at 100 with length 12 gives next = 112, whatever the handler consumed.
      data.setPosition(next);
    }
    return bitmap;
  }
  /**
   * Tile-set bodies, dispatched here for WBT_EXTENSION, start after 6 skipped bytes. The
   * properties word packs cct in bits 4-5, xft in 6-9, et in 10-13 and qt in 14-15, overwriting
   * any values set by a context block.
   */
  public void processTileset(DataView data, RemoteFXContext ctx) {
    data.skipPosition(6);
    int properties = data.getLittleEndian16();
    ctx.cct = (properties >>> 4) & 0x03;
    ctx.xft = (properties >>> 6) & 0xf;
    ctx.et   = (properties >>> 10) & 0xf;
    ctx.qt = (properties >>> 14) & 0x03;
    
    int numQuant = data.getByte();
    data.skipPosition(1);
    int numTiles = data.getLittleEndian16();
    data.skipPosition(4);
    
    // Each quantization set is 5 bytes that yield 10 four-bit values, low nibble first, so byte
    // 0x76 stores 6 and then 7.
    int[] quants = new int[numQuant * 10];
    
    int idx = 0;
    for(int i = 0; i < numQuant; i++) {
      int value = data.getByte();
      quants[idx++] = value & 0xF;
      quants[idx++] = value >>> 4;
      value = data.getByte();
      quants[idx++] = value & 0xF;
      quants[idx++] = value >>> 4;
      value = data.getByte();
      quants[idx++] = value & 0xF;
      quants[idx++] = value >>> 4;
      value = data.getByte();
      quants[idx++] = value & 0xF;
      quants[idx++] = value >>> 4;
      value = data.getByte();
      quants[idx++] = value & 0xF;
      quants[idx++] = value >>> 4;
    }
    RemoteFXTile[] tiles = bitmap.resetTiles(numTiles);
    for (int idx1 = 0; idx1 < numTiles; idx1++) {
      RemoteFXTile t = tiles[idx1];
      t.readHeaderfromStream(data);
      // A tile's Y, Cb and Cr quant indices select their 10-value sets at offset index*10 into
      // quants.
      RemoteFXDecoder.decodeRgb(ctx,data, quants,t.YLen,t.quantIdxY*10,t.CbLen,t.quantIdxCb*10,t.CrLen,t.quantIdxCr*10, t.data);
    }
  }

  /**
   * Skips 3 bytes, reads a count and then that many 8-byte rectangles into reused Rect objects,
   * and finally skips 4 trailing bytes.
   */
  private void processRegion(DataView data) {
    data.skipPosition(2);
    data.skipPosition(1);

    int numRects = data.getLittleEndian16();
    Rect[] rects = bitmap.resetRects(numRects);
    for(int i = 0; i < numRects; i++) {
      Rect r = rects[i];
      r.x = data.getLittleEndian16();
      r.y = data.getLittleEndian16();
      r.width = data.getLittleEndian16();
      r.height = data.getLittleEndian16();
    }
    data.skipPosition(4);
  }

  private void processFrameEnd(DataView data) {    
    data.skipPosition(2);
  }

  private void processFrameBegin(DataView data) {    
    data.skipPosition(10);
  }

  /**
   * Reads the id byte, the tile size and a properties word that RemoteFXContext.setProperties
   * unpacks.
   */
  private void processContext(DataView data) {
    data.skipPosition(2);
    ctx.ctxId = data.getByte();
    ctx.tileSize = data.getLittleEndian16();
    ctx.setProperties(data.getLittleEndian16());
  }

  /**
   * Channels are only logged, with 5 bytes read per channel.
   */
  private final void processChannels(DataView data) {
    int numChannels = data.getByte();
    for (int i = 0; i < numChannels; i++) {
      int channelId = data.getByte();
      int width = data.getLittleEndian16();
      int height = data.getLittleEndian16();
      System.out.println("Channel, id:" + channelId + " width:" + width + " height:" + height);
    }
  }

  private final void processCodecVersions(
  DataView data) {
    data.skipPosition(4);
  }
  private static final int MAGIC = 0xCACCACCA;

  /**
   * Requires the 32-bit magic and version 1.0 and otherwise throws RdpException, which aborts
   * decode.
   */
  private final void processSync(DataView data) throws RdpException{
    int value = data.getLittleEndian32();
    if (value != MAGIC) {
      throw new RdpException("Invalid magic for TS_RFX_SYNC");
    }
    int ver = data.getLittleEndian16();
    if (ver != WF_VERSION_1_0) {
      throw new RdpException("Wrong version for RemoteFX");
    }
  }
  public RemoteFXBitmap getResult(){
    return bitmap;
  }
}
