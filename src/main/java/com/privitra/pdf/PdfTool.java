/*
 * Appends an incremental update to a PDF file so the document asks to print when opened. It reads
 * backward from the end of the file through %%EOF, the startxref offset and the latest trailer. It
 * then walks the xref tables forward, following /Prev, to find the catalog object named by /Root.
 * It copies that catalog with a print OpenAction added and appends it, then appends a new xref for
 * it, a trailer whose /Prev points to the old xref, and a new startxref and %%EOF.
 */
package com.privitra.pdf;

import com.privitra.stream.ReverseInputStream;
import com.privitra.tools.NumberUtil;
import com.privitra.tools.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PdfTool {

	private static final String OPEN_ACTION_PRINT = "/OpenAction<</S/Named/Type/Action/N/Print>>";

	private static final void error(String reason) throws IOException {
		throw new IOException(reason);
	}

	/**
	 * Returns the number just after the key, ending at the next space, slash, CR, LF or end of
	 * text, or 0 when the key is absent; e.g. "/Size 12/Root 1 0 R" with "/Size " gives 12.
	 */
	private static int parseObjRef(String line, String find) {
		int i = line.indexOf(find);
		if (i == -1) {
			return 0;
		}
		int start = line.indexOf(' ', i) + 1;
		int end = line.indexOf(' ', start + 1);
		int slash = line.indexOf('/', start + 1);
		int lf = line.indexOf('\n', start + 1);
		int cr = line.indexOf('\r', start + 1);
		int len = line.length();
		end = end == -1 ? len : end;
		slash = slash == -1 ? len : slash;
		lf = lf == -1 ? len : lf;
		cr = cr == -1 ? len : cr;
		end = Math.min(end, slash);
		end = Math.min(end, lf);
		end = Math.min(end, cr);
		line = line.substring(start, end);
		return NumberUtil.parseInt(line);
	}

	/**
	 * Splits an xref subsection header "first count"; e.g. "7 3" gives {7, 3}.
	 */
	private static void parseXRefSection(String line, int[] sections) {
		int i = line.indexOf(' ');
		sections[0] = NumberUtil.parseInt(line.substring(0, i));
		sections[1] = NumberUtil.parseInt(line.substring(i + 1));
	}

	public static void addPrintOpenAction(File file) throws IOException {
		String line;
		int offset = (int) file.length() - 1;
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.seek(offset);
		int c = raf.read();
		// ensure a \n at end of file
		if (c != '\n') {
			// If the last byte is not LF, one is written after it, so the backward reader starts
			// on a complete "%%EOF" line.
			offset++;
			raf.seek(offset);
			raf.write('\n');
		}
		// read in backward:
		ReverseInputStream in = new ReverseInputStream(raf, offset);
		try {
			if (!"%%EOF".equals(in.readLine())) {
				error("!%%EOF");
			}
			// Read backward, the file ends %%EOF, then the xref offset, then the startxref
			// keyword.
			int startxref = NumberUtil.parseInt(in.readLine());
			if (!"startxref".equals(in.readLine())) {
				error("!startxref");
			}
			/*
			 * assemble latest trailer
			 */
			String trailer = "";
			int root = 0;
			int size = 0;
			boolean notDone = true;
			// Lines are prepended, so the trailer keeps file order, including the "trailer"
			// keyword; /Prev lines are skipped, and null means the start of the file was reached.
			while (notDone) {
				line = in.readLine();
				if ("trailer".equals(line)) {
					notDone = false;
				} else if (line == null) {
					error("!trailer");
				} else if (line.startsWith("/Prev ")) {
					continue;
				}
				trailer = line + "\n" + trailer;
			}
			root = parseObjRef(trailer, "/Root ");
			size = parseObjRef(trailer, "/Size ");
			int i = trailer.lastIndexOf(">>");
			// /Prev is placed just before the last ">>", inside the trailer dictionary, in place of
			// an old /Prev within a line.
			trailer = trailer.substring(0, i).replaceAll("/Prev \\d+", "") + " /Prev " + startxref + "\n>>\n";
			// The catalog keeps its object number, so the old /Size stays valid in the new
			// trailer.
			if ((root == 0) || (size == 0)) {
				error("!root");
			}
			in.seek(startxref);
			if (!"xref".equals(in.readLineFwd())) {
				error("!xref");
			}
			int[] section = new int[2];
			int gen = 0;
			// Each pass reads one subsection header; subsections that don't contain the root are
			// skipped whole.
			read_more: while (true) {
				line = in.readLineFwd();
				// The section's trailer follows its last subsection: the root is then in an older
				// section, the one its /Prev names.
				if ("trailer".equals(line)) {
					int prev = 0;
					// Scans the section's trailer lines until one gives a nonzero /Prev or
					// startxref is reached.
					while (prev == 0 && !"startxref".equals(line)) {
						line = in.readLineFwd();
						prev = parseObjRef(line, "/Prev ");
					}
					if (prev == 0) {
						error("Root ojbec not found:" + root);
					}
					in.seek(prev);
					if (!"xref".equals(in.readLineFwd())) {
						error("!xref");
					}
					continue;
				}
				parseXRefSection(line, section);
				if ((root >= section[0]) && (root < (section[0] + section[1]))) {
					// Xref entries are 20 bytes each; e.g. root 7 in subsection {5, 4} skips 40
					// bytes to reach entry 7.
					in.skipFwd(20 * (root - section[0]));
					line = in.readLineFwd();
					// An entry holds a 10-digit offset in columns 0-9 and a 5-digit generation in
					// columns 11-15.
					offset = NumberUtil.parseInt(line.substring(0, 10));
					gen = NumberUtil.parseInt(line.substring(11, 16));
					if (offset == 0) {
						error("Root ojbec not found:" + root);
					}
					in.seek(offset);
					/*
					 * append OpenAction
					 */
					StringBuilder catalog = new StringBuilder();
					// Collects the catalog from its object header through "endobj", dropping empty
					// lines.
					read_until_endobj: while (true) {
						line = in.readLineFwd();
						if (line.length() == 0) {
							continue;
						}
						catalog.append(line);
						catalog.append("\n");
						if ("endobj".equals(line)) {
							// The action goes before the last ">>", which closes the catalog; nested
							// dictionaries close before it.
							catalog.insert(catalog.lastIndexOf(">>"), OPEN_ACTION_PRINT);
							break read_until_endobj;
						}
					}
					line = catalog.toString();
					// The edited catalog goes at the end of the file; its offset feeds the new
					// xref entry, and the write position after it becomes the new startxref.
					offset = (int) raf.length();
					raf.seek(offset);
					raf.write(StringUtil.toAsciiBytes(line));
					startxref = (int) raf.getFilePointer();
					/*
					 * assemble new xref
					 */
					catalog.setLength(0);
					catalog.append("xref\n");
					// Subsection 0 carries the free-list head; with root 1 a single "0 2"
					// subsection covers both entries, otherwise a separate "root 1" subsection
					// follows, e.g. "5 1".
					if (root == 1) {
						catalog.append("0 2\n0000000000 65535 f\r\n");
					} else {
						catalog.append("0 1\n0000000000 65535 f\r\n");
						catalog.append(root).append(" 1\n");
					}
					// Builds a 20-byte entry: zero-padded 10-digit offset, 5-digit generation, "n"
					// and CRLF.
					catalog.append(String.format("%1$010d %2$05d n\r\n", offset, gen));
					catalog.append(trailer);
					catalog.append("startxref\n").append(startxref).append("\n");
					catalog.append("%%EOF\n");
					line = catalog.toString();
					offset = (int) file.length();
					raf.seek(file.length());
					raf.write(StringUtil.toAsciiBytes(line));
					break read_more;
				}
				// Skips every entry of this subsection, count × 20 bytes, to reach the next header
				// or the trailer.
				in.skipFwd(20 * section[1]);
			}
		} finally {
			in.close();
		}
	}
}
