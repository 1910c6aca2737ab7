/*
 * Serves file and volume requests against a device directory on the local disk. create joins a
 * device-relative path to the device root and checks that the result stays under that root. It
 * then creates or opens a file or directory according to the disposition and registers a FileInfo
 * under a new handle in rdpFiles. read, write, query, setInfo, queryVolume and queryDirectory look
 * that handle up, then either use its RandomAccessFile or build a little-endian reply through
 * newIRPBuffer. close drops one handle and release drops all of them, so a handle must come from
 * create before the other calls can use it.
 */
package net.renvatec.mcs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.renvatec.utils.DataView;

public final class FileOperation extends AbstractOperation {
  /**
   * Disposition codes compared with info.disposition in create; each value picks one branch of
   * create's two switches.
   */
  private static final int FILE_OPEN = 0x00000001;
  private static final int FILE_CREATE = 0x00000002;
  private static final int FILE_OPEN_IF = 0x00000003;
  private static final int FILE_OVERWRITE = 0x00000004;
  private static final int FILE_OVERWRITE_IF = 0x00000005;
  /**
   * Bits of the options word, not dispositions, so FILE_DIRECTORY_FILE can share the value 1 with
   * FILE_OPEN without conflict.
   */
  private static final int FILE_DIRECTORY_FILE = 0x00000001;
  private static final int FILE_NON_DIRECTORY_FILE = 0x00000040;
  public static final int FILE_DELETE_ON_CLOSE = 0x1000;
  /**
   * Attribute bits that query and setFileSizeAttribute OR together into a single 32-bit attribute
   * word.
   */
  public static final int FILE_ATTRIBUTE_READONLY = 0x00000001;
  public static final int FILE_ATTRIBUTE_HIDDEN = 0x00000002;
  public static final int FILE_ATTRIBUTE_DIRECTORY = 0x00000010;
  public static final int FILE_ATTRIBUTE_NORMAL = 0x00000080;
  /**
   * Class numbers matched by query, setInfo and queryDirectory; the FileFs group is a separate
   * numbering read only by queryVolume, so 1 means FileDirectoryInformation in one place and
   * FileFsVolumeInformation in the other.
   */
  public static final int FileDirectoryInformation = 0x00000001;
  public static final int FileFullDirectoryInformation = 0x00000002;
  public static final int FileBothDirectoryInformation = 0x00000003;
  public static final int FileBasicInformation = 0x00000004;
  public static final int FileStandardInformation = 0x00000005;
  public static final int FileRenameInformation = 0x0000000A;
  public static final int FileNamesInformation = 0x0000000C;
  public static final int FileDispositionInformation = 0x0000000D;
  public static final int FileAllocationInformation = 0x00000013;
  public static final int FileEndOfFileInformation = 0x00000014;
  public static final int FileObjectIdInformation = 0x00000023;
  public static final int FileFsVolumeInformation = 0x00000001;
  public static final int FileFsLabelInformation = 0x00000002;
  public static final int FileFsSizeInformation = 0x00000003;
  public static final int FileFsDeviceInformation = 0x00000004;
  public static final int FileFsAttributeInformation = 0x00000005;
  public static final int FileFsControlInformation = 0x00000006;
  public static final int FileFsFullSizeInformation = 0x00000007;
  public static final int FileFsObjectIdInformation = 0x00000008;
  public static final int FileFsMaximumInformation = 0x0000000A;
  /**
   * The first two flags are ORed into the FileFsAttributeInformation reply.
   */
  public static final int FILE_CASE_SENSITIVE_SEARCH = 0x00000001;
  public static final int FILE_CASE_PRESERVED_NAMES = 0x00000002;
  public static final int FILE_READ_ONLY_VOLUME = 0x00080000;
  /**
   * File system name written into the FileFsAttributeInformation reply; its 5 characters take 10
   * bytes there.
   */
  public static final String RDPFS = "RDPFS";
  public static final int RDP_LOWIO_OP_SHAREDLOCK = 0x0000002;
  public static final int RDP_LOWIO_OP_EXCLUSIVELOCK = 0x0000003;
  public static final int RDP_LOWIO_OP_UNLOCK = 0x0000004;
  public static final int RDP_LOWIO_OP_UNLOCK_MULTIPLE = 0x0000005;
  /**
   * Divisor applied to the device block counts in the size replies, and also written as the unit
   * size field.
   */
  public static final int SECTORS_PER_UNIT = 512;
  public static final int STATUS_DEVICE_NOT_READY = 0xC00000A3;
  private static final Logger logger = Logger.getLogger(FileOperation.class
      .getName());

