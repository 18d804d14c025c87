/*
 * Runs as a helper process that connects back to a controlling process over a localhost socket and
 * runs the requests it receives. Three threads share static state. The receiver reads objects from
 * the DataTransfer into receiveQueue. The run thread takes them off, runs each SVMExecRequest
 * through SameVM and puts the returned status on sendQueue. The sender writes sendQueue entries
 * back over the same connection. A control object with status 2 stops each stage in turn: the
 * receiver, then run, whose own status-2 reply makes the sender close the connection.
 */
package tonga.util.svm;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import tonga.net.io.dt.DataTransfer;
import tonga.util.logger.Logger;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.svm.interfaces.SVMEventReciever;
import tonga.util.tsync.ThreadsSync;

public class SameVMExternal extends SameVM implements Runnable, OutputDataBufferDumper {
    /**
     * Singleton created by the first initSameVM call; later calls return it unchanged, even when
     * given a different port.
     */
    private static SameVMExternal svmObject = null;
    /**
     * Exit status for receiver
     */
    private static boolean exitReceiver = false;
    /**
     * Exit status for sender
     */
    private static boolean exitSender = false;
    /**
     * Data transfer object represents connection to main SVM process.
     */
    private static DataTransfer dataTransf = null;
    /**
     * Queue of objects to be sent by sender
     */
    private static Vector sendQueue = new Vector();
    /**
     * Queue of objects recieved by reciever
     */
    protected static Vector receiveQueue = new Vector();
    /**
     * Lock guarding writes to the data transfer
     */
    private static Boolean sendSyncObject = new Boolean(true);
    private static Hashtable execQueue = new Hashtable();
    /**
     * Told event 2 once the sender has closed the connection; being static, one receiver is shared
     * by all instances.
     */
    private static SVMEventReciever eventReciever = null;
    
    /**
     * Leaves dataTransf null, so close skips sending its control object.
     */
    protected SameVMExternal() {
    }
    
    private SameVMExternal(int connPort) throws Exception {
        // Connects to the given port on localhost; a failed connection propagates so main can exit
        // with status 1.
        Socket sct = new Socket("localhost", connPort);
        dataTransf = new DataTransfer(sct.getInputStream(), sct.getOutputStream());
    }

    public static SameVMExternal getSameVM() {
        return svmObject;
    }
    
    public static SameVMExternal initSameVM() {
        if (svmObject == null)
            svmObject = new SameVMExternal();
        return svmObject;
    }
    
    public static SameVMExternal initSameVM(int connPort) throws Exception {
        if (svmObject == null)
            svmObject = new SameVMExternal(connPort);
        return svmObject;
    }
    
    public static void setSendQueue(Vector vec) {
        sendQueue = vec;
    }
    
    public static void runReceiver() {
        while (!exitReceiver) {
            Object rdObj = null;
            try {
                rdObj = dataTransf.readObject();
            } catch (Exception e) {
                Logger.reportException(e);

                // On a read failure a null is queued as a wake-up marker: proceedWithObject
                // accepts null, and with exitReceiver set and the queue drained, run's loop ends
                // instead of waiting forever.
                exitReceiver = true;
                registerInQueue(null, receiveQueue);
                continue;
            }
            
            if (SVMCtlObject.class.isInstance(rdObj) && 
                ((SVMCtlObject) rdObj).getStatus() == 2) {
                // The status-2 object is still queued below, so the run thread also sees it and
                // stops.
                exitReceiver = true;
            }
            
            registerInQueue(rdObj, receiveQueue);
        }
    }
    
    /**
     * Keeps sending while the queue is non-empty even after exitSender is set, so replies queued
     * before shutdown still go out, and stops once a status-2 control object has been sent.
     * Closing the transfer then reports event 2 to the registered receiver.
     */
    public static void runSender() {
        try {
            while (sendQueue.size() > 0 || !exitSender) {
                Object sndObj = getFromQueue(sendQueue);
                // Goes through the singleton's writeObject, so these writes share sendSyncObject
                // with close and the output dumper; initSameVM must have run before the sender
                // starts.
                svmObject.writeObject(sndObj);
                if (SVMCtlObject.class.isInstance(sndObj) &&
                    ((SVMCtlObject) sndObj).getStatus() == 2)
                    break;
            }
        } catch (IOException ioe) {
            Logger.reportException(ioe);
        }
        
        dataTransf.close();
        
        if (eventReciever != null)
            eventReciever.eventRecieved(2);
    }
    
    public static void registerForSend(Object obj) {
        registerInQueue(obj, sendQueue);
    }
    
    /**
     * Adds under the queue's lock, then calls ThreadsSync on the same queue object that
     * getFromQueue waits on; an InterruptedException there is ignored because the object is
     * already queued.
     */
    protected static void registerInQueue(Object obj, Vector queue) {
        Logger.debugMessage("registerInQueue: "+queue+" : object: "+obj);
        synchronized (queue) {
            queue.add(obj);
        }

        try {
            ThreadsSync.threadWaitInterrupt(queue);
        } catch (InterruptedException ie) {}
    }
    
