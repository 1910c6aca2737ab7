/*
 * Decodes one 64x64 RemoteFX tile from three entropy-coded component streams into packed ARGB
 * pixels. For each of Y, Cb and Cr, decodeComponent RLGR-decodes 4096 coefficients, undoes the
 * differential coding of the last 64, scales every band by its quantization factor, and runs a
 * three-level inverse DWT in place. The context's yrBuffer, cbgBuffer and crbBuffer first hold Y,
 * Cb and Cr, and are then overwritten in place with R, G and B before packing. The context's
 * dwtBuffer and bit stream are shared scratch across calls, so concurrent decodes on one context
 * would clobber each other.
 */
package net.renvatec.rdp.surface;

import java.util.Arrays;

import net.renvatec.utils.DataView;

public class RemoteFXDecoder
{
    /**
     * kp and krp are clamped to 0..80, so k = kp >> 3 and kr = krp >> 3 both stay within 0..10.
     */
    private static final int KPMAX = (80);

    /**
     * kp and krp hold k and kr scaled by 2^LSGR (8), so the adaptation steps below move k in
     * fractional amounts.
     */
    private static final int LSGR = 3;
    /**
     * Added to kp after each complete run of 2^k zeros in run-length mode.
     */
    private static final int UP_GR = 4;
    /**
     * Subtracted from kp after each nonzero value that ends a run in run-length mode.
     */
    private static final int DN_GR = 6;
    /**
     * Added to kp after a zero value in Golomb-Rice mode; twice this after a zero pair in the
     * paired branch.
     */
    private static final int UQ_GR = 3;
    /**
     * Subtracted from kp after a nonzero value in Golomb-Rice mode; twice this after a nonzero
     * pair.
     */
    private static final int DQ_GR = 3;

    /**
     * Consumes yLen + cbLen + crLen bytes from data and leaves its position just after Cr. Each
     * quant index is the start of a 10-entry slice of quants, and rgbBuffer needs at least 4096
     * entries.
     */
    static public void decodeRgb(RemoteFXContext ctx, DataView data, int[] quants, int yLen, int yIdx, int cbLen, int cbIdx, int crLen,
            int crIdx, int[] rgbBuffer)
    {
        // Each component is decoded at the current position before the skip, so decodeComponent
        // reads from the start of that component's bytes.
        decodeComponent(ctx, quants, yIdx, data.getData(), data.getPosition(), yLen, ctx.yrBuffer);

        data.skipPosition(yLen);
        decodeComponent(ctx, quants, cbIdx, data.getData(), data.getPosition(), cbLen, ctx.cbgBuffer);

        data.skipPosition(cbLen);
        decodeComponent(ctx, quants, crIdx, data.getData(), data.getPosition(), crLen, ctx.crbBuffer);
        
        data.skipPosition(crLen);
        // Colour conversion waits until all three planes are decoded, because every output pixel
        // needs Y, Cb and Cr together.
        decodeYcbcrToRgb(ctx.yrBuffer, ctx.cbgBuffer, ctx.crbBuffer);

        decodeFormatRgb(ctx.yrBuffer, ctx.cbgBuffer, ctx.crbBuffer, rgbBuffer);
    }

    /**
     * Each channel has already been clamped to 0..255, so the shifts cannot spill into a
     * neighbouring channel; for example, r=255, g=128, b=0 gives 0xFFFF8000.
     */
    private static void decodeFormatRgb(short[] rBuf, short[] gBuf, short[] bBuf, int[] dstBuf)
    {
        for (int i = 0; i < RemoteFXTile.TILE_SIZE; i++)
            dstBuf[i] = 0xFF << 24 | rBuf[i] << 16 | gBuf[i] << 8 | bBuf[i];
    }

    
    private static final void decodeYcbcrToRgb( short[] yrBuf, short[] cbgBuf, short[] crbBuf
            )
    {
        /* Fixed-point YCbCr to RGB conversion, results clamped to 0..255 */
        for (int i = 0; i < RemoteFXTile.TILE_SIZE; i++)
        {
            int y = yrBuf[i];
            int cb = cbgBuf[i];
            int cr = crbBuf[i];
            // Adding 4096 recentres Y, and the 2^16 scale matches the multipliers below. With
            // y=cb=cr=0 the result is (4096 << 16) >> 21 = 128, which is mid grey.
            y = ((y + 4096) << 16); 
            // The multipliers are colour factors scaled by 2^16, e.g. 91947/65536 ≈ 1.403 for Cr
            // into red and 115998/65536 ≈ 1.770 for Cb into blue.
            int r = (y + cr * 91947);
            int g = (y - cb * 22544 - cr * 46792);
            int b = (y + cb * 115998);

            // The shift by 21 removes the 2^16 multiplier scale plus the 5-bit (x32) scale added
            // in quantizationDecode. For example, y=0, cr=1000 gives 360382456 >> 21 = 171.
            r >>= 21;
            g >>= 21;
            b >>= 21;

            yrBuf[i] = (short) (r < 0 ? 0 : r > 0xFF ? 0xFF : r);
            cbgBuf[i] = (short) (g < 0 ? 0 : g > 0xFF ? 0xFF : g);
            crbBuf[i] = (short) (b < 0 ? 0 : b > 0xFF ? 0xFF : b);
        }
    }
    