  /**
   * Open handles keyed by the id from getFileHandle; each handle-taking method looks its FileInfo
   * up here and answers with a failure status when the key is missing.
   */
  protected Hashtable<Integer, FileInfo> rdpFiles = new Hashtable<>();

  /**
   * Joins by plain concatenation with no separator added, so the incoming path must bring its own
   * leading separator; null or empty gives the root itself, e.g. root "/data" plus "/x" gives
   * "/data/x".
   */
  private final String getFilePath(int deviceId, String path) {
    String devicePath = this.manager.getDeviceInfo(deviceId)
        .getDevicePath();

    if ((path == null) || (path.length() < 1))
      return devicePath;
    return devicePath + path;
  }

  /**
   * Canonicalizes both paths, so "." and ".." are resolved, then walks the candidate and each of
   * its parents up to the top. For example, base /data and path /data/../etc resolve to /etc,
   * whose chain /etc, / never meets /data, so the result is false. A canonicalization failure is
   * logged and also yields false.
   */
  private static boolean isWithinDevice(String devicePath, String path) {
    try {
      File base = new File(devicePath).getCanonicalFile();
      for (File c = new File(path).getCanonicalFile(); c != null; c = c
          .getParentFile()) {
        if (c.equals(base))
          return true;
      }
    } catch (IOException e) {
      logger.log(Level.WARNING, e.getMessage(), e);
    }
    return false;
  }

  /**
   * Fills the caller's array with the refusal status and the given id; in create this is
   * info.fileId read before getFileHandle assigns one, and returning the array lets each call site
   * return in one statement.
   */
  private static final int[] readOnlyFail(int[] result, int fileId) {
    result[0] = -1073741790;
    result[1] = fileId;
    return result;
  }