    /**
     * Blocks until the queue has an entry and removes the oldest, giving FIFO order; the size is
     * checked again after each wait, so waking with nothing queued just waits again.
     */
    protected static Object getFromQueue(Vector queue) {
        int size = 0;
        
        while (size == 0) {
            synchronized (queue) {
                size = queue.size();
            }
            
            if (size == 0)
                ThreadsSync.startWaiting(queue);
        }

        Object retObj = null;
        synchronized (queue) {
            retObj = queue.remove(0);
        }

        return retObj;
    }

    public void run() {
        boolean execOK = true;
        
        // Keeps draining objects already received after exitReceiver is set, and stops early once
        // proceedWithObject reports a status-2 control object.
        while (execOK && (receiveQueue.size() > 0 || !exitReceiver))
            execOK = proceedWithObject(getFromQueue(receiveQueue));

        // This status-2 reply is what makes runSender break out and close the connection.
        registerInQueue(new SVMCtlObject(2, 1), sendQueue);

        // exitSender is set while holding this, the monitor that close waits on when waitCompetion
        // is true.
        synchronized (this) {
            exitSender = true;
            
            try {
                ThreadsSync.threadWaitInterrupt(this);
            } catch (Exception e) {}
        }
        
        Logger.debugMessage("Done with SamveVM: "+this);
    }
    
    /**
     * Returns false only for a control object with status 2; exec replies go onto sendQueue
     * instead of being written directly, so they leave in queue order.
     */
    protected static boolean proceedWithObject(Object newObject) {
        if (newObject == null)
            return true;
        
        Logger.debugMessage("Have object : "+newObject);

        if (SVMExecRequest.class.isInstance(newObject)) {
            SVMExecStatus prepStat = SameVM.proceedWithObject((SVMExecRequest) newObject);
            
            registerInQueue(prepStat, sendQueue);
        } else if (SVMCtlObject.class.isInstance(newObject)) {
            if (((SVMCtlObject) newObject).svmStatus == 2)
                return false;
        }
        return true;
    }

    /**
     * An item number of -1 marks the end of an output and is only logged; the array is still sent
     * like any other object, and the result is always 0.
     */
    public int writeBytesFromBuffer(DataArray da) throws IOException { 
        if (da.getItemNumber() == -1)
            Logger.debugMessage("Done with output: "+da);

        writeObject(da);
       
        return 0;
    }
    
    public void writeObject(Object obj) throws IOException {
        Logger.debugMessage("Writing object: "+obj);

        // Serializes writes to the shared DataTransfer, which come from the sender thread, close
        // and output dumpers.
        synchronized (sendSyncObject) {
            Logger.debugMessage("Writing object(in synchronized): "+obj);
            
            dataTransf.writeObject(obj);
        }

        Logger.debugMessage("Done with writing: "+obj);

    }

    public PrintWriter genSVMPrintWriter(long outputId, long ownerId, long channalId, int outputType) {
        // The writer is bound to the singleton rather than to this instance.
        return new SVMPrintWriter(getSameVM(), outputId, ownerId, channalId, outputType);
    }

    /**
     * Sends a status-2 control object directly, with second value 2 when destroySvm is true and 3
     * otherwise; with waitCompetion it then waits on this unless run has already set exitSender.
     */
    public void close(boolean destroySvm, boolean waitCompetion) {
        try {
            if (dataTransf != null)
                writeObject(new SVMCtlObject(2, destroySvm ? 2 : 3));

            if (waitCompetion)
                synchronized (this) {
                    if (!exitSender)
                        ThreadsSync.startWaiting(this);
                }
        } catch (Exception e) {
            Logger.reportException(e);
        }
    }
    
    public void registerEventReciever(SVMEventReciever eventReciever) {
        SameVMExternal.eventReciever = eventReciever;
    }    
    
    public static void main(String[] argv) {
        // Default port when no argument is given; a non-numeric argument exits with status 2.
        int port = 31801;

        if (argv.length > 0)
            try {
                port = Integer.parseInt(argv[0]);
            } catch (NumberFormatException nfe) {
                Logger.reportException(nfe);
                System.exit(2);
            }
        
        SameVMExternal svm = null;
        
        try {
            svm = initSameVM(port);
        } catch (Exception e) {
            Logger.reportException(e);
            System.exit(1);
        }
            
        // Started before the receiver and sender; it blocks in getFromQueue until the receiver
        // queues something.
        Thread svmThread = new Thread(svm, "SameVM main thread.");
        
        svmThread.start();

        Thread rth = new Thread() {
                public void run() {
                    SameVMExternal.runReceiver();
                }
            };
        
        Thread sth = new Thread() {
                public void run() {
                    SameVMExternal.runSender();
                }
            };
        
        rth.start();
        sth.start();
    }
}
