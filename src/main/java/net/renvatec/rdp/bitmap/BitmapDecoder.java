package net.renvatec.rdp.bitmap;

/**
 * Bitmap conversions and the RDP bitmap codecs.
 */
public class BitmapDecoder {

	public static void flip(byte[] src, int srcPos, byte[] dst, int width, int height, int Bpp) {
		throw new UnsupportedOperationException("issue 3: bitmap decoding");
	}

	public static void flip(int[] src, int srcPos, int[] dst, int width, int height) {
		throw new UnsupportedOperationException("issue 3: bitmap decoding");
	}

	public static int[] byte2int(byte[] data) {
		throw new UnsupportedOperationException("issue 3: bitmap decoding");
	}

	public static int[] convertImage(byte[] data, int Bpp, int server_bpp) {
		throw new UnsupportedOperationException("issue 3: bitmap decoding");
	}

	public static byte[] decompress(int width, int height, int size, byte[] data, int pos) {
		throw new UnsupportedOperationException("issue 3: bitmap decoding");
	}

	public static int[] decompressInt(int width, int height, int size, byte[] data, int pos, int Bpp,
			int server_bpp) {
		throw new UnsupportedOperationException("issue 3: bitmap decoding");
	}
}