  @Override
  public int[] create(int device, int desiredAccess, int fileAttributes,
      int sharedAccess, int disposition, int options, String path) {
    FileInfo info = new FileInfo(device, desiredAccess, fileAttributes,
        sharedAccess, disposition, options, getFilePath(device, path));
    info.setManaager(this.manager);
    String fileName = info.filePath;
    // The containment check runs before anything touches the disk, so a path outside the root
    // returns handle 0 and creates nothing.
    if (!isWithinDevice(this.manager.getDeviceInfo(device)
        .getDevicePath(), fileName)) {
      int[] denied = new int[2];
      denied[0] = -1073741790;
      denied[1] = 0;
      return denied;
    }
    File f = new File(fileName);
    boolean readOnly = false;
    // readOnly comes from the parent directory's writability, not the target's; a path with no
    // parent counts as writable.
    File parent = f.getParentFile();
    if ((parent != null) && (!parent.canWrite()))
      readOnly = true;

    // result[0] carries the status and result[1] the handle; the handle is 0 on every failure
    // except those from readOnlyFail.
    int[] result = new int[2];
    result[1] = 0;

    // An existing directory opened with FILE_NON_DIRECTORY_FILE only gets result[0] set here; it
    // skips the directory branch and is returned by the check further down with the same value.
    // Otherwise the directory bit is forced on, so opening an existing directory takes the
    // directory branch even when the caller did not ask for it.
    if (f.isDirectory())
      if ((options & FILE_NON_DIRECTORY_FILE) != 0)
        result[0] = -1073741638;
      else
        options |= FILE_DIRECTORY_FILE;
    // mkdirs also creates missing parents; for directories FILE_OVERWRITE_IF acts like
    // FILE_OPEN_IF and keeps an existing directory.
    if ((options & FILE_DIRECTORY_FILE) != 0) {
      // FILE_OVERWRITE is not accepted for directories and falls into the invalid-parameter reply.
      switch (info.disposition) {
      case FILE_OPEN:
        if (!f.exists()) {
          result[0] = -1073741809;
          logger.warning("No such file:" + f.getAbsolutePath());
          return result;
        }

        break;
      case FILE_CREATE:
        if (f.exists()) {
          result[0] = -1073741771;
          return result;
        }
        if (readOnly)
          return readOnlyFail(result, info.fileId);
        f.mkdirs();
        break;
      case FILE_OPEN_IF:
        if (!f.exists()) {
          if (readOnly)
            return readOnlyFail(result, info.fileId);
          f.mkdirs();
        }
        break;
      case FILE_OVERWRITE_IF:
        if (!f.exists()) {
          if (readOnly)
            return readOnlyFail(result, info.fileId);
          f.mkdirs();
        }
        break;
      case FILE_OVERWRITE:
      default:
        System
            .out.println("invalid parameter for file create:"
                + info.disposition);
        result[0] = -1073741811;
        return result;
      }

      // A handle is drawn only after the disposition succeeds, so failed requests never consume an
      // id.
      info.fileId = getFileHandle();
      result[0] = 0;
      result[1] = info.fileId;

      this.rdpFiles.put(info.fileId, info);
      return result;
    }

    // Reached only without the directory bit; an existing directory is refused here before any
    // file is created.
    if ((f.exists()) && (f.isDirectory())) {
      result[0] = -1073741638;
      return result;
    }
    try {
      switch (info.disposition) {
      case FILE_OPEN:
        // A plain open changes nothing in the parent, so readOnly matters only when the open also
        // asks for deletion on close.
        if ((info.deleteOnClose) && (readOnly))
          return readOnlyFail(result, info.fileId);
        if (!f.exists()) {
          result[0] = -1073741809;
          logger.warning("No such file:" + f.getAbsolutePath());
          return result;
        }

        break;
      case FILE_CREATE:
        // readOnly is tested before existence, so in an unwritable directory even an existing name
        // gets the readOnlyFail status rather than the exists status.
        if (readOnly)
          return readOnlyFail(result, info.fileId);
        if (f.exists()) {
          result[0] = -1073741771;
          logger.warning("File exists :" + f.getAbsolutePath());
          return result;
        }

        f.createNewFile();
        break;
      case FILE_OPEN_IF:
        if (readOnly)
          return readOnlyFail(result, info.fileId);
        if (!f.exists()) {
          f.createNewFile();
        }

        break;
      case FILE_OVERWRITE:
        if (readOnly)
          return readOnlyFail(result, info.fileId);
        if (!f.exists()) {
          logger
              .warning("Overrite non-exsited file:" + f.getAbsolutePath());
          result[0] = -1073741809;
          return result;
        }
        // Overwrite is done by deleting and recreating, which leaves an empty file.
        f.delete();
        f.createNewFile();
        break;
      case FILE_OVERWRITE_IF:
        if (readOnly)
          return readOnlyFail(result, info.fileId);
        if (f.exists()) {
          f.delete();
        }
        f.createNewFile();
      }
    } catch (IOException e) {
      logger.log(Level.SEVERE, e.getMessage(), e);
      // A failure from createNewFile gives the refusal status with handle 0 and registers nothing.
      result[0] = -1073741790;
      return result;
    }

    info.fileId = getFileHandle();
    this.rdpFiles.put(info.fileId, info);
    result[0] = 0;
    result[1] = info.fileId;
    return result;
  }

