/*
 * Executes language components synchronously in the calling thread, with no request loop.
 * Components are prepared into execComponentQueue keyed by id, executed by id and then removed,
 * and currExecComp marks the running one for stopCurrComponentExec. Before preparation, an
 * ExecStatment receives the environment's exported variables. The executor also caches the values
 * of referenced variables, filled by updateUsedVarSet and returned by getUsedVarSet, and at
 * construction it tries to attach a SameVMConnector.
 */
package tonga.util.objexec;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.svm.SameVMConnector;
import tonga.util.tsync.ThreadsSync;

public class LocalObjExec
       implements ObjectExecutor {
    //*********FIELDS***************START
    protected long          channelId      = -1;
    protected Output        outputProvider = null;
    protected EnvTable      env            = null;
      protected ChannelOperator netTransf = null;
    /**
     * Created on the first addCallBackListener call; until then it is null, which
     * notifyCallBackListeners treats as having no listeners.
     */
    private Vector      callBackListeners = null;
    private final Hashtable   execComponentQueue = new Hashtable();
    //connector to the sameVM engine
    private SameVMConnector   svmConn = null;
    private boolean closingExecution = false;

    //let's allow to stop current component exec
    protected LangComponent currExecComp = null;

    /**
     * Maps a variable name to its quoted value text; each name is filled once by updateUsedVarSet,
     * and the map itself is returned by getUsedVarSet.
     */
    private HashMap refVariableMap        = new HashMap();
    /**
     * Names that are never added to refVariableMap.
     */
    private HashSet refVariableMapExclude = new HashSet();


    //*********FIELDS***************END


    public LocalObjExec(          Output        _output, 
                                    EnvTable      _env,
                                    ChannelOperator   _netCtl
                             )

    {
        outputProvider  = _output;
        env             = _env;
        netTransf       = _netCtl;

        // Any exception from connector setup is discarded, so the executor is still built without
        // a connector.
        try {
            initSameVMEng();
        } catch(Exception e) {
        }
    }

    public void initSameVMEng() throws Exception {
        /**
         * Initializes SameVMConnector. An existing connector is reused,
         * otherwise a new one is created when SVM_SWITCH is "ON" and
         * SVM_VM_LOCATION is set.
         * @see tonga.util.svm.SameVMConnector
         */
	if((svmConn = SameVMConnector.getConnector()) != null) {
	  return ;
	}

        // Reached only when no shared connector exists. A new one is created only when SVM_SWITCH
        // is "ON" and SVM_VM_LOCATION is non-empty, using SVM_VM_CLASSPATH as its classpath.
        String vmLocation = (String)env.getEnv("SVM_VM_LOCATION");
        if(((String)env.getEnv("SVM_SWITCH")).equals("ON") && vmLocation != null && vmLocation.length() > 0) {
	  svmConn = SameVMConnector.initConnector(vmLocation, (String)env.getEnv("SVM_VM_CLASSPATH"));
        }
    }

    public void setChannelId(long id) { channelId = id; }
    public void addComponentToExecQueue(LangComponent component) {
        Logger.debugMessage("Adding component with ID: " + component.getComponentId());
        synchronized(execComponentQueue) {
            execComponentQueue.put(new Long(component.getComponentId()), component);
        }
    }
    public long prepareObjExecution(LangComponent component)
           throws Exception {
        return prepareObjExecution(component, this);
    }
    /**
     * The component prepares itself against objexec. The result codes tested below are returned
     * unchanged and the component is not queued. Otherwise an ExecStatment gets its timeout from
     * APPLICATION_TIMEOUT, and the component is queued on objexec and its id returned.
     */
    public long prepareObjExecution(LangComponent component, ObjectExecutor objexec)
           throws Exception {
        // The exported variables are set before preparation begins.
        if (ExecStatment.class.isInstance(component)) {
            ((ExecStatment)component).setExportedEnv(env.getExportedEnv());
        }
        //let's ask component to prepare itself for execution by given executor
        long res = component.prepareToExecuteComponent(objexec, true);

        if(res == 5 || res == 1 || res == 2 || res == 21 || res == 22) {
            return res;
        }

        if (ExecStatment.class.isInstance(component)) {
            // set up exec timeout from APPLICATION_TIMEOUT variable
            try {
                Object[] tOutArr = (Object[])env.getEnv("APPLICATION_TIMEOUT");
                if(tOutArr != null && tOutArr.length > 0) {
                    ((ExecStatment)component).setTimeOut(Integer.parseInt((String)tOutArr[0]));
                }
            } catch(Exception e) {
                Logger.reportException("Got exception while obtaining timeout value(default will be used):", e);
            }
        }

        objexec.addComponentToExecQueue(component);
        return component.getComponentId();
    }

    /**
     * Executes the queued component with given id and removes it from the queue.
     * @param cID id of Component to be executed
     * @throws Exception if no component with given id is queued or execution fails
     * @return id of execution.
     */
    public long executeComponent(long cID) throws Exception {
        // Quick check outside the lock; a missing id is caught by the lookup below.
        if(execComponentQueue.size() == 0) {
            throw new ExecException("No component corresponded to id: "+cID+" ready for exec");
        }

        synchronized(execComponentQueue) {
            currExecComp = (LangComponent)execComponentQueue.get(new Long(cID));
            if(currExecComp == null) {
                throw new ExecException("No component corresponded to id: "+cID+" ready for exec");
            }

        }
        long execId = -1;
        try {
            // The finally block removes the entry and clears currExecComp even when execution
            // throws, so a failed component can be neither executed again by id nor stopped
            // afterwards.
            execId = customComponentExecution(currExecComp);
        } finally {
            //Should be removed from exec queque now
            synchronized(execComponentQueue) {
                execComponentQueue.remove(new Long(cID));
            }
            currExecComp = null;
        }
        return execId;
    }

    public long customComponentExecution(LangComponent component) throws Exception {
        return component.executeComponent(this);
    }

    /**
     * Only flag 5 is handled. An unknown id is logged and then thrown as an Exception, so callers
     * learn that the flag was not applied.
     */
    public void setComponentParam(long componentId, int paramFlag, Object value) throws Exception {
        if(paramFlag == 5) {
            //set zombie process kill flag for component with given Id
            synchronized(execComponentQueue) {
                ExecStatment comp = (ExecStatment)execComponentQueue.get(new Long(componentId));
                if(comp != null) {
                    comp.setZombieKillFlag((Boolean)value, !((String)env.getEnv("os.type")).equals("unix"));
                } else {
                    Logger.reportError("Component with id is not registered: " + componentId);
                    throw new Exception("Can not set up for zombie prs killing for component with id: "+ componentId);
                }
            }
        }
    }

    public long executorCallBack(LangComponent current, int execPoint) {
        return notifyCallBackListeners(current, execPoint);
    }

    public long executorCallBack(LangComponent current) {
        return executorCallBack(current, 1);
    }

    /**
     * Returns 1 when nothing is executing.
     */
    public int stopCurrComponentExec() throws Exception {
        if(currExecComp == null)
            return 1;

        return currExecComp.stopComponentExecution();
    }

    public Output getOutput() { return outputProvider; }

    public ObjectExecutor getConditionObjectExecutor() {
        return new ConditionObjectExecutor(this);
    }

    public ObjectExecutor getLoopObjectExecutor() {
        return new LoopObjectExecutor(this);
    }

    public EnvTable getEnv() { return env; }

    public void addCallBackListener(ExecCallBackListener listener) {
        if(callBackListeners == null) {
            callBackListeners = new Vector();
        }

        synchronized(callBackListeners) {
            callBackListeners.add(listener);
        }
    }

    /**
     * Closes the output, sets closingExecution, posts a Boolean to wake any thread waiting on this
     * executor, and then deletes the ThreadsSync state for this executor, its output and its env.
     */
    public void discontinueExecution() {
        outputProvider.close();
        closingExecution = true;
        //wake up a thread waiting for this executor
        ThreadsSync.setObjectAndNotifyThread(this, new Boolean(false));

        ThreadsSync.deleteThreadInfo(this);
        ThreadsSync.deleteThreadInfo(outputProvider);
        ThreadsSync.deleteThreadInfo(env);
    }

    /**
     * With no listener list the result is 0. Otherwise the first listener that returns 5, 1 or 2
     * ends the scan, and that code is returned.
     */
    private long notifyCallBackListeners(LangComponent component, int execPoint) {
        if(callBackListeners == null) {
            return 0;
        }

        synchronized(callBackListeners) {
            for(int i = 0; i < callBackListeners.size(); i++) {
                long stat = ((ExecCallBackListener)callBackListeners.get(i)).checkExecItem(component, execPoint);
                if(stat == 5
                   || stat == 1
                   || stat == 2) {
                    return stat;
                }
            }
        }
        return 0;
    }

    /**
     * Each referenced name that is not already cached or excluded is read from env once. Null
     * becomes "", an Object array becomes its ArrayOps.arrToStr text in double quotes, and
     * anything else its toString in double quotes. For example, with env A = "x" and refVarSet
     * {"A"}, the map stores A with the value "x" in quotes. The exclude name is added after the
     * loop, so it only affects later calls.
     */
    public void updateUsedVarSet(Set refVarSet, String excludeVarName) {
        if(refVarSet == null && excludeVarName == null) {
            return;
        }

        if(refVarSet != null) {
            Iterator iter = refVarSet.iterator();
            while(iter.hasNext()) {
                String varName = (String)iter.next();
                if(refVariableMap.containsKey(varName) || refVariableMapExclude.contains(varName)) {
                    continue;
                } else {
                    Object obj = env.getEnv(varName);
                    //test if returned object is null
                    if(obj == null) {
                        refVariableMap.put(varName, "");
                    } else if(obj.getClass().isArray() && Object[].class.isInstance(obj)) {
                        refVariableMap.put(varName, "\"" + ArrayOps.arrToStr((Object[])obj) + "\"");
                    } else {
                        refVariableMap.put(varName, "\"" + obj.toString() + "\"");
                    }
                }
            }
        }

        if(excludeVarName != null && excludeVarName.length() != 0) {
            refVariableMapExclude.add(excludeVarName);
        }
    }
    /**
     * Passes every exported variable name through updateUsedVarSet and then returns the cache map
     * itself, so later updates also appear in the returned map.
     */
    public HashMap  getUsedVarSet() {
        //let's us set env variables set to set
        Hashtable exportedEnv = env.getExportedEnv();
        HashSet   exportedEnvSet = new HashSet();

        Enumeration enumer = exportedEnv.keys();
        while(enumer.hasMoreElements()) {
            String keyName = (String)enumer.nextElement();
            exportedEnvSet.add(keyName);
        }

        updateUsedVarSet(exportedEnvSet, null);

        return refVariableMap;
    }
}
