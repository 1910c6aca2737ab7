package net.renvatec.rdp;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import net.renvatec.utils.DataView;

class HexDumpTest {

	private static String capture(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	@Test
	void dumpsOffsetsHexAndAscii() {
		byte[] b = "ABCDEFGHIJKLMNOP\u0001xyz".getBytes();
		String s = capture(() -> HexDump.dump(b, b.length, "msg"));
		assertTrue(s.startsWith("msg"), s);
		assertTrue(s.contains("00000000  41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50     ABCDEFGHIJKLMNOP\n"), s);
		assertTrue(s.contains("00000010  01 78 79 7a " + " ".repeat(4 + 36) + ".xyz\n"), s);

		String e = capture(() -> HexDump.encode(new byte[] { (byte) 0xff, 0x0a }, 2, "enc"));
		assertTrue(e.contains("00000000: ff 0a "), e);

		DataView v = new DataView(new byte[32]);
		v.setByte(0x7f);
		v.markEnd();
		String d = capture(() -> HexDump.dumpBuffer(v, "buf"));
		assertTrue(d.contains("00000000  7f ") && !d.contains("00000010"), d);
	}
}
