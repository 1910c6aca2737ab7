/*
 * Runs ConverterSample.main end to end and uses jcodec's MP4Demuxer to check that its output's
 * video track lasts 10 seconds.
 */
package com.privitra.record.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.jupiter.api.Test;

class ConverterSampleTest {

	@Test
	void writesTenSecondsOfImages() throws Exception {
		// the sample's fixed Windows path is, on other platforms, one file name in the working folder
		File dest = new File("C:\\apps\\share\\20190305\\test_sample.mp4");
		try {
			ConverterSample.main(new String[0]);
			assertTrue(dest.exists());
			try (SeekableByteChannel ch = NIOUtils.readableChannel(dest)) {
				assertEquals(10.0, MP4Demuxer.createMP4Demuxer(ch).getVideoTrack().getMeta().getTotalDuration(), 0.001);
			}
		} finally {
			// Runs even when main or an assertion fails, so a leftover file cannot let a later run
			// pass.
			dest.delete();
		}
	}
}
