package tonga.ctl.srv;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import tonga.ctl.flow.FlowControl;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.net.conn.ConnectionControlUnit;
import tonga.net.conn.interfaces.ConnectionListener;
import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.net.io.NetIOControl;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;

/**
 * Instance of this class has controlling logic for all Service Providers. It works in one of several side modes.
 *
 */
public class ServiceProviderManager implements ConnectionListener{

	/**
	 * Instance for singleton pattern.
	 */
	private static ServiceProviderManager intance=null;

	/**
	 * Service Providers.
	 */
	private Vector serviceProviders =null;
	
	
	/**
	 * Objects which are listen onto the NewServiceProvider event. 
	 */
	private Vector serviceProviderListeners =null;
	
	/**
	 * Create new instance of ServiceProviderManager in default mode (4).
	 * 
	 * @throws Exception
	 */
	private ServiceProviderManager () throws Exception{
		// Mode 4 always opens the listening port, so the default instance starts accepting
		// connections on this port.
		this(4,ConnectionMaker.DEFAULT_PORT);
		
	}

	/**
	 * Create new instance of ServiceProviderManager in defined mode.
	 * 
	 * @param _sideMode - flag that defines work mode of ServiceManager.
	 * 
	 * @throws Exception
	 */
	private ServiceProviderManager (int _sideMode) throws Exception{
		this(_sideMode,ConnectionMaker.DEFAULT_PORT);
		
	}
	
	/**
	 * Create new instance of ServiceProviderManager in defined mode.
	 * 
	 * @param _sideMode - flag that defines work mode of ServiceManager.
	 * @param port - if work mode is 1 (and port is not 0) or 4
	 * then ServiceProviderManager will be listen on this port  
	 * @throws Exception
	 */
	private ServiceProviderManager (int _sideMode, int port) throws Exception{
		
		// The mode is set before this object is registered as a connection listener, so every
		// newConnectionReceived call sees it.
		ServiceSideControl.setSideMode(_sideMode);
		// The local provider with no net controller is created first, so it is always the first
		// entry in the list and the list is never null after construction.
		addLocalServiceProvider(null);
		// Only mode 4 (any port) and mode 1 with a nonzero port accept connections; other modes
		// never listen.
		if((port!=0 && _sideMode==1)||_sideMode==4){
			ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();
			ccu.addNewConnectionListener(this);
			ccu.makePassiveConnection(port);
		}
	}

	/**
	 * Return instance of ServiceProviderManager in default mode.
	 * 
	 * @return instance of ServiceProviderManager
	 * 
	 * @throws Exception
	 */
	public static ServiceProviderManager getInstance() throws Exception{
		// The first getInstance call fixes mode and port; later calls with other arguments get the
		// existing instance and their arguments are ignored.
		if(intance!=null)return intance;
		intance = new ServiceProviderManager();
		return intance;
	}

	/**
	 * Return instance of ServiceProviderManager with corresponded work mode.
	 * 
	 * @return instance of ServiceProviderManager
	 * 
	 * @throws Exception
	 */
	public static ServiceProviderManager getInstance(int _sideMode) throws Exception{
		if(intance!=null)return intance;
		intance = new ServiceProviderManager(_sideMode);
		return intance;
	}

	/**
	 * Return instance of ServiceProviderManager with corresponded work mode and listening port.
	 * 
	 * @param port
	 * @return instance of ServiceProviderManager
	 * 
	 * @throws Exception
	 */
	public static ServiceProviderManager getInstance(int _sideMode,int port) throws Exception{
		if(intance!=null)return intance;
		intance = new ServiceProviderManager(_sideMode, port);
		return intance;
	}


	/**
	 * Set work mode for ServiceProviderManager. 
	 * @param _mode - work mode flag.
	 */
	public static void setSideMode(int _mode){
		// Changing the mode later affects how new connections are wrapped and whether
		// requestForService searches.
		ServiceSideControl.setSideMode(_mode);
	}
	
	/**
	 * @return current work mode.
	 */
	public static int getSideMode(){
		return ServiceSideControl.getSideMode();
	}
	
	/**
	 * Returns the first ServiceProviderLocal in the list, which is the one the constructor added.
	 */
	public ServiceProvider getLocalServiceProvider(){
		if(serviceProviders == null) return null;
		synchronized (serviceProviders) {
			for(int num =0;num<serviceProviders.size();num++){
				ServiceProvider sp=(ServiceProvider)serviceProviders.get(num);
				if(ServiceProviderLocal.class.isInstance(sp))
					return sp;
			}
		}
		return null;
	}

