/*
 * Parses one revision-2 cache-bitmap order from a DataView and stores the decoded bitmap in the
 * surface's cache. The low three bits of flags carry the cache id and the next four carry the
 * bytes per pixel; the bits from bit 7 upward are shifted down and carry extra options. Width,
 * height, data size and cache index follow as variable-length numbers read through OrderTool. The
 * pixel data is then either decompressed or copied row-flipped. It is converted to the server
 * colour depth and handed to putBitmap at cache_id and cache_idx.
 */
package net.renvatec.rdp.orders;

import java.io.IOException;
import java.util.logging.Logger;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.bitmap.BitmapDecoder;
import net.renvatec.rdp.bitmap.BitmapWrapper;
import net.renvatec.rdp.interfaces.CanvasInterface;
import net.renvatec.utils.DataView;

public class BitmapCache2Order {
	private static Logger logger = Logger.getLogger(BitmapCache2Order.class
			.getName());
    private static final int CBR2_HEIGHT_SAME_AS_WIDTH 		= 0x01;
    private static final int CBR2_PERSISTENT_KEY_PRESENT 	= 0x02;
    private static final int CBR2_NO_BITMAP_COMPRESSION_HDR = 0x08;

    public static final void read(DataView data,
            int flags, boolean compressed, int server_bpp, CanvasInterface surface)
            throws RdpException, IOException {
        int bufsize = 0;
        byte bitmap_id[] = new byte[8];

        // Example: flags 0x23 gives cache_id 0x23 & 7 = 3 and Bpp ((0x23 & 0x78) >> 3) - 2 = 4 - 2
        // = 2.
        int cache_id = flags & 7;
        int Bpp = ((flags & 0x78) >> 3) - 2;
        if (Bpp < 1 || Bpp > 4) {
            throw new RdpException("Unsupported bitmap bytes per pixel: " + Bpp);
        }

        // The CBR2 constants are tested against this shifted value; for example, raw flags 0x100
        // become 0x2, so the persistent key is present.
        flags = (flags & 0xff80) >> 7;
        if ((flags & CBR2_PERSISTENT_KEY_PRESENT) != 0) {
            bitmap_id = new byte[8];
            // The copy is given the current position explicitly, and skipPosition then steps past
            // the 8 key bytes, so the reads that follow start after the key.
            data.copyToByteArray(bitmap_id, 0,
                    data.getPosition(), 8);
            data.skipPosition(8);
        }

        int width,height;
        if ((flags & CBR2_HEIGHT_SAME_AS_WIDTH) != 0) {
        	width = OrderTool.readVar2Bytes(data);
        	height = width;
        } else {
        	width = OrderTool.readVar2Bytes(data);
        	height = OrderTool.readVar2Bytes(data);
        }
        // These reads must keep this order: size, then cache index. bufsize is the byte length of
        // the pixel data that follows.
        bufsize = OrderTool.readVar4Bytes(data);
        int cache_idx = OrderTool.readVar2Bytes(data);
        // The 8-byte compression header is present only for compressed data without the no-header
        // option; it is skipped, not parsed.
        boolean hasComprHdr = compressed &&(flags & CBR2_NO_BITMAP_COMPRESSION_HDR) == 0;
        if (hasComprHdr) {
            // 8 bytes
            data.skipPosition(8);
        }
        // The product is taken in long so it cannot wrap; for example, 50000 × 50000 × 4 =
        // 10,000,000,000 exceeds Integer.MAX_VALUE and is rejected.
        if ((long) width * height * Bpp > Integer.MAX_VALUE) {
            throw new RdpException("Bitmap too large: " + width + "x" + height);
        }
        int bmpdataInt[];
        BitmapWrapper bitmap;
		if (compressed) {
			// One-byte pixels are decompressed to bytes and then converted; wider depths are
			// decompressed straight into ints.
			if (Bpp == 1) { // convert to 16bit
				bmpdataInt = BitmapDecoder.convertImage(BitmapDecoder
						.decompress(width, height, bufsize, data.getData(),
								data.getPosition()), Bpp, server_bpp);
			} else {
				bmpdataInt = BitmapDecoder.decompressInt(width, height,
						bufsize, data.getData(), data.getPosition(), Bpp,
						server_bpp);
			}
			// if not skiped will read next data.
			data.skipPosition(bufsize);

			// The position has already moved past bufsize, so a failed bitmap is dropped and the
			// stream stays aligned for the next order.
			if (bmpdataInt == null) {
				logger.warning("Failed to decompress bitmap data");
				return;
			}
			bitmap = new BitmapWrapper(bmpdataInt,width,height,0,0);
		} else {
			byte bmpdata[] = new byte[width * height * Bpp];
			// Rejects raw data that would need more bytes than remain after the current position.
			if (bmpdata.length > data.getData().length - data.getPosition()) {
				throw new RdpException("Bitmap data truncated");
			}
			BitmapDecoder.flip(data.getData(), data.getPosition(), bmpdata,
					width, height, Bpp);
			bitmap = new BitmapWrapper(BitmapDecoder.convertImage(bmpdata,
					Bpp, server_bpp), width, height, 0, 0);
		}
		// With no surface the order is still fully read, but nothing is cached.
		if (surface != null) {
			surface.putBitmap(cache_id, cache_idx, bitmap);
		}
        // This check runs after the bitmap has been stored, so the cache entry exists even when
        // the exception is thrown.
        if ((flags & CBR2_PERSISTENT_KEY_PRESENT) != 0) {
        	System.out.println("XXX:TODO, persistent");
            throw new RdpException("Persistent not supprted");
        }
        
    }
}
