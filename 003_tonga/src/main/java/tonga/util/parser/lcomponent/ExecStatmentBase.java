/*
 * Holds one command statement of the parsed script language: a module name with parameters,
 * optional stdout and stderr redirections, an optional variable that receives the output, and an
 * exported environment. prepareToExecuteComponent resolves the name through the EnvTable and picks
 * a path. Published Java modules and same-VM statements are sent as requests to SameVMConnector.
 * Other commands become the native cmdArray, with stream connection threads built by
 * setPrsStreamMerge. executeComponent must come after it, because it relies on cmdArray, pubModule
 * and the threads that preparation sets. It runs execClassModule or the subclass's
 * execNativModule, then stores any captured output in the reference variable.
 */
package tonga.util.parser.lcomponent;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import tonga.net.io.interfaces.Serializable;
import tonga.net.io.os.ObjectInputStream;
import tonga.net.io.os.ObjectOutputStream;
import tonga.util.TimeoutHandlerProvider;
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
import tonga.util.output.OutputPrintWriter;
import tonga.util.output.interfaces.Output;
import tonga.util.output.interfaces.OutputDataBufferDumper;
import tonga.util.output.thread.StreamConnectionThread;
import tonga.util.svm.SVMCtlObject;
import tonga.util.svm.SVMExecRequest;
import tonga.util.svm.SVMExecStatus;
import tonga.util.svm.SameVMConnector;
import tonga.util.svm.interfaces.SVMRespondListener;
import tonga.util.tsync.ThreadsSync;

