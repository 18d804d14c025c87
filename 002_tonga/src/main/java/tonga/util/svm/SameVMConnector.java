package tonga.util.svm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.net.io.dt.DataTransfer;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.IDGenerator;
import tonga.util.output.interfaces.DataArray;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.svm.interfaces.SVMRespondListener;
import tonga.util.tsync.ThreadsSync;

/** The same VM connector. Simply does processing */
public class SameVMConnector extends SameVM implements OutputDataBufferDumper {
    /** Same VM Connector instance */
    private static SameVMConnector connector = new SameVMConnector();

    /** external VM location */
    private static String svmLocation = null;
    /** external VM classpath */
    private static String svmClassPath = null;

    /** connection port the server socket listens on */
    private static int connPort = 31801;

    /** command array */
    private static String[] cmsArr = null;

    /** environment vars */
    private static String[] envArr = null;

    /** exit flag receiverLoop */
    private static boolean exitReceiver = false;

    /** exit flag processor processObjectLoop */
    private static boolean exitProcessor = false;

    /** Destroy upon exit flag.
     * This can be reset by a closing SVMCtlObject with source code 3. */
    private static boolean destroyUponExit = true;

    /** The pool of output data dumpers */
    private static Hashtable outputDumpers = new Hashtable();

    /** Output reference */
    private static Output outPut = null;

    /** Object status respond processors.
     * Not to deside who needs SVMExecStatus and SVMCtlObjects, this this
     * vector all the SVMRespondListeners are collected. Each of them can
     * check any data alone. The first one which reports the object as
     * processed stops the notification of the rest. */
    private static Vector svmStatusListeners = new Vector();

    /** data transfer link to external process */
    private static DataTransfer dataTransf = null;

    /** sameVM svm instance marker */
    private static SameVM harnessSVM = null;

    /** Incoming objects queue */
    protected static Vector receiveQueue = new Vector();

    /** same VM process */
    private static Process svmProcess = null;

    /** externVMPrsThread. Check for VM process running. */
    private static Thread externVMPrsThread = null;

    /** external VM exit value. */
    private static int externVMExitValue = 0;

    /** Do not allow to create instances */
    protected SameVMConnector() {}

    /** Get connector  */
    public static SameVMConnector getConnector() {
        return connector;
    }

    /** Init connector with default parameters. vmLocation is needed */
    public static SameVMConnector initConnector(String vmLocation) throws Exception {
        if (dataTransf == null) {
            initExternalVM(vmLocation, null, connPort);
        }
        return connector;
    }

    /** Init connector with default port. vmLocation and classPath are needed */
    public static SameVMConnector initConnector(String vmLocation, String classPath) throws Exception {
        if (dataTransf == null) {
            initExternalVM(vmLocation, classPath, connPort);
        }
        return connector;
    }

    /** Init connector. vmLocation, classPath and connPort params are needed */
    public static SameVMConnector initConnector(String vmLocation, String classPath, int connPort) throws Exception {
        if (dataTransf == null) {
            initExternalVM(vmLocation, classPath, connPort);
        }
        return connector;
    }

    /** Init connector. vmLocation, classPath and connPort params are needed.
     * "env" is assigned to subProcess env variables, tongaPolicyFilePath - path
     * to the policy file passed to the external VM. svmJavaOpts -
     * java options used to run external VM */
    public static SameVMConnector initConnector(String vmLocation, String classPath, int connPort, String[] env,
            String tongaPolicyFilePath, String svmJavaOpts)
        throws Exception {
        if (dataTransf == null) {
            initExternalVM(vmLocation, classPath, connPort, env, tongaPolicyFilePath, svmJavaOpts);
        }
        return connector;
    }

    /** Init connector. cmdStringArr and env params are needed */
    public static SameVMConnector initConnector(String[] cmdStringArr, String[] env) throws Exception {
        if (dataTransf == null) {
            initExternalVM(cmdStringArr, env);
        }
        return connector;
    }

    /** Register output */
    public static void registerOutput(long reqId, OutputDataBufferDumper bd) {
        synchronized (outputDumpers) {
            // out and err end separately: the entry stays until the second end of stream
            outputDumpers.put(new Long(reqId), new Object[] {bd, new Integer(1)});
        }
        outPut = (Output) bd;
    }

