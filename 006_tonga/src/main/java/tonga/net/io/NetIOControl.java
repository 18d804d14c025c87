/*
 * Runs the receive loop for one socket on top of DataTransfer, which reads and writes objects over
 * the socket's streams. run reads objects until socketClosed is set. Each NetCtlTransferObj goes
 * to every registered NetCtlPkgReceiver, with this instance first because the constructor
 * registers it. Each tonga-serializable ChannelDepended object goes to the registered
 * ChannelOperator. The two close codes pass between the peers through closeSocket and
 * checkNetCtlObject, and a ChannelOperator should be registered before run starts, or channel
 * objects are logged and dropped.
 */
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

public class NetIOControl extends DataTransfer implements Runnable, NetCtlPkgReceiver {
	
	/**
	 * Sent by closeSocket(true); on receipt checkNetCtlObject only stops the read loop and leaves
	 * the socket open.
	 */
	public static final int CLOSE_CONNECTION = 666;
	/**
	 * Sent by closeSocket(false), which closes its own socket after sending; on receipt the loop
	 * stops and the local socket is closed as well.
	 */
	public static final int CLOSE_CONNECTION_NOTIFICATION = 667;
	
	private Socket useSocket = null;
	
	private boolean socketClosed = false;
	private Vector netCtlPkgListeners = null;
	// receives all channel dependent objects read by this NetIO Control
	private ChannelOperator operator = null;
	
	public NetIOControl(Socket sct) throws IOException{
	    // default use tonga.net.io object IO
	    super(sct.getInputStream(), sct.getOutputStream());
		useSocket = sct;
		addNetCtlPkgReceiver(this);
	}
	
	public void registerChannelOperator(ChannelOperator cOp){
		operator = cOp;
	}
	
	public void addNetCtlPkgReceiver(NetCtlPkgReceiver receiver){
		// The constructor's own call creates the list, so later callers find it non-null; adds
		// hold the list's monitor because run reads it on another thread.
		if(netCtlPkgListeners == null)
			netCtlPkgListeners = new Vector(5);
		synchronized(netCtlPkgListeners){
			netCtlPkgListeners.add(receiver);
		}
	}
	
	public void checkNetCtlObject(NetCtlTransferObj object){
		if((object.operationCode == CLOSE_CONNECTION)){
			socketClosed = true;
		}
		
		if((object.operationCode == CLOSE_CONNECTION_NOTIFICATION)){
			socketClosed = true;
			try{
				useSocket.close();
			}
			catch(IOException ioe){
			}
		}
	}
	
	/**
	 * Ends when socketClosed is found set before a read, or when a read throws, in which case the
	 * socket is closed and the thread returns.
	 */
	public void run(){
		// Priority 3 is below Thread.NORM_PRIORITY (5).
		Thread.currentThread().setPriority(3);
		Logger.debugMessage("NetIOControl Thread: "+Thread.currentThread());
		while(!socketClosed){
			Object rObject = null;
			try{
				rObject = readObject();
			}
			catch(Exception e){
				Logger.reportException(e);
				try{
					useSocket.close();
				}
				catch(IOException ioe){
				}
				return;
			}
			
			// Null results and objects that are only java.io.Serializable fail this test and are
			// skipped without notice.
			if(rObject != null && Serializable.class.isInstance(rObject)){
				// has NetIO methods
				if(NetCtlTransferObj.class.isInstance(rObject)){
					// is NetCtlTransferObj
					int size = 0;
					synchronized(netCtlPkgListeners){
						// The size is taken once, so a receiver added during this dispatch is not
						// called for the current object.
						size = netCtlPkgListeners.size();
					}
					for(int i = 0; i < size; ++i){
						NetCtlPkgReceiver oRec = null;
						// the list lock is released before the receiver is called
						synchronized(netCtlPkgListeners){
							oRec = (NetCtlPkgReceiver)netCtlPkgListeners.get(i);
						}
						// Each receiver runs under its own monitor; a close code seen by this
						// instance only stops the loop at the next check, so later receivers still
						// get the object.
						synchronized(oRec){
							oRec.checkNetCtlObject((NetCtlTransferObj)rObject);
						}
					}
					continue;
				}
				else if(ChannelDepended.class.isInstance(rObject)){
					// is class ChannelDepended
					// channel received package
					if(operator == null){
						Logger.reportException(new Exception("Receive object "+rObject+ "with no operator regestred"));
						continue;
					}
					
					operator.checkChannelData((ChannelDepended)rObject);
					
				}
			}
		}
		
	}
	
	/**
	 * With serverSide true only CLOSE_CONNECTION is sent and the socket stays open; with false
	 * CLOSE_CONNECTION_NOTIFICATION is sent, then the local socket is closed and close failures
	 * are ignored.
	 */
	public void closeSocket(boolean serverSide) throws IOException{
		Logger.debugMessage("Sending message to close socket...");
		if(serverSide){
			writeObject(new NetCtlTransferObj(0, CLOSE_CONNECTION));
		}
		else{
			writeObject(new NetCtlTransferObj(0, CLOSE_CONNECTION_NOTIFICATION));
			try{
				useSocket.close();
			}
			catch(IOException ioe){
			}
		}
	}
}
