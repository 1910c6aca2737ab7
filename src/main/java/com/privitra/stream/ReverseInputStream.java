package com.privitra.stream;

import com.privitra.tools.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A stream to read from end of file
 */
public class ReverseInputStream extends InputStream {

	private RandomAccessFile raf;
	
	private int pos = 0;
	private final int BUFFER_LEN = 4096;
	private byte[] b = new byte[BUFFER_LEN];
	private int bIndex = BUFFER_LEN - 1;
	private StringBuilder sb;
		
	private static final String EMPTY = "";
	
	public ReverseInputStream(RandomAccessFile f, int from) throws IOException{
		raf = f;
		pos = from;
		f.seek(from);
	}
	
	@Override
	public int read() throws IOException {
		
		// raf.read advances the file pointer, so it is moved back one byte. Starting at 100, reads
		// return bytes 100, 99, 98; after byte 0 the start of the file gives -1.
		if (pos < 0) {
			return -1;
		}
		int v = raf.read();
		pos--;
		raf.seek(Math.max(pos, 0));
		
		return v;
	}

	@Override
	public void close() throws IOException {
		raf.close();		
	}
	
	/**
	 * Bytes are stored from the end of the buffer backwards, so the line reads forwards. A line
	 * must fit in BUFFER_LEN bytes. At the start of the file there is no line left and null is
	 * returned.
	 */
	public String readLine() throws IOException {
		bIndex = BUFFER_LEN - 1;
		
		int v = read();
		if (v == -1) {
			return null;
		}
		
		// A terminator right at the cursor is skipped, and a following '\r' is skipped too, so
		// "\r\n" counts as one terminator. A following '\n', or the start of the file, ends an
		// empty line.
		if (v == '\n' || v == '\r') {
			v = read();
			if (v == '\r') {
				
			} else if (v == '\n' || v == -1) {
				return EMPTY;
			} else {
				b[bIndex--] = (byte)v;
			}
		} else {
			b[bIndex--] = (byte)v;
		}
		
		while (true) {
			v = read();
			if (v == '\n' || v == '\r' || v == -1) {
				break;
			}
			b[bIndex--] = (byte)v;
		}
		
		if (bIndex == BUFFER_LEN - 1) {
			return EMPTY;
		}
		
		// The builder is reused between calls instead of being allocated for each line.
		if (sb == null) {
			sb = new StringBuilder();
		} else {
			sb.setLength(0);
		}
		
		StringUtil.fromAsciiBytes(b, bIndex + 1, BUFFER_LEN, sb);
		
		return sb.toString();
	}
		
	public int readFwd() throws IOException {
		int v = raf.read();
		pos++;
		raf.seek(pos);

		return v;
	}
	
	public int getPosition() {
		return pos;
	}	

	public void skip(int count) throws IOException {
		pos -= count;
		raf.seek(pos);
	}

	public void skipFwd(int count) throws IOException {
		pos += count;
		raf.seek(pos);
	}
	
	public String readLineFwd() throws IOException {
		int v = 0;
		bIndex = 0;

		while (true) {
			v = readFwd();
			if (v == '\r') {
				// A lone '\r' ends the line as well. The byte after it is stepped back over so it
				// is read next.
				if (readFwd() != '\n') {
					pos--;
					raf.seek(pos);
				}
				break;
			} else if (v == '\n' || v == -1) {
				break;
			}

			b[bIndex++] = (byte) v;
		}
		// At the end of the file with nothing read there is no line left.
		if (v == -1 && bIndex == 0) {
			return null;
		}

		if (sb == null) {
			sb = new StringBuilder();
		} else {
			sb.setLength(0);
		}

		StringUtil.fromAsciiBytes(b, 0, bIndex, sb);

		return sb.toString();
	}
	
	public void seek(int position) throws IOException {
		pos = position;
		raf.seek(position);
	}


}
