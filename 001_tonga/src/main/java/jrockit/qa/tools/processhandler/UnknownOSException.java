package jrockit.qa.tools.processhandler;

/**
 * This is a runtime exception used to signal that a certain operating system
 * is unknown compared to current framework.
 */
public class UnknownOSException extends RuntimeException {
  /**
   * Constructs an error with <code>message</code> as the detail message.
   * 
   * @param message
   *          The error message.
   * @see java.lang.RuntimeException#RuntimeException(String)
   */
  public UnknownOSException(String message) {
    // Unchecked, so getOsType callers need no throws clause.
    super(message);
  }
}
