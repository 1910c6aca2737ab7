/*
 * Decodes one NSCodec-compressed bitmap into 32-bit ARGB pixels held by an NSCodecBitmap. process
 * reads a plane-length header and has the result object size four scratch planes. It then unpacks
 * the luma, two chroma and alpha planes in stream order through decompressPlane and hands them to
 * decode, which converts each pixel from YCoCg to RGB and packs it with alpha. Every buffer comes
 * from the result object, so each call overwrites the previous bitmap.
 */
package net.renvatec.rdp.surface;

import com.privitra.tools.DataUtil;

import java.util.Arrays;

import net.renvatec.utils.DataView;

public class NSCodec {

  public static final  void process(DataView data, int bpp, int width, int height, NSCodecBitmap result) {
    int yPlaneLength, coPlaneLength, cgPlaneLength, alphaPlaneLength;
    int colorLossLevel, chromaSubsamplingLevel;
    int[] bmpdata;
    
    // The header is 20 bytes: four little-endian 32-bit compressed plane lengths, two one-byte
    // levels, and two padding bytes that are skipped below.
    yPlaneLength           = data.getLittleEndian32();
    coPlaneLength          = data.getLittleEndian32();
    cgPlaneLength          = data.getLittleEndian32();
    alphaPlaneLength       = data.getLittleEndian32();
    colorLossLevel         = data.getByte();
    chromaSubsamplingLevel = data.getByte();
    data.skipPosition(2);
    
    // Planes are read straight from the view's backing array. They start just after the header and
    // lie back to back in Y, Co, Cg, alpha order.
    byte[] planes = data.getData();
    int planesOffset = data.getPosition();
    
    bmpdata = result.resetData(width * height);

    // Scratch planes are padded to a width that is a multiple of 8 and to an even height, so 13x5
    // gives 16x6 = 96 bytes. That is enough for both the subsampled and the full layout.
    int tempWidth  = round(width, 8);
    int tempHeight = round(height, 2);
    int length     = tempWidth * tempHeight;
    byte[] yDecoded     = result.resetLumaPlane(length);
    byte[] coDecoded    = result.resetOrangeChromaPlane(length);
    byte[] cgDecoded    = result.resetGreenChromaPlane(length);
    byte[] alphaDecoded = result.resetAlphaPlane(length);

    
    int realSize = width * height;
    // With subsampling, luma rows use the padded width but only the real rows (16x5 = 80 for
    // 13x5), and each chroma plane is half the padded width by half the padded height (8x3 = 24).
    // Without subsampling every plane is width*height.
    int ySize  = (chromaSubsamplingLevel > 0) ? tempWidth * height : realSize;
    int coSize = (chromaSubsamplingLevel > 0) ? (tempWidth >> 1) * (tempHeight >> 1) : realSize;
    int cgSize = (chromaSubsamplingLevel > 0) ? coSize : realSize;
    int alphaSize  = realSize;  

    decompressPlane(planes, planesOffset, yPlaneLength,     yDecoded,     ySize);
    planesOffset += yPlaneLength; 
    decompressPlane(planes, planesOffset, coPlaneLength,    coDecoded,    coSize);
    planesOffset += coPlaneLength;
    decompressPlane(planes, planesOffset, cgPlaneLength,    cgDecoded,    cgSize);
    planesOffset += cgPlaneLength;
    decompressPlane(planes, planesOffset, alphaPlaneLength, alphaDecoded, alphaSize);
    decode(yDecoded, coDecoded, cgDecoded, alphaDecoded, width, height, colorLossLevel, chromaSubsamplingLevel, bmpdata);
  }
  
   
  private static final void decode(byte[] yplane, byte[] coplane, byte[] cgplane, 
      byte[] aplane, int width, int height, int colorLossLevel, int chromaSubsamplingLevel, int[] bmpdata) {

    int bmpdataIdx = 0;
    int rw = round(width, 8);    
    // Chroma bytes are scaled up by colorLossLevel - 1 bits, so level 2 doubles them.
    int shift = colorLossLevel - 1;
    int yplaneIdx;
    int coplaneIdx;
    int cgplaneIdx;
    for (int y = 0; y < height; y++) {
      
      if (chromaSubsamplingLevel > 0) {
        yplaneIdx = y * rw;
        coplaneIdx = (y >> 1) * (rw >> 1);
        cgplaneIdx = (y >> 1) * (rw >> 1);
      }
      else {
        yplaneIdx = y * width;
        coplaneIdx = y * width;
        cgplaneIdx = y * width;
      }
      int aplaneIdx = y * width;
      for (int x = 0; x < width; x++)
      {
        int yValue = yplane[yplaneIdx] & 0xff;

        // The shifted value is truncated back to a signed byte. With shift 1, a stored 0x30 gives
        // 96 and 0x50 gives 0xA0, which is -96.
        int coValue = (byte)((coplane[coplaneIdx] & 0xff) << shift);
        int cgValue = (byte)(cgplane[cgplaneIdx] << shift);
        
        int rValue = yValue + coValue - cgValue;
        int gValue = yValue + cgValue;
        int bValue = yValue - coValue - cgValue;

        bValue = (bValue < 0 ? 0 : bValue > 255 ? 255 : bValue);
        gValue = (gValue < 0 ? 0 : gValue > 255 ? 255 : gValue);
        rValue = (rValue < 0 ? 0 : rValue > 255 ? 255 : rValue);
        // Alpha is a signed byte, but shifting it by 24 leaves only its 8 bits in the top byte, so
        // 0x80 still yields 0x80000000.
        bmpdata[bmpdataIdx++] = aplane[aplaneIdx] << 24 | rValue << 16 | gValue << 8 | bValue;

        yplaneIdx++;
        // The subsampled chroma index advances only after an odd x, so pixels 0 and 1 share entry
        // 0 and pixels 2 and 3 share entry 1. Rows are shared in pairs through y >> 1.
        coplaneIdx += (chromaSubsamplingLevel > 0) ? x % 2 : 1;
        cgplaneIdx += (chromaSubsamplingLevel > 0) ? x % 2 : 1;
        aplaneIdx++;
      }
    }
  }

