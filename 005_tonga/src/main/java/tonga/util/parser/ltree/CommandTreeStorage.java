package tonga.util.parser.ltree;

import java.io.IOException;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;

/**
 * Container to hold command tree read from the configuration file.
 *
 */
public class CommandTreeStorage extends LangComponentList
{
    public final static int INI_CONFIG_SERVER = 1;
    public final static int INI_CONFIG_CLIENT = 2;
    public final static int TESTLISTLEVEL_CONFIG = 3;
    public final static int SUITELEVEL_CONFIG = 4;
    public final static int TESTLEVEL_CONFIG = 5;
    public final static int APPLEVEL_CONFIG = 6;
    public final static int FUNCTIONLEVEL_CONFIG = 7;

    protected int configFileType = TESTLEVEL_CONFIG;

    protected LangComponent current = null;

    protected boolean hadExec = false;

    protected Vector exitValSet = null;
    private boolean zombieKillFlag = false;

    private boolean prevJavacCmdStatus = true;

    public CommandTreeStorage()
    {
        configFileType = TESTLEVEL_CONFIG;
    }

    public CommandTreeStorage(int storageType)
    {
        configFileType = storageType;
    }

    public CommandTreeStorage(CommandTreeStorage storage, int storageType)
    {
        this(storageType);
        this.head = storage.head;
        this.last = storage.last;
    }

    /**
     * This returns the boolean told weather any componenet has been executed
     * or not.
     * @return true if any ExecStatment executed; false means no exec run
     */
    public boolean hadExecution()
    {
        return hadExec;
    }

    /**
     * Executes the components of this tree one after another using objExec.
     * For each component this method will:
     * 1) skip JAVAC, JAVA and SVM commands once a previous JAVAC command failed;
     * 2) prepare the component for execution;
     * 3) log it and execute it through the ObjectExecutor;
     * 4) save the exit status and go to the next component.
     * @param objExec ObjectExecutor to be used to execute commands
     * @return 0 for successful execution; otherwise error info
     */
    public long executeTree(ObjectExecutor objExec) throws Exception
    {
        LangComponent runPointer = head;
        long execId = 0L;
        ExecStatment exstmt;

        while (runPointer != null)
        {
            if (runPointer instanceof ExecStatment)
                exstmt = (ExecStatment)runPointer;
            else
                exstmt = null;

            if ((exstmt != null) && (exstmt.getModuleName().toLowerCase().endsWith("javac") || exstmt.getModuleName().toLowerCase().endsWith("javac)")) && !prevJavacCmdStatus) {
                Logger.debugMessage("Ignoring current JAVAC command as the previous JAVAC command failed");
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                prevJavacCmdStatus = false;
                continue;
            } else if ((exstmt != null) && (exstmt.getModuleName().toLowerCase().endsWith("java") || exstmt.getModuleName().toLowerCase().endsWith("java)")) && !prevJavacCmdStatus) {
                Logger.debugMessage("Ignoring current JAVA command as the JAVAC command failed");
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                prevJavacCmdStatus = false;
                continue;
            } else if ((exstmt != null) && (exstmt.getModuleName().toLowerCase().endsWith("svm") || exstmt.getModuleName().toLowerCase().endsWith("svm)")) && !prevJavacCmdStatus) {
                Logger.debugMessage("Ignoring current SVM command as the JAVAC command failed");
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
                prevJavacCmdStatus = false;
                continue;
            }
            Logger.debugMessage("Executing component: " + runPointer);

            hadExec = true;    // This means we are trying to exec something

            //Prepareation for execution
            execId = objExec.prepareObjExecution(runPointer);
            if (execId == 1L || execId == 2L)
                return execId;

            if (execId != 5L)
            {
                if (execId == 21L ||
                    execId == 22L)
                    return execId;

                printComponentToTlog(objExec, runPointer);
                if(zombieKillFlag && ExecStatment.class.isInstance(runPointer)) {
                    objExec.setComponentParam(runPointer.getComponentId(), 5, true);
                }
                //Finally executing the comand
                execId = objExec.executeComponent(execId);
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                if ((exstmt != null) && (exstmt.getModuleName().toLowerCase().endsWith("javac") || exstmt.getModuleName().toLowerCase().endsWith("javac)")) && !objExec.getEnv().getEnv("?").toString().equals("0")) {
                    prevJavacCmdStatus = false;
                    Logger.debugMessage("As compilation failed, making prevJavacCmdStatus false");
                }
                if (execId == 1L)
                    return execId;
                else if (execId == 5L)
                    runPointer = runPointer.getNext(); //now go and execute next command
                else
                    return execId;
            }
            else
            {
                saveExitStatus(runPointer, objExec.getEnv().getEnv("?"));
                runPointer = runPointer.getNext();
            }
        }
        return 0;
    }

