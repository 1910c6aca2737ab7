package net.renvatec.mcs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One open file or directory of a redirected device.
 */
public class FileInfo {

	private static final Logger logger = Logger.getLogger(FileInfo.class.getName());

	// FILE_WRITE_DATA, FILE_APPEND_DATA, GENERIC_ALL and GENERIC_WRITE of the desired access mask.
	private static final int WRITE_ACCESS = 0x00000002 | 0x00000004 | 0x10000000 | 0x40000000;

	private static final int FILE_DELETE_ON_CLOSE = 0x00001000;

	public String filePath;
	public int fileId;
	public int deviceId;
	public int options;
	public int disposition;
	public boolean deleteOnClose;
	public RandomAccessFile randomFile;
	public String pattern;

	private final int desiredAccess;
	private DeviceManager manager;
	private File[] files;
	private int nextFile;

	public FileInfo(int device, int desiredAccess, int fileAttributes, int sharedAccess, int disposition,
			int options, String path) {
		this.deviceId = device;
		this.desiredAccess = desiredAccess;
		this.disposition = disposition;
		this.options = options;
		this.deleteOnClose = (options & FILE_DELETE_ON_CLOSE) != 0;
		this.filePath = toUnixFilename(path);
	}

	public void setManaager(DeviceManager manager) {
		this.manager = manager;
	}

	/**
	 * Closes the open RandomAccessFile, then deletes the file or empty directory when delete on
	 * close is set.
	 */
	public void close() {
		if (randomFile != null) {
			try {
				randomFile.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, e.getMessage(), e);
			}
			randomFile = null;
		}
		if (deleteOnClose)
			new File(filePath).delete();
	}

	/**
	 * Opens randomFile on first use, for reading and writing when the handle was opened with write
	 * access and for reading only otherwise. Returns false when the file cannot be opened.
	 */
	public boolean checkRandonAccessFile() {
		if (randomFile != null)
			return true;
		try {
			randomFile = new RandomAccessFile(filePath, (desiredAccess & WRITE_ACCESS) != 0 ? "rw" : "r");
			return true;
		} catch (IOException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Starts a listing; a null array, as listFiles gives for a failure, is an empty listing.
	 */
	public void setFiles(File[] files) {
		this.files = files;
		this.nextFile = 0;
	}

	/**
	 * The next entry of the listing, or null when it is used up.
	 */
	public File getNextFile() {
		if ((files == null) || (nextFile >= files.length))
			return null;
		return files[nextFile++];
	}

	/**
	 * Turns a Windows-style path into this platform's form: the UTF-16 null terminator the wire form
	 * may end with is dropped, since no platform path can hold it, and each backslash becomes this
	 * platform's separator.
	 */
	public static String toUnixFilename(String name) {
		int end = name.length();
		while ((end > 0) && (name.charAt(end - 1) == 0))
			end--;
		return name.substring(0, end).replace('\\', File.separatorChar);
	}
}
