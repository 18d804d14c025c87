/*
 * Wraps one message on a channel: a command code, a payload object and the channel id.
 * AppInterServer and AppInterClient exchange it with SET_EXPECTED_EVENT, RESPOND_EXPECTED_EVENT
 * and APP_EVENT; the two-argument constructor defaults to APP_EVENT.
 */
package tonga.util.appctl.inter;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class InterDataTransf implements Serializable, ChannelDepended{
    public static final int SET_EXPECTED_EVENT = 1;
    public static final int RESPOND_EXPECTED_EVENT = 2;
    public static final int APP_EVENT = 3;
    protected long channelId = 0;
    /**
     * -1 marks an instance made by the no-argument constructor before readObject fills it.
     */
    protected int cmd = -1;
    protected Object object = null;


    public InterDataTransf() {
    }

    public InterDataTransf(Object obj, long cId) {
        this(APP_EVENT, obj, cId);
    }
    
    public InterDataTransf(int cmd, Object obj, long cId) {
        this.cmd = cmd;
        object = obj;
        channelId = cId;
    }

    /**
     * Order is cmd, payload, channel id, matching readObject; the payload goes through the
     * stream's generic writeObject, so it must be a type that stream can write, such as
     * AppControlObj.
     */
    public void writeObject(ObjectOutputStream out) throws IOException{
            out.writeInt(cmd);
            out.writeObject(object);
            out.writeObjLong(channelId);
    }

    public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
            cmd = in.readInt();
            object = in.readObject();
            channelId = in.readObjLong();
    }

    public long getChannelId(){
        return channelId;
    }
    
    public void setChannelId(long id){
        channelId = id;
    }
    
    public Object getObject(){
        return object;
    }
    
    public int getCmd(){
        return cmd;
    }

    public String toString(){
        return "InterDataTransf: cmd: "+cmd+"; object: "+object+"; chID: "+channelId;
    }
}
