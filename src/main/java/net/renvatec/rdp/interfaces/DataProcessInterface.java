package net.renvatec.rdp.interfaces;

import java.io.IOException;

import net.renvatec.utils.DataView;

/**
 * Takes the server's output instead of the canvas; a library caller hands it in through
 * RdpConfig.dataProcessor.
 */
public interface DataProcessInterface {

	void processFastPath(DataView data, int offset, int length);

	void processSlowPath(DataView data);

	boolean isReadyToSend();

	void onCapabilityChange(int changed, Capability cap) throws IOException;
}