	/**
	 * It's the way how receive new Client socket. It's public method because of 
	 * ConnectionListener interface  implementation.   
	 * 
	 * @param sct - Connected socket.
	 */
	public void newConnectionReceived(Socket sct){
		ServiceProvider sp;
		try{
			// Modes 4 and 1 turn each connection into a remote provider; any other mode wraps it
			// as a local provider.
			if(ServiceSideControl.getSideMode()==4||
					   ServiceSideControl.getSideMode()==1)
					sp = addRemoteServiceProvider(new NetIOControl(sct));
					else
						sp = addLocalServiceProvider(new NetIOControl(sct));
			// Listeners hear of the provider before its network thread starts. A failure here is
			// only logged, and a provider already added stays in the list.
			notifyNewServiceProviderListener(sp);
			sp.startNetCtlThread();
		}catch(Exception e){
			Logger.reportException(e);
		}
	}

	/**
	 * Method for requesting for appropriate service provider in terms of its parameters 
	 * and current work mode.
	 * 
	 * @param parametrs - service parameters .
	 * @param env - reserved parameter.
	 * @param connVal - service sequence number.
	 * 
	 * @return appropriate service provider or null if nothing was found.
	 * 
	 * @throws ServiceRequestTimeoutException if waiting time was expired.
	 */
	public ServiceProvider requestForService(Hashtable parametrs , EnvTable env , int connVal) throws ServiceRequestTimeoutException{
		Logger.debugMessage("requestForService with "+parametrs+"; mode: "+(connVal>0?"sequential":"less loaded"));

		// Only mode 1 searches for a provider; mode 4 and all other modes return null.
		if(ServiceSideControl.getSideMode()==4)
				return null;
		else
			if(ServiceSideControl.getSideMode()==1)
				return findServiceProvider(parametrs,env,connVal);
		
			else
				return null;
		
	}
	
	/**
	 * Method for closing all service providers.
	 */
	public void closeServices(){
		// The connection maker is stopped first so no new provider joins the list during the close
		// loop.
		ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();
		ccu.stopConnectionMaker();
		synchronized (serviceProviders) {
			for(int i =0 ; i<serviceProviders.size(); i++ ){
				// A provider that fails to close is logged and the loop goes on with the rest.
				try{
					((ServiceProvider)serviceProviders.get(i)).closeService();
				}catch (IOException ioe){
					Logger.reportException(ioe);
				}
			}
		}
	}
	
	/**
	 * Creating remote service provider.
	 * 
	 * @param ctl - net controller assigned to connection with concrete service provider.
	 * @return new ServiceProviderRemote instance.
	 * @throws Exception
	 */
	private ServiceProvider addRemoteServiceProvider(NetIOControl ctl) throws Exception{
		if(serviceProviders == null) serviceProviders = new Vector();
		ServiceProvider sp = new ServiceProviderRemote(ctl);
		synchronized (serviceProviders) {
			serviceProviders.add(sp);
		}
		return sp;
	}

	/**
	 * Creating local service provider.
	 * 
	 * @param ctl - net controller assigned to connection with concrete service provider.
	 * @return new ServiceProviderLocal instance.
	 * @throws Exception
	 */
	private ServiceProvider addLocalServiceProvider(NetIOControl ctl) throws Exception{
		if(serviceProviders == null) serviceProviders = new Vector();
		// The constructor passes a null controller here for the built-in local provider.
		ServiceProvider sp = new ServiceProviderLocal(ctl, FlowControl.getInitEnvParam());
		synchronized (serviceProviders) {
			serviceProviders.add(sp);
		}
		return sp;
	}

	/**
	 * If sever context was updated then need call this method for applying changes. 
	 * @throws Exception
	 */
	public void updateLocalProviderParameters() throws Exception{
		Logger.debugMessage("updateLocalProviderParameters: "  );
		// The cast relies on the list holding a local provider, which the constructor guarantees.
		ServiceProviderLocal spl=(ServiceProviderLocal)getLocalServiceProvider();
		spl.setProviderParameters(FlowControl.getInitEnvParam());
	}
	
