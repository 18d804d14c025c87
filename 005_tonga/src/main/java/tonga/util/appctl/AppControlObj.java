/*
 * Carries one control message between an application and the sync controller: a status code, a
 * channel id, a text context and an interpolation flag. It travels over the tonga object streams
 * field by field, so writeObject and readObject must keep the same order. A newly built object has
 * status EVENT_RECEIVED, channel id 0, a null context and no interpolation unless a constructor
 * sets them.
 */
package tonga.util.appctl;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class AppControlObj implements Serializable, ChannelDepended{
    /**
     * Status codes are compared by value through getStatus, for example FINISH_SESSION in
     * AppControl.postApplicationEvent and INIT_SESSION_INTER when AppInterClient opens a session.
     */
    public static int EVENT_RECEIVED = 0, FINISH_SESSION = 1, INIT_SESSION_SYNC = 2, INIT_SESSION_INTER = 3;
    private long channelId = 0;
    private int status = AppControlObj.EVENT_RECEIVED;
    private boolean interpol = false;
    private String context = null;

    public AppControlObj() {
    }

    public AppControlObj(String context) {
        this.context = context;
    }
    
    public AppControlObj(int status) {
        this.status = status;
    }
    
    public AppControlObj(int status, long chId) {
        this.status = status;
        this.channelId = chId;
    }

    public AppControlObj(int status, String context) {
        this(status);
        this.context = context;
    }

    /**
     * When interpol is true, AppInterClient writes the context to the application as is; when
     * false, it appends a newline.
     */
    public AppControlObj(int status, String context, boolean interpol) {
        this(status);
        this.context = context;
        this.interpol = interpol;
    }

    public long getChannelId(){
        return channelId;
    }
    
    public void setChannelId(long chId){
    }
    
    public int getStatus() {
        return status;
    }

    public boolean getInterPolationFlag() {
        return interpol;
    }

    public String getContext() {
        return context;
    }

    /**
     * The wire layout is long, int, string, boolean in this order; readObject reads the same
     * order, so both methods must change together.
     */
    public void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObjLong(channelId);
        out.writeObjInt(status);
        out.writeObjString(context);
        out.writeObjBoolean(interpol);
    }

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            channelId = in.readObjLong();
            status = in.readObjInt();
            context = in.readObjString();
            interpol = in.readObjBoolean();
        }

    public String toString() {
        return "AppControlObj: of channel: "+channelId+"; status: "+status+"; context: "+context;
    }
}
