/*
 * Runs a native command through a ProcessHandler, feeds its streams to outThread and errThread,
 * and waits at most timeout milliseconds for it. If the process is still alive after that wait, it
 * can dump the process tree, writes ps, top, prstat and vmstat snapshots into the working
 * directory, kills the tree and reports exit status 151. The started process is kept in
 * handledProcess, so stopComponentExecution can kill it from another thread.
 */
package tonga.util.parser.lcomponent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jrockit.qa.tools.processhandler.HandledProcess;
import jrockit.qa.tools.processhandler.ProcessHandler;
import jrockit.qa.tools.processhandler.ProcessHandlerFactory;
import jrockit.qa.tools.processhandler.ProcessSnapshot;
import jrockit.qa.tools.processhandler.ProcessSnapshotNode;
import jrockit.qa.tools.processhandler.ProcessSnapshotTree;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.output.interfaces.Output;

public class EnhancedExecStatment extends ExecStatment {
    /**
     * Holds the process from the latest execNativModule run; it is not cleared after that process
     * ends.
     */
    private HandledProcess handledProcess;

    public EnhancedExecStatment() {
    }

    public EnhancedExecStatment(String moduleName) {
        super(moduleName);
    }

    public EnhancedExecStatment(String moduleName, Vector argList) {
        super(moduleName, argList);
    }

    public EnhancedExecStatment(String moduleReference, String symbolicKey) {
        super(moduleReference, symbolicKey);
    }

    /**
     * Returns 1 when no process was ever started. Otherwise it kills the process with its
     * descendants, releases the handle and returns 0.
     */
    public int stopComponentExecution() throws Exception {
        if ( handledProcess == null ) { return 1; }

        handledProcess.killTree();
        handledProcess.close();
        return 0;
    }

    protected ExecStatmentBase create(String moduleName, Vector argList) {
        return new EnhancedExecStatment(moduleName, argList);
    }

    private static boolean dumpProcessEnabled(EnvTable env) {
        // True only when the TONGA_DUMP_CORE value, joined into a string, reads "true" in any
        // letter case; any other text gives false.
        return Boolean.parseBoolean(ArrayOps.arrToStr((Object[])env.getEnv("TONGA_DUMP_CORE")));
    }

    private static void dump(HandledProcess handledProcess, File dir) {
        try {
            handledProcess.dump(dir);
        } catch ( Exception e ) {
            Logger.reportWarning("WARNING: got exception while dumping core: " + e);
            Logger.reportException(e);
        }
    }
    
    private static void dumpTree(HandledProcess handledProcess, File dir) {
        try {
            ProcessHandler processHandler = handledProcess.getProcessHandler();
            ProcessSnapshotTree processSnapshotTree = processHandler.createProcessSnapshotTree();
            // Locates the started process in a fresh snapshot of all processes, so that its
            // descendants can be walked.
            ProcessSnapshotNode processSnapshotNode = processSnapshotTree.findProcess(handledProcess);
            dumpTree(processHandler, processSnapshotNode, dir);
        } catch ( Exception e ) {
            Logger.reportWarning("WARNING: got exception while dumping core: " + e);
            Logger.reportException(e);
            e.printStackTrace();
        }
    }
    
    /**
     * Walks depth first and dumps children before their parent, writing info.<pid> and the
     * handler's dump into dir for each node. A node with null children is treated as a leaf.
     */
    private static void dumpTree(ProcessHandler processHandler, ProcessSnapshotNode processSnapshotNode, File dir) throws IOException, InterruptedException {		
		Collection<ProcessSnapshotNode> children = processSnapshotNode.getChildren();
		if (children != null) {
		    for (ProcessSnapshotNode child : children) {
		        dumpTree(processHandler, child, dir);
		    }
		}
		
		ProcessSnapshot processSnapshot = processSnapshotNode.getProcessSnapshot();

		writeProcessInfo(processSnapshot, new File(dir, "info."+processSnapshot.getProcessID()));		
		processHandler.dump(processSnapshot, dir);
	}
	
    
    
    private static void writeProcessInfo(ProcessSnapshot processSnapshot, File file) throws IOException {
        // PrintWriter(File) creates or truncates the file, and the finally block closes it even
        // when a getter throws.
        PrintWriter out = new PrintWriter(file);
        try {
        out.println("pid: " + processSnapshot.getProcessID());
        out.println("parent pid: " + processSnapshot.getParentProcessID());
        out.println("executable name: " + processSnapshot.getExecutableName());
                
        ProcessHandler processHandler = processSnapshot.getProcessHandler();
        
        out.println();
        out.println("Environments:");
        for ( Map.Entry<String,String> env : processHandler.getEnvironment().entrySet() ) {
            out.println(env.getKey() + " = " + env.getValue());
        }
        
        } finally {
            out.close();
        }
    }
   
    
    /**
     * Copies one process stream line by line into a shared writer, and stops at end of stream or
     * on the first read error.
     */
    private static class OutputReader extends Thread {
        PrintWriter writer;
        BufferedReader reader;
        public OutputReader(InputStream input, PrintWriter out) {
            writer = out;
            reader = new BufferedReader(new InputStreamReader(input));
        }
        public void run() {
            try {
                String str;
                while ( (str = reader.readLine()) != null ) {
                    writer.println(str);
                }
            } catch ( Exception e ) {
                Logger.reportException(e);
            }
        }
    }
    
    
    /**
     * Collects stdout and stderr into one file, each drained by its own thread so that neither
     * pipe fills and blocks the process. Lines from the two streams interleave in arrival order.
     */
    private static void executeAndSaveOutput(String cmd, File file) {
        try {
            // A missing command makes exec throw; this is only logged, and no file is created.
            Process process = Runtime.getRuntime().exec(cmd);
            PrintWriter out = new PrintWriter(file);
            OutputReader outReader = new OutputReader(process.getInputStream(), out);
            OutputReader errReader = new OutputReader(process.getErrorStream(), out);
            outReader.start();
            errReader.start();
            // Both readers must finish before out.close(), or trailing lines would be lost.
            outReader.join();
            errReader.join();
            out.close();
        } catch ( Exception e ) {
            Logger.reportException(e);
        }
    }
    
    
    private static void gatherProcessInfo(File testWD) {
        executeAndSaveOutput("ps -ef", new File(testWD,"ps.log"));
        // macOS top takes -l for a sample count, while other systems use batch mode for a single
        // pass. prstat and vmstat run everywhere; where they fail, the failure is only logged.
        if ( System.getProperty("os.name").equals("Mac OS X") ) {
            executeAndSaveOutput("top -l 2", new File(testWD,"top.log"));
        } else {
            executeAndSaveOutput("top -b -n 1", new File(testWD,"top.log"));
        }
        executeAndSaveOutput("prstat -a 1 1", new File(testWD,"prstat.log"));
        executeAndSaveOutput("vmstat 2 2", new File(testWD,"vmstat.log"));
    }

