package net.renvatec.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A byte buffer with a read/write position, an end mark and a stack of saved positions. Single
 * bytes are unsigned; multi-byte values are little- or big-endian as the method names say.
 */
public class DataView {

	protected byte[] bb;

	protected int position;

	private int end;

	private Deque<Integer> positions = new ArrayDeque<>();

	public DataView(byte[] data) {
		bb = data;
		end = data.length;
	}

	public DataView(int size) {
		this(new byte[size]);
	}

	public byte[] getData() {
		return bb;
	}

	public int getCapacity() {
		return bb.length;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void skipPosition(int count) {
		position += count;
	}

	public void pushPosition() {
		positions.push(position);
	}

	public void popPosition() {
		position = positions.pop();
	}

	public int getEnd() {
		return end;
	}

	public void markEnd() {
		end = position;
	}

	public void markEnd(int end) {
		this.end = end;
	}

	public int getByte() {
		return bb[position++] & 0xff;
	}

	public void setByte(int value) {
		bb[position++] = (byte) value;
	}

	public byte[] getBytes(int count) {
		byte[] b = new byte[count];
		System.arraycopy(bb, position, b, 0, count);
		position += count;
		return b;
	}

	public void setBytes(byte[] b) {
		System.arraycopy(b, 0, bb, position, b.length);
		position += b.length;
	}

	public int getLittleEndian16() {
		return getByte() | (getByte() << 8);
	}

	public void setLittleEndian16(int value) {
		setByte(value);
		setByte(value >> 8);
	}

	public int getLittleEndian32() {
		return getLittleEndian16() | (getLittleEndian16() << 16);
	}

	public void setLittleEndian32(int value) {
		setLittleEndian16(value);
		setLittleEndian16(value >> 16);
	}

	public long getLittleEndian64() {
		return (getLittleEndian32() & 0xffffffffL) | ((long) getLittleEndian32() << 32);
	}

	public int getBigEndian16() {
		return (getByte() << 8) | getByte();
	}

	public int getBigEndian32() {
		return (getBigEndian16() << 16) | getBigEndian16();
	}

	/**
	 * Copies len bytes starting at srcPos of this buffer into dst; the position does not move.
	 */
	public void copyToByteArray(byte[] dst, int dstOff, int srcPos, int len) {
		System.arraycopy(bb, srcPos, dst, dstOff, len);
	}

	/**
	 * Copies len bytes of src into this buffer at dstPos; the position does not move.
	 */
	public void copyFromByteArray(byte[] src, int srcOff, int dstPos, int len) {
		System.arraycopy(src, srcOff, bb, dstPos, len);
	}

	public String getAscllString(int len) {
		String s = new String(bb, position, len, StandardCharsets.US_ASCII);
		position += len;
		return s;
	}

	/**
	 * Reads byteLen bytes of UTF-16LE text.
	 */
	public String getUnicodeString(int byteLen) {
		String s = new String(bb, position, byteLen, StandardCharsets.UTF_16LE);
		position += byteLen;
		return s;
	}

	public void setUnicodeString(String s) {
		setBytes(s.getBytes(StandardCharsets.UTF_16LE));
	}
}