	/**
	 * Looking for corresponding service provider in terms of it's parameters and work mode.
	 * 
	 * @param parametrs - parameters for service provider
	 * @param env - environment parameters
	 * @param cVal - work mode
	 * @return corresponding service provider or null if nothing was found
	 */
	private ServiceProvider findServiceProvider(Hashtable parametrs, EnvTable env, int cVal) {
		Logger.debugMessage("findServiceProvider with "+parametrs);
		if(serviceProviders == null) return null;
		ServiceProvider sp;

		ServiceProvider[] providerArr=null;
		
		int provIdex=0;
		Object[] snapshot;
		synchronized (serviceProviders) {
			snapshot = serviceProviders.toArray();
		}
		   // Sized for every provider, but only the first provIdex slots get filled.
		   providerArr= new ServiceProvider[snapshot.length];
			for(int num =0;num<snapshot.length;num++){
				sp=(ServiceProvider)snapshot[num];
				Logger.debugMessage("Comparing with: "+sp+ "; cVal: "+cVal);
				// For a remote provider this call can block until its parameters arrive; the
				// lock on the list is not held here.
				if((sp).compareProviderParam(parametrs,env, cVal))
					providerArr[provIdex++]=sp;
			}
		if(provIdex==0) 
			return null;
		// A cVal of 0 or more picks the least loaded match; a negative cVal rotates through the
		// matches.
		if(provIdex>1)
			if(cVal>-1){
				int lowestLoadIndex=0;
				for(int i=1; i<provIdex; i++){
					Logger.debugMessage("Comparing with: "+providerArr[i]+ "; workload: "+
							providerArr[i].getWorkLoad()+"; last time used: "+providerArr[i].getElapsedTime());
					// A later candidate replaces the current pick only if neither its workload nor
					// its elapsed time is higher, so ties go to the later index. Example: loads
					// 2,1,1 with elapsed times 5,3,3 pick index 2.
					if(providerArr[i].getWorkLoad()<=providerArr[lowestLoadIndex].getWorkLoad()&&
					   providerArr[i].getElapsedTime()<=providerArr[lowestLoadIndex].getElapsedTime()){
						lowestLoadIndex=i;
					}
				}
				providerArr[lowestLoadIndex].setUsedFlag();
				return providerArr[lowestLoadIndex];
			}else{
				int lastUsed =0;
				for(int i =0; i<provIdex; i++){
					if(providerArr[i].wasUsedLast()){ 
						// A flagged entry at the last index wraps the choice back to index 0.
						if(i==provIdex-1)
							lastUsed =0;
						else
							lastUsed =i+1;
						// The old holder's flag is cleared before the next entry is flagged.
						providerArr[i].unsetUsedFlag();
						break;
					}
					
				}

				providerArr[lastUsed].setUsedFlag();
				return providerArr[lastUsed];
			}
		else{
			providerArr[0].setUsedFlag();
			return providerArr[0];
		}
	}
	
	/**
	 * Notification for listeners "listen onto" corresponded service provider.
	 * @param sp
	 */
	private void notifyNewServiceProviderListener(ServiceProvider sp){
		Logger.debugMessage("notifyNewServiceProviderListener with "+sp);
		if(serviceProviderListeners!=null)		
			 Logger.debugMessage("serviceProviderListeners: "+serviceProviderListeners.size());
		else 
			Logger.debugMessage("serviceProviderListeners: 0");
		
		if(serviceProviderListeners==null)return;
		synchronized(serviceProviderListeners){
			for(int i=0; i< serviceProviderListeners.size(); i++){
				int resp=((NewServiceProviderListener)serviceProviderListeners.get(i)).haveNewServiceProvider(sp);
				// a response of 1 asks for the listener to be removed
				if(resp==1){
					// The lock is re-entrant, so this nested removal works. Decrementing i keeps
					// the listener that moves into slot i from being skipped.
					removeServiceProviderListener(i);
					i--;
				}
			}
		}
	}

	
	
	/**
	 * Adding new listener to listener's pool.
	 * 
	 * @param nspl - listener object
	 */
	public void addServiceProviderListener(NewServiceProviderListener nspl){
		if(serviceProviderListeners==null)
			serviceProviderListeners=new Vector(5);
		synchronized (serviceProviderListeners) {
			serviceProviderListeners.add(nspl);
		}
	}

	/**
	 * Removing listener from listener's pool.
	 * 
	 * @param nspl - listener object
	 */
	public void removeServiceProviderListener(NewServiceProviderListener nspl){
		if(serviceProviderListeners==null) return;
		synchronized (serviceProviderListeners) {
			serviceProviderListeners.remove(nspl);
		}
	}

	
	private void removeServiceProviderListener(int num){
		if(serviceProviderListeners==null) return;
		synchronized (serviceProviderListeners) {
			serviceProviderListeners.remove(num);
		}
	}

	
	
}