    private static final void decodeComponent(RemoteFXContext ctx, int[] quants, int quantsIdx, byte[] data, int dataPos,
            int size, short[] buffer)
    {
        // Decodes at most 4096 coefficients from size bytes starting at dataPos into buffer.
        rlgrDecode(ctx.et , data, dataPos, size, buffer, 4096, ctx.bitStream);
        // Only the last 64 coefficients (4032..4095), the lowest-frequency band, are delta-coded.
        differentialDecode(buffer, 4032, 64);
        // Passes the 10 quant values starting at quantsIdx, one per sub-band.
        quantizationDecode( buffer, Arrays.copyOfRange(quants, quantsIdx, quantsIdx + 10));
        // Must run after dequantization, because the wavelet synthesis works on the scaled
        // coefficients.
        dwt2dDecode(buffer, ctx.dwtBuffer);
    }

    /**
     * Levels run from coarsest to finest. The 8x8 bands at 3840 (HL 3840, LH 3904, HH 3968, LL
     * 4032) produce a 16x16 block over 3840..4095, which then serves as the LL band for the 16x16
     * level at 3072. That level's 32x32 output over 3072..4095 becomes the LL band for the 32x32
     * level at 0, which yields the full 64x64 tile. Reordering these calls would feed
     * unreconstructed data into a later level.
     */
    public static void dwt2dDecode(short[] buffer, short[] dwt_buffer)
    {
        dwt2dDecodeBlock(buffer, 3840, dwt_buffer, 8);
        dwt2dDecodeBlock(buffer, 3072, dwt_buffer, 16);
        dwt2dDecodeBlock(buffer, 0, dwt_buffer, 32);
    }

