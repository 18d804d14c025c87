/*
 * Bridges a SameVM to a peer over a socket on localhost, using a singleton and static queues
 * shared by three threads. runReceiver reads objects into receiveQueue. run takes them, hands exec
 * requests to SameVM.proceedWithObject and queues each resulting status on sendQueue. runSender
 * writes sendQueue out through writeObject. An SVMCtlObject with status 2 ends every loop:
 * receiving one stops the receiver and run, and run then queues its own status-2 object so the
 * sender writes it and stops. initSameVM(port) must come before the receiver and sender start,
 * because both use dataTransf and svmObject.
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
     * Single shared instance, set by the first initSameVM call and returned by getSameVM; it is
     * null before that.
     */
    private static SameVMExternal svmObject = null;
    /**
     * Set by runReceiver on a read failure or on an incoming status-2 control object; run keeps
     * draining receiveQueue after it is set.
     */
    private static boolean exitReceiver = false;
    /**
     * Set by run, under the lock on the instance, once it has queued the final control object;
     * runSender still empties sendQueue before honouring it.
     */
    private static boolean exitSender = false;
    private static DataTransfer dataTransf = null;
    private static Vector sendQueue = new Vector();
    protected static Vector receiveQueue = new Vector();
    /**
     * Lock for writeObject, so the sender thread and direct callers such as writeBytesFromBuffer
     * or close never interleave writes on dataTransf.
     */
    private static Boolean sendSyncObject = new Boolean(true);
    private static Hashtable execQueue = new Hashtable();
    private static SVMEventReciever eventReciever = null;

    protected SameVMExternal() {
    }

    /**
     * Opens a socket to localhost on connPort; a connection failure propagates out of initSameVM.
     */
    private SameVMExternal(int connPort) throws Exception {
        Socket socket = new Socket("localhost", connPort);
        dataTransf = new DataTransfer(socket.getInputStream(), socket.getOutputStream());
    }

    public static SameVMExternal getSameVM() {
        return svmObject;
    }
    /**
     * The first call of either overload creates the singleton, and later calls return it
     * unchanged, ignoring any port. The no-argument form leaves dataTransf null.
     */
    public static SameVMExternal initSameVM() {
        if (svmObject == null) {
            svmObject = new SameVMExternal();
        }

        return svmObject;
    }

    public static SameVMExternal initSameVM(int connPort) throws Exception {
        if (svmObject == null) {
            svmObject = new SameVMExternal(connPort);
        }

        return svmObject;
    }

    public static void setSendQueue(Vector vec) {
        sendQueue = vec;
    }

    /**
     * Runs until a read fails or a status-2 control object arrives; that object is still queued,
     * so run sees it and stops too.
     */
    public static void runReceiver() {
        while (!exitReceiver) {
            Object rdObj = null;
            try {
                rdObj = dataTransf.readObject();
            } catch (Exception e) {
                Logger.reportException(e);
                exitReceiver = true;
                // A failed read queues a synthetic status-2 control object so run ends as if the
                // peer had asked to stop; continue then leaves the loop because exitReceiver is
                // now true.
                registerInQueue(new SVMCtlObject(2, 1), receiveQueue);
                continue;
            }
            if (SVMCtlObject.class.isInstance(rdObj) && ((SVMCtlObject)rdObj).getStatus() == 2) {
                exitReceiver = true;
            }

            registerInQueue(rdObj, receiveQueue);
        }
    }

    /**
     * Writes queued objects in order, blocking in getFromQueue while the queue is empty. After the
     * status-2 control object is written, or after an IOException, it closes the connection and
     * reports event 2 to any registered receiver.
     */
    public static void runSender() {
        try {
            while (sendQueue.size() > 0 || !exitSender) {
                Object sendObj = getFromQueue(sendQueue);
                svmObject.writeObject(sendObj);
                if (SVMCtlObject.class.isInstance(sendObj) && ((SVMCtlObject)sendObj).getStatus() == 2) {
                    break;
                }
            }
        } catch (IOException ioe) {
            Logger.reportException(ioe);
        }
        dataTransf.close();
        if (eventReciever != null) {
            eventReciever.eventRecieved(2);
        }
    }

    public static void registerForSend(Object obj) {
        registerInQueue(obj, sendQueue);
    }

    /**
     * Adds under the queue's own lock, then calls ThreadsSync.threadWaitInterrupt on the same
     * object that getFromQueue passes to ThreadsSync.startWaiting; an InterruptedException there
     * is ignored.
     */
    protected static void registerInQueue(Object obj, Vector queue) {
        Logger.debugMessage("registerInQueue: " + queue + " : object: " + obj);
        synchronized(queue) {
            queue.add(obj);
        }
        try {
            ThreadsSync.threadWaitInterrupt(queue);
        } catch (InterruptedException ie) {}
    }

    /**
     * Rechecks the size after each wait and then removes the oldest entry, so both queues are
     * first-in first-out.
     */
    protected static Object getFromQueue(Vector queue) {
        int size = 0;

        while (size == 0) {
            synchronized (queue) {
                size = queue.size();
            }
            if (size == 0) {
                ThreadsSync.startWaiting(queue);
            }
        }

        Object retObj = null;
        synchronized (queue) {
            retObj = queue.remove(0);
        }

        return retObj;
    }

    /**
     * Processes received objects until one says stop, or until the receiver has exited and
     * receiveQueue is empty, then queues a status-2 control object for the sender.
     */
    public void run() {
        boolean execOK = true;

        while (execOK && (receiveQueue.size() > 0 || !exitReceiver)) {
            execOK = proceedWithObject(getFromQueue(receiveQueue));
        }

        registerInQueue(new SVMCtlObject(2, 1), sendQueue);

        // wait for sender to send it...
        synchronized (this) {
            // exitSender is set inside the lock on this, which close also holds while it checks
            // the flag before calling ThreadsSync.startWaiting(this).
            exitSender = true;
            try {
                ThreadsSync.threadWaitInterrupt(this);
            } catch (Exception e) {
            }
        }
        Logger.debugMessage("Done with SamveVM: " + this);
    }

    /**
     * Returns false only for a status-2 control object; null and any other type are skipped with
     * true. An exec request is run by SameVM, and its status is queued for sending.
     */
    protected static boolean proceedWithObject(Object newObject) {
        if (newObject == null) return true;

        Logger.debugMessage("Have object : " + newObject);
        if (SVMExecRequest.class.isInstance(newObject)) {
            SVMExecStatus prepStat = SameVM.proceedWithObject((SVMExecRequest)newObject);

            registerInQueue(prepStat, sendQueue);
        } else if (SVMCtlObject.class.isInstance(newObject) && ((SVMCtlObject)newObject).svmStatus == 2) {
            return false;
        }
        return true;
    }

    /**
     * An item number of -1 is only logged as the end of output; the array is written like any
     * other object, and the result is always 0.
     */
    public int writeBytesFromBuffer(DataArray da) throws IOException {
        if (da.getItemNumber() == -1) {
            Logger.debugMessage("Done with output: " + da);
        }
        writeObject(da);
        return 0;
    }

    public void writeObject(Object obj) throws IOException {
        Logger.debugMessage("Writing object: " + obj);
        synchronized(sendSyncObject) {
            Logger.debugMessage("Writing object(in synchronized): " + obj);
            dataTransf.writeObject(obj);
        }
        Logger.debugMessage("Done with writing: " + obj);
    }

    public PrintWriter genSVMPrintWriter(long outputId, long ownerId, long channalId, int outputType) {
        return new SVMPrintWriter(getSameVM(), outputId, ownerId, channalId, outputType);
    }

    /**
     * Writes the status-2 control object directly rather than through sendQueue, with 2 as the
     * second value when destroySvm is set and 3 otherwise. With waitCompetion it waits on this
     * only while exitSender is still false; any exception is logged, not thrown.
     */
    public void close(boolean destroySvm, boolean waitCompetion) {
        try {
            if (dataTransf != null) {
                writeObject(new SVMCtlObject(2, destroySvm ? 2 : 3));
            }
            if (waitCompetion) {
                synchronized (this) {
                    if (!exitSender) {
                        ThreadsSync.startWaiting(this);
                    }
                }
            }
        } catch (Exception e) {
            Logger.reportException(e);
        }
    }

    public void registerEventReciever(SVMEventReciever eventReciever) {
        SameVMExternal.eventReciever = eventReciever;
    }

    /**
     * Exit code 2 means the port argument was not a number, and 1 that the connection failed; with
     * no argument, port 31801 is used. The processing thread starts before the receiver and sender
     * threads.
     */
    public static void main(String[] argv) {
        int port = 31801;

        if (argv.length > 0) {
            try {
                port = Integer.parseInt(argv[0]);
            } catch (NumberFormatException nfe) {
                Logger.reportException(nfe);
                System.exit(2);
            }
        }

        SameVMExternal svm = null;
        try {
            svm = SameVMExternal.initSameVM(port);
        } catch (Exception e) {
            Logger.reportException(e);
            System.exit(1);
        }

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
