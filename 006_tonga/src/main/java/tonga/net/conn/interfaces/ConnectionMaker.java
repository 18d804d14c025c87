package tonga.net.conn.interfaces;

import java.io.IOException;
import java.net.UnknownHostException;

import tonga.net.conn.ConnectionAttemptTimeoutException;

/**
 * The entry of a new connection to the ITP can execute through 
 * this interface
 * 
 *
 */
public interface ConnectionMaker {
	
	public static final int CONNECTION_EXPECTATION_TIMEOUT = 60000;
	/**
	 * listening is paused but the object is ready to connect
	 * it can set up a connection to a server with makeConnection()<br>
	 */
	public static final int READY_TO_CONNECT = 1;
	
	/**
	 * has an active connection with a partner<br>
	 * this connection can be closed if you call disconnect()
	 * and will be changed to next state (READY_TO_CONNECT)<br>
	 */
	public static final int ALREADY_CONNECTED = 2;
	
	/**
	 * the initial state of a connection<br>
	 * this maker must be call setConnectionEnvironment(...) to settle its state to READY_TO_CONNECT
	 */
	public static final int CLOSED_CONNECTION = 3;
	
	public static final int DEFAULT_PORT = 33950;
	
	/**
	 * Trying to find a server and establishing a connection 
	 * if the maker(this class) is in CLOSED_CONNECTION state or setConnectionEnvironment(...) already called<br>
	 *
	 * @throws UnknownHostException
	 * @throws ConnectionAttemptTimeoutException
	 * @throws IOException 
	 */
	void makeConnection() throws UnknownHostException, ConnectionAttemptTimeoutException, IOException;
	/**
	 * Trying to find a server and establishing a connection 
	 * if the maker(this class) is in CLOSED_CONNECTION or has used setConnectionEnvironment(...) already called<br>
	 *
	 * @param mlSecondTimeOut
	 * @throws UnknownHostException
	 * @throws ConnectionAttemptTimeoutException
	 * @throws IOException 
	 */
	void makeConnection(int mlSecondTimeOut) throws UnknownHostException, ConnectionAttemptTimeoutException, IOException;
	
	/**
	 * a way to set up partner information before a connection starts<br>
	 * this method must be called if the object is set up with the empty constructor<br>
	 * @param hostName
	 * @param hostPort
	 */
	void setConnectionEnvironment(String hostName, int hostPort);
	
	/**
	 * disconnect(close) the existed connection
	 * if there is no connection, do nothing<br>
	 */
	void disconnect();
}
