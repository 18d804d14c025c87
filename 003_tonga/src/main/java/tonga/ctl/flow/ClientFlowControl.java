/*
 * Runs the client side of a session. startRun checks -workdir and -inifile, prepares tonga.output
 * and, unless -console is given, sends logging to files named after the host. It then runs the
 * client ini level on a thread, and only if its "?" status is 0 does it connect to the server and
 * wait. The single instance listens for new service providers and attaches itself to each one as
 * control-packet receiver and channel listener. Opening a channel builds a per-channel executor
 * that is kept in a shared static table and run on its own thread, and closing the channel removes
 * and discontinues that executor. Channel setup reads the initControl that startRun assigns.
 */
package tonga.ctl.flow;

import external.interfaces.AgentLauncher;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;

import tonga.ctl.lvl.InitLevelControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceProviderManager;
import tonga.ctl.srv.interfaces.ChannelListener;
import tonga.ctl.srv.interfaces.NewServiceProviderListener;
import tonga.net.conn.ConnectionControlUnit;
import tonga.net.conn.MakingConnectionExeption;
import tonga.net.conn.interfaces.ConnectionMaker;
import tonga.net.io.NetIOControl;
import tonga.net.io.NetCtlTransferObj;
import tonga.net.io.interfaces.NetCtlPkgReceiver;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.svm.SameVMConnector;
import tonga.util.tsync.ThreadsSync;

/** This class provides support to manage the flow of the client site
 *
 */

