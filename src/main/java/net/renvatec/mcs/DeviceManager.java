package net.renvatec.mcs;

/**
 * The redirected devices, by device id.
 */
public class DeviceManager {

	public DeviceInfo getDeviceInfo(int deviceId) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}
}