    /** Submit request. */
    public static SVMExecStatus submitExecRequest(SVMExecRequest req) throws IOException {
        // Do we need SameVM?
        if (dataTransf != null && req.getVMType()) {
            Logger.debugMessage("External VM: " + req.toString());
            // Be sure SVM prs is alive
            try {
                checkSvmPrsAlive();
            } catch (Exception e) {
                throw new IOException(e.toString());
            }
            // Send it
            dataTransf.writeObject(req);
            // Generally, it now returns null
            return null;
        } else {
            Logger.debugMessage("Harness VM: " + req.toString());
            return proceedWithObject(req);
        }
    }

    /** writeObject */
    public void writeObject(Object obj) throws IOException {
        dataTransf.writeObject(obj);
    }

    /** Receiver loop. To be run in the thread. */
    // TODO bad instanceof use
    protected static void runReceiver() {
        Logger.debugMessage("runReceiver: init");
        while (!exitReceiver && dataTransf != null) {
            Logger.debugMessage("Receive object:");
            Object newObject = null;
            try {
                newObject = dataTransf.readObject();
            } catch (Exception e) {
                Logger.reportException(e);
                newObject = new SVMCtlObject(2, 1);
                Logger.debugMessage("Set object: " + newObject);
                dataTransf = null;
            }
            if (SVMCtlObject.class.isInstance(newObject)) {
                if (((SVMCtlObject) newObject).getStatus() == 2) {
                    switch (((SVMCtlObject) newObject).getSource()) {
                        case 3:
                            // The external VM must not be destroyed upon exit
                            destroyUponExit = false;
                            // fall through
                        case 2:
                            // The Notification close request from external
                            // SUT needs to be redirected back
                            Logger.debugMessage(
                                    "runReceiver: got Defs.SVM_CLIENT: closer: redirected");
                            try {
                                connector.writeObject(new SVMCtlObject(2, 1));
                            } catch (IOException ioe) {
                                // Nothing todo
                            }
                            // redirected requests are not queued
                            continue;
                        default:
                            // TODO should notify all created entities that we are closing
                            Logger.debugMessage(
                                    "runReceiver: got Defs.SVM_SERVER: closer: closed flag set");
                            exitReceiver = true;
                         break;
                    } //switch (source)
                } //if status is exit
            } //close entity
            registerReceiveInQueue(newObject);
        }
        Logger.debugMessage("runReceiver: shutdown");
    }

    /** object processor loop processObjectLoop */
    protected static void runObjectProcessor() {
        Logger.debugMessage("runObjectProcessor: init");
        while (!exitProcessor) {
            Object newObject = getFromReceiveQueue();
            Logger.debugMessage("Processiog object: " + newObject);
            if (SVMCtlObject.class.isInstance(newObject) &&
                    ((SVMCtlObject) newObject).getStatus() == 2) {
                // TODO bad instanceof use
                Logger.debugMessage("runObjectProcessor: close event");
                if (dataTransf != null) {
                    dataTransf.close();
                    dataTransf = null;
                }
                if (svmProcess != null && destroyUponExit) {
                    svmProcess.destroy();
                }
                // the link is closed: the end of this process is no failure
                svmProcess = null;
                // close() returns only after the link is down
                synchronized (connector) {
                    exitProcessor = true;
                    try {
                        ThreadsSync.threadWaitInterrupt(connector);
                    } catch (Exception e) {
                        // nothing to do
                    }
                }
                // a new link may already have reset exitProcessor for its own processor
                break;
            } else {
                try {
                    processReceivedObject(newObject);
                } catch (Exception e) {
                    // TODO Something clever
                    Logger.reportException(e);
                }
            }
        }
        Logger.debugMessage("runObjectProcessor: shutdown");
    }