  private static final void decompressPlane(byte[] plane, int offset, int planeSize, byte[] result, int resultSize)
  {
    // A zero length means there is no plane data, and every byte is set to 0xFF. A length at least
    // as large as the expected size is copied raw, and any extra bytes are ignored.
    if (planeSize == 0) { /* SameColor */
      Arrays.fill(result, 0, resultSize, (byte)0xFF);
    }
    else if (planeSize < resultSize) { /* RLE compressed */
      rleDecode(plane, offset, result, resultSize);
    } else // Raw
    {
      System.arraycopy(plane, offset, result, 0, resultSize);
    }
  }

  private static final void rleDecode(byte[] inData, int inIdx, byte[] out, int origsz) {
    
    int left = origsz;
    int outIdx = 0;
    
    // A byte followed by the same byte starts a run. The next count byte gives a length of count +
    // 2, or 0xFF escapes to a 32-bit little-endian length, so A A 03 writes five A bytes. When
    // exactly five bytes are left, the byte is written literally.
    while (left > 4) {
      byte value = inData[inIdx++];
      if (left == 5) {        
        out[outIdx++] = value;
        left--;
        continue;
      }
      if (value == inData[inIdx]) {
        int len;
        inIdx++;
        if ((inData[inIdx] & 0xff) < 0xFF) {
          len = inData[inIdx++] & 0xff;
          len += 2;
        }
        else {
          inIdx++;
          len = DataUtil.getLittleEndian32(inData, inIdx);
          inIdx += 4;
        }
        Arrays.fill(out, outIdx, outIdx + len , value);
        outIdx += len;
        left -= len;
      }
      else {
        out[outIdx++] = value;
        left--;
      }
    }    
    // The final four output bytes are always copied raw from the stream.
    for (int i = 0; i < 4; i++) {
      out[outIdx++] = inData[inIdx++];
    }
  }

  // Rounds b up to the next multiple of n (n must be a power of two).
  private static final int round(int b, int n) {
    // For example, round(13, 8): 13 & 7 = 5, then -5 & 7 = 3, giving 16. An exact multiple gets 0
    // added.
    return  b + ((~(b & (n - 1)) + 1) & (n - 1));
  }
}
