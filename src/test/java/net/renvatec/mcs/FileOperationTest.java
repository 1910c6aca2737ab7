/*
 * Serves a temporary folder as device 3 through a DeviceManager and drives FileOperation as a
 * file-redirection server would. Handles come from create and feed read, write, query,
 * queryVolume, queryDirectory, setInfo and close; each call answers with a status and, for the
 * query calls, a Device I/O Response built in a DataView. The tests check statuses, response bytes
 * and the real files on disk, including that no path leaves the shared folder.
 */
package net.renvatec.mcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.renvatec.utils.DataView;

class FileOperationTest {

	private static final int DEV = 3;
	private static final int RW = 0x80000000 | 0x40000000; // GENERIC_READ | GENERIC_WRITE
	private static final int FILE_READ_DATA = 0x1;
	/**
	 * Create dispositions and create options as the client sends them; NON_DIR demands a file, DIR
	 * a folder.
	 */
	private static final int OPEN = 1, CREATE = 2, OVERWRITE = 4, OVERWRITE_IF = 5;
	private static final int DIR = 0x1, NON_DIR = 0x40;
	private static final int ACCESS_DENIED = 0xC0000022, INVALID_HANDLE = 0xC0000008;

	@TempDir
	Path tmp;
	File share;
	FileOperation op = new FileOperation();

	@BeforeEach
	void setUp() {
		// The share is a subfolder of the temporary folder, so tests can see whether a path with
		// ".." wrote into the parent.
		share = tmp.resolve("share").toFile();
		share.mkdir();
		DeviceManager manager = new DeviceManager();
		// The name "X" comes back as the volume label from queryVolume.
		manager.addDevice(DEV, new DeviceInfo("X", share.getPath()));
		op.setManager(manager);
	}

	/**
	 * create answers { status, handle }; the handle is returned even when the status is the
	 * expected failure, and the path serves as the assertion message.
	 */
	private int open(String path, int access, int disposition, int options, int status) {
		int[] r = op.create(DEV, access, 0, 0, disposition, options, path);
		assertEquals(status, r[0], path);
		return r[1];
	}

	// Checks the Device I/O Response header and the length field, and leaves the view at the data.
	private static DataView reply(DataView out, int completionId, int status, int length) {
		DataView v = new DataView(out.getData());
		assertEquals(0x4472, v.getLittleEndian16());
		assertEquals(0x4943, v.getLittleEndian16());
		assertEquals(DEV, v.getLittleEndian32());
		assertEquals(completionId, v.getLittleEndian32());
		assertEquals(status, v.getLittleEndian32());
		assertEquals(length, v.getLittleEndian32());
		return v;
	}

	/**
	 * Lays out a rename request: 2 skipped bytes, the name's byte length as 32 bits, then the
	 * UTF-16LE name; "\c.txt\0" gives 14 name bytes and a 20-byte view, rewound so setInfo reads
	 * from its start.
	 */
	private static DataView renameTo(String name) {
		byte[] n = name.getBytes(StandardCharsets.UTF_16LE);
		DataView s = new DataView(6 + n.length);
		s.skipPosition(2);
		s.setLittleEndian32(n.length);
		s.setBytes(n);
		s.setPosition(0);
		return s;
	}

	@Test
	void servesTheSharedFolder() throws Exception {
		int h = open("\\a.txt", RW, CREATE, NON_DIR, 0);
		byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0, op.write(h, 5, 0, hello, 0));
		byte[] buf = new byte[9];
		int[] len = { 8 };
		// len is in and out: 8 bytes are asked for at buffer offset 1, and only the 5 the file
		// holds come back.
		assertEquals(0, op.read(h, len, 0, buf, 1));
		assertEquals(5, len[0]);
		assertEquals("hello", new String(buf, 1, 5, StandardCharsets.US_ASCII));

		// 22 bytes: two 64-bit sizes, both 5 after the write, a 32-bit count of 1 and two zero
		// flag bytes.
		DataView std = reply(op.query(h, 5, DEV, 7), 7, 0, 22);
		assertEquals(5, std.getLittleEndian64());
		assertEquals(5, std.getLittleEndian64());
		assertEquals(1, std.getLittleEndian32());
		assertEquals(0, std.getByte());
		assertEquals(0, std.getByte());

		// 17 fixed bytes and 2 for the one-character label; the label length 2 sits 12 bytes in.
		DataView vol = reply(op.queryVolume(h, 1, DEV, 8), 8, 0, 17 + 2);
		vol.skipPosition(12);
		assertEquals(2, vol.getLittleEndian32());
		vol.skipPosition(1);
		assertEquals("X", vol.getUnicodeString(2));

		// b.log exists on disk, but the pattern "*.t?t" must pass it over.
		op.close(open("\\b.log", RW, OVERWRITE_IF, NON_DIR, 0));
		// An empty path opens the device's root as a folder.
		int dir = open("", FILE_READ_DATA, OPEN, DIR, 0);
		// FileBothDirectoryInformation: 94 fixed bytes, then the name.
		DataView entry = reply(op.queryDirectory(dir, 3, "\\*.t?t", DEV, 9), 9, 0, 94 + 10);
		entry.skipPosition(40);
		assertEquals(5, entry.getLittleEndian64());
		entry.skipPosition(12);
		assertEquals(10, entry.getLittleEndian32());
		entry.setPosition(20 + 94);
		assertEquals("a.txt", entry.getUnicodeString(10));
		// A null pattern continues the same listing; with a.txt already given, the reply reports
		// no more entries and carries one byte after the 20-byte header.
		DataView none = op.queryDirectory(dir, 3, null, DEV, 10);
		reply(none, 10, 0x80000006, 0);
		assertEquals(21, none.getEnd());