    /** Process reveived object */
    protected static void processReceivedObject(Object obj) throws Exception {
        if (SVMPrintWriter.class.isInstance(obj)) {
            OutputDataBufferDumper outDumper = null;
            synchronized (outputDumpers) {
                if (((DataArray) obj).getItemNumber() == -1) {
                    // if there is only one receiver of the current stream
                    // registered - remove it upon EOS
                    Object[] objArr = (Object[])outputDumpers.
                        remove(new Long(((SVMPrintWriter)obj).getChannelId()));
                    if (((Integer)objArr[1]).intValue() == 0) {
                        outDumper = (OutputDataBufferDumper)objArr[0];
                    } else {
                        // put it back with a decremented receiver counter
                        outDumper = (OutputDataBufferDumper)objArr[0];
                        objArr[1] = new Integer(((Integer)objArr[1]).intValue()-1);
                        outputDumpers.put(new Long(((SVMPrintWriter)obj).getChannelId()), objArr);
                    }
                } else {
                    outDumper = (OutputDataBufferDumper)((Object[])
                        outputDumpers.get(new Long(((SVMPrintWriter)obj).getChannelId())))[0];
                }
            }
            // Could come out of the sync block
            if (outDumper == null){
                return;
            }
            outDumper.writeBytesFromBuffer((DataArray) obj);
            return;
        } else if (SVMExecStatus.class.isInstance(obj)) {
            // TODO this needs to handled equally with NOT VMT case
            SVMExecStatus svmExSt = (SVMExecStatus)obj;
            if (svmExSt.execRes instanceof Exception) {
                Exception exc = (Exception) svmExSt.execRes;
                Throwable ath = null;
                ath = exc;
                if (ath != null) {
                    for (; ath.getCause() != null; ath = ath.getCause());
                }
                if (ath != null) {
                    outPut.printlnToError(ath.toString());
                    StackTraceElement[] stArr = ath.getStackTrace();
                    for (int i = 0; i < stArr.length; i++) {
                        StackTraceElement stEl = stArr[i];
                        outPut.printlnToError(stEl.toString());
                    }
                }
            } // if there is exception
        }
        // Status and control objects go to listeners
        if (SVMExecStatus.class.isInstance(obj) ||
                SVMCtlObject.class.isInstance(obj)
                ) {
            synchronized (svmStatusListeners) {
                for (int i = 0; i < svmStatusListeners.size(); i++) {
                    // 1 means the listener has processed the object
                    if (((SVMRespondListener) svmStatusListeners.get(i)).
                            processObject(obj) == SVMRespondListener.OBJECT_ACCEPTED) {
                        break;
                    }
                }
            }
        }
    }

    /** Register respond listener. This is going to be notified on any object
     * which is given from connector. */
    public static void addRespondListener(SVMRespondListener rl) {
        synchronized (svmStatusListeners) {
            svmStatusListeners.add(rl);
        }
    }

    /** Remove respond listener. Stop notifying any more (incoming objects) to
     * the give SVMRespondListener.*/
    public static void removeRespondListener(SVMRespondListener rl) {
        synchronized (svmStatusListeners) {
            svmStatusListeners.remove(rl);
        }
    }

    /** Register receive (put) in queue */
    protected static void registerReceiveInQueue(Object obj) {
        synchronized (receiveQueue) {
            receiveQueue.add(obj);
        }
        try {
            ThreadsSync.threadWaitInterrupt(receiveQueue);
        } catch (InterruptedException ie) {
            // nothing to do
        }
    }

    /** Wait for receive event and return an object */
    protected static Object getFromReceiveQueue() {
        int size = 0;
        while (size == 0) {
            synchronized (receiveQueue) {
                size = receiveQueue.size();
            }
            if (size == 0) {
                ThreadsSync.startWaiting(receiveQueue);
            }
            Object retObj = null;
            synchronized (receiveQueue) {
                if (receiveQueue.size() == 0) {
                    size = 0;
                    continue;
                }
                retObj = receiveQueue.remove(0);
            }
            return (retObj);
        }
        return null;
    }

    /** Generate SVMPrintWriter */
    @Override
    public PrintWriter genSVMPrintWriter(
                long outputId, long ownerId, long channalId, int outputType) {
        return new SVMPrintWriter(connector, outputId, ownerId, channalId, outputType);
    }

    /** Init external VM */
    protected static void initExternalVM(String vmLocation, String classPath, int connPort)
            throws Exception {
        svmLocation = vmLocation;
        svmClassPath = classPath;
        SameVMConnector.connPort = connPort;
        String[] execArr = new String[] {
            vmLocation, "-classpath",
                    ((classPath == null)?
                        System.getProperty("java.class.path"):
                        classPath),
                    "tonga.util.svm.SameVMExternal",
            new Integer(connPort).toString()};
        initExternalVM(execArr, new String[0]);
    }

