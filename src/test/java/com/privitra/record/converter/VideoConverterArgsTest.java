/*
 * Passes help and invalid arguments to VideoConverter.main and compares its printed output with
 * the usage text and error messages. It also checks that nothing is written to the temp folder or
 * to x.mp4.
 */
package com.privitra.record.converter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoConverterArgsTest {

	/**
	 * Swaps System.out for a buffer and restores it in finally, so a throwing main cannot leave
	 * output captured.
	 */
	static String run(String... args) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			VideoConverter.main(args);
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void helpAndArgumentChecksConvertNothing(@TempDir Path dir) {
		String help = run("-h");
		assertTrue(help.startsWith("Usage: >java VideoConverter -s srcPath"), help);
		// No arguments must print exactly the -h text.
		assertEquals(help, run());

		String src = dir.resolve("rec.rdpv").toString();
		// bad[i] pairs with messages[i]: a wrong source extension, no -s, a non-.mp4 target, and
		// acceleration 11, rational 0, interval 0 and type 3, each just outside its range.
		String[][] bad = { { "-s", dir.resolve("rec.txt").toString() }, { "-d", "x.mp4" },
				{ "-s", src, "-d", dir.resolve("out.avi").toString() }, { "-s", src, "-a", "11" },
				{ "-s", src, "-r", "0" }, { "-s", src, "-i", "0" }, { "-s", src, "-t", "3" } };
		String[] messages = { "Only .rdpv file is supported as source.",
				"Source path of video file is needed. Try again with -h to get command format.",
				"Converter can only convert rdp video file to .mp4 file.",
				"Incorrect acceleration argument, please set an integer between 0 and 10 (included).",
				"Incorrect covert rational, please set an integer between 1 and 1000 (included).",
				"Incorrect persist snapshot interval, please set an integer equal to or bigger than 1.",
				"Incorrect covert type, please set an integer between 0 and 2 (included)." };
		for (int i = 0; i < bad.length; i++) {
			assertEquals(messages[i], run(bad[i]).trim());
		}
		assertArrayEquals(new String[0], dir.toFile().list());
		assertTrue(!new File("x.mp4").exists());
	}
}