public abstract class ExecStatmentBase
    extends LangComponent
    implements Serializable, SVMRespondListener
{
  public static final int OUTPUT            = 0;
  public static final int ERROR             = 0;
  public static final long STREAM_FLUSH_NUMBER = 100L;

  /**
   * Merge codes for a redirection whose target is an Integer: setPrsStreamMerge compares the
   * stdout target with MERGE_TO_ERR and the stderr target with MERGE_TO_OUT.
   */
  public static final int DO_NOT_MERGE      = 0;
  public static final int MERGE_TO_OUT      = 1;
  public static final int MERGE_TO_ERR      = 2;
  public static final int CROSS             = 3;

  public static final boolean SVM_ON        = true;
  public static final boolean SVM_OFF       = false;

  public static final boolean DO_SYNC       = true;
  public static final boolean DO_NOT_SYNC   = false;

  /**
   * Values of sepFlag; with CMD_NO_ACT and no same-VM flag, removeIdentKey puts the module name in
   * front of the parameters.
   */
  public static final int CMD_NO_ACT        = -1;
  public static final int CMD_SYNC          = 0;
  public static final int CMD_INTER         = 1;
  
  public static final int EXEC_TIMEOUT      = 151;
  /**
   * Exit status stored when a same-VM request gets no usable reply.
   */
  public static final int SVM_ABORT         = 152;

  /**
   * When false, prepareToExecuteComponent reads TIMEOUT instead of APPLICATION_TIMEOUT, and
   * getExportedEnvArr may rewrite path separators for Windows.
   */
  public static boolean isDTongaExecution = true;

  public static TimeoutHandlerProvider timeoutHandlerProvider = new TimeoutHandlerProvider();
  
  public static final int OUTPUT_WAIT_TIMEOUT   = 1000;
  
  /**
   * Filled from test.work.dir just before a native run, so getExportedEnvArr can put it in place
   * of the late-bound work-directory placeholder.
   */
  private String test_working_directory = null;
  
  /**
   * Matches the first one or two command words for zombie killing; null turns it off. Built by
   * setZombieKillFlag.
   */
  protected Pattern zkillPattern = null; 
  
  protected String moduleName = null;
  protected Vector parameters = null;
  protected boolean sameVMFlag = false;  
  protected RedirectComponent mergeOutObj = null;
  protected RedirectComponent mergeErrObj = null;
  /**
   * Separator mode passed to exactly one of the two stream threads in each branch of
   * setPrsStreamMerge.
   */
  protected int sepFlag = CMD_NO_ACT;
  
  /**
   * Keys are variable names; each value is an object array that getExportedEnvArr joins with
   * ArrayOps.arrToStr.
   */
  private Hashtable exportedEnv = null;
  
  /**
   * Stays -1 until execClassModule stores a same-VM result.
   */
  protected int exitStatus = -1;
  
  /**
   * Name of the variable assigned the command's output, as in x=`cmd`; when set, output is
   * captured.
   */
  protected String execRefVar = null;
  
  /**
   * Milliseconds, converted from minutes by setTimeOut.
   */
  protected long timeout;
  
  protected long wrapperScriptExecutionTimeout;
  
  protected boolean timeoutReached = false;
  
  protected boolean useOutputs = false;
  
  protected StreamConnectionThread outThread;
  protected StreamConnectionThread errThread;
  /**
   * Output handler ids; both start as componentId and are reset to it whenever the matching
   * redirection is present.
   */
  protected long outputId;
  protected long errorId;
  protected OutputCaptureDumper outputCapture;
  
  
  /**
   * Native command words, built during preparation from removeIdentKey. Both setZombieKillFlag and
   * execNativModule need it set first.
   */
  private String[] cmdArray;

  private Vector execParam;
  /**
   * Entry for a published Java module, set during preparation when the resolved name is registered
   * in ObjectNameTable.
   */
  private ObjectItemJava pubModule;
  
  /**
   * Every constructor sets the default timeout of 30 minutes, which is 1,800,000 ms.
   */
  public ExecStatmentBase() {
    super();
    setTimeOut(30);
    
    outThread = null;
    errThread = null;
    outputId = componentId;
    errorId = componentId;
    outputCapture = null;
    
    cmdArray = null;
    
    execParam = null;
    pubModule = null;
  }
  
  public ExecStatmentBase(String _mName) {
    super();
    setTimeOut(30);
    
    outThread = null;
    errThread = null;
    outputId = componentId;
    errorId = componentId;
    outputCapture = null;
    
    cmdArray = null;
    
    execParam = null;
    pubModule = null;
    moduleName = _mName;
  }

  public ExecStatmentBase(String _mName, Vector _vec) {
    super();
    setTimeOut(30);
    
    outThread = null;
    errThread = null;
    outputId = componentId;
    errorId = componentId;
    outputCapture = null;
    
    cmdArray = null;
    
    execParam = null;
    pubModule = null;
    moduleName = _mName;
    parameters = _vec;
  }

  /**
   * Wraps the single argument in a new one-element parameter vector.
   */
  public ExecStatmentBase(String _mName, String arg) {
    super();
    setTimeOut(30);
    
    outThread = null;
    errThread = null;
    outputId = componentId;
    errorId = componentId;
    outputCapture = null;
    
    cmdArray = null;
    
    execParam = null;
    pubModule = null;
    moduleName = _mName;
    parameters = new Vector();
    parameters.add(arg);
  }

  public String getModuleName() {
    return moduleName;
  }

  /**
   * Must run after preparation: while cmdArray is still null or empty, the call returns and keeps
   * any earlier pattern.
   */
  public void setZombieKillFlag(boolean flag, boolean isWindows) {
    //set zombie killing only to external modules and not to local
    if(pubModule != null || sameVMFlag) {
      return;
    }
    
    if(!flag) {
      zkillPattern = null;
      return;
    } else if(cmdArray == null || cmdArray.length == 0) {
      return;
    }
    
    // On Windows the first command element is quoted when it contains a space. A second element is
    // appended after "\s+", so that both of the first two words must match. Elements are quoted
    // literally, so regex metacharacters in them match only themselves. For example,
    // {"java", "-jar"} on unix matches "java", whitespace, then "-jar".
    String patternStr = (isWindows && cmdArray[0].indexOf(' ') != -1? "\"" : "") + Pattern.quote(cmdArray[0]) + (isWindows && cmdArray[0].indexOf(' ') != -1? "\"" : "");
    if(cmdArray.length > 1) {
      patternStr += "\\s+" + (isWindows && cmdArray[1].indexOf(' ') != -1? "\"" : "") + Pattern.quote(cmdArray[1]) + (isWindows && cmdArray[1].indexOf(' ') != -1? "\"" : ""); 
    }
    // DOTALL lets the match span line breaks inside a command line.
    zkillPattern = Pattern.compile(patternStr, Pattern.DOTALL);
  }
  
  /**
   * Resolves variables in the module name, which can expand into several words.
   */
  public String[] getAjustedModuleName(EnvTable env)
      throws EnvTableUnresolvedException {
    return env.adjustParamNativ(moduleName);
  }
  
  public String[] getParam() {
    return ArrayOps.vectorToStrArr(parameters);
  }
    
  public Vector getParamVec() {
    return parameters;
  }

  public String[] getAjustedParam(EnvTable env)
      throws EnvTableUnresolvedException {
    return env.adjustParamNativ(parameters);
  }

  /**
   * Moves the first parameter into the module name, so "sh" with ["a","b"] becomes "a" with ["b"].
   * With no parameters the name becomes null, and preparation then skips the statement.
   */
  public void revertParameters() {
    if(parameters == null || parameters.size() == 0) {
      moduleName = null; 
    } else {
      moduleName = (String)parameters.remove(0);
    }
  }

  public void addArgument(String arg) {
    if(parameters == null) {
      parameters = new Vector();
    }
    parameters.add(arg);
  }

  /**
   * Inserts at the given index; Vector throws for an index outside 0 to size.
   */
  public void addArgument(String arg, int position) {
    if(parameters == null) {
      parameters = new Vector();
    }
    parameters.add(position, arg);    
  }
  
  public void setRefVar(String varName) {
    execRefVar = varName;
  }

  public String getRefVar() {
    return execRefVar;
  }
  
  /**
   * Sets the ID of the handler that receives the error output.
   */
  public void setErrorHandlId(long id) {
    errorId = id;
  }

  public void setOutputHandlId(long id) {
    outputId = id;
  }
    
  public RedirectComponent getOutputRedir() {
    return mergeOutObj;
  }

  /**
   * Returns the stdout target as text. An Integer merge code comes back as its digits, for example
   * "2".
   */
  public String getOutputFileName() {
    if(mergeOutObj == null) {
      return null;
    }
    
    return mergeOutObj.getToHandler() == null? null: mergeOutObj.getToHandler().toString();
  }
  
  public RedirectComponent getErrorRedir() {
    return mergeErrObj;
  }

  public void setOutputRedir(RedirectComponent mergeOut) {
    mergeOutObj = mergeOut;
  }

  public void setErrorRedir(RedirectComponent mergeErr) {
    mergeErrObj = mergeErr;
  }
  
  /**
   * Only a copy of the parameter vector is made; the redirection objects are shared with the
   * clone. The same-VM flag, sepFlag, timeout and exported environment are not passed on here.
   */
  public LangComponent cloneComponent() {
    ExecStatmentBase es = create(moduleName, 
         (parameters==null?null:(Vector)parameters.clone()));
    es.setRefVar(execRefVar);
    es.setOutputRedir(mergeOutObj);
    es.setErrorRedir(mergeErrObj);
    
    return es;
  }
 
  protected abstract ExecStatmentBase create(String name, Vector params);
  
  public void setSameVMFlag(boolean svmFlag) {
    sameVMFlag = svmFlag;
  }
  
  public void setDSepFlag(int flag) {
    sepFlag = flag;
  }
  
  /**
   * Builds the argument list for a run. For a native command "ls" with ["-l"], the result is
   * ["ls","-l"]. In the other modes only a copy of the parameters is returned, or null when there
   * are none.
   */
  public Vector removeIdentKey() {
    Vector ret = null;
    if(sepFlag == CMD_NO_ACT && !sameVMFlag) {
      if(parameters == null || parameters.size() == 0) {
        ret = new Vector();
      } else {
        ret = (Vector)parameters.clone();         
      } 
      ret.add(0, moduleName);      
    } else if(parameters == null || parameters.size() == 0) {
      return null;
    } else {
      ret = (Vector)(parameters.clone());
    }
    
    return ret;
  }
  
  /**
   * Ignores components whose direction is false. A source handler of 1 sets the stdout
   * redirection; any other value sets the stderr one.
   */
  public void setRedirection(RedirectComponent rc) {
    if(!rc.getDirection()) {
      return;
    }
    int from = ((Integer)rc.getFromHandler()).intValue();
    if(from == 1) {
      mergeOutObj = rc;
    } else {
      mergeErrObj = rc;
    }
  }
    
  public void setExportedEnv(Hashtable ht) {
    exportedEnv = ht;
  }

  /**
   * Copies every entry of ht in, replacing values that have the same key; a null table changes
   * nothing.
   */
  public void mergeExportedEnv(Hashtable ht) {
    if(ht == null) {
      return;
    }
    
    if(exportedEnv == null) {
      exportedEnv = new Hashtable();
    }
    
    Enumeration e = ht.keys();
    while(e.hasMoreElements()) {
      String key = (String) e.nextElement();
      exportedEnv.put(key, ht.get(key));
    }
  }
  
  /**
   * Converts minutes to milliseconds. The wrapper limit adds 30 s plus a tenth of the minute
   * count, so 30 gives 1,800,000 and 1,830,003.
   */
  public void setTimeOut(int timeout) {
    this.timeout = timeout * 60 * 1000;
    wrapperScriptExecutionTimeout = Math.round(this.timeout + 30000 + (timeout * 0.1)); 
  }
  
  public void setOutput(StreamConnectionThread _outTh) {
    outThread = _outTh;
  }

  public void setError(StreamConnectionThread _errTh) {
    errThread = _errTh;
  }
  
  public int getExitStatus() {
    return exitStatus;
  }

  /**
   * Links the component that executeComponent reports as following this one.
   */
  public void addNext(LangComponent comp) {
    next = comp;
  }

  /**
   * Returns the whole description of the executable in 
   * String array including the possible parameters.
   */
  public String[] getExecDescription() {
    // Index 0 holds the module name and the parameters, if any, follow.
    String[] ret = new String[parameters == null ? 1 : parameters.size() + 1];
    ret[0] = moduleName;
    for(int i = 0; parameters != null && i < parameters.size(); i++) {
      ret[i + 1] = (String)parameters.get(i);
    }
    
    return ret;
  }
  
  /**
   * Listener callback from SameVMConnector. A control object with status 2 wakes the waiting
   * thread with null, which callers treat as an abort. A status whose requestId equals componentId
   * is handed to the waiter and accepted. Anything else is refused.
   */
  public int processObject(Object obj) {
    if(SVMCtlObject.class.isInstance(obj)  &&
        ((SVMCtlObject)obj).getStatus() == 2) {
      ThreadsSync.setObjectAndNotifyThread(ExecStatmentBase.this, null);
      return OBJECT_NOT_ACCEPTED;
    } else if (SVMExecStatus.class.isInstance(obj) &&
         ((SVMExecStatus)obj).requestId == componentId) {
      ThreadsSync.setObjectAndNotifyThread(ExecStatmentBase.this, obj);
      return OBJECT_ACCEPTED;
    }
    
    return OBJECT_NOT_ACCEPTED;
  }
  
  public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) throws Exception {
    if(moduleName == null) {
      // A statement without a module name is skipped.
      return HAVE_NEXT_COMPONENT;
    }
	  
    super.prepareToExecuteComponent(objExec, execFlag);
    // A non-zero result from the executor callback ends preparation and is returned unchanged.
    long res = objExec.executorCallBack(this);
    if(res != 0L) {
      return res;
    }
    
    EnvTable env = objExec.getEnv();
    String timeOut = null;
    if(!ExecStatment.isDTongaExecution)
	    timeOut = ArrayOps.arrToStr((Object[])env.getEnv("TIMEOUT"));
    else
	    timeOut = ArrayOps.arrToStr((Object[])env.getEnv("APPLICATION_TIMEOUT"));
    
    // An empty timeout becomes "0" so the parseInt calls below succeed; 0 selects the fallback
    // wait that uses the timeout field.
    if(timeOut.equals("")) {
      timeOut = "0";
    }
    
    Output output = objExec.getOutput();
    PrintStream  outStream = null;
    PrintStream  errStream = null;
    boolean pipedOutput = false;
   
    String[] cmdArr = env.adjustParamNativ(moduleName);
    
    String _moduleName = null;
    // The first resolved word names the command or module; if resolution yields nothing, the
    // statement is skipped.
    if(cmdArr != null && cmdArr.length > 0 && cmdArr[0] != null) {
    	_moduleName = cmdArr[0];
    }
    
    //If the function name is null
    if(_moduleName == null) {
    	return HAVE_NEXT_COMPONENT;
    }
  
    //Method execution on a published Java module
    if(ObjectNameTable.isPublishedJavaModule(_moduleName)) {
  	  pubModule = ObjectNameTable.getPublishedJavaModule(_moduleName);
    }
    
    // When execFlag is false, only the stream setup at the end runs.
    if(execFlag) {
      if(pubModule != null || sameVMFlag) {
        SVMExecRequest svmReq = null;
        Vector eParam = env.adjustParamClassV(removeIdentKey());
        
        Object submitedStat = null;
        
        // A redirected stream is routed to this component's own handler id.
        if(mergeOutObj != null) {
          outputId = componentId;
        }

        if(mergeErrObj != null) {
           errorId = componentId;
        }
        
        // Published module: the first element, the module name, is dropped, and the remaining
        // arguments are checked against the module's parameter classes before the request is sent.
        if(!sameVMFlag) {
          String module = (String)eParam.remove(0); 
          Class[] paramClasses = pubModule.getParamArr();
          eParam = env.verifyParamClass(eParam, paramClasses);
          svmReq = new SVMExecRequest(1, "", pubModule.getClassName(), 
                                      pubModule.getModuleName(),
                                      pubModule.isStatic(), 
                                      eParam, 
                                      0, componentId, 
                                      outputId, errorId, output.getChannelId(), 
                                      false, 
                                      Integer.parseInt(timeOut));          
          svmReq.generateOutputHandlers(SameVMConnector.getConnector());
          submitedStat = SameVMConnector.submitExecRequest(svmReq);
        } else {
          // In same-VM mode the first three entries describe the call: "static" or not, the class
          // name and the method name.
          if (eParam.size() < 3) {
            throw new Exception(
                "Insufficient number of params for SVM exec: "
                    + this);
          }
  
          // Starts or reuses the separate VM before the request is sent.
          initSVMConnection(env);

          svmReq = new SVMExecRequest(1,
                                      "",                                      
                                      (String) eParam.get(1), 
                                      (String) eParam.get(2),
                                      ((String) eParam.get(0)).equals("static"),                                      
                                      eParam, 
                                      3,
                                      componentId, 
                                      outputId, 
                                      errorId, 
                                      output.getChannelId(), 
                                      true,
                                      Integer.parseInt(timeOut));
  
          // The listener is registered before submitting so the reply reaches processObject; the
          // thread then waits on this object.
          SameVMConnector.addRespondListener(this);
          SameVMConnector.submitExecRequest(svmReq);
          //Latency placed not to catch timeout of application except in timeout cases.
          if(Integer.parseInt(timeOut) != 0) {
            //Latency increased for svm executions to allow svm exit normally in cases of time out
            submitedStat = ThreadsSync.getThRelaitedObjectOrWait(this, Integer.parseInt(timeOut) * 60 * 1000 + 60000);
          } else {
            // The wait exceeds the run limit by 60 s. An application timeout of 5 minutes waits
            // 360,000 ms, while "0" waits timeout plus 60,000, which is 1,860,000 ms by default.
            submitedStat = ThreadsSync.getThRelaitedObjectOrWait(this, (int)(timeout + 60000));  
          }
          SameVMConnector.removeRespondListener(this);
        }
        
        // No reply, or a status code other than 2, marks the run as SVM_ABORT and continues with
        // the next component.
        if( submitedStat == null ||
             (SVMExecStatus.class.isInstance(submitedStat) &&
              ((SVMExecStatus)submitedStat).execResCode != 2)) {
          env.setExitStat(SVM_ABORT);
          return HAVE_NEXT_COMPONENT;
        }
            
        // Registers this output for the channel id given in the request, then sets up the
        // redirections as in-memory file dumpers.
        SameVMConnector.registerOutput(output.getChannelId(), (OutputDataBufferDumper)output);
        setPrsStreamMerge(env, output, pipedOutput, true);
        //Capture the output when it is assigned to a variable
        if (execRefVar != null) {
          outputCapture = new OutputCaptureDumper((String)env.getEnv("os.type"));
          output.addOutputDumper(outputCapture, outputId);
        }  
      } else {
        // Native path: the stream threads are created first, then the command words are resolved
        // into cmdArray.
        setPrsStreamMerge(env, output, pipedOutput, false);
        cmdArray = env.adjustParamNativ(removeIdentKey());

        ArrayOps.printArr(cmdArray);

        // The capture dumper is attached under outputId, so a redirection that reset outputId to
        // componentId is captured too.
        if (execRefVar != null) {
          outputCapture = new OutputCaptureDumper((String)env.getEnv("os.type"));
          output.addOutputDumper(outputCapture, outputId);
        }
      }
    } else {
      setPrsStreamMerge(env, output, pipedOutput, false);
    }
    
    // The component id tells the caller that preparation finished and execution can follow.
    return componentId;
  }
  
  public long executeComponent(ObjectExecutor objExec) throws Exception {
    _executeComponent(objExec);    
    return next == null? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT;                                    
  }
  
  /**
   * Returns the exit status from the same-VM or native run, which preparation chose through
   * pubModule and sameVMFlag.
   */
  protected int _executeComponent(ObjectExecutor objExec) throws Exception {
   
    int exitStat = -1;
    
    if(pubModule != null || sameVMFlag) { 
      exitStat = execClassModule(objExec);
    } else {
      exitStat = execNativModule(objExec);
    }
   
    // Waits for the capture to finish before its lines are stored in the reference variable.
    if(outputCapture != null) {
      EnvTable env = objExec.getEnv();
      outputCapture.setExecThreadWait();
      env.setEnvRefVar(execRefVar, outputCapture.getStringArr());
    }
    return exitStat;
  }
  
   /**
    * Sends request code 4 for this componentId. In same-VM mode the reply comes through
    * processObject while this thread waits. For a published module, the submit call returns the
    * status directly.
    */
   protected int execClassModule(ObjectExecutor objExec) throws Exception { 
      EnvTable env = objExec.getEnv();
      SVMExecRequest svmReq = null;
      Object submitedStat = null;
      Output output = objExec.getOutput();
           
      if(sameVMFlag) {       
        SameVMConnector.addRespondListener(this);
        SameVMConnector.submitExecRequest(new SVMExecRequest(4, componentId, true));
        submitedStat =ThreadsSync.getThRelaitedObjectOrWait(this, (int)(timeout + 60000));
        SameVMConnector.removeRespondListener(this);
      } else {
        submitedStat =SameVMConnector.submitExecRequest(new SVMExecRequest(4, componentId, false));
      } 
      
      // No reply: SVM_ABORT is stored both as the exit status and as svm.res.obj.
      if(submitedStat == null) {
        env.setExitStat(SVM_ABORT);
        objExec.getEnv().setEnv("svm.res.obj", new Integer(SVM_ABORT));
        return SVM_ABORT;
      }
      
      if(!SVMExecStatus.class.isInstance(submitedStat)) {
        throw new Exception("Arrived object is nor an SVMExecStatus as supposed to be: " + submitedStat);
      }
    
      // A result code of 0 with an Integer result makes that integer the exit status, so code 0
      // with result 7 gives 7; otherwise the code itself is used.
      if(((SVMExecStatus)submitedStat).execResCode == 0 &&
         Integer.class.isInstance(((SVMExecStatus)submitedStat).execRes)) {
        exitStatus = ((Integer)((SVMExecStatus)submitedStat).execRes).intValue();
      } else {
        exitStatus = ((SVMExecStatus)submitedStat).execResCode;
      }
      env.setExitStat(exitStatus);
      objExec.getEnv().setEnv("svm.res.obj", ((SVMExecStatus)submitedStat).execRes);
      
      // The reference variable receives the raw result object, not captured text.
      if(execRefVar != null) {
        objExec.getEnv().setEnvRefVar(execRefVar, ((SVMExecStatus)submitedStat).execRes);
      }
      
      return exitStatus;
    }
   
    /**
     * Any os.type other than "unix" counts as Windows; a missing os.type causes a
     * NullPointerException.
     */
    public static boolean isWindows(EnvTable env)
    {
      return !((String)env.getEnv("os.type"))
          .equals("unix");
    }
   
    /**
     * On Unix, runs chmod and waits for it: owner-only executable gives u+x,g-x,o-x, otherwise a+x
     * or a-x. On Windows nothing is done.
     */
    public static void setExecutable(File file, boolean executable,
        boolean ownerOnly, boolean isWindows) throws IOException
    {
      if (!isWindows)
      {
        String sml = null;
  
        if (executable && ownerOnly)
        {
          sml = "u+x,g-x,o-x";
        }
        else if (executable)
        {
          sml = "a+x";
        }
        else
          sml = "a-x";
  
        try
        {
          Runtime.getRuntime().exec(new String[]
          { "chmod", sml, file.getPath() }).waitFor();
        } catch (InterruptedException ex)
        {
          Logger.reportException("chmod command interrupted", ex);
          // Restores the interrupt flag that waitFor cleared when it threw.
          Thread.currentThread().interrupt();
        }
      }
    }
   
  //Sets the output and error handlers for the program in separate copy objects        
  private void setPrsStreamMerge(EnvTable env,
                                 Output output, boolean pipedOutput, boolean sameVM) throws Exception {
    
    boolean outToErr = false;
    boolean errToOut = false;
    String  outFile = null;
    String  errFile = null;

    // A target is either an Integer merge code or a file name expression that is resolved below.
    Object mergeOutObject = mergeOutObj != null ? mergeOutObj.getToHandler() : null;
    Object mergeErrObject = mergeErrObj != null ? mergeErrObj.getToHandler() : null;
    boolean outAppend = mergeOutObj != null ? mergeOutObj.getAppendFlag() : false;
    boolean errAppend = mergeErrObj != null ? mergeErrObj.getAppendFlag() : false;
    
    if (mergeOutObject != null)
      outputId = componentId;
    if (mergeErrObject != null)
      errorId = componentId;
    
    if (Integer.class.isInstance(mergeOutObject)) {
      int outTo = ((Integer) mergeOutObject).intValue();
      if (outTo == MERGE_TO_ERR)
        outToErr = true;
    } else if (mergeOutObject != null) {
      Vector vec = new Vector();
      vec.add(mergeOutObject);
      // The file name is resolved through the environment, and only its first resulting word is
      // used.
      String[] redirParam = env.adjustParamNativ(vec);
      Object outfileTmp = redirParam != null? redirParam[0] : null; 
      outFile = outfileTmp==null?null:outfileTmp.toString();
    }
    
    if (Integer.class.isInstance(mergeErrObject)) {
      int errTo = ((Integer) mergeErrObject).intValue();
      if (errTo == MERGE_TO_OUT)
        errToOut = true;
    } else if (mergeErrObject != null) {
      Vector vec = new Vector();
      vec.add(mergeErrObject);
      String[] redirParam = env.adjustParamNativ(vec);
      Object outfileTmp = redirParam != null? redirParam[0] : null;
      errFile = outfileTmp==null?null:outfileTmp.toString();
    }
    
    // Native runs get two connection threads that route the process streams according to the merge
    // case.
    if (!sameVM) {
      // stderr merged into stdout: both threads share one OutputPrintWriter and the output handler
      // id.
      if (errToOut && !outToErr) {
        OutputPrintWriter opw = new OutputPrintWriter();
        outThread = output.getConnectionThread(
            outFile, outAppend, pipedOutput, outputId, componentId,
            1, sepFlag, opw);
        errThread = output.getConnectionThread(
            errFile, errAppend, pipedOutput, outputId, componentId,
            1, CMD_NO_ACT, opw);
      } else if (!errToOut && outToErr) {
        errThread = output.getConnectionThread(
             errFile, errAppend, pipedOutput, errorId, componentId,
             2, sepFlag);
        outThread = output.getConnectionThread(
            outFile, outAppend, pipedOutput, errorId, componentId,
            2);
      } else if (errToOut && outToErr) {
        outThread = output.getConnectionThread(
           outFile, outAppend, pipedOutput, outputId, componentId,
           2, sepFlag);
        errThread = output.getConnectionThread(
              errFile, errAppend, pipedOutput, errorId, componentId,
              1);
      } else if(outFile != null && errFile != null && outFile.equals(errFile)){
        outThread = output.getConnectionThread(outFile, outAppend, pipedOutput, outputId, componentId, 3, sepFlag);
        errThread = output.getConnectionThread(null, errAppend, pipedOutput, errorId, componentId, 1);
      } else {
        outThread = output.getConnectionThread(
              outFile, outAppend, pipedOutput, outputId, componentId,
              1, sepFlag);
        errThread = output.getConnectionThread(
              errFile, errAppend, pipedOutput, errorId, componentId,
              2);
      }
      return;
    }

    // Same-VM mode: redirected output is dumped to files from memory
    if (ClientOutput.class.isInstance(output))
      return;

    // Only file targets need dumpers here; the case chosen decides which stream mode each
    // FileOutputStream records.
    if (errToOut && !outToErr) {
      if (outFile != null)
        output.addOutputDumper(
            new FileOutputStream(
              outFile,
              3,
              outAppend),
            outputId);
    } else if (!errToOut && outToErr) {
      if (errFile != null)
        output.addOutputDumper(
           new FileOutputStream(
           errFile,
           3,
           errAppend),
        errorId);
    } else if (errToOut && outToErr) {
      if (outFile != null)
        output.addOutputDumper(
        new FileOutputStream(
          outFile,
          2,
          errAppend),
        outputId);
      if (errFile != null)
        output.addOutputDumper(
        new FileOutputStream(
          errFile,
          1,
          errAppend),
        errorId);
    } else {
      if (outFile != null)
        output.addOutputDumper(
            new FileOutputStream(
              outFile,
              1,
              outAppend),
            outputId);
      if(errFile != null)
        output.addOutputDumper(
            new FileOutputStream(
              errFile,
              2,
              errAppend),
            errorId);
    }
      
  }
  
  /**
   * Needs the thread built during preparation; the text passes through the separator handling of
   * the stream thread.
   */
  public void writeToPrsOutput(String text) throws IOException {
    if (outThread == null)
      throw new IOException("Attempt to write to uninitialized output handler");
    char[] buff = text.toCharArray();
    outThread.updateSeparatorsWithBuffer(buff, 0, buff.length);
  }
  
  public void writeToPrsError(String text) throws IOException {
    if (errThread == null)
      throw new IOException("Attempt to write to uninitialized error handler");
    char[] buff = text.toCharArray();
    errThread.updateSeparatorsWithBuffer(buff, 0, buff.length);
  }
  
  /**
   * Connects only once per SameVMConnector. An explicit SVM_LAUNCH_COMMAND replaces all the
   * settings built below.
   */
  private void initSVMConnection(EnvTable env) throws
                                          Exception {
    if(SameVMConnector.isConnected()) {
      return;
    }
     
    Object[] cmdArr = (Object[])env.getEnv("SVM_LAUNCH_COMMAND");
   
    if(cmdArr == null) {
      String vmLocation = ArrayOps.arrToStr((Object[])env.getEnv("SVM_VM_LOCATION"));
      // A missing location, or one that does not exist, falls back to java.home/bin/java.
      if(vmLocation == null || !new File(vmLocation).exists()) {
        vmLocation = (String)env.getEnv("java.home") + "/bin/java";
      }
      
      String vmClsPath = ArrayOps.arrToStr((Object[])env.getEnv("SVM_VM_CLASSPATH"));
      if(vmClsPath == null || vmClsPath.equals("") || vmClsPath.equals(" ")) {
        vmClsPath = (String)env.getEnv("java.class.path");
      }
      
      
      String vmPort = ArrayOps.arrToStr((Object[])env.getEnv("SVM_VM_PORT"));
      // The port stays 31801 when SVM_VM_PORT is missing or is not a number.
      int port = 31801;
      if(vmPort != null) {
        try{
          port = Integer.parseInt(vmPort);
        } catch(NumberFormatException nfe){}
      }
      
      String tongaPolicyFilePath = (String)env.getEnv("output.dir") + "/tonga.policy";
      
      String svmJavaOpts = ArrayOps.arrToStr((Object[])env.getEnv("SVM_JAVA_OPTS"));
      
      if (svmJavaOpts.equals(""))
        svmJavaOpts = null;
      
      // The exported variables are built with isWindows false, so path separators are not
      // rewritten for the VM.
      SameVMConnector.initConnector(vmLocation, vmClsPath, port, getExportedEnvArr(false), tongaPolicyFilePath, svmJavaOpts);
    } else { //explicit launch command given
      String[] expEnv = getExportedEnvArr(false); 
      
      ArrayOps.printArr(expEnv);
      
      SameVMConnector.initConnector(ArrayOps.objArrToStrArr(cmdArr), expEnv);
    } 
  }
  
  /**
   * Prints the module name and each argument with its index between the BEGIN and END markers.
   */
  public void printOutTree(PrintStream ps) {
    ps.println("BEGIN_EXEC_STATEMENT----------------------------------------------");
    ps.println("\t" + this);
    ps.println("\tModule Name: " + moduleName);
    if(parameters == null) {
      return;
    }
    
    Object[] obj = parameters.toArray();
    if(obj == null) {
      ps.println("END_EXEC_STATEMENT------------------------------------------------");
      return;
    }
    
    for(int i = 0; i < obj.length; i++) {
      ps.println("\tArgument: " + i + "; " + obj[i].toString());
    }
    ps.println("END_EXEC_STATEMENT------------------------------------------------");
  }
  
  /**
   * Nested parameter vectors are joined with no spaces, while plain strings get a leading space.
   * With a reference variable the result reads like x=`cmd -a` followed by the flag summary.
   */
  public String toString(){
    String ret = "";
    
    if(parameters != null) {
      for(int i = 0; i < parameters.size(); i++) {
        if(parameters.get(i) instanceof Vector) {
          Vector vecOfParams = (Vector)parameters.get(i);
          for(int j = 0; j < vecOfParams.size(); j++) {
            ret += (String)(vecOfParams.get(j));
          }
        } else {
          ret += (" " + reconstructVarString((String)parameters.get(i)));
        }
      } 
    }
    
    if(execRefVar != null) {
      ret = execRefVar +  "=`" + reconstructVarString(moduleName)+ " " + ret + "`";
    } else {
      ret = reconstructVarString(moduleName) + " "+ ret;
    }
      
    return ret + " sep=" + sepFlag + "; samevm=" + (sameVMFlag? "on" : "off") + 
               "; mrgOut: " + mergeOutObj + "; mrgErr: " + mergeErrObj +
               "; outputId " + outputId + " : errorId: " + errorId;
  }
  
  /**
   * Resolves the name and arguments through the given EnvTable and quotes any word containing a
   * space, so ["echo","a b"] gives echo "a b". Returns null when a variable cannot be resolved.
   */
  public String toString(Object env){
	  Vector vec = null;
	  if(parameters != null){
	    vec = (Vector)parameters.clone();
	  }else{
	    vec = new Vector();
	  }
	  vec.add(0, moduleName); 
	  try {
      Object[] obj = ((EnvTable) env).convertToEnvValueNative(vec);
      if(obj == null) {
        return null;
      }
      String ret = "";
      for(int i = 0; i < obj.length; i++) {        
        String item = obj[i].toString();
        item = item.indexOf(' ') != -1? "\"" + item + "\"" : item;
        
        ret += (i == 0? "" : " ") + item;
      }
      
      if(execRefVar != null) {
        ret = execRefVar +  "=`" + ret + "`";
      }
      
      return ret;
    } catch (EnvTableUnresolvedException etue) {
      return null;
    }
  }
  
  public String printItself() {
    return toString(new HashSet(), new StringBuffer());
  }
  
  /**
   * Same layout as toString(), but the redirections are appended, and variables are rebuilt
   * through refVarsSet.
   */
  public String toString(HashSet refVarsSet, StringBuffer excludeVarName){
    String ret = "";
    if(parameters != null) {
      for(int i = 0; i < parameters.size(); i++) {
        if(parameters.get(i) instanceof Vector) {
          Vector vecOfParams = (Vector)parameters.get(i);
          for(int j = 0; j < vecOfParams.size(); j++) {
            ret += (String)(vecOfParams.get(j));
          }
        } else {
          ret += (" " + reconstructVarString((String)parameters.get(i), refVarsSet));
        }
      } 
    }

    if(execRefVar != null) {
      ret = execRefVar +  "=`" + reconstructVarString(moduleName, refVarsSet)+ " " + ret + " "
             + (mergeOutObj == null? "" : mergeOutObj.toString(refVarsSet, excludeVarName)) + " "
             + (mergeErrObj == null? "" : mergeErrObj.toString(refVarsSet, excludeVarName)) + "`";
    } else {
      ret = reconstructVarString(moduleName, refVarsSet) + " "+ ret + " "
             + (mergeOutObj == null? "" : mergeOutObj.toString(refVarsSet, excludeVarName)) + " "
             + (mergeErrObj == null? "" : mergeErrObj.toString(refVarsSet, excludeVarName));
    }

    return ret;
  }
  
  /**
   * Builds "NAME=value" strings in Hashtable enumeration order; with no exported table, the array
   * is empty.
   */
  private String[] getExportedEnvArr(boolean isWindows) {
    if(exportedEnv == null) {
      return new String[0];
    }
    
    String[] arr = new String[exportedEnv.size()];
    Enumeration e = exportedEnv.keys();
    for(int i = 0; e.hasMoreElements() && i < arr.length; i++) {
      String varName = (String)e.nextElement();
      String val = ArrayOps.arrToStr((Object[])(exportedEnv.get(varName)));
      
      // Only the first placeholder in a value is replaced with the recorded work directory.
      if(val.indexOf("(GET_ENV:iu:test.work.dir)") >= 0 && LangComponent.lateBindTwd) {
        String original = val;
        val = original.substring(0, original.indexOf("(GET_ENV:iu:test.work.dir)"));
        val += test_working_directory;
        val += original.substring(original.indexOf("(GET_ENV:iu:test.work.dir)") + "(GET_ENV:iu:test.work.dir)".length(), original.length());
      }
      
      // On Windows, path-like variables use ';' as separator, so ':'
      // separators are converted, leaving drive letter colons intact.
      if (!isDTongaExecution && isWindows &&
          (varName.equals("CLASSPATH") ||
              varName.equals("PATH") ||
              varName.equals("LD_LIBRARY_PATH")))
      {
        StringBuffer sb = new StringBuffer(val);
        // Traced on C:/a:C:/b: the colon at 1 is kept because pos is below 2, and the colon at 4
        // becomes ';'. The colon at 6 is kept because the character two places back is ';'. The
        // result is C:/a;C:/b.
        for (int pos = 0, length = sb.length(); pos < length; pos++)
        {
          if (sb.charAt(pos) == ':')
          {
            // keep drive letter colons
            if (pos < 2 || sb.charAt(pos - 2) == ';')
              continue;
            sb = sb.replace(pos, pos + 1, ";");
          }
        }
        val = sb.toString();
      }
      arr[i] = varName + "=" + val;
    }
    
    return arr;
  }

  /**
   * Fields are read in exactly the order writeObject writes them; a change to one must be made in
   * the other.
   */
  public void readObject(ObjectInputStream ois) throws 
                                                 IOException, ClassNotFoundException {
    componentId = ois.readObjLong();
    outputId = ois.readObjLong();
    errorId = ois.readObjLong();
    moduleName = ois.readObjString();
    parameters = ArrayOps.strArrToVector(ois.readObjStringArray());
    timeout = ois.readObjLong();
    
    sameVMFlag = ois.readObjBoolean();
    sepFlag = ois.readObjInt();

    mergeOutObj = (RedirectComponent)ois.readObject();
    mergeErrObj = (RedirectComponent)ois.readObject();

    exitStatus = ois.readObjInt();
    execRefVar = ois.readObjString();
    
    exportedEnv = (Hashtable)ois.getObjectTransferControl().readObject();
    
    pubModule = (ObjectItemJava)ois.getObjectTransferControl().readObject();
  }
  
  public void writeObject(ObjectOutputStream oos) throws 
                                                  IOException {
    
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

   //Runs the prepared native command.
   private int execNativModule(ObjectExecutor objExec) {
     // Runs the command that preparation stored in cmdArray.
     EnvTable env = objExec.getEnv();
      
     // A non-zero callback result cancels the run; both stream threads are closed so their readers
     // end, and the result becomes the exit status.
     long res = objExec.executorCallBack(this, 2);
     if(res != 0L){
    	 outThread.close(); //let the output thread terminate normally.
    	 errThread.close();
    	 return (int)res;
     }
      
     String testDir = (String)env.getEnv("test.work.dir");
     // Recorded before getExportedEnvArr is called below, because that method substitutes this
     // directory for the late-bound placeholder.
     test_working_directory = testDir;
     File testWD = new File(testDir);
      
     // Nothing was prepared, so the run reports status 0.
     if(cmdArray == null || cmdArray.length == 0) {
       return 0;
     }
     return execNativModule(env, 
                            cmdArray,
                            objExec.getOutput(),
                            testWD, getExportedEnvArr(isWindows(env)));
   }
    
   protected static final boolean isChangeDirectoryRequired(EnvTable env)
  {
    // The working directory is changed unless tongaPWD is exactly "true", or no level has set
    // test.work.dir yet (the init level): its unbound placeholder names no directory.
    return (env.getEnv("tongaPWD") == null ||
      !env.getEnv("tongaPWD").equals("true")) &&
      !String.valueOf(env.getEnv("test.work.dir")).startsWith("(GET_ENV:");
  }
   
   /**
    * Implemented by subclasses to start cmdArr in testWD with the given "NAME=value" environment
    * and return its exit status.
    */
   protected abstract int execNativModule(EnvTable env,
                                                String[] cmdArr, 
                                                Output output, 
                                                File testWD, 
                                                String[] exportedEnvArr);  

}