    /** Init external VM */
    protected static void initExternalVM(String vmLocation, String classPath,
            int connPort, String[] env, String tongaPolicyFilePath, String svmJavaOpts)
            throws Exception {
        svmLocation = vmLocation;
        svmClassPath = classPath;
        SameVMConnector.connPort = connPort;
        String[] execArr = null;
        if (svmJavaOpts == null) {
            // no java opts
            execArr = new String[] {
                vmLocation, "-classpath",
                        ((classPath == null)?
                            System.getProperty("java.class.path"):
                            classPath),
                "-Djava.security.policy=" + tongaPolicyFilePath,
                "tonga.util.svm.SameVMExternal",
                new Integer(connPort).toString()};
        } else {
            // convert java options to list
            List<String> joptsal = new ArrayList<String>();
            StringTokenizer st = new StringTokenizer(svmJavaOpts, " ");
            while (st.hasMoreTokens()) {
                joptsal.add(st.nextToken());
            }
            List<String> cmdal = new ArrayList<String>();
            cmdal.add(vmLocation);
            cmdal.add("-classpath");
            cmdal.add(((classPath == null)?
                            System.getProperty("java.class.path"):
                            classPath));
            cmdal.add("-Djava.security.policy=" + tongaPolicyFilePath);
            for (String s: joptsal) {
                cmdal.add(s);
            }
            cmdal.add("tonga.util.svm.SameVMExternal");
            cmdal.add(new Integer(connPort).toString());
            execArr = new String[cmdal.size()];
            // convert back
            cmdal.toArray(execArr);
        }
        initExternalVM(execArr, env);
    }

    /** Possible init with arguments. */
    protected static void initExternalVM(String[] execArr, String[] env) throws Exception {
        cmsArr = execArr;
        envArr = env;
        initSameVM(execArr, env);
        if (dataTransf == null) {
            if (svmProcess != null) {
                svmProcess.destroy();
            }
            throw new Exception("Can't initialised sameVM mode.");
        }
        // Start process request receiving
        Thread th = new Thread() {
            public void run() {
                runReceiver();
            }
        };
        th.start();
        // Start processing received commands
        th = new Thread() {
            public void run() {
                runObjectProcessor();
            }
        };
        th.start();
    }

    /** init sub JVM */
    private static void initSameVM(String vmLocation, String classPath) throws Exception {
        String[] execArr = new String[] {
            vmLocation, "-classpath", classPath, "tonga.util.svm.SameVMExternal",
            new Integer(connPort).toString()};
        initSameVM(execArr, new String[0]);
    }

