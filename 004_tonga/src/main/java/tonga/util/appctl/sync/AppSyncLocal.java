/*
 * Strips "@SYNC_DATA:...@" markers from an application attached directly rather than over a
 * channel, overriding AppSyncServer's channel-based methods. writeBytes raises a payload that fits
 * the armed pattern through the inherited receiveEvent and keeps other payloads in eventDB for
 * setExpectedEvent. postEvent writes events into the application as markers. Plain output reaches
 * the next separator, except for a held-back tail that close flushes.
 */
package tonga.util.appctl.sync;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.sync.interfaces.Defs;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class AppSyncLocal extends AppSyncServer {
  /**
   * Either an unterminated marker or the last Defs.BASE_LENGTH characters of plain output.
   */
  private String savedTail = null;
  protected OutputStreamDataSeparator nextSeparator = null;
  protected java.io.Writer output = null;
  protected Pattern expectedPattern = null;
  protected final Vector eventDB = new Vector ();


  public AppSyncLocal (String _appName) {
    super (_appName, null, 0);
    // The parent was given no channel, so it skipped registration and it happens here.
    AppControl.registerApplication (_appName, this);
  }

  public void setNextSeparator (OutputStreamDataSeparator nSepar) {
    nextSeparator = nSepar;
  }

  public void setStream (Writer oStream) {
    Logger.debugMessageOut ("Seting output stream: " + oStream);
    output = oStream;
  }

  public void writeString (String str) throws IOException {
    char [] arr = new char [str.length ()];
    str.getChars (0, str.length (), arr, 0);
    writeBytes (arr, 0, arr.length);
  }

  public void writeBytes (char [] buff, int offset, int length) throws IOException {
    int totLen = savedTail == null ? length : savedTail.length () + length;
    Logger.debugMessage ("AppSyncLocal::totLen: " + totLen + " : " + Defs.BASE_LENGTH);
    // Below Defs.BASE_LENGTH characters in all, input is only buffered.
    if (totLen < Defs.BASE_LENGTH) {
      savedTail = (savedTail == null ? "" : savedTail) + (buff == null ? "" : new String (buff, offset, length));
      return;
    }

    StringBuffer writeString = new StringBuffer ((savedTail == null ? "" : savedTail) + (buff == null ? "" : new String (buff, offset, length)));
    Logger.debugMessage ("AppSyncLocal::writeString: " + writeString);
    String str = writeString.toString ();
    savedTail = null;
    int resB = 0;
    int resE = 0;

    Logger.debugMessage ("Waiting on eventDB with: " + str);
    synchronized (eventDB) {
      Logger.debugMessage ("Continue on eventDB");
      // Strip "@SYNC_DATA:...@" markers from the output; an unterminated marker is kept for the next call
      while ((resB = str.indexOf ("@SYNC_DATA:", resE)) != -1) {
        if ((resE = str.indexOf ("@", resB + 1)) == -1) {
          savedTail = str.substring (resB);
          writeString = writeString.replace (resB, writeString.length (), "");
          break;
        }
        Logger.debugMessage ("In string: " + str + " : " + resB + " : " + resE + " : " + expectedPattern);
        // The payload runs from Defs.BASE_LENGTH characters past the marker start up to the first
        // "@" after it.
        String found = str.substring (resB + Defs.BASE_LENGTH, resE);
        if (expectedPattern != null) {
          Matcher m = expectedPattern.matcher (found);
          if (m.matches ()) {
            expectedPattern = null;
            // The event goes to local listeners through AppControl instead of over a channel.
            receiveEvent (new AppControlObj (found));
            Logger.debugMessage ("Found in string: " + writeString.toString () + " : " + resB + " : " + resE);
            writeString = writeString.replace (resB, resE + 1, "");
            resB = resE = 0;
            str = writeString.toString ();
            // A match empties eventDB entirely, so payloads stored before it can no longer satisfy
            // a later pattern; the nested lock is reentrant.
            synchronized (eventDB) {
              int size = eventDB.size ();
              for (int j = 0; j < size; ++j) {
                eventDB.remove (0);
              }
            }
            Logger.debugMessage ("AppSyncLocal: adding to out: " + found + "; " + writeString + " : " + str);
            continue;
          } else {
            writeString = writeString.replace (resB, resE + 1, "");
            str = writeString.toString ();
            resB = resE = 0;
            eventDB.add (found);
            Logger.debugMessage ("AppSyncLocal: adding to DB: " + found + "; " + writeString + " : " + str);
            continue;
          }
        } else {
          Logger.debugMessage ("AppSyncLocal: adding to DB: " + found);
        }
        writeString = writeString.replace (resB, resE + 1, "");
        str = writeString.toString ();
        resB = resE = 0;
        // With no pattern armed, every payload is stored for setExpectedEvent.
        eventDB.add (found);
      }
    }
    if (savedTail == null && str.length () > 0) {
      int wrlen = str.length () <= Defs.BASE_LENGTH ? 0 : str.length () - Defs.BASE_LENGTH;
      // wrlen is never negative, so the last Defs.BASE_LENGTH characters, or all of a shorter
      // text, are always held back; text 3 characters longer than Defs.BASE_LENGTH forwards only
      // its first 3.
      if (wrlen >= 0) {
        savedTail = str.substring (wrlen);
        writeString = writeString.replace (wrlen, writeString.length (), "");
      }
      
    } 
    Logger.debugMessage ("!!!savedTail: " + savedTail + " : " + writeString);
    if (nextSeparator != null) {
      nextSeparator.writeString (writeString.toString ());
    }
  }

  public void close () throws IOException {
    Logger.reportError ("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
    // Reports FINISH_SESSION to local listeners, then passes any held tail on before closing
    // downstream.
    receiveEvent (new AppControlObj (AppControlObj.FINISH_SESSION, null));
    if (nextSeparator != null) {
      if (savedTail != null) {
        nextSeparator.writeString (savedTail);
      }
      nextSeparator.close ();
    }
  }

  /**
   * Answers at once from eventDB with no channel round trip: the pattern text on a hit, otherwise
   * null with the pattern left armed for writeBytes.
   */
  public Object setExpectedEvent (AppControlObj ctlObj) throws IOException {
    Logger.debugMessage ("setExpectedEvent: context: " + ctlObj.getContext ());
    synchronized (eventDB) {
      expectedPattern = Pattern.compile (ctlObj.getContext (), Pattern.DOTALL);
      if (checkPatternEgainstEventDB ()) {
        return new AppControlObj (ctlObj.getContext ());
      }
    }
    return null;
  }

  public void postEvent (AppControlObj ctlObj) throws IOException {
    postToApplication (ctlObj.getContext ());
  }

  private void postToApplication (String str) throws IOException {
    // Same marker format that writeBytes strips from the output.
    str = "@SYNC_DATA:" + str + "@";
    if (output == null) {
      throw new IOException ("No OutputStream defined for synchronization");
    }
    output.write (str);
    output.flush ();
  }

  /**
   * The first match drops the entries before it and the matched one; [a, b, c] matching at
   * index 2 leaves [].
   */
  private boolean checkPatternEgainstEventDB () {
    // Called with eventDB already locked by setExpectedEvent; the nested lock is reentrant.
    synchronized (eventDB) {
      int size = eventDB.size ();
      for (int i = 0; i < size; ++i) {
        Logger.debugMessage ("checkPatternEgainstEventDB: compare: " + expectedPattern + " : " + eventDB.get (i));
        Matcher m = expectedPattern.matcher ((String) eventDB.get (i));
        if (m.matches ()) {
          expectedPattern = null;
          for (int j = 0; j <= i; ++j) {
            eventDB.remove (0);
          }
          return true;
        }
      }
    }
    return false;
  }
}