    private static void dwt2dDecodeBlock(short[] buffer, int idx, short[] idwt, int subbandWidth)
    {
        int y;
        int n;
        int total_width;

        int dst;
        int li_src, h_src, lh_src, hh_src, li_dst, hi_dst;
        int l_src, h_dst;
        short a, b;
        short v;

        // The output block is total_width x total_width, twice the sub-band size on each side.
        total_width = subbandWidth << 1;
        /* sub-band order in the buffer: HL, LH, HH, LL */
        h_src = idx;
        lh_src = idx + subbandWidth * subbandWidth;
        hh_src = idx + subbandWidth * subbandWidth * 2;
        li_src = idx + subbandWidth * subbandWidth * 3;
        // The scratch idwt holds horizontally synthesized L rows (from LL and HL) in its top
        // subbandWidth rows, and H rows (from LH and HH) below them. It therefore needs
        // total_width^2 entries, which is 4096 at the 32x32 level.
        li_dst = 0;
        hi_dst = subbandWidth * subbandWidth * 2;
        /* horizontal synthesis */
        for (y = 0; y < subbandWidth; y++)
        {
            // Even sample 0 has no high-pass value to its left, so h[0] is used twice as a mirror.
            v = (short) (buffer[li_src] - ((buffer[h_src] + buffer[h_src] + 1) >> 1));
            idwt[li_dst] = v;

            v = (short) (buffer[lh_src] - ((buffer[hh_src] + 
                    buffer[hh_src] + 1) >> 1));
            idwt[hi_dst] = v;

            for (n = 1; n < subbandWidth; n++)
            {
                // Even samples: even[n] = low[n] - ((h[n-1] + h[n] + 1) >> 1).
                v = (short) (buffer[li_src + n] - ((buffer[h_src + n - 1] + buffer[h_src + n] + 1) >> 1));
                idwt[li_dst + (n << 1)] = v;

                v = (short) (buffer[lh_src + n] - ((buffer[hh_src + n - 1] + 
                        buffer[hh_src + n] + 1) >> 1));
                idwt[hi_dst + (n << 1)] = v;
            }

            // Odd samples need both neighbouring even samples, so they are computed only after the
            // loop above has filled every even slot in this row.
            for (n = 0; n < subbandWidth - 1; n++)
            {
                v = (short) ((buffer[h_src + n] << 1) + ((idwt[li_dst + (n << 1)] + idwt[li_dst + (n << 1) + 2]) >> 1));
                idwt[li_dst + (n << 1) + 1] = v;

                v = (short) ((buffer[hh_src + n] << 1) + ((idwt[hi_dst + (n << 1)] + 
                        idwt[hi_dst + (n << 1) + 2]) >> 1));

                idwt[hi_dst + (n << 1) + 1] = v;
            }

            // Here n equals subbandWidth - 1, and the last odd sample has no even[n+1], so even[n]
            // stands in for the average.
            v = (short) ((buffer[h_src + n] << 1) + idwt[li_dst + (n << 1)]);
            idwt[li_dst + (n << 1) + 1] = v;

            v = (short) ((buffer[hh_src + n] << 1) + 
                    idwt[hi_dst + (n << 1)]);
            idwt[hi_dst + (n << 1) + 1] = v;

            // Advances one sub-band row in the sources and one total_width row in idwt.
            li_src += subbandWidth;
            h_src += subbandWidth;
            lh_src += subbandWidth;
            hh_src += subbandWidth;
            li_dst += total_width;
            hi_dst += total_width;
        }

        /* vertical synthesis */
        for (int x = 0; x < total_width; x++)
        {
            // First pass writes the even output rows 2n of column x; row 0 mirrors H row 0 as the
            // missing H row -1. Overwriting the sub-bands at idx is possible here because the
            // horizontal pass has already copied everything it needs into idwt.
            for (n = 0; n < subbandWidth; n++)
            {
                int offset = n << 1;
                // Writes are row-major with stride total_width inside the block that starts at
                // idx.
                dst = idx + (offset) * total_width + x;
                l_src = n * total_width + x;
                // H row n sits subbandWidth rows below L row n in idwt.
                h_src = l_src + subbandWidth * total_width;
                a = idwt[l_src];
                if (n > 0)
                    b = idwt[h_src - total_width];
                else
                    b = idwt[h_src];
                v = (short) (a - ((b + idwt[h_src] + 1) >> 1));

                buffer[dst] = v;
            }

            // Second pass writes the odd rows 2n+1, reading even rows 2n and 2n+2 already written
            // to buffer, so it must follow the first pass for this column.
            for (n = 0; n < subbandWidth; n++)
            {
                
                int offset = n << 1;
                dst = idx + (offset) * total_width + x;
                l_src = n * total_width + x;
                h_dst = l_src + subbandWidth * total_width;

                // The last odd row has no even row below it, so it uses only row 2n.
                if (n < subbandWidth - 1)
                    v = (short) ((idwt[h_dst] << 1) +
                            ((buffer[dst] + buffer[dst + 2 * total_width]) >> 1));
                else
                    v = (short) ((idwt[h_dst] << 1) + buffer[dst]);

                buffer[dst + total_width] = v;
            }
        }
    }

    /**
     * First, every coefficient is shifted left by 5; then each band is shifted by its quant value
     * minus 6, for a net shift of quant - 1. A quant of 6 leaves only the x32 scale, which
     * decodeYcbcrToRgb later removes. The offsets follow the DWT layout, e.g. quants[0] scales the
     * 64-entry LL band at 4032.
     */
    public static void quantizationDecode(short[] buffer, int[] quants)
    {
        quantizationDecodeBlock(buffer, 0, 4096, 5);
        quantizationDecodeBlock(buffer, 0, 1024, quants[8] - 6);
        quantizationDecodeBlock(buffer, 1024, 1024, quants[7] - 6);
        quantizationDecodeBlock(buffer, 2048, 1024, quants[9] - 6);
        quantizationDecodeBlock(buffer, 3072, 256, quants[5] - 6);
        quantizationDecodeBlock(buffer, 3328, 256, quants[4] - 6);
        quantizationDecodeBlock(buffer, 3584, 256, quants[6] - 6);
        quantizationDecodeBlock(buffer, 3840, 64, quants[2] - 6);
        quantizationDecodeBlock(buffer, 3904, 64, quants[1] - 6);
        quantizationDecodeBlock(buffer, 3968, 64, quants[3] - 6);
        quantizationDecodeBlock(buffer, 4032, 64, quants[0] - 6);
    }

    /**
     * Multiplies bufferSize entries from idx by 2^factor, storing back into shorts.
     */
    private static void quantizationDecodeBlock(short[] buffer, int idx, int bufferSize, int factor)
    {
        if (factor == 0)
            return;
        int dst = idx;
        for (; bufferSize > 0; bufferSize--)
        {
            buffer[dst] <<= factor;
            dst++;
        }

    }