    protected int execNativModule(EnvTable env, String[] cmdArray, Output output, File testWD, String[] envp) {
        boolean timeoutReached = false;

        // The handler gets the command and an environment map parsed from envp. testWD is set as
        // the working directory only when isChangeDirectoryRequired says so.
        ProcessHandler processHandler = ProcessHandlerFactory.createProcessHandler(); 
        
        processHandler.setCommand(cmdArray);
        processHandler.setEnvironment(envListToMap(envp));
        if (isChangeDirectoryRequired(env)) {
            processHandler.setDir(testWD);
        }
        
        try {
            handledProcess = processHandler.execute();
            try {
                // Wires process stdout to outThread's input, process stdin to outThread's
                // separator, and stderr to errThread. This must come before start(), because run()
                // reads from the input set here.
                outThread.setStream (handledProcess.getInputStream());
                outThread.setStream (handledProcess.getOutputStream());
                errThread.setStream (handledProcess.getErrorStream());

            

                outThread.start();
                errThread.start();

                // waitFor runs in its own thread so the caller can bound the wait with
                // join(timeout). A timeout of 0 makes join wait until the waiter ends.
                Thread waitingProcessThread = new Thread() {
                        public void run() {
                            try {
                                exitStatus = handledProcess.waitFor();
                                Logger.debugMessage("Process exec done");
                            } catch ( Exception e ) {
                                Logger.reportWarning("WARNING: got " + e+"; moduleName: "+moduleName);
                                Logger.reportException(e);                                
                            }
                    }
                };


                waitingProcessThread.start();
                
                waitingProcessThread.join(timeout);
                // If the process is still alive, the timeout elapsed. The dumps come before
                // killTree, so the processes still exist to inspect.
                if ( handledProcess.isAlive()) {
                    if ( dumpProcessEnabled(env) ) {
                        dumpTree(handledProcess, testWD);
                    }
                    gatherProcessInfo(testWD);
                    timeoutReached = true ;
                    handledProcess.killTree();
                    Logger.reportWarning("WARNING: timeout is reached during execution. Timeout value: " + timeout + " milliseconds");
                }

                // The readers stop at the end of the process streams; joining them here means the
                // output has been copied before the handle is closed.
                outThread.join(); 
                errThread.join();
                
            } catch (Exception e) {
                Logger.reportWarning("WARNING: got Exception; moduleName: "+moduleName);
                Logger.reportException(e);
                // Exit status 2 marks a failure while wiring streams or waiting for the process.
                exitStatus = 2;
            } finally {
                handledProcess.close();
            }
        } catch (IOException e) {			
            Logger.printlnToOut("Got \""+e+"\" during execution of \"" + printItself() +"\"");
            Logger.reportWarning("WARNING: got IOException; moduleName: "+moduleName);
            Logger.reportException(e);
            try {
                output.printlnToError("Got \""+e+"\" during execution of \"" + printItself() + "\"");
                output.flushErr();
            } catch ( IOException exc ) {}
            
            // execute() failed, so neither reader thread was started, and they are closed here
            // directly; 127 reports the failed launch.
            outThread.close();
            errThread.close();
            exitStatus=127;
            
        }

        
        // Handle time-out case: 151 is the exit status reported on timeout
        env.setExitStat(timeoutReached ? 151 : exitStatus);
        
        // The timeout overrides any exitStatus the waiter set after the kill; for example, a
        // killed process's own code is replaced by 151.
        return timeoutReached ? 151 : exitStatus;
    }

    private static Map<String,String> envListToMap(String[] list) {
        HashMap<String,String> map = new HashMap<String,String>();
        // The key is the shortest non-blank run before the first '=' and the value is the rest, so
        // "A=b=c" maps A to "b=c". Entries with no '=' or a space before it are warned about and
        // dropped.
        Pattern p = Pattern.compile("(\\S+?)=(.*)");
        for ( String str : list ) {
            Matcher m = p.matcher(str);
            if ( m.matches() ) {
                map.put(m.group(1), m.group(2));
            } else {
                String message = "WARNING: EnhancedExecStatment incorrect environment " + str;
                Logger.printlnToOut(message);
                Logger.reportWarning(message);
            }
        }
        // workaround for windows
        if ( map.get("SYSTEMROOT") == null ) {
            // SYSTEMROOT is copied from this JVM's environment only when envp lacks it and the JVM
            // has one.
            String systemroot = System.getenv("SYSTEMROOT");
            if ( systemroot != null ) {
                map.put("SYSTEMROOT", systemroot);
            }
        }
        return map;
    }
    
}
