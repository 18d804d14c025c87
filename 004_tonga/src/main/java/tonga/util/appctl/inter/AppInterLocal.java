/*
 * Matches application output in-process against a regular expression armed by setExpectedEvent and
 * raises the matched text as an event through AppControl. Output chunks go through writeBytes or
 * writeString, are copied unchanged to the next separator, and pile up in savedTail until the
 * pattern is found. Events for the application are written to the Writer given to setStream. The
 * synchronized setExpectedEvent and _writeBytes share the pattern and the buffer, so arming and
 * scanning never interleave.
 */
package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.appctl.AppControlObj;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class AppInterLocal extends AppInterServer {
  /**
   * Output not yet consumed by a match; after a match, only the text that followed it.
   */
  private String savedTail = null;
  protected OutputStreamDataSeparator nextSeparator = null;
  protected java.io.Writer output = null;
  protected Pattern expectedPattern;


  public AppInterLocal (String _appName) {
    super (_appName, null, 0);
  }

  public void setNextSeparator (OutputStreamDataSeparator nSepar) {
    nextSeparator = nSepar;
  }

  public void setStream (Writer oStream) {
    Logger.debugMessageOut ("Seting output stream: " + oStream);
    output = oStream;
  }

  /**
   * Rescans already buffered output at once, so a pattern armed after its text arrived still
   * matches; returns the matched text, or null.
   */
  public synchronized Object setExpectedEvent (AppControlObj ctlObj) {
    // DOTALL lets "." cross the line breaks in multi-line output.
    expectedPattern = Pattern.compile (ctlObj.getContext (), Pattern.DOTALL);
    Logger.debugMessage ("Starting new Thread... : " + expectedPattern);
    try {
      return _writeBytes (null, 0, 0);
    } catch (Exception e) {
      Logger.reportException (e);
    }
    return null;
  }

  public void writeString (String str) throws IOException {
    char [] arr = new char [str.length ()];
    str.getChars (0, str.length (), arr, 0);
    writeBytes (arr, 0, arr.length);
  }

  /**
   * The event is posted after _writeBytes returns, so listeners run without this object's lock.
   */
  public void writeBytes (char [] buff, int offset, int length) throws IOException {
    AppControlObj aco = _writeBytes (buff, offset, length);
    if (aco != null) {
      receiveEvent (aco);
    }
  }

  public synchronized AppControlObj _writeBytes (char [] buff, int offset, int length) throws IOException {
    Logger.debugMessageOut ("Reading bytes from application: " + expectedPattern + " : " + (buff != null ? new String (buff, offset, length) : "") + " : " + this);

    if (nextSeparator != null && buff != null) {
      nextSeparator.writeString (new String (buff, offset, length));
    }

    int totLen = savedTail == null ? 0 : savedTail.length () + length;
    Logger.debugMessage ("Have: " + expectedPattern + ":" + savedTail + ":" + (buff != null ? new String (buff, offset, length) : ""));
    // With no pattern armed, output is only buffered, so it can still satisfy a pattern set later.
    if (expectedPattern == null) {
      savedTail = (savedTail == null ? "" : savedTail) + (buff != null ? new String (buff, offset, length) : "");
      return null;
    }
    StringBuffer writeString = new StringBuffer ((savedTail == null ? "" : savedTail) + (buff != null ? new String (buff, offset, length) : ""));
    if (writeString.length () == 0) {
      return null;
    }
    String str = writeString.toString ();
    savedTail = null;
    Logger.debugMessage ("Comp: " + expectedPattern.pattern () + " : " + str);

    Matcher m = expectedPattern.matcher (str);
    // find looks anywhere in the buffer; with pattern "ok" over "abcokde", end() is 5, so "abcok"
    // becomes the event and "de" stays buffered.
    if (m.find ()) {
      int res = m.end ();
      savedTail = str.substring (res);
      expectedPattern = null;
    Logger.debugMessageOut ("Found in string: " + str + " : " + expectedPattern);
      return new AppControlObj (str.substring (0, res));
    } 
    // The whole text is kept, so a match spread over several writes is found once its last piece
    // arrives.
    savedTail = str;
    return null;
  }

  public void close () throws IOException {
    Logger.reportError ("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
    receiveEvent (new AppControlObj (AppControlObj.FINISH_SESSION, null));
    if (nextSeparator != null) {
      nextSeparator.close ();
    }
  }

  public void postEvent (AppControlObj ctlObj) throws IOException {
    postToApplication (ctlObj.getContext (), ctlObj.getInterPolationFlag ());
  }

  private void postToApplication (String str, boolean interpol) throws IOException {
    if (output == null) {
      throw new IOException ("No OutputStream defined for synchronization");
    }
    Logger.debugMessage ("Posting event to application: " + str);
    // A line break is added unless the interpolation flag is set, in which case the text goes out
    // exactly as given.
    output.write (interpol ? str : (str + "\n"));
    output.flush ();
  }
}
