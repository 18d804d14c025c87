/*
 * Runs one level of a scripted test configuration on its own thread. A constructor inherits the
 * parent level's environment table and a copy of its function map, and postInitConfig loads an
 * optional name table and parses the level's .cfg file into a command tree. prepareToRun then
 * binds a service channel, environment, output and object executor, and returns an unstarted
 * thread whose run executes that tree. While the tree executes, the executor calls back
 * checkExecItem, which intercepts built-in commands (deploy, post, wait, export, exit, return and
 * others) and calls to functions in the function map. Deployed child applications are recorded in
 * deployedAppThreadInfos, where killprs, getenv, wait completion and setTestStatus later find
 * them.
 */
package tonga.ctl.lvl;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import tonga.ctl.flow.ServerFlowControl;
import tonga.ctl.srv.ServiceProvider;
import tonga.ctl.srv.ServiceRequestTimeoutException;
import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppEndedException;
import tonga.util.appctl.AppWaitStatTimeOutException;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.misc.ArrayOps;
import tonga.util.misc.FileOps;
import tonga.util.nametable.ObjectNameTable;
import tonga.util.objexec.interfaces.ExecCallBackListener;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.output.interfaces.Output;
import tonga.util.parser.EnvParser;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.ExecStatmentBase;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.AppCommandTreeStorage;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.svm.SameVMConnector;

/**
 * Implements Runnable so prepareToRun can hand this object to a new Thread, and
 * ExecCallBackListener so the executor it creates routes each component back through
 * checkExecItem.
 */
public abstract class LevelControl implements Runnable,ExecCallBackListener{

  /**
   * Becomes $0 for function parameters and is the base name for the .nt and .cfg lookups and the
   * output path.
   */
  protected String levelName=null;
  protected String levelWorkDirName=null;
  /**
   * Built by the constructor from the parent's init dir and this level's init name; not set by the
   * no-argument constructor.
   */
  protected String levelInitDirName=null;
  protected ServiceProvider levelSrvProvider=null;
  protected Output levelOutput =null;
  protected EnvTable levelEnvTable =null;
  protected ObjectExecutor levelExecutor=null;
  protected CommandTreeStorage levelCmdTree=null;
  /**
   * Maps function names to CommandTreeStorage bodies; it is filled from the parent's copy and then
   * from parsed and included files.
   */
  protected HashMap levelFunctionMap=null;
  /**
   * Application name to ApplicationData; it stays null until the first deployment, and every
   * reader treats null as "nothing deployed".
   */
  protected Hashtable deployedAppThreadInfos=null;
  /**
   * Passed to parser.parseIt in postInitConfig; the "." include reuses the type of the parsed tree
   * instead.
   */
  protected int levelConfigFileType=CommandTreeStorage.TESTLEVEL_CONFIG;
  /**
   * Obtained from the service provider in prepareToRun and passed to every associated env, output
   * and executor so that they share one channel.
   */
  protected long levelChannelId=0;
  /**
   * Keeps the name given to the constructor, so postInitConfig can retry the .cfg lookup under it
   * if levelName has been changed since.
   */
  protected String unChangedLevelName=null;

  /**
   * Called by prepareToRun after levelEnvTable has been replaced by the channel-bound table and
   * before the output exists, so an implementation can read the final environment but must not
   * write output.
   */
  protected abstract void postEnvInit() throws Exception;

/**
 * Leaves every field at its default; postInitConfig reads levelEnvTable and levelFunctionMap, so a
 * subclass using this form must set them first.
 */
public LevelControl() {
}

/**
 * Example: _parentInitDir "/cfg" with _levelInitName "suite1" gives levelInitDirName
 * "/cfg/suite1"; a null init name gives "/cfg". The parent must be non-null because its env and
 * functions are read here.
 */
public LevelControl(String _levelName,String _levelInitName, String _parentInitDir,LevelControl parent, int configFileType)throws Exception {
    Logger.debugMessage("Init with name: "+_levelName);
    levelName=_levelName;
    unChangedLevelName=_levelName;
    // Shares the parent's table object for now; prepareToRun later replaces it with a
    // channel-bound table derived from it.
    levelEnvTable=parent.getEnvTable();
    // getFunctionMap returns a fresh map with the parent's entries, so functions merged into this
    // level do not appear in the parent's map object.
    levelFunctionMap=parent.getFunctionMap();
    levelConfigFileType=configFileType;
    levelInitDirName=_parentInitDir+(_levelInitName==null?"":"/"+_levelInitName);
}


/**
 * Shorthand for the full form with tongaBhv false and the current levelName.
 */
protected void postInitConfig(boolean reportFNFException, String cfgFileDir) throws Exception{
  postInitConfig(reportFNFException, cfgFileDir, false);
}
protected void postInitConfig(boolean reportFNFException,String cfgFileDir, boolean tongaBhv) throws Exception{
  postInitConfig(reportFNFException, cfgFileDir,levelName, tongaBhv);
}
/**
 * The levelName parameter shadows the field and drives the lookups and the error text, while the
 * fallback lookup always uses the field unChangedLevelName.
 */
protected void postInitConfig(boolean reportFNFException,String cfgFileDir, String levelName, boolean tongaBhv) throws Exception{

  // The name table file is <cfgFileDir>/<levelName>.nt; it is optional and is merged into the
  // global ObjectNameTable before the .cfg file is parsed.
  File ntFile = getNTFile(levelName,cfgFileDir);

  if(ntFile!=null) {
    ObjectNameTable.updateNameTable(ntFile);
  }

  File cfgFile= getCfgFile(levelName,cfgFileDir);
  
  // When no file exists under the possibly changed name, the lookup is retried under the
  // constructor's original name.
  if (cfgFile==null){
      cfgFile= getCfgFile(unChangedLevelName,cfgFileDir);
  }
  
  // The cast means TONGA_ENCODING must be stored as an Object array (or be null) for this line to
  // get past the cast.
  String enc=ArrayOps.arrToStr(((Object[])levelEnvTable.getEnv("TONGA_ENCODING")));
  if(cfgFile!=null){
    EnvParser parser=new EnvParser(cfgFile,enc,tongaBhv);

    // The parse result replaces any previous command tree of this level.
    levelCmdTree=parser.parseIt(levelConfigFileType);
    
    // Functions defined in the parsed file overwrite same-named entries inherited from the parent.
    mergeFunctionMaps(parser.getFunctionMap());
  } else if (reportFNFException){
    throw new FileNotFoundException("No "+levelName+".cfg was found in "+cfgFileDir+" directory");
  }
}

/**
 * -1 is the marker that createLevelThread maps to Thread.NORM_PRIORITY.
 */
public  Thread prepareToRun(ServiceProvider sp)throws Exception {
  return prepareToRun(sp, -1);
}

/**
 * Each step builds on the previous one: the channel id keys the environment, the environment feeds
 * postEnvInit and the executor, and the output must exist before postOutputInit writes to it.
 */
public  Thread prepareToRun(ServiceProvider sp, int priority)throws Exception {

  levelSrvProvider=sp;
  levelChannelId = sp.getNewServiceChannel();
  levelEnvTable=sp.createAssociatedEnv(levelEnvTable, levelChannelId);
  postEnvInit();
  // The output is named after the work dir and level, e.g. levelWorkDirName "work" and levelName
  // "app1" give "work/app1".
  levelOutput = sp.createAssociatedOutput(levelWorkDirName+"/"+levelName, levelChannelId);
  postOutputInit();
  // Only the presence of OUTPUT_TO_TLOG is tested; any value, even an empty one, turns this on.
  if(levelEnvTable.getEnv("OUTPUT_TO_TLOG")!=null)
    levelOutput.updateTlogWithOutput();
  
  levelExecutor=sp.createAssociatedObjExecutor(levelEnvTable, levelOutput, levelChannelId);
  
  // The names of already exported variables are passed to the executor with a null second argument
  // before any component runs.
  Hashtable ht=levelEnvTable.getExportedEnv();
  if(ht!=null)
  {
    levelExecutor.updateUsedVarSet(ht.keySet(),null);
  }

  // Without this registration checkExecItem would never be called, and no built-in command or
  // function call in the tree would be intercepted.
  levelExecutor.addCallBackListener(this);

  // The thread is returned unstarted; the caller starts it, as _continueAppDeployment does after
  // registering the child.
  return createLevelThread(this,priority);
}

