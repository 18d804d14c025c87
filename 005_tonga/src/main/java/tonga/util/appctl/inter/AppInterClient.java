/*
 * Runs on the application side of a channel: output written through writeBytes or writeString is
 * forwarded to nextSeparator, buffered in savedTail and matched against a regex that the other
 * side sets with SET_EXPECTED_EVENT. When the regex matches, the matched prefix goes back over the
 * channel as an AppControlObj wrapped in an InterDataTransf. Incoming InterDataTransf objects
 * reach checkObject, which either sets the pattern and replies with RESPOND_EXPECTED_EVENT, or
 * writes the event text to the application's Writer. The constructor announces the session with
 * INIT_SESSION_INTER and close sends FINISH_SESSION; the buffer and pattern are shared through
 * synchronized methods.
 */
package tonga.util.appctl.inter;

import java.io.IOException;
import java.io.Writer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.appctl.interfaces.AppEventPoster;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.OutputStreamDataSeparator;

public class AppInterClient implements AppEventPoster, OutputStreamDataSeparator, ObjectReceiver {

    /**
     * Holds output not yet used by a match; text after a match stays here so the next pattern can
     * match it.
     */
    private String savedTail = null;
    protected ChannelOperator channelOper = null;
    protected OutputStreamDataSeparator nextSeparator = null;
    protected java.io.Writer output = null;
    private long channelId = 0;
    /**
     * Null while nothing is awaited; output then only piles up in savedTail.
     */
    protected java.util.regex.Pattern expectedPattern = null;

    public AppInterClient(ChannelOperator chOper, long _cid) throws IOException {
        channelOper = chOper;
        channelId = _cid;
        Logger.debugMessage("Writing object AppControlObj in to channel with id: "+channelId);
        // The session announcement is written during construction, so a failed write aborts
        // construction with the IOException.
        channelOper.writeObject(new AppControlObj(AppControlObj.INIT_SESSION_INTER, channelId));
    }

    public void setNextSeparator(OutputStreamDataSeparator nSepar) {
        nextSeparator = nSepar;
    }

    public void setStream(java.io.Writer wStream) {
        Logger.reportError("Setting stream");
        output = wStream;
    }

    /**
     * Compiles the context as a DOTALL regex so '.' also spans newlines in buffered output, then
     * matches savedTail alone by passing a null buffer. If earlier output already matches, the
     * returned AppControlObj answers at once; otherwise null comes back and a later writeBytes
     * reports the match. Exceptions during matching are logged and also give null.
     */
    public synchronized Object setExpectedEvent(AppControlObj ctlObj) throws IOException{
        expectedPattern = Pattern.compile(ctlObj.getContext(), Pattern.DOTALL);
        try{
            return _writeBytes(null, 0, 0);
        }catch(Exception e){
            Logger.reportException(e);
        }
        return null;
    }

    public void writeString(String str) throws IOException {
        char[] arr = new char[str.length()];
        str.getChars(0, str.length(), arr, 0);
        writeBytes(arr, 0, arr.length);
    }

    public void writeBytes(char[] buff, int offset, int length) throws IOException {

        // A match found while the application writes is sent unprompted through sendInterData as
        // APP_EVENT, unlike the RESPOND_EXPECTED_EVENT reply sent from checkObject.
        AppControlObj aco = _writeBytes(buff, offset, length);
        if(aco!=null){
            sendInterData(aco);
        }
    }

