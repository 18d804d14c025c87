/*
 * Opens a client socket to a host and port, by default localhost:33950, retrying until it connects
 * or a time limit passes, and then hands the socket out through getSocket. connectionStatus is 1
 * after construction, 2 once connected and 3 after disconnect.
 */
package tonga.net.conn;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.UnknownHostException;

import tonga.net.conn.interfaces.ConnectionMaker;

class ClientConnectionMaker implements ConnectionMaker {

     private Socket socket = null;
     private int connectionStatus = -1;
     private String host = "localhost";
     private int port = 33950;
     private ConnectionControlUnit ccUnit = null;

     public ClientConnectionMaker(ConnectionControlUnit _ccu){
              ccUnit = _ccu;
              connectionStatus = 1;
     }

     public ClientConnectionMaker(ConnectionControlUnit _ccu,String _host, int _port){
              ccUnit = _ccu;
              host = _host;
              port = _port;
              connectionStatus = 1;
     }


     public void setConnectionEnvironment(String _host, int _port ){
                 // Once connected the target can no longer change.
                 if(connectionStatus==2) return;
                 host = _host;
                 port = _port;
     }

     public void makeConnection() throws UnknownHostException,ConnectionAttemptTimeoutException,IOException{
                 makeConnection(60000);
     }

     /**
      * Failed attempts are printed and retried every 5 s, and the limit is checked only after each
      * pause. With timeOut 12000, attempts run at about 0, 5 and 10 s and the exception follows at
      * 15 s. A call when socket is already set returns at once.
      */
     public void makeConnection(int timeOut) throws ConnectionAttemptTimeoutException, IOException{
          long timeStamp = System.currentTimeMillis();
          while(socket == null){
                try{
                   socket = new Socket(host, port);
                   connectionStatus = 2;
                }catch(IOException ioe) {
                     ioe.printStackTrace();
                     try {
                      Thread.sleep(5000);
                     }catch(InterruptedException ie) {
                         // Restores the interrupt flag before turning the interruption into an
                         // InterruptedIOException.
                         Thread.currentThread().interrupt();
                         throw new InterruptedIOException("Connection attempt interrupted. Reason: "+ioe.toString());
                     }
                     socket = null;
                     if( (System.currentTimeMillis()-timeStamp) > timeOut){
                         throw new ConnectionAttemptTimeoutException("No connection made in "+timeOut+"ms. Reason: "+ioe.toString());
                     }
                }
          }
     }

      public Socket getSocket(){
            return socket;
      }

      public void disconnect(){
           connectionStatus = 3;
      }

}