    /**
     * Count all the executeable nodes present in the tree slice.
     * @return the number of nodes which can be executed
     */
    public int countExecStatments()
    {
        int cntRec = 0;
        LangComponent tmpPnt = head;
        while(tmpPnt != null)
        {
            //only counts the components which are ExecStatment
            if (ExecStatment.class.isInstance(tmpPnt))
                cntRec++;
            tmpPnt = tmpPnt.next;
        }
        return cntRec;
    }

    /**
     * Enables saving of exit status by creating the internal vector,
     * if it does not exist yet.
     */
    public void configureToSaveStatus()
    {
        if (exitValSet != null)
            return;
        exitValSet = new Vector();
    }

    /**
     * To add the exit status into internal vector, it checks weather they
     * componenet type is ExecStatment or LoopStatment category.
     * If any other component than these two types then it will return
     * direct as there is no possibiliy or need to save the exit status.
     * @param comp LangComponent to save the exit status for
     * @param obj Objec which represents the exit vale.
     */
    public void saveExitStatus(LangComponent comp, Object obj)
    {
        if (exitValSet == null)
            return;
        if (!ExecStatment.class.isInstance(comp) &&
            !LoopStatment.class.isInstance(comp))
            return;
        exitValSet.add(obj);
    }

    /**
     * To get the saved exit status from internal vector and return back.
     * @return Object[] array of exit status.
     */
    public Object[] getExitValSet()
    {
        if (exitValSet == null)
            return null;
        return exitValSet.toArray();
    }

    public int getType()
    {
        return configFileType;
    }

    public void setComponentHandlId(boolean type, long id)
    {
        LangComponent runPointer = head;

        while (runPointer != null)
        {
            if (ExecStatment.class.isInstance(runPointer))
            {
                if (type)
                    ((ExecStatment)runPointer).setOutputHandlId(id);
                else
                    ((ExecStatment)runPointer).setErrorHandlId(id);
            }
            else if (LoopStatment.class.isInstance(runPointer))
                ((LoopStatment)runPointer).setComponentHandlId(type, id);
            else if (IfStatment.class.isInstance(runPointer))
                ((IfStatment)runPointer).setComponentHandlId(type, id);
            runPointer = runPointer.next;
        }
    }

    @Override
    public LangComponentList cloneList()
    {
        LangComponentList lcl = new CommandTreeStorage(configFileType);
        LangComponent runPointer = head;

        while (runPointer != null)
        {
            lcl.addNext(runPointer.cloneComponent());
            runPointer = runPointer.next;
        }
        if (exitValSet != null)
            ((CommandTreeStorage)lcl).configureToSaveStatus();
        return lcl;
    }

    public static void printComponentToTlog(ObjectExecutor objExec, LangComponent comp)
    {  
        HashSet refVarSet = new HashSet();
        StringBuffer excludeVarName = new StringBuffer();
        String str = comp.toString(refVarSet, excludeVarName);
        objExec.updateUsedVarSet(refVarSet, excludeVarName.toString());
        if (str == null)
            return;

        str = str.trim();
        try
        {
            // drop the ".eout" tokens from the logged command
            if (str.endsWith(".eout"))
            {
                String str_t = new String("");
                StringTokenizer st = new StringTokenizer(str," ");
                int space = 1;
                while(st.hasMoreTokens())
                {
                    String s = st.nextToken();
                    if (!s.endsWith(".eout"))
                    {
                        if (space != 1)
                            str_t += (" " + s);
                        else
                            str_t += s;
                        space ++;
                    }
                }
                str = str_t;
            }
            String ret = "";
            if(comp instanceof ExecStatment) {
                EnvTable env = null;
                try{
                    env = objExec.getEnv();                  
                    Object[] obj_args = (Object[])env.getEnv("TEST_ARGS");
                    if(obj_args != null) {
                        Vector v = new Vector();
                        for(Object O:obj_args)
                            v.add(O);
                        Object obj[] = env.convertToEnvValueNative(v);
                        for (int i=0;i < obj.length;i++){
                            String st = obj[i].toString();
                            st=(st.indexOf(' ')!=-1)?"\""+st+"\"":st;
                            ret += (((i == 0) ? "" : " ") + st);
                        }
                    }
                    if (ret.contains("\"") && (str.indexOf("${TEST_ARGS}") > 0)) {
                        String sub = str.substring(0, str.indexOf("${TEST_ARGS}"));
                        sub = sub + ret;
                        str = sub;
                    }
                }catch(Exception e) {
                   Logger.reportError(e.toString());
                   Logger.reportException(e);
                }
            }
            objExec.getOutput().printlnToTlog(str);
            objExec.getOutput().printlnToLog("# Actual: " + comp.toString(objExec.getEnv()));
        }
        catch (IOException ioe){}
    }

    public void setZobieKillFlag(boolean flag) {
        zombieKillFlag = flag;
    }
}