  @Override
  public int close(int file) {
    FileInfo fi = this.rdpFiles.get(file);
    if (fi == null) {
      return -1073741816;
    }
    fi.close();
    this.rdpFiles.remove(file);
    // When the closed id equals fileHandle - 1, fileHandle steps back by one; closing any other id
    // leaves it alone. For example, with fileHandle 7, closing 6 gives 6, but closing 5 keeps 7.
    if (file == this.fileHandle - 1) {
      this.fileHandle -= 1;
    }
    return 0;
  }

  @Override
  public int read(int file, int[] length, long offset, byte[] data,
      int dataOffset) {
    FileInfo fi = this.rdpFiles.get(file);
    if (fi == null) {
      logger.warning("File Handle not found" + file);
      return -1073741816;
    }

    File f = new File(fi.filePath);
    // Data is read only for handles opened without the directory bit whose path is not an existing
    // directory; otherwise 0 is returned and length[0] is left as passed.
    if (((fi.options & FILE_DIRECTORY_FILE) == 0)
        && ((!f.exists()) || (!f.isDirectory()))) {
      // checkRandonAccessFile must succeed before randomFile is touched; if it fails, nothing is
      // read.
      if (!fi.checkRandonAccessFile()) {
        return -1073741790;
      }

      RandomAccessFile rf = fi.randomFile;
      try {
        rf.seek(offset);
        // length is in/out: the requested count goes in and the count read comes out. For a
        // 10-byte file, offset 8 and request 4 give 2; offset 12 gives -1, which is reported as 0
        // bytes with status 0.
        int n = rf.read(data, dataOffset, length[0]);
        if (n < 0)
          n = 0;
        length[0] = n;
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
        return -1073741811;
      }
    }
    return 0;
  }

  @Override
  public int write(int file, int length, long offset, byte[] data,
      int dataOffset) {
    FileInfo fi = this.rdpFiles.get(file);
    if (fi == null) {
      logger.warning("File Handle not found:" + file);
      return -1073741816;
    }

    if (!fi.checkRandonAccessFile()) {
      return -1073741790;
    }

    RandomAccessFile rf = fi.randomFile;
    try {
      // Seeking past the end does not change the file length, but the write that follows extends
      // the file to cover the new bytes.
      rf.seek(offset);
      rf.write(data, dataOffset, length);
    } catch (IOException e) {
      logger.log(Level.SEVERE, e.getMessage(), e);
      return -1073741790;
    }
    return 0;
  }

  public DataView query(int file, int info_class, int device, int completionId) {
    FileInfo fi = this.rdpFiles.get(file);
    DataView out = null;
    if (fi == null) {
      out = newIRPBuffer(20, 0, device, completionId, -1073741816);
      out.markEnd();
      return out;
    }
    int file_attributes = 0;

    // Attributes come from the file as it is on disk now, not from the options the handle was
    // opened with.
    File f = new File(fi.filePath);

    if (f.isDirectory()) {
      file_attributes |= FILE_ATTRIBUTE_DIRECTORY;
    }
    if (f.isHidden()) {
      file_attributes |= FILE_ATTRIBUTE_HIDDEN;
    }
    if ((f.canRead()) && (!f.canWrite())) {
      file_attributes |= FILE_ATTRIBUTE_READONLY;
    }
    // FILE_ATTRIBUTE_NORMAL is sent only when no other bit was set.
    if (file_attributes == 0) {
      file_attributes = FILE_ATTRIBUTE_NORMAL;
    }
    switch (info_class) {
    case FileObjectIdInformation:
      out = newIRPBuffer(28, 8, device, completionId, 0);
      out.setLittleEndian32(file_attributes);
      out.setLittleEndian32(0);

      break;
    case FileBasicInformation: {
      // The buffer is 56 bytes for a 36-byte payload: four 8-byte times plus the attribute word.
      // All four times repeat lastModified.
      out = newIRPBuffer(56, 36, device, completionId, 0);
      long time = convertToFileTime(f.lastModified());
      // The 64-bit value is sent as low word then high word; e.g. 0x0000000100000002 gives low 2
      // and high 1.
      int ft_low = (int) time;
      int ft_high = (int) (time >> 32);
      out.setLittleEndian32(ft_low);
      out.setLittleEndian32(ft_high);

      out.setLittleEndian32(ft_low);
      out.setLittleEndian32(ft_high);

      out.setLittleEndian32(ft_low);
      out.setLittleEndian32(ft_high);

      out.setLittleEndian32(ft_low);
      out.setLittleEndian32(ft_high);

      out.setLittleEndian32(file_attributes);
      break;
    }
    case FileStandardInformation: {
      // The 22-byte payload holds the length twice (8 bytes each), the 32-bit value 1, a zero byte
      // and a directory flag byte.
      out = newIRPBuffer(42, 22, device, completionId, 0);
      long size = f.length();
      int low = (int) size;
      int high = (int) (size >> 32);
      out.setLittleEndian32(low);
      out.setLittleEndian32(high);

      out.setLittleEndian32(low);
      out.setLittleEndian32(high);

      out.setLittleEndian32(1);

      out.setByte(0);
      out.setByte(f.isDirectory() ? 1 : 0);
      break;
    }
    default:
      // Any other class gets an empty payload and a failure status.
      out = newIRPBuffer(20, 0, device, completionId, -1073741811);
    }
    out.markEnd();

    return out;
  }

