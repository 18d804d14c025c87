package jrockit.qa.tools.processhandler;

/**
 * Factory to create right ProcessHandler depending on the currently running OS.
 */
public class ProcessHandlerFactory {
  public static final int LINUX = 1;
  public static final int WINDOWS = 2;
  public static final int SOLARIS = 3;
  public static final int AIX = 4;
  public static final int HPUX = 5;
  public static final int MACOSX = 6;

  /**
   * Lowest accepted Windows os.version, compared as a double: "5.1" parses to 5.1 and is accepted,
   * "4.0" is rejected.
   */
  private static final double MIN_WINDOWS_VERSION = 5.0;

  /**
   * @return A ProcessHandler appropriate for the currently running OS, null if
   *         the OS is not supported.
   */
  public static ProcessHandler createProcessHandler() {
    // AIX and HPUX are recognised by getOsType but fall to the default branch, so they yield null
    // here.
    switch (getOsType()) {
    case LINUX:
      return new LinuxProcessHandler();
    case WINDOWS:
      return new WindowsProcessHandler();
    case SOLARIS:
      return new SolarisProcessHandler();
    case MACOSX:
      return new MacosxProcessHandler();
    default:
      return null;
    }
  }

  /**
   * @return A constant representing the current OS, UnknownOSException if the
   *         operating system is unknown
   */
  public static int getOsType() {
    // Matching is on lower-cased substrings and the first hit wins, so "Windows XP" matches "win"
    // and "SunOS" matches "sun".
    String osName = System.getProperty("os.name").toLowerCase();
    if (osName.indexOf("win") != -1) {
      // A version string with more than one dot makes parseDouble throw NumberFormatException.
      double osVersion = Double.parseDouble(System.getProperty("os.version"));
      if (osVersion >= MIN_WINDOWS_VERSION) {
        return WINDOWS;
      } else {
        throw new UnknownOSException(osName + " " + osVersion
                                     + "is not a supported OS");
      }
    } else if (osName.indexOf("linux") != -1) {
      return LINUX;
    } else if (osName.indexOf("sun") != -1) {
      return SOLARIS;
    } else if (osName.indexOf("aix") != -1) {
      return AIX;
    } else if (osName.indexOf("hp-ux") != -1) {
      return HPUX;
    } else if (osName.indexOf("mac os x") != -1) {
      return MACOSX;
    } else {
      // Unrecognised systems throw instead of returning a constant, so callers never see a value
      // outside 1 to 6.
      throw new UnknownOSException(osName + " is not a supported OS");
    }
  }
}
