/*
 * Runs parsed language components. prepareObjExecution prepares a component and, unless
 * preparation returns a control code, queues it under its id. executeComponent then looks that id
 * up, runs the component with this executor, and removes it from the queue. The executor also
 * holds the output, the environment, a channel operator, the callback listeners and a cache of
 * referenced variable values. ConditionObjectExecutor and LoopObjectExecutor wrappers forward
 * their work here. currExecComp marks the running component so stopCurrComponentExec can reach it.
 */
package tonga.util.objexec;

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

public class LocalObjExec implements ObjectExecutor
{
    protected long channelId = -1;
    protected Output outputProvider = null;
    protected EnvTable env = null;
    protected ChannelOperator netTransf = null;

    private Vector callBackListeners = null;

    private Hashtable execComponentQueue = null;
    private SameVMConnector svmConn = null;
    private boolean closingExecution = false;

    protected LangComponent currExecComp = null;

    private HashMap refVariableMap = new HashMap();
    private HashSet refVariableMapExclude = new HashSet();

    /**
     * Any failure in initSameVMEng is swallowed, so the executor is still built, just without a
     * connector.
     */
    public LocalObjExec(Output _output, EnvTable _env, ChannelOperator _netCtl)
    {
        outputProvider = _output;
        env = _env;
        netTransf = _netCtl;

        try
        {
            initSameVMEng();
        }
        catch (Exception e)
        {
        }
    }
    public void initSameVMEng() throws Exception
    {
        // An existing connector from SameVMConnector is reused. A new one is started only when
        // SVM_SWITCH is "ON" and SVM_VM_LOCATION is non-empty.
        if ( (svmConn = SameVMConnector.getConnector()) != null)
        {
            return;
        }
        String vmLocation = (String) env.getEnv("SVM_VM_LOCATION");
        if ( ( (String) env.getEnv("SVM_SWITCH")).equals("ON") &&
            vmLocation != null &&
            vmLocation.length() > 0)
        {
            svmConn = SameVMConnector.initConnector(vmLocation, (String) env.getEnv("SVM_VM_CLASSPATH"));
        }
    }
    public void setChannelId(long id)
    {
        channelId = id;
    }
    public void addComponentToExecQueue(LangComponent component)
    {
        // The queue is created lazily under the lock on this, and later accesses lock the queue
        // itself.
        synchronized (this)
        {
            if (execComponentQueue == null)
                execComponentQueue = new Hashtable();
        }

        Logger.debugMessage("Adding component with ID: " + component.getComponentId());

        synchronized (execComponentQueue)
        {
            // Entries are keyed by the boxed component id, so a second component with the same id
            // replaces the first.
            execComponentQueue.put(new Long(component.getComponentId()), component);
        }
    }
    public long prepareObjExecution(LangComponent component) throws Exception
    {
        return prepareObjExecution(component, (this));
    }
    public long prepareObjExecution(LangComponent component, ObjectExecutor objexec) throws Exception
    {
        // The exported environment is handed to an ExecStatment before it is prepared.
        if (ExecStatment.class.isInstance(component))
            ((ExecStatment)component).setExportedEnv(env.getExportedEnv());
        long res = component.prepareToExecuteComponent(objexec, true);
        // HAVE_NEXT_COMPONENT, 1, 2, 21 and 22 come back unqueued. 21 and 22 are the codes
        // LoopObjectExecutor returns for "continue" and "break". Any other result goes on to
        // queueing, and the component id is returned.
        if (res == LangComponent.HAVE_NEXT_COMPONENT ||
            res == 1L ||
            res == 2L ||
            res == 21L ||
            res == 22L)
            return res;
            
        if (ExecStatment.class.isInstance(component))
        {
            try
            {
                // APPLICATION_TIMEOUT is read as an Object[] whose first element is a number
                // string, e.g. {"30"} sets 30. Any failure is logged and the component keeps its
                // default.
                Object[] tOutArr = (Object[])env.getEnv("APPLICATION_TIMEOUT");
                if (tOutArr != null && tOutArr.length > 0)
                    ((ExecStatment)component).setTimeOut(Integer.parseInt((String)tOutArr[0]));
            }
            catch (Exception e)
            {
                Logger.reportException("Got exception while obtaining timeout value(default will be used):", e);
            }
        }

        // Queued through objexec, the executor passed in, which for a wrapper forwards to its
        // parent's queue.
        objexec.addComponentToExecQueue(component);

        return component.getComponentId();
    }
    public long executeComponent(long cID) throws Exception
    {
        // Fails when nothing was ever queued or when this id is absent, e.g. it already ran or was
        // never prepared.
        if (execComponentQueue == null)
            throw new ExecException("No component corresponded to id: " + cID + " ready for exec");

        synchronized (execComponentQueue)
        {
            currExecComp = (LangComponent) execComponentQueue.get(new Long(cID));
            if (currExecComp == null)
                throw new ExecException("No component corresponded to id: " + cID + " ready for exec");
        }

        long execId = -1;

        // The component leaves the queue and currExecComp is cleared even when execution throws.
        try
        {
            execId = customComponentExecution(currExecComp);
        }
        finally
        {
            synchronized (execComponentQueue)
            {
                execComponentQueue.remove(new Long(cID));
            }
            currExecComp = null;
        }

        return execId;
    }
    /**
     * Runs the component with this executor as its executor. The method is public and not final,
     * so subclasses can change how a component runs.
     */
    public long customComponentExecution(LangComponent component) throws Exception
    {
        return component.executeComponent(this);
    }
    public void setComponentParam(long componentId, int paramFlag, Object value) throws Exception
    {
        // Only flag 5 is handled, and any other flag is ignored. The target must still be queued,
        // that is prepared and not yet finished. Its second argument is true whenever the
        // environment's os.type is not "unix".
        if (paramFlag == 5)
        {
            synchronized (execComponentQueue)
            {
                ExecStatment comp = (ExecStatment)execComponentQueue.get(new Long(componentId));
                if (comp == null)
                {
                    Logger.reportError("Component with id is not registered: " + componentId);
                    throw new Exception("Can not set up for zombie prs killing for component with id: " + componentId);
                }
                comp.setZombieKillFlag(((Boolean)value).booleanValue(), !((String)env.getEnv("os.type")).equals("unix"));
            }
        }
    }
    public long executorCallBack(LangComponent current, int execPoint)
    {
        long res = notifyCallBackListeners(current, execPoint);
        return res;
    }
    public long executorCallBack(LangComponent current)
    {
        return executorCallBack(current, 1);
    }
    public int stopCurrComponentExec() throws Exception
    {
        // The field is read once into a local, so a concurrent clear in executeComponent cannot
        // cause a null call. When nothing is running the result is 1.
        LangComponent comp = currExecComp;
        if (comp == null)
            return 1;
        return comp.stopComponentExecution();
    }
    public Output getOutput()
    {
        return outputProvider;
    }
    public ObjectExecutor getConditionObjectExecutor()
    {
        return new ConditionObjectExecutor(this);
    }
    public ObjectExecutor getLoopObjectExecutor()
    {
        return new LoopObjectExecutor(this);
    }
    public EnvTable getEnv()
    {
        return env;
    }
    public void addCallBackListener(ExecCallBackListener listener)
    {
        if (callBackListeners == null)
        {
            callBackListeners = new Vector();
        }

        synchronized (callBackListeners)
        {
            callBackListeners.add(listener);
        }
    }
    public void discontinueExecution()
    {
        // Closes the output and marks the executor as closing. It then hands Boolean false to
        // ThreadsSync for this executor and drops ThreadsSync info for the executor, its output
        // and its environment.
        outputProvider.close();
        closingExecution = true;

        ThreadsSync.setObjectAndNotifyThread(this, new Boolean(false));
        ThreadsSync.deleteThreadInfo(this);
        ThreadsSync.deleteThreadInfo(outputProvider);
        ThreadsSync.deleteThreadInfo(env);
    }
    private long notifyCallBackListeners(LangComponent component, int execPoint)
    {
        if (callBackListeners == null)
            return 0L;
        synchronized (callBackListeners)
        {
            // Listeners are asked in the order they were added. The first that returns
            // HAVE_NEXT_COMPONENT, 1 or 2 decides the result and the rest are skipped. Any other
            // value is ignored, and 0 is returned when none decides.
            for (int i=0; i<callBackListeners.size(); i++)
            {
                long stat = ((ExecCallBackListener)callBackListeners.get(i)).checkExecItem(component, execPoint);
                if (stat == LangComponent.HAVE_NEXT_COMPONENT ||
                    stat == 1L ||
                    stat == 2L)
                    return stat;
            }
            return 0L;
        }
    }
/**
* Maps a set of variable names to its textual values(placed in \")
* if the actual value is an object its toString method is used
**/
    public void updateUsedVarSet(Set refVarSet, String excludeVarName)
    {
        // Each name is resolved only once: names already mapped or excluded are skipped, so later
        // changes in the environment are not picked up.
        if (refVarSet == null && excludeVarName == null)
            return;

        if (refVarSet != null)
        {
            Object obj;
            String varName;

            Iterator iter = refVarSet.iterator();
            while (iter.hasNext())
            {
                varName = (String)iter.next();
                if (!refVariableMap.containsKey(varName) && !refVariableMapExclude.contains(varName))
                {
                    obj = env.getEnv(varName);

                    // A missing value maps to an empty string without quotes.
                    if (obj == null)
                    {
                        refVariableMap.put(varName, "");
                        continue;
                    }
                    // Object arrays are joined by ArrayOps.arrToStr. Primitive arrays are not
                    // Object[] and fall through to toString.
                    if (obj.getClass().isArray() && Object[].class.isInstance(obj))
                    {
                        refVariableMap.put(varName, "\"" + ArrayOps.arrToStr((Object[])obj) + "\"");
                        continue;
                    }
                    refVariableMap.put(varName, "\"" + obj.toString() + "\"");
                }
            }
        }

        // The exclusion is recorded after the set is processed. So with refVarSet {"x"} and
        // excludeVarName "x", an unmapped "x" is still mapped now, and only later calls skip it.
        if (excludeVarName != null && excludeVarName.length() != 0)
        {
            refVariableMapExclude.add(excludeVarName);
        }
    }
    public HashMap getUsedVarSet()
    {
        // Returns the live map, so callers see and affect later updates.
        return refVariableMap;
    }
}
