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

public class LocalObjExec implements ObjectExecutor {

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

  public LocalObjExec(Output _output, EnvTable _env, ChannelOperator _netCtl) {
    outputProvider = _output;
    env = _env;
    netTransf = _netCtl;
    try {
      initSameVMEng();
    }
    catch (Exception e) {}
  }

  public void initSameVMEng() throws Exception {
    if ( (svmConn = SameVMConnector.getConnector()) != null) {
      return;
    }
    String vmLocation = (String) env.getEnv("SVM_VM_LOCATION");
    if ( ( (String) env.getEnv("SVM_SWITCH")).equals("ON") && vmLocation != null &&
        vmLocation.length() > 0) {
      svmConn = SameVMConnector.initConnector(vmLocation,
                                              (String) env.getEnv("SVM_VM_CLASSPATH"));
    }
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
    if (ExecStatment.class.isInstance(component)) {
      ( (ExecStatment) component).setExportedEnv(env.getExportedEnv());
    }
    long res = component.prepareToExecuteComponent(objexec, true);
    if (res != 5L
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
    long execId = -1;
    execId = customComponentExecution(currExecComp);
    synchronized (execComponentQueue) {
      execComponentQueue.remove(new Long(cID));
    }
    currExecComp = null;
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

  public void setComponentParam(long componentId, int paramFlag, Object value) throws
      Exception {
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
          throw new Exception(
              "Can not set up for zombie prs killing for component with id: " +
              componentId);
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

  public int stopCurrComponentExec() throws Exception {
    if (currExecComp == null) {
      return 1;
    }
    return currExecComp.stopComponentExecution();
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

  public EnvTable getEnv() {
    return env;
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
        if (stat == 5L || stat == 1L
            || stat == 2L) {
          return stat;
        }
      }
      return 0;
    }
  }

  public void updateUsedVarSet(Set refVarSet, String excludeVarName) {
    if (refVarSet == null && excludeVarName == null) {
      return;
    }
    if (refVarSet != null) {
      Iterator iter = refVarSet.iterator();
      while (iter.hasNext()) {
        String varName = (String) iter.next();
        if (refVariableMap.containsKey(varName)
            || refVariableMapExclude.contains(varName)) {
          continue;
        }
        Object obj = env.getEnv(varName);
        if (obj == null) {
          refVariableMap.put(varName, "");
        }
        else if (obj.getClass().isArray()
                 && Object[].class.isInstance(obj)) {
          refVariableMap.put(varName,
                             "\"" + ArrayOps.arrToStr( (Object[]) obj) + "\"");
        }
        else {
          refVariableMap.put(varName, "\"" + obj.toString() + "\"");
        }
      }
    }
    if (excludeVarName != null && excludeVarName.length() != 0) {
      refVariableMapExclude.add(excludeVarName);
    }
  }

  public HashMap getUsedVarSet() {
    return refVariableMap;
  }

}
