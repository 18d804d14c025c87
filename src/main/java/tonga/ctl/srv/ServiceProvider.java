package tonga.ctl.srv;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.NetIOControl;
import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.env.EnvObject;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;

/**
 * Base of the service providers. A provider owns the data channels of the levels that run on it
 * and routes the channel objects that arrive from its net controller to their receivers.
 */
public abstract class ServiceProvider implements ChannelOperator, NetCtlPkgReceiver{

	/**
	 * Work directory of this host, given to the providers as client.work.dir.
	 */
	protected static String clientWorkDir = null;

	/**
	 * Side mode captured when the provider was created.
	 */
	protected int sideMode = 0;

	/**
	 * Net controller of the connection, null for the in-process provider.
	 */
	protected NetIOControl netControl = null;

	protected Thread netCtlThread = null;

	/**
	 * Provider parameters: name -> EnvObject.
	 */
	protected Hashtable parameters = null;

	/**
	 * Open channels: channel id -> DataChannel.
	 */
	private final Hashtable channels = new Hashtable();

	private final Vector channelListeners = new Vector(2);

	private boolean usedLast = false;

	public static void setClientWorkDir(String workDir){
		clientWorkDir = workDir;
	}

	public abstract void setProviderParameters(Hashtable ht) throws Exception;

	/**
	 * @return true for a local provider, false for a remote one.
	 */
	public abstract boolean getType();

	public abstract EnvTable createAssociatedEnv(EnvTable _env, long _channelId);

	public abstract Output createAssociatedOutput(String appName, long _channelId) throws IOException;

	public abstract Output createAssociatedOutput(OutputStream out, OutputStream err, String appName, long _channelId) throws IOException;

	public abstract ObjectExecutor createAssociatedObjExecutor(EnvTable _env, Output _out, long _channelId);

	public abstract void checkNetCtlObject(NetCtlTransferObj obj);

	/**
	 * Opens a new data channel on this provider.
	 * @return id of the new channel.
	 */
	public long getNewServiceChannel(){
		DataChannel dc = new DataChannel(this);
		channels.put(Long.valueOf(dc.getChannelId()), dc);
		return dc.getChannelId();
	}

	DataChannel getChannel(long _channelId){
		return (DataChannel)channels.get(Long.valueOf(_channelId));
	}

	/**
	 * Closes the channel: a local provider waits for the channel's threads, a remote one tells
	 * the other side and waits for its answer when sendInfo is set.
	 */
	public void closeChannel(long _channelId, boolean sendInfo){
		DataChannel dc = getChannel(_channelId);
		if(dc == null) return;
		if(getType())
			dc.closeLocalChannel();
		else
			dc.closeServerChannel(sendInfo);
	}

	public void deleteChannel(long _channelId){
		channels.remove(Long.valueOf(_channelId));
	}

	/**
	 * The other side has closed the channel; releases the thread waiting in closeChannel.
	 */
	public void notifyClearToClose(long _channelId){
		DataChannel dc = getChannel(_channelId);
		if(dc != null)
			dc.clearToClose();
	}

	public void addChannelListener(ChannelListener listener){
		channelListeners.add(listener);
	}

	/**
	 * @param operation 41 channel opened, 42 channel closed.
	 */
	public void notifyChannelListener(long _channelId, int operation){
		Object[] listeners = channelListeners.toArray();
		for(int i = 0; i < listeners.length; i++)
			((ChannelListener)listeners[i]).notifyChannelListener(this, _channelId, operation);
	}

	public NetIOControl getNetControl(){
		return netControl;
	}

	public void startNetCtlThread(){
		netCtlThread.start();
	}

	public void closeService() throws IOException{
		Logger.debugMessage("Closing service: " + this);
		channels.clear();
	}

	/**
	 * Every requested parameter must be among this provider's parameters, with a value equal to
	 * one of the requested values (String[]).
	 *
	 * @param req - requested parameters.
	 * @param env - reserved parameter.
	 * @param cVal - reserved parameter.
	 * @return acceptance of request.
	 */
	public boolean compareProviderParam(Hashtable req, EnvTable env, int cVal){
		Enumeration e = req.keys();
		while(e.hasMoreElements()){
			String name = (String)e.nextElement();
			EnvObject eObj = (EnvObject)parameters.get(name);
			if(eObj == null || eObj.envObject == null) return false;
			Object[] own = Object[].class.isInstance(eObj.envObject) ? (Object[])eObj.envObject : new Object[]{eObj.envObject};
			Object[] wanted = Object[].class.isInstance(req.get(name)) ? (Object[])req.get(name) : new Object[]{req.get(name)};
			boolean found = false;
			for(int i = 0; i < own.length && !found; i++)
				for(int j = 0; j < wanted.length && !found; j++)
					found = String.valueOf(own[i]).equals(String.valueOf(wanted[j]));
			if(!found) return false;
		}
		return true;
	}

	/**
	 * @return number of open channels.
	 */
	public int getWorkLoad(){
		return channels.size();
	}

	/**
	 * @return the summed age in ms of the open channels.
	 */
	public long getElapsedTime(){
		long time = 0;
		Object[] dcs = channels.values().toArray();
		for(int i = 0; i < dcs.length; i++)
			time += ((DataChannel)dcs[i]).getElapsedTime();
		return time;
	}

	public void setUsedFlag(){
		usedLast = true;
	}

	public void unsetUsedFlag(){
		usedLast = false;
	}

	public boolean wasUsedLast(){
		return usedLast;
	}

	/**
	 * Routes a channel object to the receivers of its channel. On a local provider an unknown
	 * channel is one the other side has opened: it is created here and the channel listeners
	 * (who add its receivers) are told with 41 before the object is passed on.
	 */
	public void checkChannelData(ChannelDepended obj){
		DataChannel dc = getChannel(obj.getChannelId());
		if(dc == null){
			if(!getType()){
				Logger.reportError("Object " + obj + " received for unknown channel " + obj.getChannelId());
				return;
			}
			dc = new DataChannel(this, obj.getChannelId());
			channels.put(Long.valueOf(obj.getChannelId()), dc);
			notifyChannelListener(obj.getChannelId(), 41);
		}
		dc.checkChannelReceivers(obj);
	}

	public void writeObject(Object writeObj) throws IOException{
		if(netControl != null)
			netControl.writeObject(writeObj);
	}

	public void addObjectReceiver(ObjectReceiver newObject, long _channelId){
		DataChannel dc = getChannel(_channelId);
		if(dc != null)
			dc.addObjectReceiver(newObject);
	}

	public void registerChannelThreadObject(long _channelId, Object syncObject){
		DataChannel dc = getChannel(_channelId);
		if(dc != null)
			dc.registerThreadObject(syncObject);
	}

	public void removeChannelThreadObject(long _channelId, Object syncObject){
		DataChannel dc = getChannel(_channelId);
		if(dc != null)
			dc.removeThreadObject(syncObject);
	}

	/**
	 * @return the value of the provider parameter, e.g. "network.name" or "path.separator".
	 */
	public Object getChannelProperty(String propertyVar){
		if(parameters == null) return null;
		EnvObject eObj = (EnvObject)parameters.get(propertyVar);
		return eObj == null ? null : eObj.envObject;
	}
}
