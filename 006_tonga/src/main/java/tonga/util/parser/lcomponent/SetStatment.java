/*
 * Models one assignment from a parsed script: a variable name plus an ordered list of argument
 * strings that together make up its value. Running it takes two steps. First,
 * prepareToExecuteComponent hands the statement to the executor's callback. Then executeComponent
 * converts the arguments through the executor's EnvTable and stores the result under the name with
 * read-write access. The toString variants rebuild the statement as name="args" text, passing each
 * argument through reconstructVarString, and printOutTree prints it between BEGIN and END marker
 * lines.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvChangeAccessDenideException;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

/**
 *         This represents a set statement in script. Some sort of 
 *         variable=value assignment statement.
 */

public class SetStatment extends LangComponent {

    /**
     * Target variable name; if it is null, preparation skips the statement and reports that more
     * components follow.
     */
    private String lData = null;
    /**
     * Raw argument strings in order; it stays null until a constructor or addArgument supplies
     * one, and every reader treats null as no arguments.
     */
    private Vector rData = null;

    /**
     * Copies the array into a new Vector, so later changes to the array do not reach this
     * statement; a null array fails on its length.
     */
    public SetStatment(String _lData, String[] _rData) {
        lData = _lData;
        rData = new Vector(_rData.length);
        for (int i = 0; i < _rData.length; i++)
            rData.add(_rData[i]);
    }

    /**
     * Keeps the given vector itself, not a copy, so the caller and this statement share it.
     */
    public SetStatment(String _lData, Vector vec) {
        lData = _lData;
        rData = vec;
    }

    public SetStatment(String _lData) {
        lData = _lData;
    }

    /**
     * Creates the vector on first use, so a statement built from the name-only constructor gets
     * its first argument here.
     */
    public void addArgument(String str) {
        if (rData == null)
            rData = new Vector();
        rData.add(str);
    }

    public LangComponent cloneComponent() {
        // The vector clone is shallow, and the copy has no next link because only the name and
        // arguments are passed on.
        return new SetStatment(lData, (rData == null) ? null : (Vector) rData.clone());
    }

    public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) throws Exception {
        if (lData == null)
            return HAVE_NEXT_COMPONENT; //shouldn't happen!!
        super.prepareToExecuteComponent(objExec, execFlag);
        // The return code comes from the executor callback, not from this class.
        return objExec.executorCallBack(this);
    }

    public long executeComponent(ObjectExecutor objExec) {
        Logger.debugMessage("Executing: " + this);
        try {
            // If the arguments cannot be resolved or the write is denied, the error does not
            // propagate: it is logged, exit status is set to 1, and execution still moves on to
            // the next component.
            objExec.getEnv().setEnvWithAccessCheck(lData, //varName
                objExec.getEnv().convertToEnvValue(rData), //val
                EnvTable.RW_ACCESS);
        }
        catch (EnvTableUnresolvedException etue) {
            Logger.reportException(etue);
            objExec.getEnv().setExitStat(1);
        }
        catch (EnvChangeAccessDenideException ecade) {
            Logger.reportException(ecade);
            objExec.getEnv().setExitStat(1);
        }
        return (next == null) ? NO_MORE_COMPONENTS : HAVE_NEXT_COMPONENT;
    }

    public void addNext(LangComponent comp) {
        next = comp;
    }

    public String getRefVar() {
        return lData;
    }

    public String getSetVariable() {
        return lData;
    }

    public String[] getSetValue() {
        if (rData == null)
            return new String[0];
        // Returns a fresh array that callers may modify; each element must be a String or the cast
        // fails.
        String[] ret = new String[rData.size()];
        for (int i = 0; i < rData.size(); i++) {
            ret[i] = (String) rData.get(i);
        }
        return ret;
    }

    /**
     * Returns the live vector, or null if no argument was ever set.
     */
    public Vector getSetValueVector() {
        return rData;
    }

    public void printOutTree(PrintStream ps) {
        ps.println(
            "BEGIN_SET_STATEMENT-------------------------------------------------------");
        ps.println("\t" + toString());
        ps.println("\tVar name: " + lData);
        // With no arguments no argument lines are printed, but the END marker still is.
        Object[] obj = (rData != null) ? rData.toArray() : new Object[0];
        if (obj == null)
            return;
        for (int i = 0; i < obj.length; i++) {
            ps.println("\tArgument: " + i + "; " + obj[i].toString());
        }
        ps.println(
            "END_SET_STATEMENT---------------------------------------------------------");
    }

    public String toString(Object env) {
        String ret = lData + "=";
        // With no arguments this returns just "name=", unlike the no-argument toString(), which
        // returns an empty string.
        if (rData == null)
            return ret;
        try {
            // Arguments are resolved through the given table, which must be an EnvTable. Any value
            // containing a space is quoted, so resolved values a and b c print as name=a "b c". An
            // unresolved reference yields null instead of text.
            Object[] obj = ( (EnvTable) env).convertToEnvValueNative(rData);
            if (obj == null)
                return ret;
            for (int i = 0; i < obj.length; i++) {
                String str = obj[i].toString();
                str = (str.indexOf(' ') != -1) ? ('"' + str + '"') : str;
                ret += (i == 0) ? "" : " ";
                ret += str;
            }
            return ret;
        }
        catch (EnvTableUnresolvedException etue) {
            return null;
        }
    }

    public String toString(HashSet refVarsSet, StringBuffer excludeVarName) {
        //rebuild this as a set statement!!
        String ret = "";
        if (rData == null)
            return ret;
        Object[] obj = rData.toArray();
        if (obj == null)
            return ret;

        for (int i = 0; i < obj.length; i++) {
            ret +=
                ( (i == 0) ? "" : " ") +
                reconstructVarString(obj[i].toString(), refVarsSet, true);
        }
        // The name is recorded only when there are arguments, because the empty case returns
        // before this point.
        if (excludeVarName != null)
            excludeVarName.append(lData);

        return lData + "=\"" + ret + '"';
    }

    public String toString() {
        //rebuild this as a set statement!!
        String ret = "";
        if (rData == null)
            return ret;
        Object[] obj = rData.toArray();
        if (obj == null)
            return ret;

        // Arguments are joined by single spaces and the whole list is wrapped in one pair of
        // quotes, so two arguments give name="x y", where x and y are their reconstructed forms.
        for (int i = 0; i < obj.length; i++) {
            ret +=
                ( (i == 0) ? "" : " ") +
                reconstructVarString(obj[i].toString(), null, true);
        }
        ret = lData + "=\"" + ret + '"';
        return ret;
    }

    public int getArgNum() {
        if (rData == null)
            return 0;
        return rData.size();
    }

}