    /** init sub JVM */
    private static void initSameVM(String[] execArr, String[] env) throws Exception {
        if (dataTransf != null) {
            throw new Exception("DataTransfer is not null. Connection is alreay esteblished.");
        }
        // exit receiver processing receiverRun
        exitReceiver = false;
        // exit from processObjectLoop
        exitProcessor = false;
        // Destroy same VM upon exit
        // could be setted to false by close with SVMCtlObject special status
        destroyUponExit = true;
        final ServerSocket[] ssHolder = new ServerSocket[1];
        Thread waitTh = new Thread() {
            public void run() {
                ServerSocket ssocket = null;
                try {
                    ssocket = new ServerSocket(connPort);
                    synchronized (ssHolder) {
                        ssHolder[0] = ssocket;
                    }
                    Socket sct = ssocket.accept();
                    // The sub VM runs on this host; other peers are turned away
                    while (!isLocalAddress(sct.getInetAddress())) {
                        Logger.debugMessage("Refused connection from: " + sct.getInetAddress());
                        try {
                            sct.close();
                        } catch (IOException ioe) {}
                        sct = ssocket.accept();
                    }
                    dataTransf = new DataTransfer(sct.getInputStream(), sct.getOutputStream());
                } catch (IOException ioe) {
                    Logger.reportException("Problem with openning DataTransfer:", ioe);
                }
                try {
                    if (ssocket != null) {
                        ssocket.close();
                    }
                } catch (IOException ioe) {}
            }
        };
        // Just wait for connection from the sub VM
        waitTh.start();
        // Be sure thread is started
        Thread.currentThread().sleep(200);
        try {
            // TODO needs consideration. Try to set ENV vars automatically;
            ArrayOps.printArr(execArr);
            ArrayOps.printArr(env);
            svmProcess = Runtime.getRuntime().exec(execArr, env);
            // Read threads to not allow child prs to hung
            ReadThread outRT = new ReadThread("SameVM OUT:", svmProcess.getInputStream());
            ReadThread errRT = new ReadThread("SameVM ERR:", svmProcess.getErrorStream());
            //defaults to the normal priority
            outRT.start();
            errRT.start();
        } catch (Exception e) {
            Logger.reportException(e);
            if (svmProcess != null) {
                svmProcess.destroy();
            }
            svmProcess = null;
            closeServerSocket(ssHolder);
            throw e;
        }
        try {
            waitTh.join(5*60*1000);
        } catch (InterruptedException ie) {
            // Fine
        }
        if (waitTh.isAlive()) {
            closeServerSocket(ssHolder);
        }
        if (isConnected()) {
            // Start thread which checks if External VM is alive
            final Process prs = svmProcess;
            externVMPrsThread = new Thread() {
                public void run() {
                    try {
                        Thread outputThread = new Thread() {
		                    public void run() {
                                try {
                                    InputStream in = prs.getInputStream();
                                    InputStreamReader inStRd = new InputStreamReader(in);
                                    BufferedReader buffRd = new BufferedReader(inStRd);
                                    if (buffRd.ready()) {
                                        String line = null;
                                        while ((line = buffRd.readLine()) != null) {
                                            Logger.reportError(line);
                                            Logger.debugMessage(line);
                                        }
                                    }
                                } catch (Exception e) {
                                    Logger.reportException(e);
                                }
                            }
                        };
                        outputThread.start();
                        prs.waitFor();
                        Thread.sleep(200);
                        if (outputThread.isAlive()) {
                            outputThread.interrupt();
                            outputThread = null;
                        }
                        externVMExitValue = prs.exitValue();
                        // closed or replaced by the harness when no longer svmProcess
                        boolean closed = svmProcess != prs;
                        if (!closed) {
                            svmProcess = null;
                        }
                        Logger.printlnToOut("Same VM exited with exit code: " + externVMExitValue);
                        if (externVMExitValue > 0 && !closed) {
                            throw new Exception("Same VM Exited with exit code: " + externVMExitValue);
                        }
                    } catch (Exception e) {
                        Logger.reportException(e);
                        Logger.printlnToOut("Exit from the main Tonga process.");
                        System.exit(1);
                    }
                }
            };
            externVMPrsThread.start();
        }
    }

    /** Close the listening socket held for the accept thread */
    private static void closeServerSocket(ServerSocket[] holder) {
        synchronized (holder) {
            try {
                if (holder[0] != null) {
                    holder[0].close();
                }
            } catch (IOException ioe) {}
        }
    }

