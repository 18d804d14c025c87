/*
 * Reads one process's /proc psinfo file into a byte array once, at construction, and decodes
 * fields from that array at fixed byte offsets. The static initializer picks the 64-bit or 32-bit
 * offset set and the byte order from os.arch. Every accessor reads the cached bytes, so values
 * describe the process as it was when the object was built.
 */
package jrockit.qa.tools.processhandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Provides access to the psinfo structure for every Solaris process.
 * <ul>
 * <li>For Solaris please refer to the header file proc.h for the psinfo
 * structure.</li>
 * <li>For Linux please refer to the documentation in the procfs manual page,
 * especially the /proc/[pid]/stat section.</li>
 * </ul>
 * 
 */
public class SolarisPSInfo {
  private static final String PROC_DIR_NAME = "/proc";

  private static final String PSINFO_FILE_NAME = "psinfo";

  /** Whether we are running a 64 bit VM. */
  private static boolean is64bit;

  /** Byte order. */
  private static boolean isBigEndian;

  /* Constants for the byte offsets in the psinfo structure. */
  private static final int PPID_POS_32bit = 12;

  /**
   * The parent ID sits at the same offset in both layouts, so only the other fields differ.
   */
  private static final int PPID_POS_64bit = 12;

  private static int PPID_POS;

  private static final int STARTTIME_SECONDS_POS_32bit = 64;

  private static final int STARTTIME_SECONDS_POS_64bit = 88;

  private static int STARTTIME_SECONDS_POS;

  private static final int STARTTIME_NANOS_POS_32bit = 68;

  private static final int STARTTIME_NANOS_POS_64bit = 96;

  private static int STARTTIME_NANOS_POS;

  private static final int STATE_POS_32bit = 250;

  private static final int STATE_POS_64bit = 314;

  private static int STATE_POS;

  private static final int NAME_START_POS_32bit = 88;

  private static final int NAME_START_POS_64bit = 136;

  /**
   * Fixed width of the name field; getName returns all of it, so padding bytes are not trimmed.
   */
  private static final int NAME_LENGTH = 16;

  static {
    String arch = System.getProperty("os.arch");

    // Only sparcv9 and amd64 select the 64-bit offsets; any other value, such as plain sparc or
    // x86, uses the 32-bit ones.
    is64bit = arch.equals("sparcv9") || arch.equals("amd64");

    if (is64bit) {
      PPID_POS = PPID_POS_64bit;
      STARTTIME_SECONDS_POS = STARTTIME_SECONDS_POS_64bit;
      STARTTIME_NANOS_POS = STARTTIME_NANOS_POS_64bit;
      STATE_POS = STATE_POS_64bit;
    } else {
      PPID_POS = PPID_POS_32bit;
      STARTTIME_SECONDS_POS = STARTTIME_SECONDS_POS_32bit;
      STARTTIME_NANOS_POS = STARTTIME_NANOS_POS_32bit;
      STATE_POS = STATE_POS_32bit;
    }

    // Only sparc is big endian, amd64 and intel is little endian
    isBigEndian = arch.contains("sparc");
  }

  private int pid;

  private byte[] psInfoBytes;

  /**
   * The file is read here, so a process whose psinfo cannot be read fails with IOException now
   * rather than in a getter.
   */
  public SolarisPSInfo(int pid) throws IOException {
    this.pid = pid;

    psInfoBytes = getPSInfoBytes(new File(PROC_DIR_NAME + "/" + pid + "/"
                                          + PSINFO_FILE_NAME));
  }

  public SolarisPSInfo(File pidDir) throws IOException {
    // The directory name must be the numeric process ID, or parseInt throws NumberFormatException.
    pid = Integer.parseInt(pidDir.getName());
    psInfoBytes = getPSInfoBytes(new File(pidDir, PSINFO_FILE_NAME));
  }

  public int getPid() {
    return pid;
  }

  public int getPPid() {
    return getIntFromBytes(psInfoBytes, PPID_POS);
  }

  public char getState() {
    return (char) psInfoBytes[STATE_POS];
  }

  public long getStartTime() {
    long seconds;
    long nanos;

    // The 64-bit layout stores seconds and nanoseconds as 8-byte values, the 32-bit layout as
    // 4-byte values.
    if (is64bit) {
      seconds = getLongFromBytes(psInfoBytes, STARTTIME_SECONDS_POS);
      nanos = getLongFromBytes(psInfoBytes, STARTTIME_NANOS_POS);
    } else {
      seconds = getIntFromBytes(psInfoBytes, STARTTIME_SECONDS_POS);
      nanos = getIntFromBytes(psInfoBytes, STARTTIME_NANOS_POS);
    }

    // Start time in nanoseconds
    long combinedTime = seconds * 1000000000 + nanos;
    // Because seconds is a long, the multiplication is done in long arithmetic; for example, 2
    // seconds and 500 nanos give 2000000500.
    return combinedTime;
  }

  public String getName() {
    if (is64bit) {
      return new String(psInfoBytes, NAME_START_POS_64bit, NAME_LENGTH);
    } else {
      return new String(psInfoBytes, NAME_START_POS_32bit, NAME_LENGTH);
    }
  }

  protected byte[] getPSInfoBytes() {
    return psInfoBytes;
  }

  /**
   * Each shifted byte is masked to its own 8 bits to cancel sign extension; little-endian bytes
   * 0xFF, 0x01, 0x00, 0x00 give 0x000001FF, which is 511.
   */
  protected int getIntFromBytes(byte[] bytes, int startIndex) {
    int intValue;

    if (isBigEndian) {
      intValue = (bytes[startIndex] << 24) & 0xFF000000;
      intValue |= (bytes[startIndex + 1] << 16) & 0x00FF0000;
      intValue |= (bytes[startIndex + 2] << 8) & 0x0000FF00;
      intValue |= bytes[startIndex + 3] & 0x000000FF;
    } else {
      intValue = bytes[startIndex] & 0x000000FF;
      intValue |= (bytes[startIndex + 1] << 8) & 0x0000FF00;
      intValue |= (bytes[startIndex + 2] << 16) & 0x00FF0000;
      intValue |= (bytes[startIndex + 3] << 24) & 0xFF000000;
    }

    return intValue;
  }

  protected long getLongFromBytes(byte[] bytes, int startIndex) {
    if (isBigEndian) {
      int hi = getIntFromBytes(bytes, startIndex);
      int low = getIntFromBytes(bytes, startIndex + 4);
      // Big-endian data holds the high word first and little-endian data the low word first; both
      // are then joined as hi shifted left 32 bits, OR'ed with low.
      return ((long) hi << 32) | low;
    } else {
      int low = getIntFromBytes(bytes, startIndex);
      int hi = getIntFromBytes(bytes, startIndex + 4);
      return ((long) hi << 32) | low;
    }
  }

  private byte[] getPSInfoBytes(File psInfoFile) throws IOException {
    // The buffer is sized from the file length at this moment, and the loop below keeps reading
    // until that many bytes are filled, since one read may return fewer than asked.
    byte[] psinfoBytes = new byte[(int) psInfoFile.length()];

    FileInputStream in = null;

    try {
      in = new FileInputStream(psInfoFile);

      for (int readBytes = 0; readBytes < psinfoBytes.length;) {
        readBytes += in.read(psinfoBytes, readBytes, psinfoBytes.length
                                                     - readBytes);
      }

      return psinfoBytes;
    } finally {
      if (in != null) {
        in.close();
      }
    }
  }
}
