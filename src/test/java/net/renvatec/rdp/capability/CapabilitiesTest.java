package net.renvatec.rdp.capability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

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
}
