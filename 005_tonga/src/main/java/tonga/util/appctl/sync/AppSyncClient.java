/*
 * Filters a text stream on its way to the next separator, cutting out every complete
 * @SYNC_DATA:...@ marker and forwarding the rest. Each cut marker text either answers a pending
 * expected-event pattern, which sends EVENT_RECEIVED over the channel, or is stored in eventDB for
 * a later setExpectedEvent. Channel messages arrive through checkObject: APP_EVENT payloads are
 * written to the application as new markers, and any other command sets the expected pattern and
 * is answered with RESPOND_EXPECTED_EVENT. The eventDB monitor guards both eventDB and
 * expectedPattern, which the writing side and the channel side both touch.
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

public class AppSyncClient
  implements
    AppEventPoster,
    OutputStreamDataSeparator,
    ObjectReceiver
{
  /**
   * Text held between writes (a short input, an unterminated marker, or the last BASE_LENGTH chars
   * of the last write); null when nothing is held.
   */
  private String savedTail = null;
  protected ChannelOperator channelOper = null;
  protected OutputStreamDataSeparator nextSeparator = null;
  /**
   * Writer into the application, set by setStream; postEvent fails with IOException while it is
   * null.
   */
  protected Writer output = null;
  private long channelId = 0;
  /**
   * Pattern of the awaited event; null when nothing is pending, and reset to null as soon as one
   * marker text matches it.
   */
  protected Pattern expectedPattern = null;
  protected Vector eventDB = new Vector();


  public AppSyncClient
  (
    ChannelOperator chOper,
    long _cid
  )
  throws
    IOException
  {
    channelOper = chOper;
    channelId = _cid;
    // The session is announced on the channel at construction, so the constructor fails with the
    // channel's IOException.
    channelOper.writeObject(new AppControlObj(AppControlObj.INIT_SESSION_SYNC, channelId));
  }
  // -- Common Data (OutputStreamDataSeparator)
  public void setNextSeparator(OutputStreamDataSeparator nSepar)
  {
    nextSeparator = nSepar ;
  }

  public void setStream(Writer wStream)
  {
    Logger.reportError("Setting stream");
    output     = wStream ;
  }

  public void writeString(String str)
    throws
      IOException
  {
    char[] arr = new char[str.length()];
    str.getChars(0, str.length(), arr, 0);
    writeBytes(arr, 0, arr.length);
  }

  public void writeBytes(char[] buff, int offset, int length)
    throws
      IOException
  {
    // Until the held text plus this input reach BASE_LENGTH chars, everything is only buffered and
    // nothing is forwarded.
    int totLen = ((savedTail == null) ? length : savedTail.length() + length);
    Logger.debugMessage("AppSyncLocal::totLen: " + totLen + " : " + Defs.BASE_LENGTH);
    if (totLen < Defs.BASE_LENGTH)
    {
      savedTail = ((savedTail == null) ? "" : savedTail) + ((buff == null) ? "" : new String(buff, offset, length));
      return;
    }

    int resB, resE = 0;
    StringBuffer writeString = new StringBuffer(((savedTail == null) ? "" : savedTail) + ((buff == null) ? "" : new String(buff, offset, length)));
    String str = writeString.toString();
    savedTail = null;

    Logger.debugMessage("AppSyncLocal::writeString: " + writeString);
    resB = 0;
    resE = 0;
    Matcher m;
    Logger.debugMessage("Waiting on eventDB with: " + str);
    synchronized (eventDB)
    {
      Logger.debugMessage("Continue on eventDB");
      // After each cut, resB and resE go back to 0 and the search restarts on the shortened text.
      // Example: in "ab@SYNC_DATA:X@cd" the marker starts at 2 and the next '@' is at 14, so chars
      // 2 to 14 are removed, leaving "abcd", and found is the text from 2+BASE_LENGTH up to 14.
      while ((resB = str.indexOf("@SYNC_DATA:", resE)) != -1)
      {
        if ((resE = str.indexOf("@", resB + 1)) == -1)
        {
          // Incomplete marker: keep it for the next write
          savedTail = str.substring(resB);
          writeString = writeString.replace(resB, writeString.length(), "");
          break;
        }
        String found = str.substring(resB + Defs.BASE_LENGTH, resE);
        if (expectedPattern != null)
        {
          m = expectedPattern.matcher(found);
          if (m.matches())
          {
            // Clearing the pattern first lets only this marker answer it; later markers in the
            // same text go to eventDB.
            expectedPattern = null;
            sendSyncData(new AppControlObj(AppControlObj.EVENT_RECEIVED, found));
            Logger.debugMessageOut("Found in string: " + writeString.toString() + " : " + resB + " : " + resE);
            writeString = writeString.replace(resB, resE + 1, "");
            resE = resB = 0;
            str = writeString.toString();
            Logger.debugMessage("AppSyncLocal: adding to out: " + found + "; " + writeString + " : " + str);
          }
          else
          {
            // A non-matching marker is still cut from the output and stored, so a later pattern
            // can claim it.
            writeString = writeString.replace(resB, resE + 1, "");
            str = writeString.toString();
            resE = resB = 0;
            eventDB.add(found);
            Logger.debugMessage("AppSyncLocal: adding to DB: " + found + "; " + writeString + " : " + str);
          }
        }
        else
        {
          Logger.debugMessage("AppSyncLocal: adding to DB: " + found);
          writeString = writeString.replace(resB, resE + 1, "");
          str = writeString.toString();
          resE = resB = 0;
          eventDB.add(found);
        }
      }
    }
    // Hold back the last BASE_LENGTH chars, they may start a marker split across writes
    if (savedTail == null && str.length() > 0)
    {
      // For a 30-char remainder, the first 30 minus BASE_LENGTH chars are forwarded and the rest
      // held; a remainder of BASE_LENGTH chars or fewer is held whole.
      int wrlen =  (str.length() <= Defs.BASE_LENGTH ? 0 : str.length() - Defs.BASE_LENGTH);
      if (wrlen < str.length())
      {
        savedTail = str.substring(wrlen);
        writeString = writeString.replace(wrlen, str.length(), "");
      }
    }
    if (nextSeparator != null) nextSeparator.writeString(writeString.toString());
  }

  public void sendSyncData(AppControlObj ctlObj) throws IOException
  {
    channelOper.writeObject(new SyncDataTransf(ctlObj, channelId));
  }

  public void sendSyncData(int cmd, AppControlObj ctlObj) throws IOException
  {
    channelOper.writeObject(new SyncDataTransf(cmd, ctlObj, channelId));
  }

  /**
   * Returns false for any SyncDataTransf, which it consumes, and true for every other object. A
   * failed post or reply is only logged.
   */
  public boolean checkObject(Object obj)
  {
    boolean ret = true;
    if (SyncDataTransf.class.isInstance(obj))
    {
      try
      {
        if (((SyncDataTransf)obj).getCmd() == SyncDataTransf.APP_EVENT)
          postEvent((AppControlObj)((SyncDataTransf)obj).getObject());
        else
          sendSyncData(SyncDataTransf.RESPOND_EXPECTED_EVENT,
                       (AppControlObj)setExpectedEvent((AppControlObj)((SyncDataTransf)obj).getObject()));
      }
      catch (IOException ioe)
      {
        Logger.reportError("Can not post event \"" + ((SyncDataTransf)obj).getObject() + "\" to application");
      }
      ret = false;
    }
    return ret;
  }
  
  public void postEvent(AppControlObj ctlObj) throws IOException
  {
    postToApplication(ctlObj.getContext());
  }
  
  /**
   * Returns an AppControlObj with the pattern text when a stored marker already matches; otherwise
   * returns null and leaves the pattern pending for writeBytes to answer.
   */
  public Object setExpectedEvent(AppControlObj ctlObj) throws IOException
  {
    Object ret = null;
    Logger.debugMessage("setExpectedEvent: " + ctlObj.getContext());
    synchronized (eventDB)
    {
      // The pattern must match a whole marker text, and DOTALL lets '.' also match line breaks in
      // it.
      expectedPattern = Pattern.compile(ctlObj.getContext(), Pattern.DOTALL);
      if (checkPatternEgainstEventDB())
      {
        return new AppControlObj(ctlObj.getContext());
      }
    }
    return ret;
  }

  private void postToApplication(String str) throws IOException
  {
    str = "@SYNC_DATA:" + str + "@";
    if ( output != null ) {
      Logger.reportError("Posting event to client: " + str + " via " + output);
      output.write(str);
      output.flush();
    } else {
      throw new IOException("No OutputStream defined");
    }
  }

  public void checkNetCtlOperation( int operation )
  {
  }

  /**
   * FINISH_SESSION is sent first, so a channel failure skips the rest; held text, even an
   * unterminated marker, is then forwarded as plain text before the next separator is closed.
   */
  public void close() throws IOException
  {
    Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
    sendSyncData(new AppControlObj(AppControlObj.FINISH_SESSION, null));
    if (nextSeparator != null)
    {
      if (savedTail != null) nextSeparator.writeString(savedTail);
      nextSeparator.close() ;
    }
  }

  private boolean checkPatternEgainstEventDB()
  {
    if (eventDB == null) return false;
    synchronized (eventDB)
    {
      int size = eventDB.size();
      // Scans in arrival order, so the oldest matching entry wins.
      for (int i = 0; i < size; i++)
      {
        Logger.debugMessage("checkPatternEgainstEventDB: compare: " + expectedPattern + " : " + (String)(eventDB.get(i)));
        Matcher m = expectedPattern.matcher( (String) (eventDB.get(i)));
        if ( m.matches())
        {
          expectedPattern = null;
          // Drops the i entries before the match and the matched entry itself.
          for (int j = 0; j <= i; j++) { eventDB.remove(0); }
          return true;
        }
      }
      return false;
    }
  }

}
