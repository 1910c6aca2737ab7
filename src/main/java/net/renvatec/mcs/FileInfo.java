package net.renvatec.mcs;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * One open file or directory of a redirected device.
 */
public class FileInfo {

	public String filePath;
	public int fileId;
	public int deviceId;
	public int options;
	public int disposition;
	public boolean deleteOnClose;
	public RandomAccessFile randomFile;
	public String pattern;

	public FileInfo(int device, int desiredAccess, int fileAttributes, int sharedAccess, int disposition,
			int options, String path) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public void setManaager(DeviceManager manager) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public void close() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public boolean checkRandonAccessFile() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public void setFiles(File[] files) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public File getNextFile() {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}

	public static String toUnixFilename(String name) {
		throw new UnsupportedOperationException("issue 7: drive redirection");
	}
}
