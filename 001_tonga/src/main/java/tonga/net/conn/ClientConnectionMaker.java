/*
 * Opens a client TCP socket to a host and port, retrying after failures until a time limit is
 * spent. The status field follows the connection from ready to connected to closed, and getSocket
 * hands the opened socket to callers.
 */
package tonga.net.conn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;

import tonga.net.conn.interfaces.ConnectionMaker;

class ClientConnectionMaker implements ConnectionMaker {
    private Socket socket = null;
    // -1 unset, 1 initialized, 2 connected, 3 disconnected
    private int connectionStatus = -1;
    private String host = "localhost";
    private int port = DEFAULT_PORT;
    private ConnectionControlUnit ccUnit = null;

    public ClientConnectionMaker(ConnectionControlUnit _ccu) {
        ccUnit = _ccu;
        connectionStatus = READY_TO_CONNECT;
    }

    public ClientConnectionMaker(ConnectionControlUnit _ccu, String _host, int _port) {
        ccUnit = _ccu;
	host = _host;
	port = _port;
        connectionStatus = READY_TO_CONNECT;
    }

    public void setConnectionEnvironment(String _host, int _port) {
	// After a connection is made, new host and port values are ignored.
	if (connectionStatus == ALREADY_CONNECTED) return;
        host = _host;
        port = _port;
    }

    public void makeConnection()
                                           throws UnknownHostException,
					   ConnectionAttemptTimeoutException,
                                           IOException{
        makeConnection(CONNECTION_EXPECTATION_TIMEOUT);
    }

    public void makeConnection(int timeOut)
                                           throws ConnectionAttemptTimeoutException,
                                           IOException{
        long timeStamp = System.currentTimeMillis();
        // The loop runs only while no socket exists, so a call after a successful connection
        // returns at once.
        while (socket == null){
            try{
                socket = new Socket(host, port);
		connectionStatus = ALREADY_CONNECTED;
            } catch(IOException ioe){
		ioe.printStackTrace();
                socket = null;
                // Time left is measured from the first attempt. For example, with a 12000 ms limit
                // and a failure at 3000 ms, 9000 ms are left and the wait is 5000 ms; a failure at
                // 8000 ms leaves 4000 ms and a 4000 ms wait; after that, no time is left and the
                // exception is thrown.
                long left = timeOut - (System.currentTimeMillis() - timeStamp);
                if (left <= 0)
                    throw new ConnectionAttemptTimeoutException("No connection made in "
                        + timeOut + "ms. Reason: " + ioe.toString());
                try{  Thread.sleep(Math.min(5000, left)); }  // Wait for 5 sec at most. 
		catch(InterruptedException e){
		    // The interrupt flag is restored before the interruption is reported as an
		    // InterruptedIOException.
		    Thread.currentThread().interrupt();
		    throw new InterruptedIOException("Connection attempt interrupted");
		}
            }
        }
    }

    public Socket getSocket(){
        return socket;
    }

    public void disconnect(){
	// Only the status changes; the socket stays as it is and is still returned by getSocket.
	connectionStatus = CLOSED_CONNECTION;	
    }
}