    /**
     * A null buff means no new text, so only savedTail is examined. Example: savedTail "abc", new
     * text "de", pattern "c." gives str "abcde"; find ends at 4, so the result has context "abcd"
     * and savedTail becomes "e".
     */
    public synchronized AppControlObj _writeBytes(char[] buff, int offset, int length) throws IOException{
        Logger.debugMessageOut("Reading bytes from application: "+expectedPattern+" : "+((buff!=null)?(new String(buff, offset, length)):"")+" : "+this);
        if (nextSeparator != null && buff!=null) {
            nextSeparator.writeString(new String(buff, offset, length));
        }
        int totLen = (savedTail == null) ? 0 : savedTail.length() + length;
        Logger.debugMessage("Have: " + expectedPattern + ":" + savedTail + ":" + ((buff!=null)?(new String(buff, offset, length)):""));
        if(expectedPattern == null){
            savedTail = ((savedTail == null) ? "" : savedTail) + ((buff!=null)?(new String(buff, offset, length)):"");
            return null;
        }
        String str = ((savedTail == null) ? "" : savedTail) + ((buff!=null)?(new String(buff, offset, length)):"");
        // savedTail is cleared here and set again on both branches, so the whole combined text is
        // kept whether or not it matches.
        savedTail = null;
        Logger.debugMessage("Comp: " + expectedPattern.pattern() + " : " + str);
        Matcher m = expectedPattern.matcher(str);
        if (m.find()) {
            int res = m.end();
            savedTail = str.substring(res);
            // Clearing the pattern allows one match per request; later output only accumulates
            // until the next SET_EXPECTED_EVENT.
            expectedPattern = null;
            Logger.debugMessageOut("Found in string: "+str+" : "+expectedPattern+"; tail: "+savedTail);
            return new AppControlObj(str.substring(0, res));
        }
        savedTail = str;
        return null;
    }

    public void sendInterData(AppControlObj ctlObj) throws IOException{
        channelOper.writeObject(new InterDataTransf(ctlObj, channelId));
    }

    public void sendInterData(int cmd, AppControlObj ctlObj) throws IOException{
        channelOper.writeObject(new InterDataTransf(cmd, ctlObj, channelId));
    }

    /**
     * Returns false when it consumed an InterDataTransf and true for any other object, so the
     * caller can pass those on. An IOException while replying or posting is logged, not rethrown.
     */
    public boolean checkObject(Object obj) {
        if (InterDataTransf.class.isInstance(obj)) {
            Logger.debugMessage("@#$%^&*()Have object: "+obj);
            try{
                if(((InterDataTransf) obj).getCmd() == InterDataTransf.SET_EXPECTED_EVENT){
                    sendInterData(InterDataTransf.RESPOND_EXPECTED_EVENT, (AppControlObj)setExpectedEvent((AppControlObj)((InterDataTransf) obj).getObject()));
                }else
                    postEvent((AppControlObj)((InterDataTransf) obj).getObject());
            }catch(IOException ioe){
                Logger.reportError("Can not post event \""+((InterDataTransf)obj).getObject()+"\" to application");
            }
            return false;
        } else {
            return true;
        }
    }

    public void checkNetCtlOperation(int code) {
    }

    public void postEvent(AppControlObj ctlObj) throws IOException {
        postToApplication(ctlObj.getContext(), ctlObj.getInterPolationFlag());
    }

    private void postToApplication(String str) throws IOException {
        if (output == null) {
            throw new IOException("No OutputStream defined");
        }
        Logger.reportError("Posting event to client: " + str + " via " + output);
        output.write(str);
        output.flush();
    }

    private void postToApplication(String str, boolean interpol) throws IOException {
        if (output == null) {
            throw new IOException("No OutputStream defined for synchronization");
        }
        Logger.debugMessage("Posting event to application: " + str);
        // Without interpolation a newline is added so the application gets a complete line; with
        // it, the text is written unchanged.
        output.write((interpol) ? str : (str + "\n"));
        output.flush();
    }

    public void close() throws IOException{
        Logger.reportError("(*^$(#*@!!!!!!!!!!! CLOSE @@@@@@@@@@@@@@");
        // Tells the other side the session ended, with a null context, then closes the chained
        // separator if one is set.
        sendInterData(new AppControlObj(AppControlObj.FINISH_SESSION, null));
        if(nextSeparator!=null)
            nextSeparator.close();
    }
}
