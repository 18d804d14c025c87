/*
 * Carries one control message between AppControl and an application: a status code, an optional
 * text context, an interpolation flag and a channel id. writeObject and readObject move the four
 * fields in one fixed order, so both must change together.
 */
package tonga.util.appctl;

import java.io.IOException;

import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;

public class AppControlObj implements Serializable, ChannelDepended
{
	/**
	 * Status codes, compared with ==; FINISH_SESSION makes AppControl unregister the application,
	 * and EVENT_RECEIVED is what new objects start with.
	 */
	public static int EVENT_RECEIVED=0;
	public static int FINISH_SESSION=1;
	public static int INIT_SESSION_SYNC=2;
	public static int INIT_SESSION_INTER=3;
	private long channelId = 0;
	private int status = EVENT_RECEIVED;
	private boolean interpol = false;
	private String context = null;

	public AppControlObj()
	{
	}

	public AppControlObj(String context)
	{
		this.context = context;
	}

	public AppControlObj(int status){this.status = status;}
	public AppControlObj(int status, long chId){this.status = status; channelId = chId;}
	public AppControlObj(int status, String context)
	{
	    this(status);
	    this.context = context;
	}
	/**
	 * The interpol flag tells the receiver to write the context as is, without an added newline.
	 */
	public AppControlObj(int status, String context, boolean interpol)
	{
	    this(status);
	    this.context = context;
	    this.interpol = interpol;
	}

	public long getChannelId(){return channelId;}
	public void setChannelId(long chId){};
	public int getStatus()	{ return status;}
	public boolean getInterPolationFlag()	{ return interpol;}
	public String getContext()	{ return context;}

	/**
	 * The order is channel id, status, context, interpolation flag, and readObject reads back in
	 * exactly this order.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException
	{
	    out.writeObjLong(channelId);
	    out.writeObjInt(status);
	    out.writeObjString(context);
	    out.writeObjBoolean(interpol);
	}

	public void readObject(ObjectInputStream in) throws IOException,
		ClassNotFoundException
	{
	    channelId = in.readObjLong();
	    status = in.readObjInt();
	    context = in.readObjString();
	    interpol = in.readObjBoolean();
	}

	public String toString()
	{
		return "AppControlObj: of channel: " + channelId + "; status: "
			+ status + "; context: " + context;
	}
}