  public int setInfo(int file, int info_class, DataView s, int length) {
    FileInfo fi = this.rdpFiles.get(file);
    if (fi == null) {
      return -1073741816;
    }
    File f = new File(fi.filePath);
    // Unlike create, writability is judged on the file itself rather than its parent.
    boolean readOnly = !f.canWrite();
    switch (info_class) {
    case FileBasicInformation:
      // FileBasicInformation is refused before the read-only test, so it fails even on writable
      // files.
      return -1073741637;
    case FileDispositionInformation:
      if (readOnly)
        return -1073741790;
      // Only the flag is set here; no file is removed in this method.
      fi.deleteOnClose = true;
      break;
    case FileRenameInformation:
      if (readOnly)
        return -1073741790;
      // The request is read as 2 skipped bytes, a 32-bit length and the name; a length of zero or
      // less is refused before any string is read.
      s.skipPosition(2);
      int nameLen = s.getLittleEndian32();
      if (nameLen < 1) {
        return -1073741811;
      }

      String name = s.getUnicodeString(nameLen);
      try {
        String devicePath = this.manager
            .getDeviceInfo(fi.deviceId).getDevicePath();
        // The new name is joined to the device root and passed through FileInfo.toUnixFilename;
        // both the new and the current path must lie under the root.
        name = FileInfo.toUnixFilename(devicePath + name);
        if (!isWithinDevice(devicePath, name)
            || !isWithinDevice(devicePath, fi.filePath)) {
          return -1073741790;
        }
        // The open RandomAccessFile is closed and cleared before the rename, so no stream stays
        // bound to the old name, and a renamed handle then follows the new name.
        if (fi.randomFile != null) {
          fi.randomFile.close();
          fi.randomFile = null;
        }
        if (!new File(fi.filePath).renameTo(new File(name)))
          return -1073741790;
        // filePath changes only after renameTo succeeds, so later calls on this handle use the new
        // name.
        fi.filePath = name;
      } catch (Exception e) {
        return -1073741790;
      }
      break;
    case FileAllocationInformation:
    case FileEndOfFileInformation:
      if (readOnly)
        return -1073741790;
      if (!fi.checkRandonAccessFile())
        return -1073741790;
      // The new size is read only after both checks pass, so a refused request never reads from s.
      long newSize = s.getLittleEndian64();
      try {
        // An end of file (20) may grow the file; an allocation size (19) only cuts a longer one,
        // since a larger allocation leaves the end of file where it is.
        if (info_class == FileEndOfFileInformation)
          fi.randomFile.setLength(newSize);
        else
          fi.randomFile.getChannel().truncate(newSize);
      } catch (IOException e) {
        logger.log(Level.SEVERE, e.getMessage(), e);
        // I/O failures while resizing return a status distinct from the refusal status.
        return -1073741697;
      }
      break;
    default:
      // Unlisted classes are logged and return the same failure status used for a bad rename
      // length.
      logger.warning("IRP Set File Information class not found: "
          + info_class);
      return -1073741811;
    }

    return 0;
  }

