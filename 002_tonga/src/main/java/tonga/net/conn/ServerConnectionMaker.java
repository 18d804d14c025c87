/*
 * Listens on a server port, by default 33950, and on its own thread passes every accepted socket
 * to the ConnectionControlUnit until disconnect is called. makeConnection binds the socket and
 * starts the thread; disconnect sets status 3 and closes the listening socket to end the loop.
 */
package tonga.net.conn;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.util.logger.Logger;

class ServerConnectionMaker extends Thread implements ConnectionMaker,Runnable {

   private ServerSocket server = null;
   /**
    * volatile because disconnect runs on a different thread from the accept loop.
    */
   private volatile int connectionStatus = -1;
   private int port = 33950;

   private ConnectionControlUnit ccUnit = null;


   public ServerConnectionMaker(ConnectionControlUnit _ccu){
              ccUnit = _ccu;
   }

   public ServerConnectionMaker(ConnectionControlUnit _ccu,int _port){
              this(_ccu);
              port = _port;
   }


   public void setConnectionEnvironment(String _host, int _port ){
       if(connectionStatus==2) return;
       port = _port;
   }

   /**
    * Call once: starting the same Thread twice throws IllegalThreadStateException. The timeout
    * overload ignores its argument.
    */
   public void makeConnection() throws IOException{
          server = new ServerSocket(port);
          connectionStatus = 2;
          start();
   }

   public void makeConnection(int timeout) throws IOException{
          makeConnection();
   }

   /**
    * Accepts until disconnect and hands each socket to ccUnit on this thread. Accept errors are
    * reported, unless disconnect caused them, and the loop re-checks the status after a pause.
    */
   public void run(){
          while(connectionStatus != 3){
               try{
                    Socket sck = server.accept();
                    ccUnit.notifyListeners(sck);
               }catch(IOException ioe){
                    if(connectionStatus != 3){
                         Logger.reportWarning("Accept failed: " + ioe.getMessage());
                         try{ Thread.sleep(1000); }catch(InterruptedException ie){ }
                    }
               }
          }
   }

   public void disconnect() {
        Logger.debugMessage("Disconecting");
        // Status is set before close so that the exception close causes in accept is taken as
        // shutdown and not reported.
        connectionStatus = 3;
        try{
                if(server != null)
                   server.close();
        }catch(IOException ioe){
        }
   }

}
