package tonga.ctl.srv;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.NetIOControl;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.util.env.EnvObject;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableSvr;
import tonga.util.logger.Logger;
import tonga.util.objexec.RemoteObjExec;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.ServerOutput;
import tonga.util.output.interfaces.Output;
import tonga.util.tsync.ThreadsSync;

/**
 * Class implements remote service provider.
 */
class ServiceProviderRemote extends ServiceProvider implements NetCtlPkgReceiver{
	
	/**
	 * Service readiness flag.
	 */
	private boolean useful =false;
	
	/**
	 * Create new ServiceProviderRemote instance.
	 * @param _ctl
	 * @throws Exception
	 */
	public ServiceProviderRemote(NetIOControl _ctl) throws Exception {
        // The mode is captured once, when the provider is created.
        sideMode= ServiceSideControl.getSideMode();
		netControl = _ctl;
        // Both registrations happen before the network thread is built, so the reply to the
        // request below goes to this object.
        netControl.addNetCtlPkgReceiver(this);
        netControl.registerChannelOperator(this);
		netCtlThread =  new Thread(netControl);
		
		// Sends the parameter request at construction. The reply is handled in checkNetCtlObject,
		// which also releases threads waiting for it.
		setProviderParameters(null);

	}

	/**
	 * Sends parameters request to remote client side.
	 * 
	 * @throws Exception
	 * @see ServiceProvider#setProviderParameters(Hashtable)  
	 */
	public void setProviderParameters(Hashtable ht) throws Exception{
	    // The argument is ignored; a remote provider always asks its client for its parameters.
	    netControl.writeObject(new NetCtlTransferObj(0, 51));
	}

    /**
     * Service provider type 
     * @return always false because it's remote provider.
     * @see ServiceProvider#getType()
     */
	public boolean getType(){
	    return false;
	}

	/**
	 * Creating associated environment.
	 * 
	 * @param _env - global environment.
	 * @param _channelId - channel id which is associated with current environment.
	 * @see ServiceProvider#createAssociatedEnv(EnvTable, long)
	 */
    public EnvTable createAssociatedEnv(EnvTable _env, long _channelId){
        // Channel id -1 means no channel. Nothing is created or registered, and null is returned.
        if(_channelId==-1) return null;
        EnvTableSvr env = new EnvTableSvr(_env,this,_channelId,false);
        env.setInitParam(parameters);
        addObjectReceiver(env,_channelId);
        return env;
    }

    /**
     * Creating associated output channel.
     * 
     * @param appName - name of channel.
     * @param _channelId - channel id which is mapped to current output channel.
     * @return new output channel.
     * @throws FileNotFoundException
     * @throws IOException if network problem occurred.
     * 
     * @see ServiceProvider#createAssociatedOutput(String, long)
     */
    public Output createAssociatedOutput(String appName, long _channelId ) throws FileNotFoundException,IOException{
        if(_channelId==-1) return null;
        ServerOutput out= new ServerOutput(appName,this,_channelId);
        addObjectReceiver(out,_channelId);
        return out;
    }

    /**
     * It's fake method. Always return null.
     * 
     * @see ServiceProvider#createAssociatedOutput(OutputStream, OutputStream, String, long)
     */
    public Output createAssociatedOutput(OutputStream out, OutputStream err, String appName, long _channelId) throws FileNotFoundException{
        return null;
    }

    /**
     * Creating associated object executor.
     * 
     * @param _env - associated environment.
     * @param _out - associated output channel.
     * @param _channelId - channel id which is corresponds to object executor.
     * @return - new object executor.
     * 
     * @see ServiceProvider#createAssociatedObjExecutor(EnvTable, Output, long)  
     */
    public ObjectExecutor createAssociatedObjExecutor(EnvTable _env, Output _out, long _channelId){
        if(_channelId==-1) return null;
        RemoteObjExec objExec = new RemoteObjExec(_out,_env,this);
        objExec.setChannelId(_channelId);
        addObjectReceiver(objExec,_channelId);
        return objExec;
    }
    
    /**
     * Compare user request parameters with current service provider parameters.
     * 
     * @param parameters - user requested parameters.
     * @param env - reserved parameter.
     * @param cVal - description of server resource. 
     * @return acceptance of request.
     */
	public boolean compareProviderParam(Hashtable parameters,EnvTable env,int cVal ){
        // Blocks the calling thread until the parameters reply has been received.
        // threadWaitInterrupt in checkNetCtlObject releases it; the reader thread calls that
        // holding this object's lock, so the flag is checked under the same lock.
        synchronized(this){
        if(!useful ){
            Logger.debugMessage("Lets wait ");
            ThreadsSync.startWaiting(this);
        }
        }
	    return super.compareProviderParam(parameters,env,cVal );
	}
	
	/**
	 * Processing network control objects.
	 * 
	 * @param obj - remote recieved object.
	 * @see ServiceProvider#checkNetCtlObject(NetCtlTransferObj)
	 */
	public void checkNetCtlObject(NetCtlTransferObj obj ){
		Logger.debugMessage("Got NetCtlTransferObj: "+obj);
		// Only operation 52 with a payload makes the provider usable; with a null payload, waiting
		// callers stay blocked.
		if(obj.operationCode==52 && obj.obj!=null){
			parameters=(Hashtable)obj.obj;
			// Marks the received table as remote so requests can match on provider.type.
			parameters.put("provider.type",new EnvObject("remote"));
			// The flag is set before waking waiters, so they do not start waiting again.
			useful =true;
			Logger.debugMessage("Go thread: " );
			try{ThreadsSync.threadWaitInterrupt(this);}catch(InterruptedException ie){}
		}
		// Notifies the channel listener first, then allows the channel to close.
		if(obj.operationCode== 3){
			notifyChannelListener(obj.channelId,42);
			notifyClearToClose(obj.channelId);
		}
	}
    
	/**
	 * Close associated network channel.
	 * 
	 * @throws IOException if network problem occurred.
	 * @see ServiceProvider#closeService()
	 */
    public void closeService() throws IOException{
        // Base-class cleanup runs before the socket is closed.
        super.closeService();
        netControl.closeSocket(true);
    }
}
