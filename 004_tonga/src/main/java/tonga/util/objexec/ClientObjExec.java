/*
 * Runs language components that arrive as requests over a network channel, on its own thread.
 * checkObject, called on the receiving side, answers abort requests at once and passes every other
 * ObjExecRequest to run() through ThreadsSync. run() then prepares, executes or configures the
 * component and writes replies to netTransf, tagged with channelId. Between preparation and
 * execution, components wait in execComponentQueue keyed by their id, and currExecComp marks the
 * one running so that an abort can stop it.
 */
package tonga.util.objexec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import tonga.net.io.interfaces.ChannelOperator;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.tsync.ThreadsSync;

public class ClientObjExec
       implements ObjectExecutor, ObjectReceiver, Runnable {
    //*********FIELDS***************START
    protected long          channelId      = -1;
    protected Output        outputProvider = null;
    protected EnvTable      env            = null;
      //channel used to send replies for received requests
      protected ChannelOperator netTransf = null;
    /**
     * Listeners consulted on every executor callback; access is guarded by the Vector's own
     * monitor.
     */
    private final Vector      callBackListeners = new Vector();
    /**
     * Holds components that are prepared but not yet executed, keyed by Long component id; putting
     * the same id again replaces the earlier entry.
     */
    private final Hashtable   execComponentQueue = new Hashtable();

    /**
     * run() tests this before each wait; only discontinueExecution sets it.
     */
    private boolean closingExecution = false;

    /**
     * Set while executeComponent runs a component, so that stopCurrComponentExec can reach it;
     * otherwise null.
     */
    private LangComponent currExecComp = null;

    //*********FIELDS***************END


    public ClientObjExec(                                       Output        _output, 
                                                                       EnvTable      _env,
                                                                       ChannelOperator   _netCtl
                             )

    {
        outputProvider  = _output;
        env             = _env;
        netTransf       = _netCtl;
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
     * The component prepares itself against objexec. Any of the result codes tested below is
     * returned as is, and the component is not queued. Otherwise an ExecStatment takes its timeout
     * from the first element of APPLICATION_TIMEOUT and keeps its default if that lookup or parse
     * fails. The component is then queued on objexec and its id returned, so callers detect
     * success by comparing the result with the component id, as run() does.
     */
    public long prepareObjExecution(LangComponent component, ObjectExecutor objexec)
           throws Exception {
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
        // Quick check outside the lock; for a missing id, the lookup below raises the same error.
        if(execComponentQueue.size() == 0) {
            throw new ExecException("No component corresponded to id: "+cID+" ready for exec");
        }

        synchronized(execComponentQueue) {
            currExecComp = (LangComponent)execComponentQueue.get(new Long(cID));
            if(currExecComp == null) {
                throw new ExecException("No component corresponded to id: "+cID+" ready for exec");
            }
        }

        // Runs outside the queue lock, so other threads can still queue, configure or stop
        // components while this one executes.
        long execId = customComponentExecution(currExecComp);

        //Should be removed from exec queque now
        synchronized(execComponentQueue) {
            execComponentQueue.remove(new Long(cID));
        }
        currExecComp = null;
        return execId;
    }

    public long customComponentExecution(LangComponent component) throws Exception {
        return component.executeComponent(this);
    }

    public int stopCurrComponentExec() throws Exception {
        // currExecComp is read once into a local, so clearing it concurrently between the null
        // check and the call cannot cause a NullPointerException. Returns 1 when nothing is
        // executing.
        LangComponent comp = currExecComp;
        if(comp == null)
            return 1;

        return comp.stopComponentExecution();
    }

    public long executorCallBack(LangComponent current, int execPoint) {
        return notifyCallBackListeners(current, execPoint);
    }

    public long executorCallBack(LangComponent current) {
        return executorCallBack(current, 1);
    }

    public EnvTable getEnv() { return env; }

    public Output getOutput() { return outputProvider; }

    public ObjectExecutor getConditionObjectExecutor() {
        return new ConditionObjectExecutor(this);
    }
    public ObjectExecutor getLoopObjectExecutor() {
        return new LoopObjectExecutor(this);
    }

    public void setComponentParam(long componentId, int paramFlag, Object value) {
        // Only flag 5, the zombie kill flag, is handled; other flags do nothing. The second
        // argument is true whenever os.type is anything but "unix". An unknown id is only logged.
        if(paramFlag == 5) {
            //set zombie process kill flag for component with given Id
            synchronized(execComponentQueue) {
                ExecStatment comp = (ExecStatment)execComponentQueue.get(new Long(componentId));
                if(comp != null) {
                    comp.setZombieKillFlag((Boolean)value, !((String)env.getEnv("os.type")).equals("unix"));
                } else {
                    Logger.reportError("Component with id is not registered: " + componentId);
                }
            }
        }
    }

    // +--------------------------------- NETWORK Communications Connection ---------------------------------+

    /**
     * @param code int connector operation code
     */
    public void checkNetCtlOperation(int code) {
    }

    //+--------------------------------- WAIT NOTIFY Operations ------------------------------------------------+
    public boolean checkObject(Object obj) {
        //test if object is ObjExecRequest
        if(ObjExecRequest.class.isInstance(obj)) {
            //not an abort request: hand it over to the executor thread
            if(((ObjExecRequest)obj).getCommand() != 4) {
                // Requests that are not aborts go to the thread in run(), which receives them
                // through getThRelaitedObjectOrWait. False means the object was consumed here;
                // only objects that are not an ObjExecRequest make this return true.
                ThreadsSync.setObjectAndNotifyThread(this, obj);
                return false;
            } else {
                //stop exec and return back exit code
                int res = 1;

                try {
                    // The abort is handled on the calling thread, because run() calls
                    // executeComponent synchronously and cannot take a new request while the
                    // component to stop is running.
                    res = stopCurrComponentExec();
                } catch(Exception e) {
                    Logger.reportException(e);
                }

                try {
                    // The reply reuses the request type and carries the stop result in the command
                    // slot (for example 1 when nothing was running), together with the original
                    // component id.
                    netTransf.writeObject(new ObjExecRequest(null, res, ((ObjExecRequest)obj).getComponentId(), channelId));
                } catch(Exception e) {
                    Logger.reportException(e);
                }

                return false;
            }
        } else {
            return true;
        }
    }

    // executes commands given via network connection.
    public void run() {
        while(!closingExecution) {
            ObjExecRequest objReq = null;

            try {
                // discontinueExecution posts a Boolean, which fails this cast; the continue then
                // re-tests closingExecution, and the loop ends.
                objReq = (ObjExecRequest)ThreadsSync.getThRelaitedObjectOrWait(this);
            } catch(ClassCastException cce) {
                //not interested in such object, so wait for another object
                continue;
            }

            // Command 1 prepares an ExecStatment. The component is queued before preparation and
            // removed again if preparation did not return its own id, so a failed preparation
            // leaves no entry behind.
            if(ExecStatment.class.isInstance(objReq.getObject()) && objReq.getCommand() == 1) {
                //this is ExecStatment which need to be prepared for exec
                addComponentToExecQueue((LangComponent)objReq.getObject());
                boolean prepared = false;
                try {
                    prepared = prepareObjExecution((LangComponent)objReq.getObject())
                               == ((LangComponent)objReq.getObject()).getComponentId();
                } catch(Exception e) {
                    Logger.reportException(e);
                }
                if(!prepared) {
                    synchronized(execComponentQueue) {
                        execComponentQueue.remove(new Long(((LangComponent)objReq.getObject()).getComponentId()));
                    }
                }
                //only then notify thread that wants to delete itself(object) or do something else
                ThreadsSync.removeThreadInfoObject(this, objReq);
            }

            // Command 2 executes a queued component; if that throws, execId stays 0. The result is
            // sent back as command 3 with the component id, and an IOException on that write is
            // dropped.
            if(objReq.getCommand() == 2) {
                //execute prepared component
                long execId = 0;
                try {
                    execId = executeComponent(objReq.getComponentId());
                } catch(Exception e) {
                    Logger.reportException(e);
                }
                //send reg ack.
                try {
                    netTransf.writeObject(new ObjExecRequest(new Long(execId), 3,
                                                                                    objReq.getComponentId(), channelId));
                } catch(IOException ioe) {
                    //ignored
                }
                ThreadsSync.removeThreadInfoObject(this, objReq);
            }

            // For command 5, the request object becomes the flag value passed to
            // setComponentParam.
            if(objReq.getCommand() == 5) {
                setComponentParam(objReq.getComponentId(), objReq.getCommand(), objReq.getObject());
                //only then notify thread that wants to delete itself(object) or do something else
                ThreadsSync.removeThreadInfoObject(this, objReq);
            }
        }
        Logger.debugMessage("(*@)*$@)(@&$^Have EXECUTOR dead..." + this);
    }

    public void addCallBackListener(ExecCallBackListener listener) {
        synchronized(callBackListeners) {
            callBackListeners.add(listener);
        }
    }

    /**
     * Closes the output first, then sets the flag and wakes run(), and finally drops the
     * ThreadsSync state for this executor, its output and its env.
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
     * Listeners are asked in insertion order. The first one that returns 5, 1 or 2 ends the scan,
     * and that code is returned; otherwise the result is 0.
     */
    private long notifyCallBackListeners(LangComponent component, int execPoint) {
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
     * Does nothing here, and getUsedVarSet returns null.
     */
    public void updateUsedVarSet(Set refVarSet, String excludeVarName) {};
    public HashMap  getUsedVarSet() {return null;};
}
