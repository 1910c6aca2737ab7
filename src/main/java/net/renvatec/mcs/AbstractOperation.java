package net.renvatec.mcs;

import net.renvatec.utils.DataView;

/**
 * The file-system operations of a redirected device.
 */
public abstract class AbstractOperation {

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

	protected int getFileHandle() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	protected DataView newIRPBuffer(int size, int dataLen, int device, int completionId, int status) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	protected DataView newIRPBuffer(int size, int device, int completionId, int status) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}
}
