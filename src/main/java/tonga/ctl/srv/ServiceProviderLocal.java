package tonga.ctl.srv;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Hashtable;

import tonga.ctl.lvl.LevelControl;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.NetIOControl;
import tonga.util.env.EnvObject;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableCln;
import tonga.util.env.EnvTableSvr;
import tonga.util.logger.Logger;
import tonga.util.objexec.ClientObjExec;
import tonga.util.objexec.LocalObjExec;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.ClientOutput;
import tonga.util.output.LocalOutput;
import tonga.util.output.interfaces.Output;

/**
 * Provider of this host. Without a net controller it runs the levels in this process; with one it
 * is the client side of a connection to a server and runs the channels the server opens.
 */
public class ServiceProviderLocal extends ServiceProvider {

	/**
	 * @param _ctl - net controller of the connection to the server, or null.
	 * @param initEnvUserTable - user table of the init level env, or null before it exists.
	 */
	public ServiceProviderLocal(NetIOControl _ctl, Hashtable initEnvUserTable) throws Exception {
		sideMode = ServiceSideControl.getSideMode();
		netControl = _ctl;
		if(netControl != null){
			netControl.addNetCtlPkgReceiver(this);
			netControl.registerChannelOperator(this);
			netCtlThread = new Thread(netControl);
		}
		setProviderParameters(initEnvUserTable);
	}

	/**
	 * The init env table merged with the properties of this host.
	 */
	public void setProviderParameters(Hashtable ht) throws Exception{
		Hashtable params = new Hashtable();
		if(ht != null)
			params.putAll(ht);
		InetAddress local = InetAddress.getLocalHost();
		String osName = System.getProperty("os.name");
		params.put("os.name", new EnvObject(osName));
		params.put("os.arch", new EnvObject(System.getProperty("os.arch")));
		params.put("os.version", new EnvObject(System.getProperty("os.version")));
		params.put("os.type", new EnvObject(osName.toLowerCase().startsWith("windows") ? "windows" : "unix"));
		params.put("user.name", new EnvObject(System.getProperty("user.name")));
		params.put("java.home", new EnvObject(System.getProperty("java.home")));
		params.put("java.class.path", new EnvObject(System.getProperty("java.class.path")));
		params.put("path.separator", new EnvObject(File.pathSeparator));
		params.put("network.name", new EnvObject(local.getHostName()));
		params.put("canonical.network.name", new EnvObject(local.getCanonicalHostName()));
		params.put("client.work.dir", new EnvObject(clientWorkDir));
		params.put("init.rel.dir", new EnvObject(LevelControl.constructWorkDirName()));
		params.put("provider.type", new EnvObject("local"));
		parameters = params;
	}

	public boolean getType(){
		return true;
	}

	/**
	 * In process the first env (no parent) gets the provider parameters; the others inherit them
	 * from their parent.
	 */
	public EnvTable createAssociatedEnv(EnvTable _env, long _channelId){
		if(netControl != null)
			return new EnvTableCln(this, _channelId);
		EnvTableSvr env = new EnvTableSvr(_env, this, _channelId, true);
		if(_env == null)
			env.setInitParam(parameters);
		return env;
	}

	public Output createAssociatedOutput(String appName, long _channelId) throws IOException{
		if(netControl != null)
			return new ClientOutput(this, _channelId);
		return new LocalOutput(appName, this, _channelId);
	}

	public Output createAssociatedOutput(OutputStream out, OutputStream err, String appName, long _channelId) throws IOException{
		if(netControl != null)
			return new ClientOutput(this, _channelId);
		return new LocalOutput(out, err, appName, this, _channelId);
	}

	public ObjectExecutor createAssociatedObjExecutor(EnvTable _env, Output _out, long _channelId){
		if(netControl != null){
			ClientObjExec objExec = new ClientObjExec(_out, _env, this);
			objExec.setChannelId(_channelId);
			addObjectReceiver(objExec, _channelId);
			return objExec;
		}
		LocalObjExec objExec = new LocalObjExec(_out, _env, this);
		objExec.setChannelId(_channelId);
		return objExec;
	}

	/**
	 * On the client side also tells the server that the connection closes (667) and closes the
	 * socket.
	 */
	public void closeService() throws IOException{
		super.closeService();
		if(netControl != null)
			netControl.closeSocket(false);
	}

	/**
	 * Answers the server's parameter request (51) with 52 and the parameters; on a channel close
	 * (3) tells the channel listeners (42) and closes the channel, which sends 3 back; a channel
	 * the server never used is only answered.
	 */
	public void checkNetCtlObject(NetCtlTransferObj obj){
		Logger.debugMessage("Got NetCtlTransferObj: " + obj);
		if(obj.operationCode == 51){
			try{
				writeObject(new NetCtlTransferObj(0, 52, parameters));
			}catch(IOException ioe){
				Logger.reportException(ioe);
			}
		}
		if(obj.operationCode == 3){
			if(getChannel(obj.channelId) == null){
				try{
					writeObject(new NetCtlTransferObj(obj.channelId, 3));
				}catch(IOException ioe){
					Logger.reportException(ioe);
				}
				return;
			}
			notifyChannelListener(obj.channelId, 42);
			closeChannel(obj.channelId, true);
		}
	}
}
