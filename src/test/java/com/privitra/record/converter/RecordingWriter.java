/*
 * Collects sections in memory, then writes a big-endian file header followed by those section
 * bytes, and write() returns the same file. Payload fields come from le() in little-endian order.
 * The section framing and header use DataOutputStream's big-endian order, and section times run
 * from 0 to 800 within DURATION.
 */
package com.privitra.record.converter;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Writes a small .rdpv recording: a 64x48, 16 bpp desktop lasting 3 s whose sections draw a row of
 * 16x16 squares (red bitmap, blue surface bits, NSCodec grey-brown, green through a palette),
 * a yellow square by a slow-path update, and a white 8x8 pointer moved to (24, 32).
 */
class RecordingWriter {

	static final int DURATION = 3000;

	/**
	 * Holds every section until the header has been written ahead of them.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private void section(int time, int type, byte[] payload) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		// The length counts the payload plus the type byte and the zero byte after it.
		d.writeInt(payload.length + 2);
		d.writeInt(time);
		d.write(type);
		d.write(0);
		d.write(payload);
	}

	/** One fast-path update of the given code, uncompressed and unfragmented. */
	private static byte[] fastPath(int code, byte[] data) {
		return le(3 + data.length).put((byte) code).putShort((short) data.length).put(data).array();
	}

	/** A bitmap update of one uncompressed 16x16 square of 16 or 8 bpp pixels. */
	private static byte[] bitmapUpdate(int x, int y, int bpp, int pixel) {
		// 512 bytes at 16 bpp and 256 at 8 bpp. A 2-byte count and 18 bytes of rectangle fields
		// come first.
		int len = 16 * 16 * bpp / 8;
		// Right and bottom are x + 15 and y + 15, the square's last pixel, followed by width,
		// height, bpp, a zero and the byte count.
		ByteBuffer b = le(2 + 18 + len).putShort((short) 1).putShort((short) x).putShort((short) y)
				.putShort((short) (x + 15)).putShort((short) (y + 15)).putShort((short) 16).putShort((short) 16)
				.putShort((short) bpp).putShort((short) 0).putShort((short) len);
		for (int i = 0; i < 256; i++) {
			if (bpp == 8) {
				b.put((byte) pixel);
			} else {
				b.putShort((short) pixel);
			}
		}
		return b.array();
	}

	private static byte[] surfaceBits(int x, int codec, byte[] bitmap) {
		return le(22 + bitmap.length).putShort((short) 1).putShort((short) x).putShort((short) 0)
				.putShort((short) (x + 16)).putShort((short) 0x1000).put((byte) 32).putShort((short) 0)
				.put((byte) codec).putShort((short) 16).putShort((short) 16).putInt(bitmap.length).put(bitmap)
				.array();
	}

	private static byte[] utf16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	static File write(File file) throws IOException {
		RecordingWriter w = new RecordingWriter();
		w.section(0, 56, utf16("{\"width\":64,\"height\":48,\"user\":\"u\"}"));
		// Two zero bytes precede the rectangle count, and 0xF800 is full red in 5-6-5 bits.
		w.section(0, 49, fastPath(1, concat(new byte[2], bitmapUpdate(0, 0, 16, 0xF800))));

		byte[] blue = new byte[16 * 16 * 4];
		for (int i = 0; i < blue.length; i += 4) {
			// Only the first byte of each 4-byte pixel is set, which gives the blue square.
			blue[i] = (byte) 0xff;
		}
		w.section(100, 49, fastPath(4, surfaceBits(16, 0, blue)));

		// raw Y, Co and Cg planes (100, 20, 0 give RGB 120, 100, 80), no alpha plane
		ByteBuffer nsc = le(20 + 3 * 256).putInt(256).putInt(256).putInt(256).putInt(0).put((byte) 1).put((byte) 0)
				.putShort((short) 0);
		byte[] planes = new byte[3 * 256];
		Arrays.fill(planes, 0, 256, (byte) 100);
		Arrays.fill(planes, 256, 512, (byte) 20);
		w.section(200, 49, fastPath(4, surfaceBits(32, 1, nsc.put(planes).array())));

		ByteBuffer palette = le(8 + 256 * 3).putShort((short) 2).putShort((short) 0).putInt(256);
		// Entries 0 and 1 become black and (0, 255, 0) and the rest stay zero, so the 8 bpp
		// square's pixel value 1 shows green.
		palette.put(new byte[] { 0, 0, 0, 0, (byte) 255, 0 });
		w.section(300, 49, concat(fastPath(2, palette.array()),
				fastPath(1, concat(new byte[2], bitmapUpdate(48, 0, 8, 1)))));

		// a 24 bpp colour pointer: 8x8 white XOR pixels, AND mask 0
		ByteBuffer pointer = le(14 + 192 + 16).putShort((short) 0).putShort((short) 0).putShort((short) 0)
				.putShort((short) 8).putShort((short) 8).putShort((short) 16).putShort((short) 192);
		byte[] white = new byte[192];
		Arrays.fill(white, (byte) 0xff);
		w.section(400, 49, fastPath(9, pointer.put(white).array()));
		w.section(500, 60, le(7).put((byte) 0x20).putShort((short) 0x0800).putShort((short) 24).putShort((short) 32)
				.array());
		w.section(600, 62, utf16("7{\"color\":16}"));

		byte[] update = bitmapUpdate(0, 16, 16, 0xFFE0);
		// The declared length covers the bitmap update plus the 2-byte count 1 that follows this
		// header.
		w.section(700, 48, concat(le(6).putShort((short) 0).put((byte) 2).put((byte) 0)
				.putShort((short) (update.length + 2)).array(), le(2).putShort((short) 1).array(), update));
		w.section(800, 99, new byte[4]);

		// The header takes 4 + 2 + 2 + 2 + 1 + 8 + 8 + 4 + 33 = 64 bytes, with size 64x48, 16 bpp,
		// then 0 and DURATION.
		DataOutputStream header = new DataOutputStream(new FileOutputStream(file));
		header.writeBytes("RDPV");
		header.writeShort(1);
		header.writeShort(64);
		header.writeShort(48);
		header.write(16);
		header.writeLong(0);
		header.writeLong(DURATION);
		header.writeInt(0);
		header.write(new byte[33]);
		header.write(w.out.toByteArray());
		header.close();
		return file;
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			b.writeBytes(p);
		}
		return b.toByteArray();
	}
}
