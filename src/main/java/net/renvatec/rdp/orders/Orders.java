package net.renvatec.rdp.orders;

import net.renvatec.rdp.RdpException;
import net.renvatec.rdp.interfaces.RdpConfig;
import net.renvatec.utils.DataView;

/**
 * The drawing orders of MS-RDPEGDI.
 */
public class Orders {

	public Orders(RdpConfig cfg) {
	}

	public void processOrders(DataView data, int count) throws OrderException, RdpException {
		throw new UnsupportedOperationException("issue 5: drawing orders");
	}

	public void resetOrderState() {
	}

	public void release() {
	}
}
