/*
 * Writes a synthetic recording with RecordingWriter and converts it through the command-line entry
 * VideoConverterArgsTest.run. The tests then check the PNG snapshots and MP4 it produces against
 * known pixel colours and the recording's duration. With "-t" the tests expect both outputs for 2,
 * only the MP4 for 0 and only snapshots for 1. The last test checks that TimedSequenceEncoder's
 * per-section frame counts add up without losing fractions.
 */
package com.privitra.record.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.scale.AWTUtil;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoConverterTest {

	/** the squares and the pointer that RecordingWriter draws, as x, y, RGB */
	private static final int[][] PICTURE = { { 8, 8, 0xff0000 }, { 24, 8, 0x0000ff }, { 40, 8, 0x786450 },
			{ 56, 8, 0x00ff00 }, { 8, 24, 0xffff00 }, { 28, 36, 0xffffff }, { 40, 40, 0x000000 } };

	/**
	 * Reads the duration from the MP4 video track's metadata, so no frame is decoded; the channel
	 * is closed by the try block.
	 */
	private static double seconds(File mp4) throws IOException {
		try (SeekableByteChannel ch = NIOUtils.readableChannel(mp4)) {
			return MP4Demuxer.createMP4Demuxer(ch).getVideoTrack().getMeta().getTotalDuration();
		}
	}

	/**
	 * Compares blue, green and red (shifts 0, 8, 16) one at a time, so a tolerance bounds each
	 * channel: expecting 0x786450, a pixel 0x7a6450 differs by 2 in red only.
	 */
	private static void assertPicture(BufferedImage img, int tolerance) {
		for (int[] p : PICTURE) {
			int rgb = img.getRGB(p[0], p[1]);
			for (int shift = 0; shift < 24; shift += 8) {
				int d = Math.abs(((rgb >> shift) & 0xff) - ((p[2] >> shift) & 0xff));
				assertTrue(d <= tolerance, String.format("(%d,%d) is %06x, not %06x", p[0], p[1], rgb & 0xffffff, p[2]));
			}
		}
	}

	@Test
	void convertsARecordingToVideoAndSnapshots(@TempDir Path dir) throws Exception {
		File rec = RecordingWriter.write(dir.resolve("rec.rdpv").toFile());

		VideoConverterArgsTest.run("-s", rec.getPath(), "-t", "2", "-i", "1");

		File[] snapshots = dir.resolve("snapshots").toFile().listFiles();
		// listFiles gives null when the folder is missing, so this line also fails if no snapshot
		// folder was made.
		assertEquals(3, snapshots.length);
		for (File png : snapshots) {
			assertPicture(ImageIO.read(png), 0);
		}
		File mp4 = dir.resolve("rec.mp4").toFile();
		// DURATION is in milliseconds; the track must match it to within one millisecond.
		assertEquals(RecordingWriter.DURATION / 1000.0, seconds(mp4), 0.001);
		try (SeekableByteChannel ch = NIOUtils.readableChannel(mp4)) {
			// The video is lossy, so the frame 2.5 s in gets a per-channel tolerance of 40 where
			// the PNGs get 0.
			FrameGrab grab = FrameGrab.createFrameGrab(ch).seekToSecondPrecise(2.5);
			assertPicture(AWTUtil.toBufferedImage(grab.getNativeFrame()), 40);
		}
	}

	@Test
	void typeAndAccelerationChooseTheOutputs(@TempDir Path dir) throws Exception {
		File rec = RecordingWriter.write(dir.resolve("rec.rdpv").toFile());
		File mp4 = dir.resolve("fast.mp4").toFile();

		VideoConverterArgsTest.run("-s", rec.getPath(), "-d", mp4.getPath(), "-t", "0", "-a", "2");
		// "-a 2" halves the playing time; the tolerance is one frame at 25 frames a second.
		assertEquals(RecordingWriter.DURATION / 2000.0, seconds(mp4), 1 / 25.0);
		assertFalse(dir.resolve("snapshots").toFile().exists());

		assertTrue(mp4.delete());
		VideoConverterArgsTest.run("-s", rec.getPath(), "-d", mp4.getPath(), "-t", "1", "-i", "2");
		assertFalse(mp4.exists());
		assertEquals(1, dir.resolve("snapshots").toFile().list().length);
	}

	/** Sections every 50 ms at 30 fps (33 1/3 ms a frame): six seconds give 180 frames, no more. */
	@Test
	void frameTimesCarryTheFractionOfAMillisecond(@TempDir Path dir) throws IOException {
		TimedSequenceEncoder encoder = new TimedSequenceEncoder(null, Rational.R(30, 1), 10000, 0, 1, dir.toString());
		// Each 50 ms section is 1.5 frames at 30 fps: rounding each down gives 120 and rounding up
		// gives 240, so only carrying the remainder between calls reaches 6000 * 30 / 1000 = 180.
		int units = 0;
		for (int t = 50; t <= 6000; t += 50) {
			units += encoder.calculateVideoFrameDuration(t);
		}
		assertEquals(180, units);
	}
}
