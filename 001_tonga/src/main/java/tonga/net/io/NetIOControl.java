package tonga.net.io;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

import tonga.net.io.dt.DataTransfer;
import tonga.net.io.interfaces.ChannelDepended;
import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.net.io.interfaces.Serializable;
import tonga.util.logger.Logger;

/***
 * This class is primary IO class. It implements routing for any net package
 * coming to a node.
 * @see ChannelOperator
 */
public class NetIOControl extends DataTransfer
implements Runnable, NetCtlPkgReceiver{
    /**
     * The value of the field "operationCode" in NetCtlTransferObj sent by the
     * server side to close connection; the receiver stops reading.
     */
    public static final int CLOSE_CONNECTION   = 666;
    /**
     * The value of the field "operationCode" in NetCtlTransferObj sent by the
     * client side to close connection; the receiver stops reading and closes its socket.
     */
    public static final int CLOSE_CONNECTION_NOTIFICATION = 667;
    private Socket useSocket = null;
    private boolean socketClosed = false;
    private final Vector netCtlPkgListeners = new Vector(5);
    private ChannelOperator operator = null;

    public NetIOControl(Socket sct) throws IOException {
        super(sct.getInputStream(), sct.getOutputStream());
        useSocket = sct;
        addNetCtlPkgReceiver(this);
    }

    public void registerChannelOperator(ChannelOperator cOp){
        operator = cOp;
    }
    /**
     * Add a NetCtlPkgReceiver to the list of listeners for a new coming
     * NetCtlTransferObj. Access to the list is synchronized.
     * @see NetCtlTransferObj
     * @see NetCtlPkgReceiver
     */
    public void addNetCtlPkgReceiver(NetCtlPkgReceiver receiver){
        synchronized(netCtlPkgListeners){
            netCtlPkgListeners.add(receiver);
        }
    }

    public void checkNetCtlObject(NetCtlTransferObj object){
        if (object.operationCode == CLOSE_CONNECTION){
            socketClosed = true;
        }
        if (object.operationCode == CLOSE_CONNECTION_NOTIFICATION){
            socketClosed = true;
            try{
                useSocket.close();
            } catch(IOException ioe){}
        }
    }
    /**
     * Implementation of the Runnable: read any coming net package, check it's type and
     * redirect it to the appropriate receiver.
     */
    public void run(){
        Thread.currentThread().setPriority(3);
        Logger.debugMessage("NetIOControl Thread: " + Thread.currentThread());
        while(socketClosed == false){
            Object rObject =  null;
            try{
                rObject = readObject();
            } catch(Exception e){
                Logger.reportException(e);
                try{
                    useSocket.close();
                } catch(IOException ioe){}
                return;
            }
            if (rObject == null) continue;
            if (!Serializable.class.isInstance(rObject)) continue;
                if (NetCtlTransferObj.class.isInstance(rObject)){
                    int size = 0;
                    synchronized(netCtlPkgListeners){
                        size = netCtlPkgListeners.size();
                    }
                    for(int i=0; i<size; i++){
                        NetCtlPkgReceiver oRec = null;
                        synchronized(netCtlPkgListeners){
                            oRec = (NetCtlPkgReceiver) netCtlPkgListeners.get(i);
                        }
                        synchronized(oRec){
                            oRec.checkNetCtlObject((NetCtlTransferObj) rObject);
                        }
                    }
                    continue;
                }
                if (ChannelDepended.class.isInstance(rObject)){
                    if (operator == null)
                    Logger.reportException(new Exception("Receive object "+
                      rObject + "with no operator regestred"));
                    else
                        operator.checkChannelData((ChannelDepended) rObject);
                }
        }
    }

    public void closeSocket(boolean serverSide) throws IOException{
        Logger.debugMessage("Sending message to close socket...");
        if (serverSide)
                writeObject(new NetCtlTransferObj(
                    0L, CLOSE_CONNECTION));
        else{
                writeObject(new NetCtlTransferObj(
                    0L, CLOSE_CONNECTION_NOTIFICATION));
                try{
                    useSocket.close();
                } catch(IOException ioe){}
        }
    }
}
