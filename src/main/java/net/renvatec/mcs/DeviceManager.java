/*
 * Maps device ids to shared folders; adding a repeated id replaces the earlier folder, and an
 * unknown id gives null.
 */
package net.renvatec.mcs;

import java.util.HashMap;
import java.util.Map;

/**
 * The redirected devices, by device id.
 */
public class DeviceManager {

	private final Map<Integer, DeviceInfo> devices = new HashMap<>();

	public void addDevice(int deviceId, DeviceInfo info) {
		devices.put(deviceId, info);
	}

	public DeviceInfo getDeviceInfo(int deviceId) {
		return devices.get(deviceId);
	}
}