public class ClientFlowControl extends FlowControl implements ChannelListener,
						  NetCtlPkgReceiver,
						  NewServiceProviderListener
{

    /**
     * Single instance, assigned by the private constructor itself rather than by the factory
     * method.
     */
    private static ClientFlowControl flowCtl = null;
    /**
     * Maps a Long channel id to the ObjectExecutor serving that channel; the table is created
     * lazily on the first add and is volatile so unlocked null checks see the assigned table.
     */
    private static volatile Hashtable objectExecutors = null;

    private ClientFlowControl()
    {
	super();
	flowCtl = this;
    }

    /**
     * The result of new is discarded because the constructor stores itself in flowCtl.
     */
    public static ClientFlowControl getClientFlowControl()
    {
	if (flowCtl == null)
	    new ClientFlowControl();
	return(flowCtl);
    }

    /**
     * Agent launchers are ignored on the client side.
     */
    public void addAgentLauncher(AgentLauncher al) { }


    /** Makes connection to the server site. The <code>ccu</code> read connection description from
     * parameters.
     * @param params are <PRE>[-host host] [-port port] [-waitforserver timeout]</PRE>
     */
    public static void makeConnection(Hashtable params) throws MakingConnectionExeption
    {
	int port = ConnectionMaker.DEFAULT_PORT;
	int timeout = -1;
	String host = ServerFlowControl.
	    checkIfString(params.get("-host"),
			  "parameter -host should have a value");
	String portStr = ServerFlowControl.
	    checkIfString(params.get("-port"),
			  "parameter -port should have a value");
	String timeoutStr = ServerFlowControl.
	    checkIfString(params.get("-waitforserver"),
			  "parameter -waitforserver should have a value");

	ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();

	// A missing -host falls back to localhost, and an unparsable -port or -waitforserver silently
	// keeps its default.
	if (host == null) host = "localhost";
	if (portStr != null)
	    {
		try
		    {
			port = Integer.parseInt(portStr);
		    } catch (NumberFormatException ne) { }
	    }

	if (timeoutStr != null)
	    {
		try
		    {
			timeout = Integer.parseInt(timeoutStr);
		    } catch (NumberFormatException ne) { }
	    }
	// A timeout of -1 selects the call without a timeout; otherwise seconds become milliseconds,
	// so -waitforserver 30 passes 30000.
	if (timeout == -1)
	    ccu.makeActiveConnection(host, port);
	else
	    ccu.makeActiveConnection(host, port, timeout * 1000);
    }

    protected void addObjectExcutor(ObjectExecutor _oe, long channelId)
    {
	// Locking on the class stops two first callers from each creating a table and losing one set
	// of entries.
	synchronized(ClientFlowControl.class)
	    {
		if (objectExecutors == null)
		    objectExecutors = new Hashtable();
	    }
	synchronized(objectExecutors)
	    {
		objectExecutors.put(Long.valueOf(channelId), _oe);
	    }
    }

    protected ObjectExecutor getObjectExecutor(long channelId)
    {
	// Before any channel has opened the table does not exist, so lookups and removals return null.
	if (objectExecutors == null)
	    return(null);
	synchronized(objectExecutors)
	    {
		return((ObjectExecutor) objectExecutors.get(Long.valueOf(channelId)));
	    }
    }

    public ObjectExecutor removeObjectExecutor(long channelId)
    {
	if (objectExecutors == null)
	    return(null);
	synchronized(objectExecutors)
	    {
		return ((ObjectExecutor) objectExecutors.remove(Long.valueOf(channelId)));
	    }
    }



    public void checkNetCtlObject(NetCtlTransferObj object)
    {
	// operation code 666 ends the client run
	if (object.operationCode == NetIOControl.CLOSE_CONNECTION)
	    {
		// Besides closing the same-VM connector, this interrupts threads waiting on this instance,
		// which is the object startRun waits on after connecting.
		SameVMConnector.close();
		try {
		    ThreadsSync.threadWaitInterrupt(this);
		} catch (InterruptedException ie) { }
	    }
    }

    /**
     * Each new provider gets this as its control-packet receiver when it has a net control, and
     * always as its channel listener; the return value is always 1.
     */
    public int haveNewServiceProvider(ServiceProvider sp)
    {
	if (sp.getNetControl() != null)
	    sp.getNetControl().addNetCtlPkgReceiver(this);
	sp.addChannelListener(this);
	return(1);
    }

    public void notifyChannelListener(ServiceProvider sp, long channelId, int chOper)
    {
	// 41: channel opened, 42: channel closed
	if (chOper == 41)
	    {
		try {
		    // Each channel gets its own environment derived from the ini-level environment, plus
		    // its own output and executor.
		    EnvTable env = sp.createAssociatedEnv(initControl.getEnvTable(),
							  channelId);
		    Output output = sp.createAssociatedOutput(null, channelId);
		    ObjectExecutor oe = sp.createAssociatedObjExecutor(env, output, channelId);
		    addObjectExcutor(oe, channelId);

		    // The executor is assumed to be Runnable and serves the channel on its own thread; any
		    // failure in setup is only logged.
		    Thread th = new Thread((Runnable) oe);
		    th.start();
		} catch (Exception e)
		    { Logger.reportException(e); }
	    }

	if (chOper == 42)
	    {
		Logger.debugMessage("Closing channel: " + channelId);
		// The executor is removed before it is discontinued so that later lookups cannot find it,
		// and the channel is closed even when no executor was registered.
		ObjectExecutor objExec = removeObjectExecutor(channelId);
		Logger.debugMessage("Discont exec: " + objExec);
		if (objExec != null)
		    objExec.discontinueExecution();
		if (sp != null)
		    sp.closeChannel(channelId, true);
	    }
    }


    /** Starts the process from the client site. The paramerters is:
     * <UL>
     * <LI> -workdir work_directory where <code>tonga.output/</code> will be stored.
     * <LI> -inifile ini_file to be interperted.
     * </UL>
     */
    public void startRun(Hashtable params, String identStr) throws Exception
    {
	String workDir = ServerFlowControl.
	    checkIfString(params.get("-workdir"),
			  "parameter -workdir should have a value");
	String initFile = ServerFlowControl.
	    checkIfString(params.get("-inifile"),
			  "parameter -inifile should have a value");

        if (workDir == null || initFile == null)
        {
            throw new Exception("One of the parameters is not defined: " +
                                "-workdir, -inifile: (" + workDir + " : " +
                                initFile + ")");
        }

	// Only the last path element is created here.
	File wDir = new File(workDir);
	if (!wDir.exists())
	    wDir.mkdir();

	Logger.printlnToOut(identStr);
	Logger.setTimeZone(ArrayOps.objectToStr(params.get("-localTZ")));
	Logger.printlnToOut("CLIENT STARTED: " + (new Date()).toString());
	try {
	    Logger.printToOut("Loading harness modules... ");
	    ObjectNameTable.updateNameTable(getClass().
					    getClassLoader().
					    getResourceAsStream("tonga/lib/lib.nt"));
	    Logger.printlnToOut("Done");
	} catch (Exception e)
	    {
		Logger.reportException(e);
		Logger.printlnToOut("Filed.");
	    }

	// If the local host cannot be resolved the name stays null; for workdir /w on host h.x the
	// prefix is /w/tonga.output/tonga.init.h.x, and .out and .err are appended to it.
	String networkName = null;
	try {
	    InetAddress local = InetAddress.getLocalHost();
	    networkName = local.getCanonicalHostName();
	} catch (UnknownHostException uhe) { }
	String fileName = workDir + "/" + "tonga.output" +
	    "/" +
	    "tonga.init." +
	    networkName;

	wDir = new File(workDir + "/" + "tonga.output");
	if (!wDir.exists())
	    if (!wDir.mkdir())
		throw new Exception("Can not create output directory: " + wDir.getName());

	// Without -console, stdout and stderr go to those files, and the finally block switches back
	// to the standard streams.
	if ((params.get("-console") == null))
        {
	    Logger.initOutStream(fileName + ".out");
	    Logger.initErrStream(fileName + ".err");
        }

	try {
	ServiceProvider.setClientWorkDir(workDir);

	int index = -1;
	String initDir = ((index = initFile.lastIndexOf('/')) != -1)?
	    initFile.substring(0, index):".";
	initFile = (index != -1)? initFile.substring(index + 1):initFile;
	
	ServiceProviderManager spMgr = ServiceProviderManager.
	    getInstance(3);
	// Registering before the ini level runs lets providers created during it be hooked as well.
	spMgr.addServiceProviderListener(getClientFlowControl());
	initControl = new InitLevelControl(initFile, initDir, workDir,
					   CommandTreeStorage.INI_CONFIG_CLIENT, false,
					   params);
	Thread th = null;
	// With -console, null streams are passed instead of the log streams.
	if (params.get("-console") == null)
	    th = initControl.prepareToRun(spMgr.getLocalServiceProvider(),
					  fileName,
					  Logger.getOutStream(),
					  Logger.getErrorStream());
	else
	    th = initControl.prepareToRun(spMgr.getLocalServiceProvider(),
					  fileName,
					  null, null);
	
	// The ini level runs on its own thread, but join makes startRun wait for it to finish before
	// reading its environment.
	th.start();
	th.join();
	
	EnvTable env = initControl.getEnvTable();
	if (params.get("-tongaPWD") != null)
        {
	    env.setEnv("tongaPWD", "true");
        }

    processLineSeparator(params, env);

	// The "?" status is stored as an Integer, and only 0 leads to connecting to the server.
	if (((Integer) env.getEnv("?")).intValue() == 0)
	    {
		ServiceProviderManager.setSideMode(2);
		ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();
		ccu.addNewConnectionListener(spMgr);
		
		Logger.printlnToOut("CLIENT MAKING CONNECTION...");
		makeConnection(params);
		Logger.printlnToOut("CLIENT READY TO ACCEPT JOBS...");
		
		// Blocks until a close-connection packet interrupts the wait; services then close and the
		// ini level shuts down.
		ThreadsSync.startWaiting(getClientFlowControl());
		spMgr.closeServices();
		try {
		    initControl.initLvlShutdown();
		} catch (Exception e)
		    { Logger.reportException(e); }
		
		Logger.printlnToOut("CLIENT ENDED: " + (new Date()).toString());
	    }
	else {
	    Logger.printlnToOut("Ini level config exiteed with status != 0");
	    try {
		initControl.initLvlShutdown();
	    } catch (Exception e)
		{ Logger.reportException(e); }
	}

	} finally {
	if (params.get("-console") == null)
	    Logger.switchToStandardStreams();
	}
    }
}