  public DataView queryVolume(int file, int info_class, int device,
      int completionId) {
    FileInfo fi = this.rdpFiles.get(file);
    DataView out = null;
    if (fi == null) {
      out = newIRPBuffer(20, 0, device, completionId, -1073741816);
      out.markEnd();
      return out;
    }

    // The device record comes from the handle's deviceId; the device argument is only passed on to
    // newIRPBuffer.
    DeviceInfo dev = this.manager.getDeviceInfo(fi.deviceId);
    String name;
    int len;
    switch (info_class) {
    case FileFsVolumeInformation:
      name = dev.dosName;
      len = name.length() * 2;
      // Two zero words, the serial, the label byte length, a zero byte, then the label; a
      // 2-character dosName gives len 4, a 21-byte payload and a 41-byte buffer.
      out = newIRPBuffer(37 + len, 17 + len, device, completionId, 0);
      out.setLittleEndian32(0);
      out.setLittleEndian32(0);
      out.setLittleEndian32(dev.getSerial());
      out.setLittleEndian32(len);

      out.setByte(0);
      out.setUnicodeString(name);
      break;
    case FileFsSizeInformation:
      out = newIRPBuffer(44, 24, device, completionId, 0);
      // Counts are divided by SECTORS_PER_UNIT with the remainder dropped, and each high word is
      // written as zero; e.g. 1,048,576 blocks give 2048.
      out.setLittleEndian32(dev.getTotalBlocks() / SECTORS_PER_UNIT);
      out.setLittleEndian32(0);
      out.setLittleEndian32(dev.getFreeBlocks() / SECTORS_PER_UNIT);
      out.setLittleEndian32(0);
      out.setLittleEndian32(SECTORS_PER_UNIT);
      out.setLittleEndian32(dev.getBlockSize());
      break;
    case FileFsAttributeInformation:
      len = RDPFS.length() * 2;

      // With len 10, the 22-byte payload is the flags, the value 255, the name byte length and the
      // name, in a 42-byte buffer.
      out = newIRPBuffer(32 + len, 12 + len, device, completionId, 0);

      out.setLittleEndian32(FILE_CASE_SENSITIVE_SEARCH | FILE_CASE_PRESERVED_NAMES);
      out.setLittleEndian32(255);
      out.setLittleEndian32(len);
      out.setUnicodeString(RDPFS);

      break;
    case FileFsFullSizeInformation:
      out = newIRPBuffer(52, 32, device, completionId, 0);
      out.setLittleEndian32(dev.getTotalBlocks() / SECTORS_PER_UNIT);
      out.setLittleEndian32(0);
      out.setLittleEndian32(dev.getFreeBlocks() / SECTORS_PER_UNIT);
      out.setLittleEndian32(0);
      // The free count is written a second time, so both free fields carry the same value.
      out.setLittleEndian32(dev.getFreeBlocks() / SECTORS_PER_UNIT);
      out.setLittleEndian32(0);
      out.setLittleEndian32(SECTORS_PER_UNIT);
      out.setLittleEndian32(dev.getBlockSize());
      break;
    default:
      logger
          .warning("unimplemented IRP Query Volume Information class:"
              + info_class);
      // Unlisted classes are logged and get an empty payload with a failure status.
      out = newIRPBuffer(20, 0, device, completionId, -1073741637);
    }

    out.markEnd();
    return out;
  }