		assertEquals(0, op.setInfo(h, 10, renameTo("\\c.txt\0"), 0));
		assertFalse(new File(share, "a.txt").exists());
		assertArrayEquals(hello, Files.readAllBytes(new File(share, "c.txt").toPath()));
		assertEquals(5, reply(op.query(h, 5, DEV, 11), 11, 0, 22).getLittleEndian64());

		// Marked for deletion here, c.txt is gone only after its handle closes, while b.log, never
		// marked, stays.
		assertEquals(0, op.setInfo(h, 13, null, 0));
		assertEquals(0, op.close(dir));
		assertEquals(0, op.close(h));
		assertFalse(new File(share, "c.txt").exists());
		assertTrue(new File(share, "b.log").exists());
	}

	@Test
	void refusesPathsThatLeaveTheDevice() {
		// ".." would reach the temporary folder above the share, so the open is refused and
		// nothing is created there.
		open("\\..\\out.txt", RW, CREATE, NON_DIR, ACCESS_DENIED);
		assertFalse(tmp.resolve("out.txt").toFile().exists());

		int h = open("\\in.txt", RW, CREATE, NON_DIR, 0);
		assertEquals(ACCESS_DENIED, op.setInfo(h, 10, renameTo("\\..\\out.txt"), 0));
		assertTrue(new File(share, "in.txt").exists());
		assertFalse(tmp.resolve("out.txt").toFile().exists());
	}

	@Test
	void setInfoReportsFailedRenameAndGrowsEndOfFile() throws Exception {
		int h = open("\\e.txt", RW, CREATE, NON_DIR, 0);
		// A rename into a folder that does not exist is refused and the file keeps its name.
		assertEquals(ACCESS_DENIED, op.setInfo(h, 10, renameTo("\\nodir\\e.txt"), 0));
		assertTrue(new File(share, "e.txt").exists());
		assertEquals(0, op.write(h, 2, 0, new byte[2], 0));
		// An 8-byte little-endian value of 10 sets the end of file, growing the 2-byte file to 10
		// bytes.
		assertEquals(0, op.setInfo(h, 20, new DataView(new byte[] { 10, 0, 0, 0, 0, 0, 0, 0 }), 8));
		assertEquals(10, new File(share, "e.txt").length());
	}

	@Test
	void createDispositionsAndReadOnlyAccess() throws Exception {
		File f = new File(share, "f.txt");
		Files.write(f.toPath(), "data".getBytes(StandardCharsets.US_ASCII));
		// CREATE on an existing file fails; OPEN and OVERWRITE on a missing one fail without
		// creating it; OVERWRITE_IF empties the existing "data".
		open("\\f.txt", RW, CREATE, NON_DIR, 0xC0000035);
		open("\\none.txt", RW, OPEN, NON_DIR, 0xC000000F);
		open("\\none.txt", RW, OVERWRITE, NON_DIR, 0xC000000F);
		assertFalse(new File(share, "none.txt").exists());
		open("\\f.txt", RW, OVERWRITE_IF, NON_DIR, 0);
		assertEquals(0, f.length());

		open("\\d", RW, CREATE, DIR, 0);
		assertTrue(new File(share, "d").isDirectory());
		// A folder cannot be overwritten, and a file-only open of a folder fails.
		open("\\d", RW, OVERWRITE, DIR, 0xC000000D);
		open("\\d", RW, OPEN, NON_DIR, 0xC00000BA);

		// A handle opened for reading only reads, and refuses writes.
		Files.write(f.toPath(), "data".getBytes(StandardCharsets.US_ASCII));
		int r = open("\\f.txt", FILE_READ_DATA, OPEN, NON_DIR, 0);
		assertEquals(ACCESS_DENIED, op.write(r, 1, 0, new byte[1], 0));
		int[] len = { 4 };
		assertEquals(0, op.read(r, len, 0, new byte[4], 0));
		assertEquals(4, len[0]);

		// A folder that cannot be written refuses creation; root can write anywhere, so skip there.
		File ro = new File(share, "ro");
		ro.mkdir();
		ro.setWritable(false);
		// If the folder is still writable the rest of the test is skipped, not failed.
		assumeFalse(ro.canWrite());
		open("\\ro\\g.txt", RW, CREATE, NON_DIR, ACCESS_DENIED);
		open("\\ro\\h", RW, CREATE, DIR, ACCESS_DENIED);
		assertFalse(new File(ro, "g.txt").exists());
	}

	@Test
	void unknownHandles() {
		int h = open("\\x.txt", RW, CREATE, NON_DIR, 0);
		assertEquals(0, op.close(h));
		// Closing the newest handle gives it back, and a closed handle is unknown.
		assertEquals(h, open("\\x.txt", RW, OPEN, NON_DIR, 0));
		// A handle given back and issued again by the open above, so h + 1 was never issued.
		int gone = h + 1;
		assertEquals(INVALID_HANDLE, op.close(gone));
		assertEquals(INVALID_HANDLE, op.read(gone, new int[] { 1 }, 0, new byte[1], 0));
		assertEquals(INVALID_HANDLE, op.write(gone, 1, 0, new byte[1], 0));
		assertEquals(INVALID_HANDLE, op.setInfo(gone, 13, null, 0));
		DataView q = op.query(gone, 5, DEV, 1);
		reply(q, 1, INVALID_HANDLE, 0);
		// An error reply is only the header and length field, 20 bytes; the directory query's
		// error reply has one byte more.
		assertEquals(20, q.getEnd());
		DataView v = op.queryVolume(gone, 1, DEV, 2);
		reply(v, 2, INVALID_HANDLE, 0);
		assertEquals(20, v.getEnd());
		assertEquals(21, op.queryDirectory(gone, 1, "*", DEV, 3).getEnd());
	}
}
