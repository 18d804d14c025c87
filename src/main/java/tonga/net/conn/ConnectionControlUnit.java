package tonga.net.conn;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import tonga.net.conn.interfaces.ConnectionListener;
import tonga.net.conn.interfaces.ConnectionMaker;

/**
 * Makes the connections of this process, listening (server) or connecting (client), and hands
 * every new socket to the connection listeners.
 */
public class ConnectionControlUnit {

	private static ConnectionControlUnit ccUnit = null;

	private final Vector connectionListeners = new Vector(5);

	private ServerConnectionMaker serverMaker = null;

	private ConnectionControlUnit(){
	}

	public static synchronized ConnectionControlUnit getConnectionControlUnit(){
		if(ccUnit == null)
			ccUnit = new ConnectionControlUnit();
		return ccUnit;
	}

	public void addNewConnectionListener(ConnectionListener listener){
		connectionListeners.add(listener);
	}

	/**
	 * Gives the socket to every listener, on the calling thread.
	 */
	void notifyListeners(Socket sck){
		Object[] listeners = connectionListeners.toArray();
		for(int i = 0; i < listeners.length; i++)
			((ConnectionListener)listeners[i]).newConnectionReceived(sck);
	}

	/**
	 * Listens on the port; each accepted connection goes to the listeners.
	 */
	public void makePassiveConnection(int port) throws IOException{
		serverMaker = new ServerConnectionMaker(this, port);
		serverMaker.makeConnection();
	}

	public void makeActiveConnection(String host, int port) throws MakingConnectionExeption{
		makeActiveConnection(host, port, ConnectionMaker.CONNECTION_EXPECTATION_TIMEOUT);
	}

	/**
	 * Connects to host:port, retrying for at most timeOut ms, and gives the socket to the
	 * listeners.
	 */
	public void makeActiveConnection(String host, int port, int timeOut) throws MakingConnectionExeption{
		ClientConnectionMaker maker = new ClientConnectionMaker(this, host, port);
		try{
			maker.makeConnection(timeOut);
		}catch(ConnectionAttemptTimeoutException cate){
			throw new MakingConnectionExeption("Can not connect to " + host + ":" + port, cate);
		}catch(IOException ioe){
			throw new MakingConnectionExeption("Can not connect to " + host + ":" + port, ioe);
		}
		notifyListeners(maker.getSocket());
	}

	/**
	 * Stops listening.
	 */
	public void stopConnectionMaker(){
		if(serverMaker != null)
			serverMaker.disconnect();
	}
}