    /** Check the address belongs to this host */
    private static boolean isLocalAddress(InetAddress addr) {
        if (addr == null) {
            return false;
        }
        if (addr.isLoopbackAddress() || addr.isAnyLocalAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(addr) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    /** is connected  */
    public static boolean isConnected() {
        if (dataTransf == null) {
            return false;
        } else {
            return true;
        }
    }

    /** Check VM process is alive. */
    private static void checkSvmPrsAlive() throws Exception {
        if (externVMPrsThread.isAlive()) {
            return;
        }
        if (dataTransf != null) {
            dataTransf.close();
        }
        dataTransf = null;
        // the old receiver and processor end on the closed link before a new link resets their flags
        synchronized (connector) {
            if (!exitProcessor) {
                ThreadsSync.startWaiting(connector);
            }
        }
        if (cmsArr != null) {
            initExternalVM(cmsArr, envArr);
        } else {
            initExternalVM(svmLocation, svmClassPath, connPort);
        }
        if (!isConnected()) {
            throw new Exception("Can not restart External VM procees");
        }
    }

    /** Close connector
     * Try to do normal close. Send SVMCtlObject */
    public static void close() {
        // TODO on forced exit need destroy all
        try {
            if (dataTransf != null) {
                connector.writeObject(new SVMCtlObject(2, 1));
                synchronized(connector) {
                    if (!exitProcessor) {
                        ThreadsSync.startWaiting(connector);
                    }
                }
            }
        } catch (Exception e) {Logger.reportException(e);}
    }

    /** test */
    public static void constructRequestAndSubmit() {
        String str = null;
        boolean exitVar = false;
        while (!exitVar) {
            System.out.println("\n\n> ");
            str = readStr();
            System.out.println("Cmd: \"" + str + "\"");
            if (str.equals("exit")) {
                exitVar = true;
                continue;
            }
            if (str.equals("new")) {
                String clName = null;
                String mtName = null;
                boolean stat;
                Vector param = null;
                int num = 0;
                boolean paramExit = false;

                System.out.print("Class name: ");
                clName = readStr();

                System.out.print("Method name: ");
                mtName = readStr();

                System.out.print("is static: ");
                stat = readStr().equals("true");

                param = new Vector();
                System.out.print("param " + num++ + ": ");
                str = readStr();
                while (!paramExit) {
                    if (str.equals("nopar")) {
                        paramExit = true;
                        continue;
                    }

                    param.add(str);
                    System.out.print("param " + num++ + ": ");
                    str = readStr();
                }
                long obj = 0;
                long id = 0;
                id = IDGenerator.generateID();
                System.out.println("component with id: " + id);

                try {
                    getConnector().submitExecRequest(
                            new SVMExecRequest(1, "", clName, mtName, stat,
                                param, obj, 0L, 0L, id));
                    // Wait for the SVM response
                    while (true) {
                        Object obj1 = getFromReceiveQueue();
                        // TODO somethimg clever here
                        Logger.debugMessage("Got from SVM: " + obj1.toString());
                        if (SVMExecStatus.class.isInstance(obj1) &&
                                id == ((SVMExecStatus)obj1).requestId) {
                            if (((SVMExecStatus)obj1).execResCode != 2) {
                                System.out.println("component prep: " + id + " prep error code: " +
                                        ((SVMExecStatus)obj1).execResCode + " prep error: " +
                                        ((SVMExecStatus)obj1).execRes);
                                break;
                            }
                            System.out.println("component " + id + " is ready");
                            getConnector().submitExecRequest(
                                    new SVMExecRequest(4, id, 0L, true));
                        }
                        // Do we handle also error?
                        if (SVMPrintWriter.class.isInstance(obj1)) {
                            // TODO here is the place when we get error output
                            // so we need to notify user as well.
                            ((SVMPrintWriter)obj1).dumpData(getConnector());
                        }
                    }
                } catch (Exception e) {Logger.reportException(e);}} 
        } // while(!exitVar)
    }

    /** Dump buffer to declared output */
    @Override
    public int writeBytesFromBuffer(DataArray da) throws IOException {
        try {
            processReceivedObject(da);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        if (da.getItemNumber() == -1) {
            Logger.debugMessage("Done with output: " + da);
        }
        return 0;
    }

    /** killSVMProcess*/
    public static void killSVMProcess() {
        if (svmProcess != null) {
            svmProcess.destroy();
        }
    }

    /** readStr */
    public static String readStr() {
        try {
            byte[] inArr = new byte[256];
            int res = System.in.read(inArr, 0, 256);
            if (res < 1) {
                return null;
            }
            return new String(inArr, 0, res - 1);
        } catch (IOException e) {
            return null;
        }
    }

    /** another test */
    public static void main(String argv[]) {
        String[] execArr = { "/export/SQE/jdk1.4.1/solaris-sparc/bin/java",
                "-cp",
                "/net/buildhost.example/u0/tools/ws/dtonga/others/tonga-2.0-junit/classes",
                "tonga.util.svm.SameVMExternal"};

        try {
            SameVMConnector.initConnector(execArr, new String[] {"DISPLAY=displayhost.example:0", 
                "HOME=/home/user", 
                "LANG=C"});
        } catch (Exception e) {
            Logger.reportException(e);
            System.exit(1);
        }
        SameVMConnector.constructRequestAndSubmit();
        try {
            SameVMConnector.getConnector().writeObject(new SVMCtlObject(2));
        } catch (Exception e) {
            Logger.reportException(e);
        }
    } //main
}
