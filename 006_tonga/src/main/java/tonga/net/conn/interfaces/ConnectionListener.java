package tonga.net.conn.interfaces;

import java.net.Socket;

/**
 * an interface that shoud be implemented by all new connection listeners<br>
 * 
 * all listeners of this type will be called when a new connection attempt occure 
 *
 */
public interface ConnectionListener {
	
	/**
	 * this method will be called by the NetIO module of the B-kernel whenever a new socket is reached to the NetIO module<br>
	 * 
	 * @param socket
	 */
	public void newConnectionReceived(Socket socket);
}
