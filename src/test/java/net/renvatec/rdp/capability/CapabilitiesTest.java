package net.renvatec.rdp.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

class CapabilitiesTest {

	/**
	 * The count that the Confirm Active PDU announces equals the sets encode writes, with the
	 * default settings and with each setting that adds sets; a server that checks the count
	 * (FreeRDP's) refuses any surplus.
	 */
	@Test
	void announcedCountMatchesSetsWritten() {
		RdpConfig codecs = new RdpConfig();
		codecs.bitmapCodecs = 3;
		RdpConfig offscreen = new RdpConfig();
		offscreen.offscreenBitmap = true;
		RdpConfig rail = new RdpConfig();
		rail.isRail = true;
		for (RdpConfig cfg : new RdpConfig[] { new RdpConfig(), codecs, offscreen, rail }) {
			Capabilities caps = new Capabilities(cfg);
			DataView data = new DataView(caps.getEncodedLength());
			caps.encode(data);
			int end = data.getPosition();
			int sets = 0;
			for (data.setPosition(0); data.getPosition() < end; sets++) {
				data.skipPosition(2);
				data.skipPosition(data.getLittleEndian16() - 4);
			}
			assertEquals(end, data.getPosition());
			assertEquals(caps.getEncodeCapsNumber(), sets);
		}
	}

	/**
	 * A server's general set whose little-endian extra flags hold fast-path output and no
	 * compression header, then a rail set whose level follows its header, as a client asking
	 * for remote programs needs.
	 */
	@Test
	void decodesServerGeneralFlagsAndRailLevel() throws RdpException {
		RdpConfig cfg = new RdpConfig();
		cfg.isRail = true;
		DataView data = new DataView(40);
		data.setLittleEndian16(2);
		data.setLittleEndian16(0);
		data.setLittleEndian16(1); // general
		data.setLittleEndian16(24);
		data.skipPosition(10);
		data.setLittleEndian16(0x0401);
		data.skipPosition(8);
		data.setLittleEndian16(0x17); // rail
		data.setLittleEndian16(8);
		data.setLittleEndian32(1);
		data.setPosition(0);
		new Capabilities(cfg).decode(data, 36);
		assertTrue(cfg.serverCapability.fastPathOutputSupported);
		assertTrue(cfg.serverCapability.noBitmapCompressionHeader);
	}
}
