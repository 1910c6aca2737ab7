/*
 * Drives PlayerCanvas over a grey 32x32 desktop. It checks when snapshots are written, how masked
 * and alpha pointers are blended into them, and that the desktop image stays free of the pointer.
 */
package com.privitra.record.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import javax.imageio.ImageIO;

import org.jcodec.common.model.Rational;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renvatec.rdp.interfaces.RdpConfig;

class PlayerCanvasTest {

	private static File[] snapshots(Path dir) {
		File[] f = dir.toFile().listFiles();
		// Sorting by the number in each name, not by text, keeps snapshot 10 after snapshot 9.
		Arrays.sort(f, Comparator.comparingInt(x -> Integer.parseInt(x.getName().replaceAll("\\D", ""))));
		return f;
	}

	@Test
	void snapshotsFollowTheIntervalsAndShowTheDecodedPointer(@TempDir Path dir) throws Exception {
		RdpConfig cfg = new RdpConfig();
		cfg.setSize(32, 32);
		TimedSequenceEncoder encoder = new TimedSequenceEncoder(null, Rational.R(25, 1), 1000, 0, 1, dir.toString());
		PlayerCanvas canvas = new PlayerCanvas(cfg, encoder);
		int[] grey = new int[32 * 32];
		Arrays.fill(grey, 0x808080);
		canvas.setRGB(grey, 0, 0, 32, 32, 0, 32);

		// 1 bpp, 4x2, hot spot (1, 0); top row: XOR 0101, AND 0011 (rows are stored bottom-up)
		byte[] xor = { 0, 0, 0x50, 0 };
		byte[] and = { (byte) 0xf0, 0, 0x30, 0 };
		canvas.cacheCursor(1, 0, 4, 2, and, xor, 1, 0);
		canvas.setCachedCursor(0);
		// A hot spot of (1, 0) at (10, 10) puts the pointer's top-left corner at (9, 10).
		canvas.moveCursor(10, 10);

		canvas.setTimeOffset(999);
		assertEquals(0, dir.toFile().list().length);
		canvas.setTimeOffset(2500);
		File[] two = snapshots(dir);
		assertEquals(2, two.length);
		BufferedImage img = ImageIO.read(two[1]);
		int[] row = img.getRGB(9, 10, 5, 1, null, 0, 5);
		// AND/XOR bit pairs 00, 01, 10 and 11 give black, white, grey left as is and the expected
		// black. The fifth pixel lies past the 4-wide pointer.
		assertEquals(Arrays.toString(new int[] { 0xff000000, 0xffffffff, 0xff808080, 0xff000000, 0xff808080 }),
				Arrays.toString(row), "black, white, transparent, inverted, beside it");
		assertEquals(0xff808080, img.getRGB(9, 11), "the bottom row is transparent");
		assertEquals(0x808080, canvas.getImage().getRGB(9, 10) & 0xffffff, "the desktop keeps no pointer");

		// 32 bpp, 1x1, half-transparent red
		canvas.cacheCursor(0, 0, 1, 1, new byte[2], new byte[] { 0, 0, (byte) 255, (byte) 128 }, 32, 1);
		canvas.setCachedCursor(1);
		canvas.encodeLastFrame(3000);
		File[] three = snapshots(dir);
		assertEquals(3, three.length);
		// Red 255 at alpha 128 over grey 128 gives 128 + 127*128/255, about 191 (0xbf), and green
		// and blue 128*127/255, about 63 (0x3f), truncated.
		assertEquals(0xffbf3f3f, ImageIO.read(three[2]).getRGB(10, 10));
	}
}
