package net.renvatec.rdp.surface;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import net.renvatec.utils.DataView;

class RemoteFXTest {

	@Test
	void eachComponentOfATileIsDequantizedWithItsOwnTable() {
		// 4032 zeros, the DC +1, 63 zeros in RLGR: a flat 64x64 component
		int[] flat = { 0x00, 0x00, 0x1f, 0x10, 0x47, 0xe0 };
		int[] head = { 0, 0, 0, 0, 0, 0, 0, 0, 3, 0x40, 1, 0, 0, 0, 0, 0,
				// quant tables 0, 1, 2 with LL3 7, 8, 9 (the rest 6)
				0x67, 0x66, 0x66, 0x66, 0x66, 0x68, 0x66, 0x66, 0x66, 0x66, 0x69, 0x66, 0x66, 0x66, 0x66,
				// tile 0,0: Y table 0, Cb table 2, Cr table 1; 6 bytes each
				0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 0, 0, 6, 0, 6, 0, 6, 0 };
		byte[] b = new byte[head.length + 3 * flat.length];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) (i < head.length ? head[i] : flat[(i - head.length) % flat.length]);
		}
		new RemoteFX().processTileset(new DataView(b), new RemoteFXContext());

		// Y 2, Cb 8, Cr 4: R = 130 + 1.403 * 4, G = 130 - 0.344 * 8 - 0.714 * 4, B = 130 + 1.770 * 8
		assertEquals(0xff877c90, RemoteFXBitmap.getInstance().getTiles()[0].data[4095]);
	}
}
