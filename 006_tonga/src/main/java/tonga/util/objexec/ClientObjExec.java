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

public class ClientObjExec implements ObjectExecutor, ObjectReceiver, Runnable {

  protected long channelId = -1;
  protected Output outputProvider = null;
  protected EnvTable env = null;
  protected ChannelOperator netTransf = null;
  private Vector callBackListeners = null;
  private Hashtable execComponentQueue = null;
  private boolean closingExecution = false;
  private LangComponent currExecComp = null;

  public ClientObjExec(Output _output, EnvTable _env, ChannelOperator _netCtl) {
    outputProvider = _output;
    env = _env;
    netTransf = _netCtl;
  }

  public void setChannelId(long id) {
    channelId = id;
  }

  public void addComponentToExecQueue(LangComponent component) {
    if (execComponentQueue == null) {
      execComponentQueue = new Hashtable();
    }
    Logger.debugMessage("Adding component with ID: " + component.
                        getComponentId());
    synchronized (execComponentQueue) {
      execComponentQueue.put(new Long(component.getComponentId()), component);
    }
  }

  public long prepareObjExecution(LangComponent component) throws Exception {
    return prepareObjExecution(component, this);
  }

  public long prepareObjExecution(LangComponent component,
                                  ObjectExecutor objexec) throws Exception {
    long res = component.prepareToExecuteComponent(objexec, true);
    if (res != LangComponent.HAVE_NEXT_COMPONENT
        && res != 1L && res != 2L
        && res != 21L
        && res != 22L) {
      if (ExecStatment.class.isInstance(component)) {
        try {
          Object[] tOutArr = (Object[]) env.getEnv("APPLICATION_TIMEOUT");
          if (tOutArr != null && tOutArr.length > 0) {
            ( (ExecStatment) component).setTimeOut(Integer.parseInt( ( (String)
                tOutArr[0])));
          }
        }
        catch (Exception e) {
          Logger.reportException(
              "Got exception while obtaining timeout value(default will be used):",
              e);
        }
      }
      objexec.addComponentToExecQueue(component);
    }
    else {
      return res;
    }
    return component.getComponentId();
  }

  public long executeComponent(long cID) throws Exception {
    if (execComponentQueue == null) {
      throw new ExecException("No component corresponded to id: " + cID +
                              " ready for exec");
    }
    synchronized (execComponentQueue) {
      if ( (currExecComp = (LangComponent) execComponentQueue.get(new Long(cID))) == null) {
        throw new ExecException("No component corresponded to id: " + cID +
                                " ready for exec");
      }
    }
    long execId;
    try {
      execId = customComponentExecution(currExecComp);
    }
    finally {
      synchronized (execComponentQueue) {
        execComponentQueue.remove(new Long(cID));
      }
      currExecComp = null;
    }
    return execId;
  }

  /**
   * custom code execution; override to make extended functionality
   * @param component LangComponent
   * @throws Exception
   * @return long
   */

  public long customComponentExecution(LangComponent component) throws
      Exception {
    return component.executeComponent(this);
  }

  public int stopCurrComponentExec() throws Exception {
    LangComponent comp = currExecComp;
    if (comp == null) {
      return 1;
    }
    return comp.stopComponentExecution();
  }

  public long executorCallBack(LangComponent current, int execPoint) {
    return notifyCallBackListeners(current, execPoint);
  }

  public long executorCallBack(LangComponent current) {
    return executorCallBack(current, 1);
  }

  public EnvTable getEnv() {
    return env;
  }

  public Output getOutput() {
    return outputProvider;
  }

  public ObjectExecutor getConditionObjectExecutor() {
    return new ConditionObjectExecutor(this);
  }

  public ObjectExecutor getLoopObjectExecutor() {
    return new LoopObjectExecutor(this);
  }

  public void setComponentParam(long componentId, int paramFlag, Object value) {
    if (paramFlag == 5) {
      synchronized (execComponentQueue) {
        ExecStatment comp;
        if ( (comp = (ExecStatment) execComponentQueue.get(new Long(
            componentId))) != null) {
          comp.setZombieKillFlag( (Boolean) value,
                                 !( ( (String) env.getEnv("os.type")).equals("unix")));
        }
        else {
          Logger.reportError("Component with id is not registered: " +
                             componentId);
        }
      }
    }
  }