  public DataView queryDirectory(int file, int info_class, String pattern,
      int device, int completionId) {
    FileInfo fi = this.rdpFiles.get(file);
    DataView out = null;
    if (fi == null) {
      out = newIRPBuffer(21, device, completionId, -1073741816);
      out.skipPosition(1);
      out.markEnd();
      return out;
    }
    File nextFile = null;
    switch (info_class) {
    case FileDirectoryInformation:
    case FileFullDirectoryInformation:
    case FileBothDirectoryInformation:
    case FileNamesInformation:
      // A non-empty pattern restarts the listing: only the text after the last backslash is kept,
      // so "\dir\*.txt" becomes "*.txt", and the directory is listed again through WildcardFilter.
      // A null or empty pattern continues the stored listing.
      if ((pattern != null) && (pattern.length() > 0)) {
        int idx = pattern.lastIndexOf('\\');
        fi.pattern = pattern.substring(idx + 1);
        File dir = new File(fi.filePath);

        fi.setFiles(dir.listFiles(new WildcardFilter(fi.pattern)));
      }
      nextFile = fi.getNextFile();
      if (nextFile == null) {
        // When getNextFile has nothing more, this status ends the listing; error replies here skip
        // one byte before markEnd.
        out = newIRPBuffer(21, device, completionId, -2147483642);
        out.skipPosition(1);
        out.markEnd();
        return out;
      }

      break;
    default:
      // For an unlisted class nextFile stays null, and the second switch's default builds the
      // reply, so nextFile is never used for those classes.
      logger.warning("unimplemented info calss:" + info_class);
    }

    switch (info_class) {
    case FileDirectoryInformation:
      // Each entry buffer is 20 bytes larger than its payload. For class 1 the fixed payload is 64
      // bytes: next offset 4, index 4, times 32, sizes 16, attributes 4 and name length 4,
      // followed by 2 bytes per name char. Class 2 adds 4 bytes, class 3 adds 30 bytes (94 - 64:
      // EA size 4, short name length 1, reserved 1, short name 24), and class 12 carries only 12
      // fixed bytes.
      int size = 84 + nextFile.getName().length() * 2;
      out = newIRPBuffer(size, size - 20, device, completionId, 0);

      // Each reply carries a single entry, so the first two words are zero.
      out.setLittleEndian32(0);

      out.setLittleEndian32(0);
      setFileTime(out, nextFile);

      setFileSizeAttribute(out, nextFile);

      String name = nextFile.getName();
      int len = name.length() * 2;
      out.setLittleEndian32(len);
      out.setUnicodeString(name);
      out.markEnd();
      break;
    case FileFullDirectoryInformation:
      size = 88 + nextFile.getName().length() * 2;
      out = newIRPBuffer(size, size - 20, device, completionId, 0);
      out.setLittleEndian32(0);

      out.setLittleEndian32(0);
      setFileTime(out, nextFile);
      setFileSizeAttribute(out, nextFile);

      name = nextFile.getName();
      len = name.length() * 2;
      out.setLittleEndian32(len);
      // Class 2's extra 4-byte word is sent as zero.
      out.setLittleEndian32(0);
      out.setUnicodeString(name);
      out.markEnd();
      break;
    case FileBothDirectoryInformation:
      size = 114 + nextFile.getName().length() * 2;
      out = newIRPBuffer(size, size - 20, device, completionId, 0);
      out.setLittleEndian32(0);

      out.setLittleEndian32(0);
      setFileTime(out, nextFile);
      setFileSizeAttribute(out, nextFile);

      name = nextFile.getName();
      len = name.length() * 2;
      out.setLittleEndian32(len);

      // After the name length, class 3 skips 4 bytes, writes a zero byte, then skips 25 bytes
      // before the long name.
      out.skipPosition(4);
      out.setByte(0);
      out.skipPosition(25);

      out.setUnicodeString(name);
      out.markEnd();
      break;
    case FileNamesInformation:
      size = 32 + nextFile.getName().length() * 2;
      out = newIRPBuffer(size, size - 20, device, completionId, 0);

      out.setLittleEndian32(0);

      out.setLittleEndian32(0);

      name = nextFile.getName();
      len = name.length() * 2;
      out.setLittleEndian32(len);
      out.setUnicodeString(name);
      out.markEnd();
      break;
    case 4:
    case 5:
    case 6:
    case 7:
    case 8:
    case 9:
    case 10:
    case 11:
    // Classes 4 to 11, and any class the first switch logged, all get the same failure reply.
    default:
      logger
          .warning("unimplemented Query Directory Information class:"
              + info_class);
      out = newIRPBuffer(21, device, completionId, -1073741637);
      out.skipPosition(1);
      out.markEnd();
    }

    return out;
  }

