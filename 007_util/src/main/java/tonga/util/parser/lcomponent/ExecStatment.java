package tonga.util.parser.lcomponent;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.nametable.ObjectItemJava;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.ClientOutput;
import tonga.util.output.FileOutputStream;
import tonga.util.output.OutputCaptureDumper;
import tonga.util.output.OutputConnectionThread;
import tonga.util.output.OutputPrintWriter;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.svm.SVMCtlObject;
import tonga.util.svm.SVMExecRequest;
import tonga.util.svm.SVMExecStatus;
import tonga.util.svm.SameVMConnector;
import tonga.util.svm.interfaces.SVMRespondListener;
import tonga.util.tsync.ThreadsSync;

public class ExecStatment
        extends LangComponent implements Serializable, SVMRespondListener {

    public final static int OUTPUT = 0, ERROR = 0;
    public final static long STREAM_FLUSH_NUMBER = 100;

    public final static int DO_NOT_MERGE = 0;
    public final static int MERGE_TO_OUT = 1;
    public final static int MERGE_TO_ERR = 2;
    public final static int CROSS = 3;

    public final static boolean SVM_ON = true;
    public final static boolean SVM_OFF = false;

    public final static boolean DO_SYNC = true;
    public final static boolean DO_NOT_SYNC = false;

    public final static int CMD_NO_ACT       = -1;
    public final static int CMD_SYNC         =  0;
    public final static int CMD_INTER        =  1;

    public static final int EXEC_TIMEOUT     =  151;
    public static final int SVM_ABORT        =  152;

    static boolean noSyncWaitOnOutputThread;

    static {
        noSyncWaitOnOutputThread = Boolean.getBoolean("noOutputThreadSync");
    }

    public static boolean isDTongaExecution = true;

    private String test_working_directory = null;

    protected Pattern zkillPattern = null;
    protected String moduleName = null;
    protected Vector parameters = null;

    protected boolean sameVMFlag = false;

    protected RedirectComponent  mergeOutObj = null;
    protected RedirectComponent  mergeErrObj = null;
    protected int sepFlag = CMD_NO_ACT;
    private Hashtable exportedEnv = null;
    protected int exitStatus = -1;
    protected String execRefVar = null;

    protected long timeout = 30*60*1000;
    protected boolean timeoutReached = false;

    protected boolean useOutputs = false;
    protected OutputConnectionThread outThread = null;
    protected  OutputConnectionThread errThread = null;
    protected long outputId = componentId;
    protected long errorId = componentId;
    protected OutputCaptureDumper outputCapture = null;
    private Object execObject = null;
    private Vector execParam = null;
    private Process pr = null;
    private ObjectItemJava pubModule = null;

    public ExecStatment() {
    }

    public ExecStatment(String _mName) {
        moduleName = _mName;
    }

    public ExecStatment(String _mName, Vector _vec) {
        moduleName = _mName;
        parameters = _vec;
    }

    public ExecStatment(String _mName, String arg) {
        moduleName = _mName;
        parameters = new Vector();
        parameters.add(arg);
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Sets or clears the pattern matching the native process started
     * by this statement. Has no effect for same VM or published java modules.
     * @param flag true to build the pattern, false to clear it.
     * @param isWindows is OS windows
     */
    public void setZombieKillFlag(boolean flag, boolean isWindows) {
        if (pubModule != null || sameVMFlag) {
            return;
        }
        if (!flag) {
            zkillPattern = null;
            return;
        }
        if (execObject == null || ((String[])execObject).length == 0) {
            return;
        }
        String patternStr =
            (isWindows && ((String[])execObject)[0].indexOf(' ') != -1
                ? "\"" : "") +
            Pattern.quote(((String[])execObject)[0]) +
            (isWindows && ((String[])execObject)[0].indexOf(' ') != -1
                ? "\"" : "");
        if (((String[])execObject).length > 1) {
            patternStr += "\\s+" +
            (isWindows && ((String[])execObject)[1].indexOf(' ') != -1
                ? "\"" : "") +
            Pattern.quote(((String[])execObject)[1]) +
            (isWindows && ((String[])execObject)[1].indexOf(' ') != -1
                ? "\"" : "");
        }
        zkillPattern = Pattern.compile(patternStr, Pattern.DOTALL);
    }

    public String[] getAjustedModuleName(EnvTable env) throws EnvTableUnresolvedException {
        return env.adjustParamNativ(moduleName);
    }

    public String[] getParam() {
        return (String[]) ArrayOps.vectorToStrArr(parameters);
    }

    public Vector getParamVec() {
        return parameters;
    }

    public String[] getAjustedParam(EnvTable env) throws EnvTableUnresolvedException {
        return env.adjustParamNativ(parameters);
    }

    public void revertParameters() {
        if (parameters == null || parameters.size() == 0) {
            moduleName = null;
        } else {
            moduleName = (String) parameters.remove(0);
        }
    }

    public void addArgument(String argument) {
        if (parameters == null) {
            parameters = new Vector();
        }
        parameters.add(argument);
    }
    public void addArgument(String argument, int position) {
        if (parameters == null) {
            parameters = new Vector();
        }
        parameters.add(position, argument);
    }

    public void setRefVar(String varName) {
        this.execRefVar = varName;
    }
    public String getRefVar() {
        return execRefVar;
    }

    public void setErrorHandlId(long id) {
        errorId = id;
    }

    public void setOutputHandlId(long id) {
        outputId = id;
    }

    public  RedirectComponent getOutputRedir() {
        return mergeOutObj;
    }

    public String getOutputFileName() {
        if (mergeOutObj == null) {
            return null;
        } else {
            return mergeOutObj.getToHandler() == null ? null : mergeOutObj.getToHandler().toString();
        }
    }

    public  RedirectComponent getErrorRedir() {
        return mergeErrObj;
    }

    public void setOutputRedir(RedirectComponent mergeOut) {
        mergeOutObj = mergeOut;
    }

    public void setErrorRedir(RedirectComponent mergeErr) {
        this.mergeErrObj = mergeErr;
    }

    public LangComponent cloneComponent() {
        ExecStatment es = new ExecStatment(
                            moduleName,
                            parameters == null ? null : (Vector) parameters.clone()
                        );
        es.setRefVar(execRefVar);
        es.setOutputRedir(mergeOutObj);
        es.setErrorRedir(mergeErrObj);
        return es;
    }

    public void setSameVMFlag(boolean svmFlag) {
        sameVMFlag = svmFlag;
    }

    public void setDSepFlag(int flag) {
        sepFlag = flag;
    }


    public Vector removeIdentKey() {
        Vector ret = null;
        if (sepFlag != CMD_NO_ACT || sameVMFlag) {
            //either D or S flag is specified
            if (parameters == null || parameters.size() == 0) {
                return null;
            } else {
                ret = (Vector) parameters.clone();
            }
        } else {
            //No flag specified
            if (parameters == null || parameters.size() == 0) {
                ret = new Vector();
            } else {
                ret = (Vector) parameters.clone();
            }
            ret.add(0, moduleName);
        }
        return ret;
    }

    public void setRedirection(RedirectComponent redir) {
        if (!redir.getDirection()) {
            return;
        }
        int from = ((Integer) redir.getFromHandler()).intValue();
        if (from == 1) {
            mergeOutObj = redir;
        } else {
            mergeErrObj = redir;
        }
    }

    public void setExportedEnv(Hashtable table) {
        exportedEnv = table;
    }

    public void mergeExportedEnv(Hashtable table) {
        if (table == null) {
            return;
        }
        if (exportedEnv == null) {
            exportedEnv = new Hashtable();
        }
        Enumeration e = table.keys();
        String key = null;
        while (e.hasMoreElements()) {
            key = (String) e.nextElement();
            exportedEnv.put(key, table.get(key));
        }
    }

    public void setTimeOut(int timeout) {
        this.timeout = timeout * 60 * 1000;
    }

    public void setOutput(OutputConnectionThread _outTh) {
        outThread = _outTh;
    }

    public void setError(OutputConnectionThread _errTh) {
        errThread = _errTh;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public void addNext(LangComponent comp) {
        next = comp;
    }

    public String[] getExecDescription() {
        String[] ret = new String[parameters == null ? 1 : parameters.size() + 1];
        ret[0] = moduleName;
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            ret[i + 1] = (String) parameters.get(i);
        }
        return ret;
    }

    public int processObject(Object obj) {
        if (SVMCtlObject.class.isInstance(obj) &&
                ((SVMCtlObject) obj).getStatus() == 2) {
            ThreadsSync.setObjectAndNotifyThread(this, null);
            return 2;
        }

        if (SVMExecStatus.class.isInstance(obj) &&
                ((SVMExecStatus) obj).requestId == componentId) {
            ThreadsSync.setObjectAndNotifyThread(this, obj);
            return 1;
        }
        return 2;
    }


    public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag)
    throws Exception {
        if (moduleName == null) {
            return 5L;
        }
        super.prepareToExecuteComponent(objExec, execFlag);
        long res = objExec.executorCallBack(this);
        if (res != 0) {
            return res ;
        }
        EnvTable env = objExec.getEnv();
        String timeOut = null;
        if (!ExecStatment.isDTongaExecution) {
            timeOut = ArrayOps.arrToStr((Object[])env.getEnv("TIMEOUT"));
        } else {
            timeOut = ArrayOps.arrToStr((Object[])env.getEnv("APPLICATION_TIMEOUT"));
        }
        if (timeOut.equals("")) timeOut = "0";

        Output output = objExec.getOutput();
        PrintStream outStream = null;
        PrintStream errStream = null;
        boolean pipedOutput = false;
        String[] cmdArr = env.adjustParamNativ(moduleName);
        String _moduleName = null;
        if (cmdArr != null && cmdArr.length > 0 && cmdArr[0] != null) {
            _moduleName = cmdArr[0];
        }

        if (_moduleName == null) {
            return 5L;
        }

        if (ObjectNameTable.isPublishedJavaModule(_moduleName)) {
            pubModule = ObjectNameTable.getPublishedJavaModule(_moduleName);
        }

        if (!execFlag) {
            setPrsStreamMerge(env, output, pipedOutput, SVM_OFF);
        } else {
            if (pubModule != null || sameVMFlag) {
                SVMExecRequest svmReq = null;
                Vector eParam = env.adjustParamClassV(removeIdentKey());
                Object submitedStat = null;
                if (mergeOutObj != null) {
                     outputId = componentId;
                }
                if (mergeErrObj != null) {
                     errorId = componentId;
                }
                if (!sameVMFlag) {
                    String module = (String) eParam.remove(0);
                    Class[] paramClasses = pubModule.getParamArr();
                    eParam = env.verifyParamClass(eParam, paramClasses);
                    svmReq = new SVMExecRequest(1,
                                    "",
                                    pubModule.getClassName(),
                                    pubModule.getModuleName(),
                                    pubModule.isStatic(),
                                    eParam, 0,
                                    componentId, outputId, errorId,
                                    output.getChannelId(), SVM_OFF, Integer.parseInt(timeOut));
                    svmReq.generateOutputHandlers(SameVMConnector.getConnector());
                    submitedStat = SameVMConnector.submitExecRequest(svmReq);
                } else {
                    if (eParam.size() < 3) {
                        throw(new Exception("Insufficient number of params for SVM exec: "
                                + this));
                    }
                    initSVMConnection(env);
                    svmReq = new SVMExecRequest(1,
                                    "",
                                    (String) eParam.get(1),
                                    (String) eParam.get(2), ((String)eParam.get(0)).equals("static"),
                                    eParam,
                                    3,
                                    componentId, outputId, errorId,
                                    output.getChannelId(), SVM_ON, Integer.parseInt(timeOut));
                    SameVMConnector.addRespondListener(this);
                    SameVMConnector.submitExecRequest(svmReq);
                    if (Integer.parseInt(timeOut) != 0){
                        submitedStat = ThreadsSync.getThRelaitedObjectOrWait(this,
                                Integer.parseInt(timeOut) * 60 * 1000 + 60000);
                    } else {
                        submitedStat = ThreadsSync.getThRelaitedObjectOrWait(this,
                                (int)(timeout + 60000));
                    }
                    SameVMConnector.removeRespondListener(this);
                }
                // Make checks for request processing status:
                if ((submitedStat == null ||
                     (SVMExecStatus.class.isInstance(submitedStat) &&
                      ((SVMExecStatus) submitedStat).execResCode != 2))) {
                    env.setExitStat(SVM_ABORT);
                    return 5L;
                }
                // Request completed normally, now make switches for svm threads
                SameVMConnector.registerOutput(output.getChannelId(),
                                                (OutputDataBufferDumper) output);
                setPrsStreamMerge(env, output, pipedOutput, SVM_ON);
                if (execRefVar != null) {
                    outputCapture = new OutputCaptureDumper( (String) env.getEnv(
                            "os.type"));
                    output.addOutputDumper(outputCapture, outputId);
                }
            } else {
                setPrsStreamMerge(env, output, pipedOutput, SVM_OFF);
                execObject = env.adjustParamNativ(removeIdentKey());
                ArrayOps.printArr((String[])execObject);
                if (execRefVar != null) {
                        outputCapture = new OutputCaptureDumper( (String) env.getEnv(
                                "os.type"));
                        output.addOutputDumper(outputCapture, outputId);
                }
            }
        }
        return componentId;
    }


    public long executeComponent(ObjectExecutor objExec) throws Exception {

        _executeComponent(objExec);
        return next == null ? -1 : 5L;
    }

    protected int _executeComponent(ObjectExecutor objExec) throws Exception {
        int exitStat = -1;
        if (pubModule != null || sameVMFlag) {
            exitStat = execClassModule(objExec);
        } else {
            exitStat = execNativModule(objExec);
        }
        if (outputCapture != null) {
            EnvTable env = objExec.getEnv();
            outputCapture.setExecThreadWait();
            env.setEnvRefVar(execRefVar, outputCapture.getStringArr());
        }
        return exitStat;
    }


    protected int execClassModule(ObjectExecutor objExec) throws Exception{
        EnvTable env = objExec.getEnv();
        SVMExecRequest svmReq = null;
        Object submitedStat = null;
        Output output = objExec.getOutput();
        if (sameVMFlag) {
            SameVMConnector.addRespondListener(this);
            SameVMConnector.submitExecRequest(
                    new SVMExecRequest(4, componentId, true));
            submitedStat = ThreadsSync.getThRelaitedObjectOrWait(this,
                    (int)(timeout + 60000));
            SameVMConnector.removeRespondListener(this);
        } else {
            submitedStat = SameVMConnector.submitExecRequest(
                    new SVMExecRequest(4, componentId, false));
        }
        if (submitedStat == null) {
            env.setExitStat(SVM_ABORT);
            objExec.getEnv().setEnv("svm.res.obj", new Integer(SVM_ABORT));
            return SVM_ABORT;
        }

        if (!SVMExecStatus.class.isInstance(submitedStat)) {
            throw new Exception(
                    "Arrived object is nor an SVMExecStatus as supposed to be: "
                     + submitedStat);
        }
        if (((SVMExecStatus)submitedStat).execResCode == 0 && Integer.class.isInstance(
                ((SVMExecStatus) submitedStat).execRes)) {
            exitStatus = ( (Integer) ( (SVMExecStatus) submitedStat).execRes).intValue();
        } else {
            exitStatus = ( (SVMExecStatus) submitedStat).execResCode;
        }
        env.setExitStat(exitStatus);
        objExec.getEnv().setEnv("svm.res.obj", ((SVMExecStatus)submitedStat).execRes);
        if (execRefVar != null) {
            objExec.getEnv().setEnvRefVar(execRefVar, ((SVMExecStatus)submitedStat).execRes);
        }
        return exitStatus;
    }

    public static boolean isWindows(EnvTable env) {
        return !((String) env.getEnv("os.type")).equals("unix");
    }

    protected int execNativModule(final ObjectExecutor objExec) {
        final EnvTable env = objExec.getEnv();
        long res = objExec.executorCallBack(this, 2);
        final boolean isCygwin = env.getEnv("cygwin.version") != null;
        if (res != 0) {
            outThread.stopReading();
            errThread.stopReading();
            return (int) res;
        }
        String testDir = (String) env.getEnv("test.work.dir");
        test_working_directory = testDir;
        final File testWD = new File(testDir);
        if (execObject == null || ((String[])execObject).length == 0) {
            return 0;
        }
        Logger.debugMessageOut("isCygwin: " + isCygwin);
        Thread runThread = new Thread() {
            public void run() {
                try {
                    if(!isCygwin){
                        if (((String)env.getEnv("tongaPWD") != null) && ((String)env.getEnv("tongaPWD")).equals("true"))
                            pr = Runtime.getRuntime().exec((String[]) execObject,
                                                       getExportedEnvArr(isWindows(env)));
                        else
                            pr = Runtime.getRuntime().exec((String[]) execObject,
                                                       getExportedEnvArr(isWindows(env)), testWD);
                    } else {
                        Logger.debugMessageOut("WE USE WRAPPER SCRIPT TO RUN TEST");
                        String wrapperBody = (String)env.getEnv("test.wrapper.script");
                        if((env.getEnv("tongaPWD") != null) && env.getEnv("tongaPWD").equals("true")) {
                            String scriptFileStr = generateTestScript(wrapperBody, (String[]) execObject, null,
                                                       getExportedEnvArr(isWindows(env)), isWindows(env));
                            pr = Runtime.getRuntime().exec(new String[]{"bash", scriptFileStr}, getExportedEnvArr(isWindows(env)));
                        } else {
                            String scriptFileStr = generateTestScript(wrapperBody, (String[]) execObject, testWD,
                                                       getExportedEnvArr(isWindows(env)), isWindows(env));
                            pr = Runtime.getRuntime().exec(new String[]{"bash", scriptFileStr}, getExportedEnvArr(isWindows(env)), testWD);
                        }
                    }
                } catch (Exception e) {
                    Logger.printlnToOut("Got \"" + e + "\" during execution of \"" + printItself() + "\"");
                    Logger.reportWarning("WARNING: got IOException; moduleName: " +
                                         moduleName);
                    Logger.reportException(e);
                    try {
                        objExec.getOutput().printlnToError("Got \"" + e + "\" during execution of \"" + printItself() + "\"");
                        objExec.getOutput().flushErr();
                    } catch(IOException se)  {
                    }
                    if(pr != null)
                        pr.destroy();
                    pr = null;
                    outThread.stopReading();
                    errThread.stopReading();
                    exitStatus = 127;
                    return;
                }
                try {
                    outThread.setStream(pr.getInputStream());
                    outThread.setStream(pr.getOutputStream());
                    errThread.setStream(pr.getErrorStream());
                    outThread.startReading();
                    errThread.startReading();

                    exitStatus = pr.waitFor();

                    // Add some delay here
                    Thread.sleep(1000);
                    pr.getInputStream().close();
                    pr.getOutputStream().close();
                    pr.getErrorStream().close();
                    pr = null;
                } catch (Exception ie) {
                    Logger.reportWarning("WARNING: got Exception; moduleName: " +
                                         moduleName);
                    Logger.reportException(ie);
                    if(pr != null)
                        pr.destroy();
                    pr = null;
                    exitStatus = 2;
                }
                return;
            }
        };
        runThread.start();
        Logger.debugMessage(this + ": exec thread out. Timeout: " +
                            timeout);
        if (!isCygwin) {
            try {
                runThread.join(timeout);
            } catch (InterruptedException ie) {
            }
            if (pr != null) {
                timeoutReached = true;
                Killer.killAllChildrenOfThis();
            }
            try {
                runThread.join(1000);
            } catch (InterruptedException ie) {
            }
        } else {
            try {
                Logger.debugMessageOut("execNativeModule(): waiting for runner thread to complete...");
                runThread.join();
                Logger.debugMessageOut("execNativeModule(): runner thread completed");
            } catch (InterruptedException e) {
            }
            if (exitStatus == EXEC_TIMEOUT) {
                Logger.debugMessageOut("TIMEOUT DETECTED");
                timeoutReached = true;
            }
        }
        env.setExitStat(!timeoutReached ? exitStatus : EXEC_TIMEOUT);
        Logger.debugMessageOut("execNativeModule(): exiting...");
        return !timeoutReached ? exitStatus : EXEC_TIMEOUT;
    }

    private String generateTestScript(String scriptBody, String[] cmdArray, File twd, String[] envArr, boolean isWindows) throws
            IOException {
        String cmd = normCmd(cmdArray);
        String path = "";
        StringBuilder envSb = new StringBuilder();
        Map<String, String> envMap = normEnv(envArr);
        for(String name : envMap.keySet()) {
            String val = envMap.get(name);
            val = val.replaceAll("\\\\", "/");
            if(name.equalsIgnoreCase("path")) {
                path = val;
            } else {
                envSb.append("export ").append(name).append("=\"").append(val).append("\"").append('\n');
            }
        }
        String execStr = scriptBody.
            replace("@TEST_BODY@", Matcher.quoteReplacement(cmd)).
            replace("@TIMEOUT@", String.valueOf(timeout / 1000)).
            replace("@TIMEOUT_EXIT_STATUS@", String.valueOf(EXEC_TIMEOUT)).
            replace("@PATH@", Matcher.quoteReplacement(path)).
            replace("@ENV@", Matcher.quoteReplacement(envSb.toString()));
        File outFile;
        if(twd != null) {
            outFile = new File(twd, "wrapper.sh");
        }
        else {
            outFile = new File("wrapper.sh");
        }
        BufferedWriter bw = new BufferedWriter(new FileWriter(outFile));
        bw.write(execStr);
        bw.flush();
        bw.close();
        setExecutable(outFile, true, false, isWindows);
        return outFile.getAbsolutePath();
    }

    public static void setExecutable(File file,
                                     boolean executable,
                                     boolean ownerOnly, boolean isWindows)
            throws IOException {
        if(!isWindows) {
            String sml;
            if (executable && ownerOnly) {
                sml = "u+x,g-x,o-x";
            } else if (executable) {
            sml = "a+x";
        } else {
            sml = "a-x";
        }
            try {
                Runtime.getRuntime().exec(new String[] {
                                          "chmod",
                                          sml,
                                          file.getPath()}).waitFor();
            } catch (InterruptedException ex) {
                Logger.reportException("chmod command interrupted", ex);
                Thread.currentThread().interrupt();
            }
        }
    }

    private String normCmd(String [] cmd) {
        StringBuilder cmdbuf = new StringBuilder(80);
        for (int i = 0; i < cmd.length; i++) {
        	if(i > 0) {
                    cmdbuf.append(' ');
        	}
            String s = cmd[i];
            if (s.length() == 0 || s.charAt(0) != '"') {
        		cmdbuf.append('"');
        		cmdbuf.append(s);
        		if (s.endsWith("\\")) {
        		    cmdbuf.append("\\");
        		}
        		cmdbuf.append('"');
            } else {
                if (s.endsWith("\"")) {
        		    cmdbuf.append(s);
        		} else {
        		    throw new IllegalArgumentException();
        		}
            }
        }
    	return cmdbuf.toString();
    }

    private Map<String, String> normEnv(String [] envp) {
        Map<String, String> environmentMap = new LinkedHashMap<String, String>();
        for (String envstring : envp) {
            if (envstring.indexOf(0) != -1) {
                envstring = envstring.replaceFirst("\u0000.*", "");
            }

            int eqlsign = envstring.indexOf('=', 1);
            if (eqlsign != -1) {
                environmentMap.put(envstring.substring(0, eqlsign), envstring.substring(eqlsign + 1));
            }
        }
        return environmentMap;
    }

    private void setPrsStreamMerge(EnvTable env,
                                   Output output,
                                   boolean pipedOutput,
                                   boolean sameVM) throws Exception {
        boolean outToErr = false;
        boolean errToOut = false;
        String outFile = null;
        String errFile = null;
        Object mergeOutObject = mergeOutObj == null? null
                : mergeOutObj.getToHandler();
        Object mergeErrObject = mergeErrObj == null ? null : mergeErrObj.getToHandler();
        boolean outAppend = mergeOutObj == null ? false : mergeOutObj.getAppendFlag();
        boolean errAppend = mergeErrObj == null ? false : mergeErrObj.getAppendFlag();
        if (mergeOutObject != null) {
            outputId = componentId;
        }
        if (mergeErrObject != null) {
            errorId = componentId;
        }
        if (Integer.class.isInstance(mergeOutObject)) {
            int outTo = ((Integer) mergeOutObject).intValue();
            if (outTo == MERGE_TO_ERR) {
                outToErr = true;
            }
        } else {
            if (mergeOutObject != null) {
                Vector v = new Vector();
                v.add(mergeOutObject);
                String[] redirParam = env.adjustParamNativ(v);
                Object outfileTmp = redirParam != null ? redirParam[0] : null;
                outFile = outfileTmp == null ? null : outfileTmp.toString();
            }
        }

        if (Integer.class.isInstance(mergeErrObject)) {
            int errTo = ( (Integer) mergeErrObject).intValue();
            if (errTo == MERGE_TO_OUT) {
                errToOut = true;
            }
        } else {
            if (mergeErrObject != null) {
                Vector v = new Vector();
                v.add(mergeErrObject);
                String[] redirParam = env.adjustParamNativ(v);
                Object outfileTmp = redirParam != null ? redirParam[0] : null;
                errFile = outfileTmp == null ? null : outfileTmp.toString();
            }
        }

        if (!sameVM) {
            if (errToOut && !outToErr) {
                OutputPrintWriter opw = new OutputPrintWriter();
                outThread = output.getConnectionThread(outFile, outAppend,
                        pipedOutput, outputId,
                        componentId,
                        CMD_INTER,
                        sepFlag, opw);
                errThread = output.getConnectionThread(errFile,
                        errAppend, pipedOutput, outputId,
                        componentId, CMD_INTER,
                        CMD_NO_ACT, opw);
            } else if (!errToOut && outToErr) {
                errThread = output.getConnectionThread(errFile, errAppend,
                        pipedOutput, errorId,
                        componentId, MERGE_TO_ERR,
                        sepFlag);
                outThread = output.getConnectionThread(outFile,
                        outAppend, pipedOutput,
                        errorId,
                        componentId, MERGE_TO_ERR);
            } else if (errToOut && outToErr) {
                outThread = output.getConnectionThread(outFile, outAppend,
                        pipedOutput, outputId,
                        componentId,
                        MERGE_TO_ERR,
                        sepFlag);
                errThread = output.getConnectionThread(errFile, errAppend, pipedOutput, errorId,
					componentId,
					MERGE_TO_OUT);
            } else if (outFile != null && errFile != null && outFile.equals(errFile)) {
                outThread = output.getConnectionThread(outFile, outAppend, pipedOutput, outputId,
					componentId,
					CROSS,
					sepFlag);
                errThread = output.getConnectionThread(null, errAppend, pipedOutput, errorId,
					componentId,
					MERGE_TO_OUT);
            } else {
                outThread = output.getConnectionThread(outFile, outAppend,
						       pipedOutput, outputId,
                            componentId,
                            MERGE_TO_OUT,
                            sepFlag);
                errThread = output.getConnectionThread(errFile,
                                errAppend, pipedOutput, errorId,
                                componentId, MERGE_TO_ERR);
            }
        } else {
            if(ClientOutput.class.isInstance(output))
                return;
            if(errToOut && !outToErr) {
                if(outFile != null)
                    output.addOutputDumper(new FileOutputStream(outFile, 3, outAppend), outputId);
            } else if(!errToOut && outToErr) {
                if(errFile != null)
                    output.addOutputDumper(new FileOutputStream(errFile, 3, errAppend), errorId);
            } else if(errToOut && outToErr) {
                if(outFile != null)
                    output.addOutputDumper(new FileOutputStream(outFile, 2, errAppend), outputId);
                if(errFile != null)
                    output.addOutputDumper(new FileOutputStream(errFile, 1, errAppend), errorId);
            } else {
                if(outFile != null)
                    output.addOutputDumper(new FileOutputStream(outFile, 1, outAppend), outputId);
                if(errFile != null)
                    output.addOutputDumper(new FileOutputStream(errFile, 2, errAppend), errorId);
            }
        }
    }

    public void writeToPrsOutput(String text) throws IOException {
        if(outThread == null)
            throw(new IOException("Attempt to write to uninitialized output handler"));
        char[] buff = text.toCharArray();

        outThread.updateSeparatorsWithBuffer(buff, 0, buff.length);
    }

    public void writeToPrsError(String text) throws IOException {
        if(errThread == null)
            throw(new IOException("Attempt to write to uninitialized error handler"));
        char[] buff = text.toCharArray();
        errThread.updateSeparatorsWithBuffer(buff, 0, buff.length);
    }

    private void initSVMConnection(EnvTable env) throws Exception {
        if (!SameVMConnector.isConnected()) {
            Object [] cmdArr = (Object []) env.getEnv("SVM_LAUNCH_COMMAND");
            if (cmdArr == null) {
                String vmLocation = ArrayOps.arrToStr((Object[])env.
                    getEnv("SVM_VM_LOCATION"));
                if (vmLocation == null || !(new File(vmLocation).exists())) {
                    vmLocation =  (String) env.getEnv("java.home") +
                        "/bin/java";
                }

                String vmClsPath = ArrayOps.arrToStr((Object[])env.
                    getEnv("SVM_VM_CLASSPATH"));
                if (vmClsPath == null || vmClsPath.equals("") ||
                    vmClsPath.equals(" ")) {
                    vmClsPath =  (String) env.getEnv("java.class.path");
                }

                String vmPort = ArrayOps.arrToStr((Object[])env.
                    getEnv("SVM_VM_PORT"));
                int port = 31801;
                if (vmPort != null) {
                    try {
                        port = Integer.parseInt(vmPort);
                    } catch (NumberFormatException nfe) {
                    }
                }

                // Policy file located in the output folder
                String tongaPolicyFilePath = (String) env.
                                             getEnv("output.dir") +
                                             "/tonga.policy";

                String svmJavaOpts = ArrayOps.arrToStr((Object[])env.
                    getEnv("SVM_JAVA_OPTS"));
                if (svmJavaOpts.equals("")) {
                    svmJavaOpts = null;
                }
                SameVMConnector.initConnector(vmLocation, vmClsPath, port,
                                              getExportedEnvArr(false),
                                              tongaPolicyFilePath, svmJavaOpts);
            } else {
                String [] expEnv = getExportedEnvArr(false);
                ArrayOps.printArr(expEnv);
                SameVMConnector.initConnector(ArrayOps.objArrToStrArr(cmdArr),
                        expEnv);
            }
        }
    }

    public void printOutTree(PrintStream ps) {
        ps.println(
                "BEGIN_EXEC_STATEMENT----------------------------------------------");
        ps.println("\t" + this);
        ps.println("\tModule Name: " + moduleName);
        if (parameters == null) {
            return;
        }
        Object[] obj = parameters.toArray();
        if (obj == null) {
            ps.println(
                    "END_EXEC_STATEMENT------------------------------------------------");
            return;
        } else {
            for (int i = 0; i < obj.length; i++) {
                ps.println("\tArgument: " + i + "; " +
                                        obj[i].toString());
            }
        }
        ps.println(
                "END_EXEC_STATEMENT------------------------------------------------");

    }

    /**
     * Stops execution process (if any) initiated by this statement.
     * @return 1 if no process is running, 0 after the process was destroyed.
     * @throws Exception If something goes wrong.
     */
    public int stopComponentExecution() throws Exception {
        Process p = pr;
        if (p == null) {
            return 1;
        }
        p.destroy();
        return 0;
    }

    public String toString(){
        String ret= "";
        if (parameters != null){
            for(int i = 0; i < parameters.size(); i++){
                if(parameters.get(i) instanceof Vector){
                    Vector vecOfParams = (Vector)parameters.get(i);
                    for(int j = 0; j< vecOfParams.size(); j++)
                        ret += (String)vecOfParams.get(j);
                } else {
                    ret += " " + LangComponent.reconstructVarString((String)parameters.get(i));
                }
            }
        }
        if(this.execRefVar != null)
            ret = execRefVar + "=`" + reconstructVarString(moduleName) + " " + ret + "`";
        else
            ret = LangComponent.reconstructVarString(moduleName) + " " + ret;
        return ret + " sep="+sepFlag +"; samevm="+(sameVMFlag?"on":"off")+"; mrgOut: "+ mergeOutObj +"; mrgErr: "+mergeErrObj + "; outputId " + outputId + " : errorId: "+ errorId;
    }


public String toString(Object env){
        Vector vec = null;
        if(parameters != null)
            vec = (Vector)parameters.clone();
        else
            vec = new Vector();
        vec.add(0, moduleName);
        try {
            Object [] obj = ((EnvTable)env).convertToEnvValueNative(vec);
            if(obj == null)
                return null;

            String ret ="";
            for(int i = 0; i< obj.length; i++){
                String item = obj[i].toString();
                item = item.indexOf(' ') != -1 ? "\"" + item + "\"" : item;
                ret += (i == 0 ? "" : " ")  + item;
            }
            if(execRefVar != null)
                ret = execRefVar + "=`" + ret + "`";
            return ret;
        } catch (EnvTableUnresolvedException etue){
        }
        return null;
    }

    public String printItself() {
        return toString(new HashSet(), new StringBuffer());
    }

    public String toString(HashSet refVarsSet, StringBuffer excludeVarName){
        String ret= "";
        if (parameters != null){
            for(int i = 0; i < parameters.size(); i++){
                if(parameters.get(i) instanceof Vector){
                    Vector vecOfParams = (Vector)parameters.get(i);
                    for(int j = 0; j< vecOfParams.size(); j++)
                        ret += (String)vecOfParams.get(j);
                } else {
                    ret += " " + LangComponent.reconstructVarString((String)parameters.get(i), refVarsSet);
                }
            }
        }
        if(this.execRefVar != null)
            ret = execRefVar + "=`" + reconstructVarString(moduleName, refVarsSet) + " " + ret + " " + (mergeOutObj==null ? "" : mergeOutObj.toString(refVarsSet, excludeVarName))
				+ " " + (mergeErrObj==null ? "" : mergeErrObj.toString(refVarsSet, excludeVarName)) + "`";
        else
            ret = reconstructVarString(moduleName, refVarsSet) + " " + ret + " " + (mergeOutObj==null ? "" : mergeOutObj.toString(refVarsSet, excludeVarName))
				+ " " + (mergeErrObj==null ? "" : mergeErrObj.toString(refVarsSet, excludeVarName));
        return ret;
    }

    private String [] getExportedEnvArr(boolean isWindows) throws Exception {
        if (exportedEnv == null) {
            return new String [0];
        }
        String [] arr = new String [exportedEnv.size()];
        Enumeration e = exportedEnv.keys();
        for (int i = 0; e.hasMoreElements() && i < arr.length; i++) {
            String varName = (String) e.nextElement();
            String val = ArrayOps.arrToStr((Object[])exportedEnv.get(varName));
            if((val.indexOf("(GET_ENV:iu:test.work.dir)") >= 0) && (LangComponent.lateBindTwd)) {
                String original = val;
                val = original.substring(0, original.indexOf("(GET_ENV:iu:test.work.dir)"));
                val = val+test_working_directory;
                val = val+original.substring(original.indexOf("(GET_ENV:iu:test.work.dir)")+"(GET_ENV:iu:test.work.dir)".length(), original.length());
            }
            if (!ExecStatment.isDTongaExecution && isWindows && (varName.equals("CLASSPATH") || varName.equals("PATH") || varName.equals("LD_LIBRARY_PATH"))) {
                // replace ':' by ';' except at the start or two chars after a ';' (drive letters)
                StringBuffer sb = new StringBuffer(val);
                int pos = 0, length = sb.length();
                while(pos < length) {
                    if(sb.charAt(pos) == ':') {
                        if((pos < 2) || (sb.charAt(pos - 2) == ';'))
                            ;
                        else
                            sb = sb.replace(pos, pos+1, ";");
                    }
                    pos++;
                }
                val = sb.toString();
            }
            arr[i] = varName + "=" + val;
        }
        return arr;
    }

    public void readObject(ObjectInputStream ois)
    throws IOException, ClassNotFoundException {
        componentId = ois.readObjLong();
        outputId = ois.readObjLong();
        errorId = ois.readObjLong();
        moduleName = ois.readObjString();
        parameters = ArrayOps.strArrToVector(ois.readObjStringArray());
        timeout = ois.readObjLong();
        sameVMFlag = ois.readObjBoolean();
        sepFlag = ois.readObjInt();
        mergeOutObj = (RedirectComponent) ois.readObject();
        mergeErrObj = (RedirectComponent) ois.readObject();
        exitStatus = ois.readObjInt();
        execRefVar = ois.readObjString();
        exportedEnv = (Hashtable) ois.getObjectTransferControl().readObject();
        pubModule = (ObjectItemJava) ois.getObjectTransferControl().readObject();
    }

    public void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObjLong(componentId);
        oos.writeObjLong(outputId);
        oos.writeObjLong(errorId);
        oos.writeObjString(moduleName);
        oos.writeObjStringArray(ArrayOps.vectorToStrArr(parameters));
        oos.writeObjLong(timeout);
        oos.writeObjBoolean(sameVMFlag);
        oos.writeObjInt(sepFlag);
        oos.writeObject(mergeOutObj);
        oos.writeObject(mergeErrObj);
        oos.writeObjInt(exitStatus);
        oos.writeObjString(execRefVar);
        oos.getObjectTransferControl().writeObject(exportedEnv);
        oos.getObjectTransferControl().writeObject(pubModule);
    }
}
