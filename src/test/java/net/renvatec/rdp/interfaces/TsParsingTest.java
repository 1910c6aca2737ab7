/*
 * Fills one little-endian buffer with a 16-byte TsRect and then a TsMmDataSample of 36 fixed bytes
 * and 3 data bytes, and reads both back with fromBuffer from the same moving position.
 */
package net.renvatec.rdp.interfaces;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.renvatec.utils.DataView;

class TsParsingTest {

	@Test
	void readsRectAndDataSample() {
		DataView v = new DataView(16 + 36 + 3);
		v.setLittleEndian32(1);
		v.setLittleEndian32(2);
		v.setLittleEndian32(300);
		v.setLittleEndian32(-4);
		// The 64-bit start time is written as its low 32 bits then its high ones, giving
		// 0x0123456789abcdef.
		v.setLittleEndian32(0x89abcdef);
		v.setLittleEndian32(0x01234567);
		v.setLittleEndian32(7);
		v.setLittleEndian32(0);
		v.setLittleEndian32(8);
		v.setLittleEndian32(0);
		v.setLittleEndian32(5);
		v.setLittleEndian32(6);
		// The byte count of the data that follows: 3 bytes, read into pData.
		v.setLittleEndian32(3);
		v.setBytes(new byte[] { 9, 8, 7 });
		v.setPosition(0);

		TsRect r = new TsRect();
		r.fromBuffer(v, 16);
		assertEquals("top =1 left=2 bottom=300 right=-4", r.toString());

		TsMmDataSample d = new TsMmDataSample();
		d.fromBuffer(v, 39);
		assertEquals(0x0123456789abcdefL, d.sampleStartTime);
		assertEquals(7, d.sampleEndTime);
		assertEquals(8, d.throttleDuration);
		assertEquals(5, d.sampleFlags);
		assertEquals(6, d.sampleExtentsions);
		assertArrayEquals(new byte[] { 9, 8, 7 }, d.pData);
		// Both reads together consumed the whole 55 bytes, no more and no less.
		assertEquals(v.getEnd(), v.getPosition());
	}
}
