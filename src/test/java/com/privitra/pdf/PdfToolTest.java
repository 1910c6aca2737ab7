/*
 * Tests PdfTool.addPrintOpenAction, which appends a catalog carrying a Named Print OpenAction plus
 * a new xref and trailer, and tests ReverseInputStream line reading. The PDFs are built as strings
 * with computed offsets, so every xref entry and startxref points at real bytes.
 */
package com.privitra.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.privitra.stream.ReverseInputStream;

class PdfToolTest {

	/** A PDF of two objects whose catalog is object 1; its xref offsets are computed. */
	private static String smallPdf() {
		return smallPdf("<</Type/Catalog/Pages 2 0 R>>");
	}

	private static String smallPdf(String catalog) {
		String head = "%PDF-1.4\n";
		String o1 = "1 0 obj\n" + catalog + "\nendobj\n";
		String o2 = "2 0 obj\n<</Type/Pages/Kids[]/Count 0>>\nendobj\n";
		// With ASCII text, string length equals byte offset. The 9-byte header puts object 1 at 9
		// and object 2 at 9 plus o1's length, and ten-digit entries ending in \r\n keep each xref
		// line at 20 bytes.
		int xref = head.length() + o1.length() + o2.length();
		return head + o1 + o2 + "xref\n0 3\n0000000000 65535 f\r\n"
				+ String.format("%010d 00000 n\r\n%010d 00000 n\r\n", head.length(), head.length() + o1.length())
				+ "trailer\n<</Size 3/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF";
	}

	@Test
	void addsPrintOpenActionInAnIncrementalUpdate(@TempDir Path dir) throws IOException {
		File f = dir.resolve("a.pdf").toFile();
		String original = smallPdf();
		Files.write(f.toPath(), original.getBytes(StandardCharsets.US_ASCII));

		PdfTool.addPrintOpenAction(f);

		String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII);
		// The original ends in %%EOF with no newline, so the tool adds one and the rewritten
		// catalog starts at original.length() + 1.
		assertTrue(s.startsWith(original + "\n"), "the original bytes stay in front");
		String update = s.substring(original.length() + 1);
		int catalog = original.length() + 1;
		assertTrue(update.startsWith("1 0 obj\n<</Type/Catalog/Pages 2 0 R/OpenAction<</S/Named/Type/Action/N/Print>>>>\nendobj\n"), update);
		int xref = s.lastIndexOf("xref\n0 2\n");
		assertTrue(update.contains(String.format("xref\n0 2\n0000000000 65535 f\r\n%010d 00000 n\r\n", catalog)), update);
		// /Prev must carry the old startxref value: the text after "startxref\n" (10 characters)
		// up to "\n%%EOF".
		assertTrue(update.contains("/Prev " + original.substring(original.indexOf("startxref\n") + 10, original.indexOf("\n%%EOF"))), update);
		assertTrue(update.endsWith("startxref\n" + xref + "\n%%EOF\n"), update);
		assertEquals("xref", s.substring(xref, xref + 4));
	}

	@Test
	void refusesAFileWithoutEof(@TempDir Path dir) throws IOException {
		File f = dir.resolve("b.pdf").toFile();
		Files.write(f.toPath(), smallPdf().replace("%%EOF", "%%EOX").getBytes(StandardCharsets.US_ASCII));
		assertThrows(IOException.class, () -> PdfTool.addPrintOpenAction(f));
	}

	@Test
	void followsPrevToACatalogWithANestedDictionary(@TempDir Path dir) throws IOException {
		String base = smallPdf("<<\n/Type/Catalog\n/Pages 2 0 R\n/ViewerPreferences <</DisplayDocTitle true>>\n>>") + "\n";
		String o2 = "2 0 obj\n<</Type/Pages/Kids[]/Count 0/Rotate 90>>\nendobj\n";
		// The existing update rewrites only object 2, with subsections 0 1 and 2 1, so object 1 is
		// found only through /Prev to the first xref. The catalog spans lines and nests a
		// dictionary.
		int prev = base.lastIndexOf("xref\n0 3");
		int xref = base.length() + o2.length();
		String original = base + o2 + "xref\n0 1\n0000000000 65535 f\r\n2 1\n" + String.format("%010d 00000 n\r\n", base.length())
				+ "trailer\n\n\n<</Size 3/Root 1 0 R/Prev " + prev + ">>\nstartxref\n" + xref + "\n%%EOF\n";
		File f = dir.resolve("c.pdf").toFile();
		Files.write(f.toPath(), original.getBytes(StandardCharsets.US_ASCII));

		PdfTool.addPrintOpenAction(f);

		// Because the original already ends in a newline, the update starts right after it.
		String update = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).substring(original.length());
		assertTrue(update.startsWith("1 0 obj\n<<\n/Type/Catalog\n/Pages 2 0 R\n/ViewerPreferences <</DisplayDocTitle true>>\n"
				+ "/OpenAction<</S/Named/Type/Action/N/Print>>>>\nendobj\n"), update);
		// The old /Prev is dropped and the new one points at the latest xref.
		assertTrue(update.contains("\n<</Size 3/Root 1 0 R /Prev " + xref + "\n>>\n"), update);
	}

	@Test
	void reverseStreamReadsLinesToBothEndsOfAFile(@TempDir Path dir) throws IOException {
		File f = dir.resolve("lines.txt").toFile();
		Files.write(f.toPath(), "A\n\n\nB".getBytes(StandardCharsets.US_ASCII));
		// Backward reads start at the end and give null past the start. seek(3) lands on the last
		// newline, so the first forward line is empty.
		try (ReverseInputStream in = new ReverseInputStream(new RandomAccessFile(f, "r"), 4)) {
			assertEquals("B", in.readLine());
			assertEquals("", in.readLine());
			assertEquals("A", in.readLine());
			assertNull(in.readLine());
			in.seek(3);
			assertEquals("", in.readLineFwd());
			assertEquals("B", in.readLineFwd());
			assertNull(in.readLineFwd());
		}
	}
}
