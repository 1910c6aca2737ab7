package net.renvatec.mcs;

import java.io.File;

/**
 * A shared folder. The disk's total and free space are read at each call and counted in blocks of
 * BLOCK_SIZE bytes.
 */
public class DeviceInfo {

	private static final int BLOCK_SIZE = 4096;

	public String dosName;

	private final String devicePath;

	public DeviceInfo(String dosName, String devicePath) {
		this.dosName = dosName;
		this.devicePath = devicePath;
	}

	public String getDevicePath() {
		return devicePath;
	}

	/**
	 * The volume serial number, taken from the folder's path so it stays the same across sessions.
	 */
	public int getSerial() {
		return devicePath.hashCode();
	}

	public int getTotalBlocks() {
		return blocks(new File(devicePath).getTotalSpace());
	}

	public int getFreeBlocks() {
		return blocks(new File(devicePath).getUsableSpace());
	}

	public int getBlockSize() {
		return BLOCK_SIZE;
	}

	// Disks of 8 TiB and more have more blocks than an int holds; the count stops at the largest int.
	private static int blocks(long bytes) {
		return (int) Math.min(bytes / BLOCK_SIZE, Integer.MAX_VALUE);
	}
}
