package net.renvatec.mcs;

import net.renvatec.utils.DataView;

/**
 * The file-system operations of a redirected device.
 */
public abstract class AbstractOperation {

	private static final int RDPDR_CTYP_CORE = 0x4472;

	private static final int PAKID_CORE_DEVICE_IOCOMPLETION = 0x4943;

	protected DeviceManager manager;

	protected int fileHandle;

	public abstract int[] create(int device, int desiredAccess, int fileAttributes, int sharedAccess,
			int disposition, int options, String path);

	public abstract int close(int file);

	public abstract int read(int file, int[] length, long offset, byte[] data, int dataOffset);

	public abstract int write(int file, int length, long offset, byte[] data, int dataOffset);

	public abstract DataView query(int file, int info_class, int device, int completionId);

	public abstract int setInfo(int file, int info_class, DataView s, int length);

	public abstract DataView deviceControl(int file, int ioCtrlCode, int device, int completionId, DataView input);

	public abstract void release();

	/**
	 * The devices the operations resolve paths against.
	 */
	public void setManager(DeviceManager manager) {
		this.manager = manager;
	}

	/**
	 * Hands out the next handle. close steps the counter back when the newest handle is closed.
	 */
	protected int getFileHandle() {
		return fileHandle++;
	}

	/**
	 * A reply of size bytes: the 16-byte Device I/O Response header (component, packet id, device
	 * id, completion id, IoStatus), then the 32-bit dataLen. The position is left at the data, 20.
	 */
	protected DataView newIRPBuffer(int size, int dataLen, int device, int completionId, int status) {
		DataView out = new DataView(size);
		out.setLittleEndian16(RDPDR_CTYP_CORE);
		out.setLittleEndian16(PAKID_CORE_DEVICE_IOCOMPLETION);
		out.setLittleEndian32(device);
		out.setLittleEndian32(completionId);
		out.setLittleEndian32(status);
		out.setLittleEndian32(dataLen);
		return out;
	}

	/**
	 * A reply whose length field is 0; the caller fills what follows it.
	 */
	protected DataView newIRPBuffer(int size, int device, int completionId, int status) {
		return newIRPBuffer(size, 0, device, completionId, status);
	}
}
