/*
 * Sits on an application's output, stripping "@SYNC_DATA:...@" markers and answering sync requests
 * that arrive over a ChannelOperator. The constructor opens the session with INIT_SESSION_SYNC.
 * Then checkObject either writes an incoming event into the application as a marker or arms a
 * pattern via setExpectedEvent and sends the result back. writeBytes sends EVENT_RECEIVED when a
 * marker payload fits the armed pattern and stores other payloads in eventDB, which
 * setExpectedEvent searches first. eventDB is the lock both paths share. Plain text goes on to the
 * next separator, minus a held-back tail that close flushes.
 */
package tonga.util.appctl.sync;

import java.io.IOException;
import java.io.Writer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.appctl.sync.interfaces.Defs;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class AppSyncClient implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver {
  /**
   * Either an unterminated marker or the last Defs.BASE_LENGTH characters of plain output, which
   * may be the start of a marker cut by the write boundary.
   */
  private String savedTail = null;
  protected ChannelOperator channelOper = null;
  protected OutputStreamDataSeparator nextSeparator = null;
  protected java.io.Writer output = null;
  private long channelId = 0;
  protected Pattern expectedPattern = null;
  /**
   * Marker payloads that fit no armed pattern, oldest first.
   */
  protected final Vector eventDB = new Vector ();

  public AppSyncClient (ChannelOperator chOper, long _cid) throws IOException {
    channelOper = chOper;
    channelId = _cid;
    channelOper.writeObject (new AppControlObj (AppControlObj.INIT_SESSION_SYNC, channelId));
  }

  public void setNextSeparator (OutputStreamDataSeparator nSepar) {
    nextSeparator = nSepar;
  }

  public void setStream (Writer wStream) {
    Logger.reportError ("Setting stream");
    output = wStream;
  }

  public void writeString (String str) throws IOException {
    char [] arr = new char [str.length ()];
    str.getChars (0, str.length (), arr, 0);
    writeBytes (arr, 0, arr.length);
  }

  public void writeBytes (char [] buff, int offset, int length) throws IOException {
    int totLen = savedTail == null ? length : savedTail.length () + length;
    Logger.debugMessage ("AppSyncLocal::totLen: " + totLen + " : " + Defs.BASE_LENGTH);
    // While the held tail plus the new chunk stays shorter than Defs.BASE_LENGTH, nothing is
    // scanned or forwarded.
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
        // A payload ends at the first "@" after the marker start.
        if ((resE = str.indexOf ("@", resB + 1)) == -1) {
          savedTail = str.substring (resB);
          writeString = writeString.replace (resB, writeString.length (), "");
          break;
        }
        // The payload starts Defs.BASE_LENGTH characters past the marker start.
        String found = str.substring (resB + Defs.BASE_LENGTH, resE);
        if (expectedPattern != null) {
          Matcher m = expectedPattern.matcher (found);
          // matches() needs the whole payload to fit the pattern, not just part of it.
          if (m.matches ()) {
            expectedPattern = null;
            // The match goes back over the channel and is not stored in eventDB.
            sendSyncData (new AppControlObj (AppControlObj.EVENT_RECEIVED, found));
            Logger.debugMessageOut ("Found in string: " + writeString.toString () + " : " + resB + " : " + resE);
            writeString = writeString.replace (resB, resE + 1, "");
            // Scanning restarts from the beginning, since removing the marker shifted every later
            // index.
            resB = resE = 0;
            str = writeString.toString ();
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
        // With no pattern armed, every payload is kept for a later setExpectedEvent.
        writeString = writeString.replace (resB, resE + 1, "");
        str = writeString.toString ();
        resB = resE = 0;
        eventDB.add (found);
      }
    }
    // Holds back the last Defs.BASE_LENGTH characters, or all the text if it is no longer; text 3
    // characters longer than Defs.BASE_LENGTH forwards only its first 3 now.
    if (savedTail == null && str.length () > 0) {
      int wrlen = str.length () <= Defs.BASE_LENGTH ? 0 : str.length () - Defs.BASE_LENGTH;
      if (wrlen < str.length ()) {
        savedTail = str.substring (wrlen);
        writeString = writeString.replace (wrlen, str.length (), "");
      }
      
    } 
    if (nextSeparator != null) {
      nextSeparator.writeString (writeString.toString ());
    }
  }

  public void sendSyncData (AppControlObj ctlObj) throws IOException {
    channelOper.writeObject (new SyncDataTransf (ctlObj, channelId));
  }

  public void sendSyncData (int cmd, AppControlObj ctlObj) throws IOException {
    channelOper.writeObject (new SyncDataTransf (cmd, ctlObj, channelId));
  }

  public boolean checkObject (Object obj) {
    if (SyncDataTransf.class.isInstance (obj)) {
      try {
        if (((SyncDataTransf) obj).getCmd () == SyncDataTransf.APP_EVENT) {
          postEvent ((AppControlObj) ((SyncDataTransf) obj).getObject ());
        } else {
          // Any command other than APP_EVENT is taken as a pattern request; the reply carries null
          // when nothing stored matched yet.
          sendSyncData (SyncDataTransf.RESPOND_EXPECTED_EVENT, (AppControlObj) setExpectedEvent ((AppControlObj) ((SyncDataTransf) obj).getObject ()));
        }
      } catch (IOException ioe) {
        Logger.reportError ("Can not post event \"" + ((SyncDataTransf) obj).getObject () + "\" to application");
      }
      return false;
    }
    return true;
  }

  public void checkNetCtlOperation (int code) {
  }

  public void postEvent (AppControlObj ctlObj) throws IOException {
    postToApplication (ctlObj.getContext ());
  }

  /**
   * A hit returns the pattern text, not the stored payload. On a miss the pattern stays armed, and
   * writeBytes sends EVENT_RECEIVED when a fitting marker appears.
   */
  public Object setExpectedEvent (AppControlObj ctlObj) throws IOException {
    Logger.debugMessage ("setExpectedEvent: " + ctlObj.getContext ());
    synchronized (eventDB) {
      expectedPattern = Pattern.compile (ctlObj.getContext (), Pattern.DOTALL);
      if (checkPatternEgainstEventDB ()) {
        return new AppControlObj (ctlObj.getContext ());
      }
    }
    return null;
  }

  private void postToApplication (String str) throws IOException {
    // Uses the same marker format that writeBytes looks for; throws before writing if no Writer is
    // set.
    str = "@SYNC_DATA:" + str + "@";
    if (output == null) {
      throw new IOException ("No OutputStream defined");
    }
    Logger.reportError ("Posting event to client: " + str + " via " + output);
    output.write (str);
    output.flush ();
  }

  public void close () throws IOException {
    Logger.reportError ("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
    // Ends the session remotely, then passes the held tail, even an unterminated marker, on as
    // plain text before closing downstream.
    sendSyncData (new AppControlObj (AppControlObj.FINISH_SESSION, null));
    if (nextSeparator != null) {
      if (savedTail != null) {
        nextSeparator.writeString (savedTail);
      }
      nextSeparator.close ();
    }
  }

  /**
   * On the first match, earlier entries and the matched one are dropped; [a, b, c] matching
   * at index 2 leaves [].
   */
  private boolean checkPatternEgainstEventDB () {
    // Called with eventDB already locked by setExpectedEvent; the nested lock is reentrant.
    // Clearing the pattern on a hit stops writeBytes from reporting it again.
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