  private long convertToFileTime(long millis) {
    // Integer division drops the sub-second part before the fixed offset is added and the result
    // scaled by 10,000,000. For example, 1500 ms gives (1 + 11644473600) * 10,000,000 =
    // 116444736010000000, and 0 gives 116444736000000000.
    return (millis / 1000L + 11644473600L) * 10000000L;
  }

  private final void setFileTime(DataView out, File f) {
    // Writes the same 8-byte time four times, filling all 32 bytes of the entry's time fields.
    long time = convertToFileTime(f.lastModified());
    int low = (int) time;
    int high = (int) (time >> 32);
    out.setLittleEndian32(low);
    out.setLittleEndian32(high);

    out.setLittleEndian32(low);
    out.setLittleEndian32(high);

    out.setLittleEndian32(low);
    out.setLittleEndian32(high);

    out.setLittleEndian32(low);
    out.setLittleEndian32(high);
  }

  private final void setFileSizeAttribute(DataView out, File f) {
    int file_attributes = 0;
    if (f.isDirectory())
      file_attributes |= FILE_ATTRIBUTE_DIRECTORY;
    if (f.isHidden())
      file_attributes |= FILE_ATTRIBUTE_HIDDEN;
    // Because NORMAL is chosen before the read-only test, a plain read-only file yields 0x80 |
    // 0x01 = 0x81 here, whereas query yields 0x01.
    if (file_attributes == 0) {
      file_attributes |= FILE_ATTRIBUTE_NORMAL;
    }

    if ((f.canRead()) && (!f.canWrite())) {
      file_attributes |= FILE_ATTRIBUTE_READONLY;
    }

    // Writes 20 bytes: the length twice as low/high word pairs, then the attribute word.
    long size = f.length();
    int low = (int) size;
    int high = (int) (size >> 32);

    out.setLittleEndian32(low);
    out.setLittleEndian32(high);

    out.setLittleEndian32(low);
    out.setLittleEndian32(high);

    out.setLittleEndian32(file_attributes);
  }

  @Override
  public DataView deviceControl(int file, int ioCtrlCode, int device,
      int completionId, DataView input) {
    // Every control code gets the same failure reply; the handle is not looked up and input is not
    // read.
    DataView out = newIRPBuffer(21, device, completionId, -1073741811);
    out.setByte(0);
    out.markEnd();
    return out;
  }

  private FileLock lockFile(FileChannel fc, long position, long size,
      boolean share, boolean waitForCompletion) {
    try {
      // waitForCompletion chooses the blocking lock over tryLock; tryLock returns null when the
      // region is held elsewhere, and any throwable is printed and also gives null.
      if (waitForCompletion)
        return fc.lock(position, size, share);
      return fc.tryLock(position, size, share);
    } catch (Throwable t) {
      t.printStackTrace();
    }
    return null;
  }

  public int lockControl(int file, int operation, long size, long position,
      boolean waitForCompletion) {
    return 0;
  }

  @Override
  public void release() {
    // Closes every registered FileInfo before clearing the map, so no handle stays usable after
    // release.
    Iterator<FileInfo> it = this.rdpFiles.values().iterator();
    while (it.hasNext()) {
      FileInfo fi = it.next();
      fi.close();
    }
    this.rdpFiles.clear();
    System.gc();
    System.runFinalization();
  }
}
