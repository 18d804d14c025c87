/*
 * Listens on a server port in its own thread and passes every accepted socket to the control
 * unit's listeners until disconnect is called. makeConnection opens the server socket and starts
 * the thread; disconnect sets the status and closes the socket to end the accept loop.
 */
package tonga.net.conn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.util.logger.Logger;

/**
 * The socket server.
 */
class ServerConnectionMaker extends Thread implements ConnectionMaker, Runnable {
  private ServerSocket server = null;
  // -1 unset, 2 listening, 3 disconnected
  private volatile int connectionStatus = -1;
  private int port = DEFAULT_PORT;
  private ConnectionControlUnit ccUnit = null;

  public ServerConnectionMaker(ConnectionControlUnit _ccu) {
    ccUnit = _ccu;
  }

  public ServerConnectionMaker(ConnectionControlUnit _ccu, int _port) {
    this(_ccu);
    port = _port;
  }

  public void setConnectionEnvironment(String _host, int _port) {
    if (connectionStatus == ALREADY_CONNECTED) return;
    port = _port;
  }
  /**
   * Starting a connection.
   */
  public void makeConnection() throws IOException {
    server = new ServerSocket(port);
    connectionStatus = ALREADY_CONNECTED;
    // The thread starts only after the server socket exists, so run never sees a null server;
    // starting the same thread twice throws IllegalThreadStateException.
    start();
  }
  /**
   * Starting a connection.
   */
  public void makeConnection(int timeout)
                                          throws IOException {
    // The timeout argument has no effect here.
    makeConnection();
  }

  @Override
  public void run() {
    while (connectionStatus != CLOSED_CONNECTION) {
      try {
        Socket sck = server.accept();
        ccUnit.notifyListeners(sck);

      } catch (IOException ioe) {
        // Closing the server in disconnect makes accept throw; the status check keeps that from
        // being logged, and the loop ends.
        if (connectionStatus != CLOSED_CONNECTION) {
          Logger.reportWarning("Accept failed: " + ioe.getMessage());
          // After any other accept error, the thread pauses one second before trying again.
          try { Thread.sleep(1000); } catch (InterruptedException ie) { }
        }
      }
    }
  }
  /**
   * This method shut down the server.
   */
  public void disconnect() {
    Logger.debugMessage("Disconecting");
    // The status is set before closing, so the failed accept that follows is read as a shutdown.
    connectionStatus = CLOSED_CONNECTION;

    if (server != null) {
      try {
        server.close();
      } catch (IOException ioe) {}
    }
  }
}
