package net.renvatec.mcs;

/**
 * A shared folder.
 */
public class DeviceInfo {

	public String dosName;

	public String getDevicePath() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public int getSerial() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public int getTotalBlocks() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public int getFreeBlocks() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public int getBlockSize() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}
}