  public void checkNetCtlOperation(int code) {}

  public boolean checkObject(Object obj) {
    if (ObjExecRequest.class.isInstance(obj)) {
      if ( ( (ObjExecRequest) obj).getCommand() != 4) {
        ThreadsSync.setObjectAndNotifyThread(this, obj);
        return false;
      }
      else {
        int res = 1;
        try {
          res = stopCurrComponentExec();
        }
        catch (Exception e) {
          Logger.reportException(e);
        }
        try {
          netTransf.writeObject(new ObjExecRequest(null, res,
              ( (ObjExecRequest) obj).getComponentId(), channelId));
        }
        catch (Exception e) {
          Logger.reportException(e);
        }
        return false;
      }
    }
    return true;
  }

  public void run() {
    while (true) {
      if (closingExecution) {
        break;
      }
      ObjExecRequest objReq = null;
      try {
        objReq = (ObjExecRequest) ThreadsSync.getThRelaitedObjectOrWait(this);
      }
      catch (ClassCastException cce) {
        continue;
      }
      if (ExecStatment.class.isInstance(objReq.getObject())) {
        if (objReq.getCommand() == 1) {
          addComponentToExecQueue( (LangComponent) objReq.getObject());
          boolean prepared = false;
          try {
            prepared = prepareObjExecution( (LangComponent) objReq.getObject())
                == ( (LangComponent) objReq.getObject()).getComponentId();
          }
          catch (Exception e) {
            Logger.reportException(e);
          }
          if (!prepared) {
            synchronized (execComponentQueue) {
              execComponentQueue.remove(new Long( ( (LangComponent) objReq.getObject()).getComponentId()));
            }
          }
          ThreadsSync.removeThreadInfoObject(this, objReq);
        }
      }
      if (objReq.getCommand() == 2) {
        long execId = 0;
        try {
          execId = executeComponent(objReq.getComponentId());
        }
        catch (Exception e) {
          Logger.reportException(e);
        }
        try {
          netTransf.writeObject(new ObjExecRequest(new Long(execId),
              3, objReq.getComponentId(), channelId));
        }
        catch (IOException ioe) {}
        ThreadsSync.removeThreadInfoObject(this, objReq);
      }
      if (objReq.getCommand() == 5) {
        setComponentParam(objReq.getComponentId(), objReq.getCommand(),
                          objReq.getObject());
        ThreadsSync.removeThreadInfoObject(this, objReq);
      }
    }
    Logger.debugMessage("(*@)*$@)(@&$^Have EXECUTOR dead..." + this);
  }

  public void addCallBackListener(ExecCallBackListener listener) {
    if (callBackListeners == null) {
      callBackListeners = new Vector();
    }
    synchronized (callBackListeners) {
      callBackListeners.add(listener);
    }
  }

  public void discontinueExecution() {
    outputProvider.close();
    closingExecution = true;
    ThreadsSync.setObjectAndNotifyThread(this, new Boolean(false));
    ThreadsSync.deleteThreadInfo(this);
    ThreadsSync.deleteThreadInfo(outputProvider);
    ThreadsSync.deleteThreadInfo(env);
  }

  private long notifyCallBackListeners(LangComponent component, int execPoint) {
    if (callBackListeners == null) {
      return 0;
      // nothing to do - there is no listeners
    }
    synchronized (callBackListeners) {
      for (int i = 0; i < callBackListeners.size(); i++) {
        long stat = ( (ExecCallBackListener) callBackListeners.get(i)).
            checkExecItem(component, execPoint);
        if (stat == LangComponent.HAVE_NEXT_COMPONENT || stat == 1L
            || stat == 2L) {
          return stat;
        }
      }
      return 0;
    }
  }

  public void updateUsedVarSet(Set refVarSet, String excludeVarName) {
  }

  public HashMap getUsedVarSet() {
    return null;
  }

}