    /**
     * Turns deltas into values by a running sum, each entry adding the already-rebuilt one before
     * it. For example, [5, 2, -1] becomes [5, 7, 6]. The loop touches bufferSize - 1 entries.
     */
    public static void differentialDecode(short[] buffer, int idx, int bufferSize)
    {
        int src = idx;
        int dst = idx + 1;
        for (; bufferSize > 1; bufferSize--)
        {
            buffer[dst] += buffer[src];
            src++;
            dst++;
        }
    }

    /**
       * @return number of decoded values written to the buffer.
       */
     static public final int rlgrDecode( int et, byte[] data, int dataPos, int dataSize, short[] buffer, int bufferSize,
              RfxBitStream bs)
     {
          // With k starting at 1, decoding begins in run-length mode. kp and krp track k and kr
          // scaled by 8, and both adapt with every code read.
          int k = 1;
          int kp = k << LSGR;
          int kr = 1;
          int krp = kr << LSGR;
          
          // A supplied stream is re-attached to the new bytes, which lets callers reuse one
          // instance.
          if (bs ==null)
              bs = new RfxBitStream(data, dataPos, dataSize);
          else
              bs.attach(data, dataPos, dataSize);
          
          int dstIdx = 0;
          
          // bufferSize counts the slots still free and can go negative, because runs subtract
          // their full length even when only part of the run fits.
          while (!bs.eos() && bufferSize > 0)
          {
              int vk;
              int mag;
              int sign;
              
              // k != 0 selects run-length mode; once kp falls below 8, k becomes 0 and Golomb-Rice
              // mode is used.
              if (k != 0)
              {
                  /* Run-Length (RL) Mode */

                  while (!bs.eos())
                  {
                      // Each 0 bit stands for a full run of 2^k zeros and raises kp by 4; a 1 bit
                      // ends the full runs. For example, from k=1 (kp=8), two 0 bits write 2 + 2
                      // zeros, and kp goes 12 then 16, so k becomes 2.
                      int r = bs.getBits(1);
                      if (r != 0)
                          break;
                      int nZeroes = 1 << k;
                      int nZeroesWritten = nZeroes;
                      // Writes are clamped to the remaining space, but bufferSize still drops by
                      // the full run.
                      if (nZeroesWritten > bufferSize)
                          nZeroesWritten = bufferSize;
                      if (nZeroesWritten > 0)
                      {
                          Arrays.fill(buffer, dstIdx, dstIdx + nZeroesWritten, (short) 0);
                          dstIdx += nZeroesWritten;
                      }
                      bufferSize -= nZeroes;
                      kp += UP_GR;
                      if (kp > KPMAX)
                          kp = KPMAX;
                      if (kp < 0)
                          kp = 0;
                      k = kp >> LSGR;
                  }

                  // After the 1 bit, k further bits give a partial run of 0..2^k-1 zeros.
                  int nZeroes = bs.getBits(k);
                  int nZeroesWritten = nZeroes;
                  if (nZeroesWritten > bufferSize)
                      nZeroesWritten = bufferSize;
                  if (nZeroesWritten > 0)
                  {
                      Arrays.fill(buffer, dstIdx, dstIdx + nZeroesWritten, (short) 0);
                      dstIdx += nZeroesWritten;
                  }
                  bufferSize -= nZeroes;

                  // Then comes a sign bit, followed by a unary prefix: vk counts the 1 bits before
                  // the first 0.
                  sign = bs.getBits(1);
                  vk = 0;
                  int mag16 = 0;
                  while (true)
                  {
                      int r = bs.getBits(1);
                      if (r != 1)
                          break;
                      vk++;
                  }

                  // kr low bits go under the unary part: mag16 = vk << kr | bits. For example,
                  // kr=1, vk=2 and a bit of 1 give 5.
                  mag16 = bs.getBits(kr);
                  mag16 |= vk << kr;
                  // vk = 0 lowers krp by 2, vk = 1 leaves it unchanged, and vk >= 2 raises it by
                  // vk.
                  if (vk == 0)
                  {
                      /* no binary encoding */
                      krp -= 2;
                      if (krp > KPMAX)
                          krp = KPMAX;
                      if (krp < 0)
                          krp = 0;
                      kr = krp >> LSGR;
                  }
                  else if (vk != 1)
                  {
                      krp += vk;
                      if (krp > KPMAX)
                          krp = KPMAX;
                      if (krp < 0)
                          krp = 0;
                      kr = krp >> LSGR;
                  }
                  // The value that ends a run is never zero, so 1 is added; the earlier 5 becomes
                  // magnitude 6.
                  mag = mag16 + 1;
                  if (bufferSize > 0)
                      buffer[dstIdx++] = (short) ((sign != 0 ? -mag : mag));
                  bufferSize--;
                  // A nonzero value lowers kp by 6, pulling k back toward Golomb-Rice mode.
                  kp -= DN_GR;
                  if (kp > KPMAX)
                      kp = KPMAX;
                  if (kp < 0)
                      kp = 0;
                  k = kp >> LSGR;
              }
              else
              {
                  /* Golomb Rice (GR) Mode */

                  vk = 0;
                  // Uses the same adaptive Golomb-Rice code as above, but with no sign bit; the
                  // meaning of mag16 depends on et.
                  int mag16 = 0;
                  while (true)
                  {
                      int r = bs.getBits(1);
                      if (r != 1)
                          break;
                      vk++;
                  }
                  mag16 = bs.getBits(kr);
                  mag16 |= vk << kr;
                  if (vk == 0)
                  {
                      /* no binary encoding */
                      krp -= 2;
                      if (krp > KPMAX)
                          krp = KPMAX;
                      if (krp < 0)
                          krp = 0;
                      kr = krp >> LSGR;
                  }
                  else if (vk != 1)
                  {
                      krp += vk;
                      if (krp > KPMAX)
                          krp = KPMAX;
                      if (krp < 0)
                          krp = 0;
                      kr = krp >> LSGR;
                  }
                  mag = mag16;
                  // RLGR1 decodes one value per code: 0 writes a zero and raises kp by 3.
                  // Otherwise odd mag is negative, -(mag+1)/2, and even mag is mag/2, so 3 gives
                  // -2 and 4 gives 2.
                  if (et == RemoteFX.CLW_ENTROPY_RLGR1)
                  {
                      if (mag == 0)
                      {
                          if (bufferSize > 0)
                              buffer[dstIdx++] = 0;
                          bufferSize--;
                          kp += UQ_GR;
                          if (kp > KPMAX)
                              kp = KPMAX;
                          if (kp < 0)
                              kp = 0;
                          k = kp >> LSGR;
                          continue;
                      }
                      else
                      {
                          if (bufferSize > 0)
                              buffer[dstIdx++] = (short) ((((mag & 1) != 0) ? -1 * ((mag + 1) >> 1) : mag >> 1));

                          bufferSize--;
                          kp -= DQ_GR;
                          if (kp > KPMAX)
                              kp = KPMAX;
                          if (kp < 0)
                              kp = 0;
                          k = kp >> LSGR;
                      }
                  }
                  else
                  {
                      // Otherwise mag is the sum of two zigzag-coded values. vk1 is the bit length
                      // of mag, and vk1 more bits give val1, with val2 = mag - val1. For example,
                      // mag=5 gives vk1=3; if val1 reads 2, then val2=3, and the outputs are 1 and
                      // -2.
                      int vk1 = 0;
                      int mag1 = mag;
                      while (mag1 != 0)
                      {
                          mag1 >>= 1;
                          vk1++;
                      }
                      int val1 = bs.getBits(vk1);
                      int val2 = mag - val1;
                      // Both values nonzero lowers kp by 6, both zero raises it by 6, and a mixed
                      // pair leaves k unchanged.
                      if (val1 != 0 && val2 != 0)
                      {
                          kp -= 2 * DQ_GR;
                          if (kp > KPMAX)
                              kp = KPMAX;
                          if (kp < 0)
                              kp = 0;
                          k = kp >> LSGR;
                      }
                      else if (val1 == 0 && val2 == 0)
                      {
                          kp += 2 * UQ_GR;
                          if (kp > KPMAX)
                              kp = KPMAX;
                          if (kp < 0)
                              kp = 0;
                          k = kp >> LSGR;
                      }
                      if (bufferSize > 0)
                          buffer[dstIdx++] = ((val1 & 1) != 0) ? (short) (-1 * ((val1 + 1) >> 1)) : (short) (val1 >> 1);

                      // The pre-decrement means the second value is written only if a slot remains
                      // after the first.
                      if (--bufferSize > 0)
                          buffer[dstIdx++] = ((val2 & 1) != 0) ? (short) (-1 * ((val2 + 1) >> 1)) : (short) (val2 >> 1);

                      bufferSize--;                              
                  }
              }
          }

          // Counts only values actually stored, so it never exceeds the bufferSize passed in.
          return  dstIdx;
      }
}