  /**
   * With no command tree this returns at once; any exception from execution is only logged, so the
   * thread ends normally either way.
   */
  public void run() {
  try{
    if(levelCmdTree!=null)
    {
      levelCmdTree.executeTree(levelExecutor);
    }
  } catch (Exception e) {
    Logger.reportException(e);
  }
}

  /**
   * Called by the executor for each component at different exec points. Point 2 handles post, wait
   * and shift; every other point handles the remaining built-ins and function calls. Handled
   * commands return HAVE_NEXT_COMPONENT, exit and failed includes or function calls return 1,
   * return returns 2, and anything not matched returns 0.
   */
  public long checkExecItem(LangComponent component, int execPoint) {

  if (execPoint==2)
  {
    if (ExecStatment.class.isInstance(component))
    {

      // On success the exit status is 0; an unresolved parameter or an unknown application
      // (converted by postEventToApplication) gives 106.
      if(((ExecStatment)component).getModuleName().equals("post"))
      {
        try
        {
          postEventToApplication((ExecStatment)component,((ExecStatment)component).getAjustedParam(levelEnvTable));
          levelEnvTable.setExitStat(new Integer(0));
        } catch (EnvTableUnresolvedException etue)
        {
          Logger.reportException(etue);
          // A failure to write the error line is ignored so the exit status below is still set.
          try{levelOutput.printlnToError(etue.toString());}catch(IOException ioe){}
          levelEnvTable.setExitStat(new Integer(106));
        }

        return LangComponent.HAVE_NEXT_COMPONENT;
      }
      // The wait here expects an application and a status; each failure kind maps to its own exit
      // status: 101 unresolved or too few arguments, 102 timeout, 103 application ended, 104
      // unknown application.
      if(((ExecStatment)component).getModuleName().equals("wait"))
      {
        try
        {
          String[] waitPar=((ExecStatment)component).getAjustedParam(levelEnvTable);
          // Throwing the unresolved exception here sends a short argument list down the same 101
          // path as an unresolved variable.
          if(waitPar==null || waitPar.length<2)
            throw new EnvTableUnresolvedException("wait: application and status expected");
          waitForApplicationEvent((ExecStatment)component,waitPar);
          levelEnvTable.setExitStat(new Integer(0));
        } catch (EnvTableUnresolvedException etue)
        {
          Logger.reportException(etue);
          try{levelOutput.printlnToError(etue.toString());}catch(IOException ioe){}
          levelEnvTable.setExitStat(new Integer(101));
        } catch (AppWaitStatTimeOutException awte)
        {
          Logger.reportException(awte);
          try{levelOutput.printlnToError(awte.toString());}catch(IOException ioe){}
          levelEnvTable.setExitStat(new Integer(102));
        } catch (AppEndedException aee)
        {
          Logger.reportException(aee);
          try{levelOutput.printlnToError(aee.toString());}catch(IOException ioe){}
          levelEnvTable.setExitStat(new Integer(103));
        } catch (NoSuchAppException nsae)
        {
          Logger.reportException(nsae);
          try{levelOutput.printlnToError(nsae.toString());}catch(IOException ioe){}
          levelEnvTable.setExitStat(new Integer(104));
        }

        return LangComponent.HAVE_NEXT_COMPONENT;
      }

      // Shifts the positional parameters held in "@"; without an argument the count is 1.
      if(((ExecStatment)component).getModuleName().equals("shift"))
      {
        try{
          printComponentToTlog(component);
          int shiftTo=1;

          String[] arr=((ExecStatment)component).getAjustedParam(levelEnvTable);

          if(arr != null && arr.length > 0)
            try
            {
              // A non-numeric count writes a message to the process output, sets status 0 and
              // leaves the parameters untouched.
              shiftTo=Integer.parseInt(arr[0]);
            } catch (Exception e)
            {
              levelEnvTable.setExitStat(new Integer(0));
              ((ExecStatment)component).writeToPrsOutput("dtonga: shift: "+arr[0]+": numeric argument required");
              return LangComponent.HAVE_NEXT_COMPONENT;
            }

          String[] funParam=(String[])levelEnvTable.getEnv("@");

          levelEnvTable.setExitStat(new Integer(0));
          // The status is 1 when there are fewer values than the count; e.g. with two values in
          // "@", shift 3 sets 1 and keeps both values, while shift 2 passes the check.
          if(funParam != null && funParam.length >= shiftTo)
            funParam=ArrayOps.cut(funParam,0,shiftTo);
          else  levelEnvTable.setExitStat(new Integer(1));

          // Runs even when nothing was cut, so $1..$9 are always rewritten from "@"; a null "@"
          // clears them all.
          setFunctionParam(funParam);            
        } catch (Exception e)
        {
          // Any other failure is printed and the tree still moves on to the next component.
          e.printStackTrace();
        }
        return LangComponent.HAVE_NEXT_COMPONENT;
      }

    }

    // At exec point 2 every component not handled above is left alone with 0.
    return 0;
  }
  
  if (ExecStatment.class.isInstance(component))
 {
    
    // params[0] names the deployment and params[1] selects what to deploy: a function of that name
    // is deployed from its command tree, otherwise makeDeployment is used, which subclasses may
    // override.
    if(((ExecStatment)component).getModuleName().equals("deploy"))
    {
      try
      {
        String[] params=((ExecStatment)component).getAjustedParam(levelEnvTable);
        ServiceProvider sp = null;
        if(levelFunctionMap.get(params[1])!=null)
          sp = deployApplication((ExecStatment)component,params,(CommandTreeStorage)levelFunctionMap.get(params[1]));
        else
          sp = makeDeployment((ExecStatment)component,params);
        
        // A reference variable receives the host name the application was deployed on.
        String refVar=component.getRefVar();
        if(refVar!=null)
        {
          levelEnvTable.setEnv(refVar,(String)sp.getChannelProperty("network.name"));
        }
        // A clone is logged so the tlog line carries the host as first argument without altering
        // the component stored in the tree.
        LangComponent newComp=component.cloneComponent();
        ((ExecStatment)newComp).addArgument((String)sp.getChannelProperty("network.name"),0);
        
        printComponentToTlog(newComp);
      }
      catch (Exception e)
      {
        // Any failure ends with status 105, overwriting the 110 that the deploy helpers set before
        // rethrowing.
        levelEnvTable.setExitStat(new Integer(105));
        try{levelOutput.printlnToError(((ExecStatment)component)+":"+e.toString());}catch(IOException ioe){}
        Logger.reportException(e);
      }

      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //killprs
    if(((ExecStatment)component).getModuleName().equals("killprs"))
    {
      // The component is logged under the name dt_killprs, and the empty redirectOutput call
      // clears a reference variable or output file; status 0 on success, 112 on any failure.
      try
      {
        printComponentToTlog(component, "dt_killprs");
        killApplicationPrs(((ExecStatment)component).getAjustedParam(levelEnvTable));
        redirectOutput((ExecStatment)component,"");
        levelEnvTable.setExitStat(new Integer(0));
      } catch (Exception e)
      {
        levelEnvTable.setExitStat(new Integer(112));
        try{levelOutput.printlnToError(((ExecStatment)component)+":"+e.toString());}catch(IOException ioe){}
        Logger.reportException(e);
      }
      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //getenv
    if(((ExecStatment)component).getModuleName().equals("getenv"))
    {
      try
      {
        printComponentToTlog(component);
        // Reads a variable from a deployed application's environment, e.g. "getenv app1 PORT"; the
        // value is converted to a string and stored only when a reference variable is given.
        // Failures give status 111.
        Object value =getApplicationEnv(((ExecStatment)component).getAjustedParam(levelEnvTable));
        value=ArrayOps.objectToStr(value);
        String rVar=((ExecStatment)component).getRefVar();
        if(rVar != null)
          levelEnvTable.setEnv(rVar,value);
        levelEnvTable.setExitStat(new Integer(0));
      } catch (Exception e)
      {
        levelEnvTable.setExitStat(new Integer(111));
        try{levelOutput.printlnToError(((ExecStatment)component)+":"+e.toString());}catch(IOException ioe){}
        Logger.reportException(e);
      }
      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //wait completion
    if(((ExecStatment)component).getModuleName().equals("wait"))
    {
      try
      {
        // Here wait means "wait timeout N" or "wait completion pattern"; the helper's return value
        // is passed straight back, and on success no exit status is set.
        return waitForApplicationGenEvent((ExecStatment)component,((ExecStatment)component).getAjustedParam(levelEnvTable));
      } catch (EnvTableUnresolvedException etue)
      {
        Logger.reportException(etue);
        try{levelOutput.printlnToError(etue.toString());}catch(IOException ioe){}
        levelEnvTable.setExitStat(new Integer(101));
      } catch (AppWaitStatTimeOutException awte)
      {
        Logger.reportException(awte);
        try{levelOutput.printlnToError(awte.toString());}catch(IOException ioe){}
        levelEnvTable.setExitStat(new Integer(102));
      } catch (AppEndedException aee)
      {
        Logger.reportException(aee);
        try{levelOutput.printlnToError(aee.toString());}catch(IOException ioe){}
        levelEnvTable.setExitStat(new Integer(103));
      } catch (NoSuchAppException nsae)
      {
        Logger.reportException(nsae);
        try{levelOutput.printlnToError(nsae.toString());}catch(IOException ioe){}
        levelEnvTable.setExitStat(new Integer(104));
      }

      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //the following part is used to modify test execution behaviour
    //SVM
    if(((ExecStatment)component).getModuleName().equals("svm"))
    {
      ((ExecStatment)component).setSameVMFlag(true);
      // The flag is set on the component and 0 is returned, the same value as the fall-through at
      // the end, so nothing else is done here.
      return 0;
    }

    //SYNC DEPLOYMENT
    if(((ExecStatment)component).getModuleName().equals("sync"))
    {
      ((ExecStatment)component).setDSepFlag(ExecStatmentBase.CMD_SYNC);
      return 0;
    }

    //INTERACTIVE
    if(((ExecStatment)component).getModuleName().equals("interactive"))
    {
      ((ExecStatment)component).setDSepFlag(ExecStatmentBase.CMD_INTER);
      return 0;
    }

    //export
    if(((ExecStatment)component).getModuleName().equals("export"))
    {
      printComponentToTlog(component);
      // getParam is used without environment adjustment, so variable names are taken literally;
      // the same holds for unexport and unset below.
      String[] varNames=((ExecStatment)component).getParam();
      for(int i=0;i<varNames.length;i++)
      {
        levelEnvTable.setExported(varNames[i]);
      }
      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //unexport
    if(((ExecStatment)component).getModuleName().equals("unexport"))
    {
      printComponentToTlog(component);
      String[] varNames=((ExecStatment)component).getParam();
      for(int i=0;i<varNames.length;i++)
      {
        levelEnvTable.unsetExported(varNames[i]);

      }
      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //    unset
    if(((ExecStatment)component).getModuleName().equals("unset"))
    {
      printComponentToTlog(component);
      String[] varNames=((ExecStatment)component).getParam();
      for(int i=0;i<varNames.length;i++)
      {
        levelEnvTable.unset(varNames[i]);

      }
      return LangComponent.HAVE_NEXT_COMPONENT;
    }


    //including
    if(((ExecStatment)component).getModuleName().equals("."))
    {
      // Includes a script: the first argument is a file path used as given, with no directory
      // prefix or suffix, and the remaining arguments become its positional parameters.
      String fileName=null;
      try
      {
        String[] params=((ExecStatment)component).getAjustedParam(levelEnvTable);                
        fileName=params[0];
        File cfgFile=getFile(fileName, null, null);
        if(cfgFile==null)
          throw new FileNotFoundException("File was not found: "+fileName);
        EnvParser parser=new EnvParser(cfgFile);

                int i;
                // The included file is parsed with the current tree's type, or the test-level type
                // when this level has no tree.
                if (levelCmdTree==null)
                    i = CommandTreeStorage.TESTLEVEL_CONFIG;
                else
                    i = levelCmdTree.getType();
        
        CommandTreeStorage cts=parser.parseIt(i);        
        // Functions defined in the included file are copied into this level's function map.
        parser.updateFunctionMap(levelFunctionMap);

        params = ArrayOps.cut(params,0,1);
        String[] savedParams=(String[])levelEnvTable.getEnv("@");
        setFunctionParam(params);
        // The caller's "@" is saved before and restored after the included tree runs; a status of
        // 1 from it is passed up, any other status continues.
        long status=cts.executeTree(levelExecutor);
        setFunctionParam(savedParams);
        if (status != 1)
          return LangComponent.HAVE_NEXT_COMPONENT;
        else
          return status;
      } catch (Exception e)
      {
        // Missing files and parse or execution errors give status 107 and return 1.
        levelEnvTable.setExitStat(new Integer(107));
        try{levelOutput.printlnToError(e.toString());}catch(IOException ioe){}
        Logger.reportError("ERROR: unable to parse included file: "+fileName);
        Logger.reportException(e);
        return 1;
      }
    }

    //exit
    if(((ExecStatment)component).getModuleName().equals("exit"))
    {
      // "exit 3" sets status 3 and returns 1; a missing argument gives 107, a non-numeric one 108,
      // and every path returns 1.
      printComponentToTlog(component);
      String[] par=null;
      try
      {
        par=((ExecStatment)component).getAjustedParam(levelEnvTable);

      } catch (EnvTableUnresolvedException etue){}

      if(par == null || par.length == 0 || par[0] == null) {
        levelEnvTable.setExitStat(new Integer(107));
        try{levelOutput.printlnToError("ERROR: incorrect `exit\' syntax");}catch(IOException ioe){}
        Logger.reportError("ERROR: incorrect `exit\' syntax");
        return 1;
      }
      try
      {
        levelEnvTable.setExitStat(new Integer(par[0]));
      } catch (NumberFormatException nfe)
      {
        levelEnvTable.setExitStat(new Integer(108));
        try{levelOutput.printlnToError(nfe.toString());}catch(IOException ioe){}
        Logger.reportError("ERROR: incorrect `exit\' syntax");
        Logger.reportException(nfe);
      }
      return 1;
    }

    
    //return
    if(((ExecStatment)component).getModuleName().equals("return"))
    {
      // Without an argument the status becomes 0; a non-numeric argument gives 255; every path
      // returns 2.
      printComponentToTlog(component);
      String[] par=null;
      try
      {
        par=((ExecStatment)component).getAjustedParam(levelEnvTable);

      } catch (EnvTableUnresolvedException etue){}

      if(par == null || par.length == 0 || par[0] == null) {
        levelEnvTable.setExitStat(new Integer(0));
        return 2;
      }

      Logger.debugMessage("Array 0: "+par[0]);
      Logger.debugMessage(component.toString());

            try
            {
              levelEnvTable.setExitStat(new Integer(par[0]));
            } catch (NumberFormatException nfe)
            {
              levelEnvTable.setExitStat(new Integer(255));
              try{
                levelOutput.printlnToError(nfe.toString());}catch(IOException ioe){}
                Logger.reportError("ERROR: return: "+" numeric argument required");
                Logger.reportException(nfe);
            }
      
            return 2;
    }
 
    //svmclose
    if(((ExecStatment)component).getModuleName().equals("svmclose"))
    {
      // Closes the same-VM connection through the static SameVMConnector call.
      printComponentToTlog(component);
      SameVMConnector.close();
      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //annotate
    if(((ExecStatment)component).getModuleName().equals("annotate"))
    {
      // Example: "annotate TEST Build id=42" gives par [TEST, Build, id=42];
      // splitToPairEqual(par,1) yields key "Build id" and value "42", stored as LOG_TEST_Build id.
      // Fewer than two arguments are ignored silently.
      String[] par=null;
      try
      {
        par=((ExecStatment)component).getAjustedParam(levelEnvTable);

      } catch (EnvTableUnresolvedException etue){}

            if(par==null || par.length<2)
              return LangComponent.HAVE_NEXT_COMPONENT;
      
      String[] par1=splitToPairEqual(par,1);

      if(par[0].equals("TEST"))
        levelEnvTable.setEnvRefVar("LOG_TEST_" + par1[0], par1[1]);
      
      if(par[0].equals("ENV"))
        levelEnvTable.setEnvRefVar("LOG_ENV_" + par1[0], par1[1]);
      
      if(par[0].equals("SW"))
        levelEnvTable.setEnvRefVar("LOG_SW_" + par1[0], par1[1]);
      
      // DEF_ENV and DEF_SW pairs go into static maps created on first use and shared by every
      // level in the VM.
      if(par[0].equals("DEF_ENV"))
      {
        if (defaultEnv==null)
        {
          defaultEnv = new HashMap();
        }
        defaultEnv.put(par1[0], par1[1]);
      }
      
      if(par[0].equals("DEF_SW"))
      {
        if (defaultSw==null)
        {
          defaultSw = new HashMap();
        }
        defaultSw.put(par1[0], par1[1]);
      }
      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    //CD 
    if(((ExecStatment)component).getModuleName().equals("cd"))
    {
      // cd is rejected with status 1 but execution continues with the next component.
      levelEnvTable.setExitStat(new Integer(1));
      Logger.reportError("cd is not allowed in config files. Please use full path instead.");
      return LangComponent.HAVE_NEXT_COMPONENT;    
    }

    //add_bin_ext 
    if(((ExecStatment)component).getModuleName().equals("add_bin_ext"))
    {
      // A failure returns 1 without setting an exit status.
      printComponentToTlog(component);
      try
      {
        FileOps.addBinExtentions(((ExecStatment)component).getAjustedParam(levelEnvTable));
        return LangComponent.HAVE_NEXT_COMPONENT;
      } catch (Exception e)
      {
        Logger.reportException(e);
        return 1;
      }
    } 

    
    //setParam 
    if(((ExecStatment)component).getModuleName().equals("setParam"))
    {      
      // Copies SHIFT_TAB into funct.param through setEnvRefVar.
      levelEnvTable.setEnvRefVar("funct.param", levelEnvTable.getEnv("SHIFT_TAB"));
      return LangComponent.HAVE_NEXT_COMPONENT;
    }

    
    //tlinfo 
    if(((ExecStatment)component).getModuleName().equals("tlinfo"))
    {
      // Without an option the usage text is logged and execution continues; otherwise the result
      // of getTestlistInfo becomes the exit status (3 in this class's default).
      printComponentToTlog(component);
      String[] par=null;
      try
      {
        par=((ExecStatment)component).getAjustedParam(levelEnvTable);
      }
      catch (EnvTableUnresolvedException etue){}
      
      if(par==null || par.length<1) {
        String usage="Usage:\n" +
        "\ttlinfo [option ]\n" +
        "Where option is one of:\n" +
        "\tFor suite level:\n" +
        "\t\ttotal_suites: Get total number of suites.\n" +
        "\t\tcurrent_suite: Get current suite number.\n" +
        "\t\tisfirst_suite: Returns 0 if it is the first suite, else returns 1.\n" +
        "\t\tislast_suite: Returns 0 if it is the last suite, else returns 1.\n" +
        "\tfor test level:\n" +        
        "\t\ttotal_tests: Get total number of tests.\n" +
        "\t\ttotal_tests_suite: Get total number of tests within suite.\n" +
        "\t\tcurrent_test_total: Get current test number.\n"  +
        "\t\tcurrent_test_suite: Get current test number within suite.\n";

        Logger.reportError(usage);
        return LangComponent.HAVE_NEXT_COMPONENT;
      }
      levelEnvTable.setExitStat(new Integer(getTestlistInfo(par[0])));
      return LangComponent.HAVE_NEXT_COMPONENT;

    }

    //function call detection
    try
    {
      // Any module name not matched above is tried as a function call; the adjusted name may
      // expand to several words, and the first word is looked up in the function map.
      String[] params=((ExecStatment)component).getAjustedModuleName(levelEnvTable);

      if (params.length!=0)
      {
      if(levelFunctionMap.get(params[0])!=null)
      {
        // The stored function body is cloned with cloneList and the clone is run.
        CommandTreeStorage cts = (CommandTreeStorage)((CommandTreeStorage)levelFunctionMap.get(params[0])).cloneList();

        // Function names starting with zkill_ set the zombie-kill flag on the clone.
        if(params[0].indexOf("zkill_") == 0)
          cts.setZobieKillFlag(true);

        // The module words and the statement's parameters are joined, then the function name in
        // front is cut off, so the rest become $1.. for the call.
        params=ArrayOps.add(params,((ExecStatment)component).getAjustedParam(levelEnvTable),params.length);
        params=ArrayOps.cut(params,0,1);
        String[] savedParams=(String[])levelEnvTable.getEnv("@");
        setFunctionParam(params);
        // The caller's "@" is restored after the call; a status of 1 from the function is passed
        // up, any other status continues.
        long status=cts.executeTree(levelExecutor);
        setFunctionParam(savedParams);
        if (status != 1)
          return LangComponent.HAVE_NEXT_COMPONENT;
        else
          return status;
      }
 }
    } catch (Exception e)
    {
      // Any failure during a function call gives status 115 and returns 1.
      levelEnvTable.setExitStat(new Integer(115));
      try{levelOutput.printlnToError(e.toString());}catch(IOException ioe){}
      Logger.reportError("ERROR: problem with function execution");
      Logger.reportException(e);
      return 1;
    }

  }
    // Components that are not ExecStatment, or match nothing, are left to the caller with 0.
    return 0;
  }

/**
 * $0 is always levelName. Example: arr [a, b] sets $1=a, $2=b and $3..$9 to null; values past the
 * ninth are reachable only through "@". A null arr clears $1..$9 and sets "@" to an empty array.
 */
protected void setFunctionParam(String[] arr)
{
  levelEnvTable.setEnv(new String("0"),levelName);
  
  if(arr==null)
  {
    for(int i=1;i<10;i++)
    {
      levelEnvTable.setEnv(""+i, null);
    }
    levelEnvTable.setEnv("@",new String[0]);
    return;
  }
  
  for(int i=1;i<10;i++)
  {
    if(i-1<arr.length)
      levelEnvTable.setEnv(""+i, arr[i-1]);
    else
      levelEnvTable.setEnv(""+i, null);
  }

  levelEnvTable.setEnv("@",arr);
}


/**
 * This level refuses tlinfo and returns 3; levels that support it override this method.
 */
protected  int getTestlistInfo(String param)
{
  Logger.reportError("Operation tlinfo is not permited on this level of execution.\n");
  return 3;
}

/**
 * Marks the start of the level in the tlog; a write failure is ignored.
 */
protected void postOutputInit() throws Exception
{
  try{
    levelOutput .printlnToTlog("#");
  } catch (IOException ioe){}
}

public CommandTreeStorage getCommandTree()
{
  return levelCmdTree;
}

public EnvTable getEnvTable()
{
  return levelEnvTable;
}

/**
 * Deployment path for names with no matching function; by default it uses the file-based
 * deployApplication without an init dir.
 */
protected ServiceProvider makeDeployment(ExecStatment component, String[] param)throws Exception
{
  return deployApplication(component,param);
}

/**
 * With a null init dir no work dir is prepared and params[0] is used directly as the directory
 * name.
 */
protected ServiceProvider deployApplication(ExecStatment component, String[] parameters) throws Exception
{
  return deployApplication(component, parameters, (String)null);
}

/**
 * With an init dir, FileOps.prepareWorkDir builds the application's directory from
 * initDir/params[1] inside this level's work dir, using TONGA_PREP_ENCODING, and its result
 * replaces params[0] as the directory name.
 */
protected ServiceProvider deployApplication(ExecStatment component, String[] parameters, String initDir) throws Exception 
{
  Logger.debugMessage("Diploying application. Sleep 3 * 1000. System memory:");
  Logger.debugMessage("Memory info: "+Runtime.getRuntime().freeMemory()+" : "+Runtime.getRuntime().totalMemory());

  try
  {
    String dirName=parameters[0];
    if (initDir!=null)
      dirName=FileOps.prepareWorkDir(initDir+"/"+parameters[1], levelWorkDirName, parameters[0],parameters[0],ArrayOps.arrToStr(((Object[])levelEnvTable.getEnv("TONGA_PREP_ENCODING"))),true);
    
    ApplicationLevelControl alc = new ApplicationLevelControl(parameters[1],dirName,levelWorkDirName,this);

    return _continueAppDeployment(component, parameters,alc);

  } catch (Exception e)
  {
    // Status 110 is set and the exception rethrown, so the deploy branch of checkExecItem still
    // handles it.
    levelEnvTable.setExitStat(new Integer(110));
    try{levelOutput.printlnToError(e.toString());}catch(IOException ioe){}
    throw e;
  }
}

/**
 * Deploys a function body: the command tree from the function map is wrapped in
 * AppCommandTreeStorage and handed to the new ApplicationLevelControl.
 */
protected ServiceProvider deployApplication(ExecStatment component, String[] parameters, CommandTreeStorage cmdList) throws Exception
{
  Logger.debugMessage("Diploying application. Sleep 3 * 1000. System memory:");
  Logger.debugMessage("Memory info: "+Runtime.getRuntime().freeMemory()+" : "+Runtime.getRuntime().totalMemory());
  try
  {
    String dirName=parameters[0];
    AppCommandTreeStorage acts = new AppCommandTreeStorage(cmdList);
    acts.getAppParametrs(); 
    ApplicationLevelControl alc = new ApplicationLevelControl(parameters[1],dirName,levelWorkDirName, acts,this);
    return _continueAppDeployment(component, parameters,alc);
  } catch (Exception e)
  {
    levelEnvTable.setExitStat(new Integer(110));
    try{levelOutput.printlnToError(e.toString());}catch(IOException ioe){}
    throw e;
  }
}

/**
 * Picks a service provider from the child's application parameters and this environment, prepares
 * the child on it, then registers and starts its thread.
 */
private ServiceProvider _continueAppDeployment(ExecStatment component, String[] parameters,ApplicationLevelControl alc) throws Exception
{
  try{
    ServerFlowControl.getServerFlowControl();
    ServiceProvider sp = ServerFlowControl.getServiceProvider(alc.getApplicationParameters(),levelEnvTable);

    Thread th = alc.prepareToRun(sp);
    // Registration happens before start, so kill, getenv and wait can find the child as soon as
    // its thread runs.
    registerChildThread (parameters[0], alc, th);
    th.start();
    // The confirmation message goes to the statement's output file, reference variable or standard
    // output, in that order of preference.
    redirectOutput(component, "Application \""+parameters[1]+"\" has been deployed on host "+(String)sp.getChannelProperty("network.name"));
    return sp;
  }
  catch(ServiceRequestTimeoutException sre)
  {
    // A provider timeout gets its own message naming the application, then is rethrown like any
    // other failure with status 110.
    levelEnvTable.setExitStat(new Integer(110));
    try{levelOutput.printlnToError("Can not find resource provider to deploy application \""+parameters[1]+"\" due to exception: "+sre);}catch(IOException ioe){}
    throw sre;
  }
  catch(Exception e)
  {
    levelEnvTable.setExitStat(new Integer(110));
    try{levelOutput.printlnToError(e.toString());}catch(IOException ioe){}
    throw e;
  }
}

/**
 * Deploying a second application under the same name replaces the earlier entry in the table.
 */
protected void registerChildThread(String appName, ApplicationLevelControl alc, Thread th)
{
  ApplicationData ad=new ApplicationData(alc,th);
  if(deployedAppThreadInfos==null) deployedAppThreadInfos=new Hashtable();
  Logger.debugMessage("Register "+appName);
  synchronized (deployedAppThreadInfos)
  {
    deployedAppThreadInfos.put(appName,ad);
  }
 
}

/**
 * Requires exactly one argument, the registered application name; the result of
 * stopCurrComponentExec is returned, and checkExecItem does not use it.
 */
protected int killApplicationPrs(String[] param)throws Exception
{
  if(deployedAppThreadInfos==null)
    throw new Exception("There is no running applications");

  if(param==null||param.length!=1)
    throw new Exception("Wrong usage of killprs. Insufficient number of parameters");

  String appName=param[0];
  ApplicationData ad=null;
  synchronized(deployedAppThreadInfos)
  {
    ad=(ApplicationData)deployedAppThreadInfos.get(appName);
  }

  if(ad==null)
    throw new Exception("Application "+appName+" was not regestred.");

  return ad.applInfo.getLevelObjExec().stopCurrComponentExec();

}

/**
 * Requires exactly two arguments: the registered application name and the variable to read from
 * that application's environment table.
 */
protected Object getApplicationEnv(String[] param)throws Exception
{
  if(deployedAppThreadInfos==null)
    throw new Exception("There is no running applications");

  if(param==null||param.length!=2)
    throw new Exception("Wrong usage of getenv. Insufficient number of parameters");

  String appName=param[0];
  ApplicationData ad=null;
  synchronized(deployedAppThreadInfos)
  {
    ad=(ApplicationData)deployedAppThreadInfos.get(appName);
  }

  if(ad==null)
    throw new Exception("Application "+appName+" was not regestred.");


  return ad.applInfo.getEnvTable().getEnv(param[1]);

}

/**
 * An output file takes precedence: it is opened, written and closed on each call, and on success
 * nothing else happens. If writing fails, the text falls through to the reference variable or,
 * without one, to standard output.
 */
protected void redirectOutput(ExecStatment component,String output)
{
  String fileName=component.getOutputFileName();
        if(fileName!=null) {
          try
          {
            levelOutput .addStreamAbsPath(fileName);
            levelOutput .printToStream(fileName, output);
            levelOutput .closeStream(fileName);
            return;
          }
          catch (IOException ioe)
          {
            Logger.reportException("Can not print to output file: ",ioe);
          }
        }

  String refVar=component.getRefVar();
        if(refVar!=null) {
          levelEnvTable.setEnv(refVar,output);
        }
        else try {levelOutput .printlnToOutput(output);} catch(IOException ioe) {Logger.reportException("Can not print to output",ioe);}
}

/**
 * "wait timeout N" sets the global timeout (falling back to the default on a non-numeric N), and
 * "wait completion pattern" blocks on matching applications. Fewer than two arguments continue
 * silently, and any other first word returns 0.
 */
protected long waitForApplicationGenEvent(ExecStatment component,String[] strArr) throws NoSuchAppException, AppEndedException, AppWaitStatTimeOutException
{
  if(strArr==null || strArr.length<2)
  {
    return LangComponent.HAVE_NEXT_COMPONENT;
  }

  if(strArr[0].equals("timeout"))
  {
    try{
      AppControl.setGlobalTimeout(strArr[1]);
    } catch (NumberFormatException nfe)
    {try{levelOutput .printlnToError("Can not set global timeout "+nfe+": using default.");}catch(IOException ioe){}}

    return LangComponent.HAVE_NEXT_COMPONENT;
  }

  if(strArr[0].equals("completion"))
  {
    printComponentToTlog(component,"wait");
    
    waitForComplition(strArr[1]);
    return LangComponent.HAVE_NEXT_COMPONENT;
  }


  return 0;
}

/**
 * With three arguments the third is a timeout in minutes, e.g. "5" becomes 300 seconds; a
 * non-numeric third argument uses the default timeout. The status context found is written to the
 * process output.
 */
protected void waitForApplicationEvent(ExecStatment component,String[] strArr) throws NoSuchAppException, AppEndedException, AppWaitStatTimeOutException
{
  if(strArr.length==3)
    try
    {
      String context=AppControl.checkForStatusOrWait(strArr[0],strArr[1],Integer.parseInt(strArr[2])*60);
      component.writeToPrsOutput(context);
    } catch (NumberFormatException ex)
    {
      try{levelOutput .printlnToError(ex.toString()+": using default timeout.");}catch(IOException ioe){}
      AppControl.checkForStatusOrWait(strArr[0],strArr[1]);
    } catch (IOException ioe){Logger.reportException("Got IOException: ",ioe);}
    else
    {
      try{
        String context=AppControl.checkForStatusOrWait(strArr[0],strArr[1]);
        component.writeToPrsOutput(context);
      }catch(IOException ioe){Logger.reportException("Got IOException: ",ioe);}
    }
}

/**
 * Accepts either "app event" or "-e app event"; the -e form passes true as a third argument to
 * AppControl.
 */
protected void postEventToApplication(ExecStatment component,String[] strArr) throws EnvTableUnresolvedException
{
  // A missing event word (or app name) answers through the callers' post status.
  if(strArr==null || strArr.length<2 || (strArr.length<3 && "-e".equals(strArr[0])))
  {
    throw new EnvTableUnresolvedException("post: application and event expected");
  }
  
  try
  {
    if(strArr.length > 2 && "-e".equals(strArr[0])){
      AppControl.postEventToApplication(strArr[1], strArr[2], true);
      redirectOutput(component,"Event \""+strArr[2]+"\" has been posted to "+strArr[1]);
    } else {
      AppControl.postEventToApplication(strArr[0], strArr[1]);
      redirectOutput(component,"Event \""+strArr[1]+"\" has been posted to "+strArr[0]);
    }
  } catch (NoSuchAppException nsae)
  {
    Logger.reportError(nsae.getMessage());
    try
    {levelOutput .printlnToError(nsae.toString());}catch(IOException ioe){}
    // An unknown application is rethrown as EnvTableUnresolvedException, so the post branch sets
    // status 106; an IOException is only logged, and the status stays 0.
    throw new EnvTableUnresolvedException(nsae.toString());
  } catch (IOException ioe)
  {
    Logger.reportError(ioe.getMessage());
  }
}

/**
 * Returns <dir>/<name>.nt when the file exists, otherwise null.
 */
protected static File getNTFile(String _levelName,String _levelDirName) throws FileNotFoundException
{
  File fl=new File(_levelDirName+"/"+_levelName+".nt");
  if(fl.exists())return fl;
  else return null;
}

protected static File getCfgFile(String _levelName,String _levelDirName) throws FileNotFoundException
{
  return getFile(_levelName, _levelDirName, ".cfg"); 
}

/**
 * Example: ("main", "/cfg", ".cfg") gives "/cfg/main.cfg"; a null dir leaves the name relative,
 * and a null suffix adds nothing. A missing file gives null.
 */
protected static File getFile(String _levelName,String _levelDirName, String suff) throws FileNotFoundException
{
  Logger.debugMessage("Construction file: "+(_levelDirName != null ? _levelDirName+"/":"")+_levelName+(suff != null ? suff : ""));
  File fl=new File((_levelDirName != null ? _levelDirName+"/":"")+_levelName+(suff != null ? suff : ""));
  
  if(fl.exists()) return fl;
  else return null;
}

/**
 * An existing writable directory passes, an existing file or an unwritable directory throws, and a
 * missing path is created with mkdir, one level only.
 */
protected void checkForDirExistence(String _dir)throws Exception
{
  File dir=new File(_dir);

  if(dir.exists())
  {
    if(!dir.isFile() && dir.canWrite()) return;
    else throw new Exception("Dir exists and not writable or it is a file: "+dir);
  }
  else
  {
    dir.mkdir();
  }
}

/**
 * Any value other than -1 goes to Thread.setPriority, which throws IllegalArgumentException
 * outside MIN_PRIORITY..MAX_PRIORITY.
 */
protected Thread createLevelThread(Runnable rn, int priority)
{
  if(priority == -1)
    return createLevelThread(rn);

  Thread th=new Thread(rn);
  th.setPriority(priority);
  return th;
}

protected Thread createLevelThread(Runnable rn)
{
  Thread th=new Thread(rn);
  th.setPriority(Thread.NORM_PRIORITY);
  return th;
}

/**
 * A null pattern or "all" waits for every registered application; otherwise names are matched by
 * substring, so "srv" matches both "srv1" and "mysrv". The table lock is held while waiting, so a
 * registerChildThread call from another thread blocks until the wait ends.
 */
protected void waitForComplition(String appPatern)
{

  if(appPatern == null || appPatern.equals("all"))
  {
    Logger.debugMessage("Waiting for everyone");
    if(deployedAppThreadInfos==null)
      return ;
    synchronized(deployedAppThreadInfos)
    {
        Enumeration e=deployedAppThreadInfos.keys();

        while(e.hasMoreElements())
        {
          String appName= (String)e.nextElement();
          ApplicationData ad=(ApplicationData)deployedAppThreadInfos.get(appName);
          ad.applInfo.waitForComplition();
        }
    }
    return;
  }

  Logger.debugMessage("Waiting for "+appPatern);

  if(deployedAppThreadInfos==null)
    return ;

  synchronized(deployedAppThreadInfos)
  {
    Enumeration e=deployedAppThreadInfos.keys();

    while(e.hasMoreElements())
    {
      String appName= (String)e.nextElement();
      if(appName.indexOf(appPatern)==-1) continue;
      Logger.debugMessage(")(@&^@&#$^@)#@)_#@$@# Waiting for "+appName);
      ApplicationData ad=(ApplicationData)deployedAppThreadInfos.get(appName);
      ad.applInfo.waitForComplition();
    }
  }

}

/**
 * Blocks on each registered application's exit status in turn, without taking the table lock.
 */
protected void waitForApplicationsToFinish()
{
  if(deployedAppThreadInfos!=null)
  {
    Enumeration e=deployedAppThreadInfos.keys();

    while(e.hasMoreElements())
    {
      String appName=(String)e.nextElement();
      Logger.debugMessage("Application: "+appName);

      ApplicationData ad=(ApplicationData)deployedAppThreadInfos.get(appName);

      ad.applInfo.getExitStatusOrWait();
    }
  }
}

/**
 * An explicit TEST_STATUS that converts to an Integer wins: it is stored as Integer and the
 * application statuses are only logged.
 */
protected void setTestStatus()
{
  Logger.debugMessage("!}!}!@}@}@}@}#}#}$#}$"+"in setTestStatus");
  Object testStat;
  if((testStat=levelEnvTable.getEnv("TEST_STATUS"))!=null)
  {
    Integer intNum;
    // An array value and a single value are converted by different ArrayOps helpers; when
    // conversion gives null, the "?" path below is used.
    if(testStat.getClass().isArray())
      intNum=ArrayOps.objArrToInteger((Object[])testStat);
    else
      intNum=ArrayOps.objToInteger(testStat);

    if(intNum!=null)
    {
      levelEnvTable.setEnv("TEST_STATUS",intNum);
      try{
        levelOutput .printlnToTlog("# Test level exit status: "+intNum);
      }catch(IOException e)
      {Logger.reportException(e);}

      if(deployedAppThreadInfos!=null)
      {
        Enumeration e=deployedAppThreadInfos.keys();

        int appStat;
        while(e.hasMoreElements())
        {
          String appName=(String)e.nextElement();

          ApplicationData ad=(ApplicationData)deployedAppThreadInfos.get(appName);

          appStat=ad.applInfo.getExitStatusOrWait();
          try{
            levelOutput .printlnToTlog("# Application: "+appName+"; exit status: "+appStat);
          }catch(IOException ioe){Logger.reportException(ioe);}
        }
      }

      return;
    }
  }
    int stat;
    // Otherwise the level's "?" status is combined with each application status, and 0 and 95 both
    // count as passing. Example: "?" 0 with applications at 0 and 95 gives 0; any application at 3
    // gives 1, and later applications cannot reset it. With no applications, a raw "?" of 7 stays
    // 7.
    stat=((Integer)levelEnvTable.getEnv("?")).intValue();
    Logger.debugMessage("Level exit status: "+stat);
    try{
      levelOutput .printlnToTlog("# Test level exit status: "+stat);
    }catch(IOException e)
    {Logger.reportException(e);}

    if(deployedAppThreadInfos!=null)
    {
      Enumeration e=deployedAppThreadInfos.keys();

      int appStat;
      while(e.hasMoreElements())
      {
        String appName=(String)e.nextElement();
        Logger.debugMessage("Application: "+appName);

        ApplicationData ad=(ApplicationData)deployedAppThreadInfos.get(appName);

        appStat=ad.applInfo.getExitStatusOrWait();
        Logger.debugMessage("!}!}!@}@}@}@}#}#}$#}$"+"Application: "+appName+"; exit status: "+appStat);
        try{
          levelOutput .printlnToTlog("# Application: "+appName+"; exit status: "+appStat);
        }catch(IOException ioe){Logger.reportException(ioe);}
        // 0 and 95 both count as passed
        stat=((appStat==0 || appStat==95) && (stat==0 || stat==95))?0:1;
      }
    }

  levelEnvTable.setEnv("TEST_STATUS",stat);
}

/**
 * Later entries overwrite earlier ones with the same name; a null map is ignored.
 */
protected void mergeFunctionMaps (HashMap fMap){
    if(fMap==null)return;
    Iterator it = fMap.keySet().iterator();
    while(it.hasNext()){
      String key = (String)it.next();
      levelFunctionMap.put(key,fMap.get(key));
    }
}

/**
 * Returns a new map holding the same entries, so adding or removing names in the result does not
 * touch this level's map; a null map gives an empty one.
 */
public HashMap getFunctionMap(){
  if(levelFunctionMap==null) return new HashMap();
  HashMap newMap=new HashMap();
  Iterator it=levelFunctionMap.keySet().iterator();
  String key;
  while (it.hasNext())
  {
    key=(String)it.next();
    newMap.put(key,levelFunctionMap.get(key));
  }
  return newMap;
}

    /**
     * Returns the static work dir name shared by all levels; setWorkDir replaces it for all of
     * them.
     */
    public static String constructWorkDirName(){
        return mainWorkDir;
    }

    public static void setWorkDir(String wdName){
        mainWorkDir = wdName;
    }

    /**
     * Passes this level's work dir to the singleton WorkDirCleanUpController.
     */
    public void workdirCleanUp()
    {
      // The controller's threads are the ones ServerFlowControl waits for at the end of the run.
      WorkDirCleanUpController.getInstance().startWorkdirCleanUp(levelWorkDirName);
    }
    
    public void printComponentToTlog(LangComponent comp)
    {
      printComponentToTlog(comp,null);
    }
    
    /**
     * A non-null mdName replaces the first word, e.g. "killprs app1" with "dt_killprs" becomes
     * "dt_killprs app1"; a null rendering is skipped, and write failures are ignored.
     */
    public void printComponentToTlog(LangComponent comp, String mdName)
    {
      String str = comp.toString(levelEnvTable);
      if(str==null)return;
      if(mdName != null){
        int pos=-1;
        if((pos=str.indexOf(' ')) != -1){
          str=mdName+str.substring(pos);
        } else {
          str=mdName;
        }
      }
      try{
        levelOutput .printlnToTlog(str);
      } catch(IOException ioe){}
    }
    
    /**
     * Words from startPos up to the first '=' form the key and everything after it forms the
     * value. Example: [TEST, k=v, w] from 1 gives ("k", "v w"). Without any '=' all words form the
     * key and the value is "".
     */
    protected String[] splitToPairEqual(String[] strArr, int startPos)
    {
      String[] ret=new String[2];
      ret[1]="";
      int i=startPos;
      for(;i<strArr.length;i++)
      {
         int pos=strArr[i].indexOf('=');
         if(pos==-1)
         {
           ret[0]=ret[0]==null?strArr[i]:ret[0]+" "+strArr[i];
           continue;
         }
         
         // The text before '=' in the word that holds it ends the key; e.g. "a b=c" after "x"
         // gives key "x a b".
         ret[0]=ret[0]==null?strArr[i].substring(0,pos):ret[0]+" "+strArr[i].substring(0,pos);
         
         if(pos+1<strArr[i].length())
          ret[1]=strArr[i].substring(pos+1);
         
         break;
      }
      
      // After a break this skips the word holding '='; when no '=' was found, i passes the end and
      // the value loop is skipped.
      i++;

      for(;i<strArr.length;i++)
      {
        // ret[1] starts as "", so appended words get a leading space, e.g. [k=, x] gives " x",
        // which trimString reduces to "x".
        ret[1]=ret[1]==null?strArr[i]:ret[1]+" "+strArr[i];
      }
      ret[0] = trimString(ret[0]);
      ret[1] = trimString(ret[1]);
      return ret;
    }

    /**
     * Splits at the first '=' only; without one the key is the whole string and the value stays
     * null.
     */
    protected String[] splitToPairEqual(String str)
    {
      String[] ret=new String[2];
      int pos=str.indexOf('=');
         if(pos!=-1)
         {
           ret[0]=str.substring(0,pos);
           ret[1]=str.substring(pos+1);
         }
         else
         {
           ret[0]=str.substring(0);
         }
      ret[0] = trimString(ret[0]);
      ret[1] = trimString(ret[1]);
      return ret;
    }

    /**
     * Strips only space characters, not tabs; an all-space string becomes "", and null stays null.
     */
    private String trimString(String str)
    {
      if(str==null)return null;
      
      int pos=0;
      while(pos<str.length() && str.charAt(pos)==' ')pos++;
      
      if(pos==str.length())return "";
      
      int bPos=pos;
      pos=str.length();
      while(str.charAt(pos-1)==' ')pos--;
      return str.substring(bPos, pos);
    }
    
    public abstract Object getLogDescription();

    public static boolean treatJavaAsSvm = false;
/**
 * Filled by annotate DEF_ENV and DEF_SW; being static, their entries are seen by every level in
 * the VM.
 */
protected static HashMap defaultEnv = null;
protected static HashMap defaultSw = null;
/**
 * Set once by the static initializer below and replaced only through setWorkDir.
 */
protected static String mainWorkDir = null;

// work dir name: <user>.<os>.<arch>
static {
    // Spaces become underscores, e.g. user "tester", os.name "Some OS", arch "x86_64" gives
    // "tester.Some_OS.x86_64"; when os.name equals the exact literal tested here, a fixed segment
    // replaces it.
    if (System.getProperty("os.name").equals("Windows NT (unknown)")){
        mainWorkDir=System.getProperty("user.name")+"."+"Windows_Vista"+"."+System.getProperty("os.arch").replace(' ','_');
    } else {
        mainWorkDir=System.getProperty("user.name")+"."+System.getProperty("os.name").replace(' ','_')+"."+System.getProperty("os.arch").replace(' ','_');
    }
}


}
