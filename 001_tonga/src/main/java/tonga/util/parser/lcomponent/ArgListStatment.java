/*
 * Holds a named list of argument values as a language component. Arguments build up through the
 * constructors or addArgument, and setRefVar gives the target name. executeComponent then resolves
 * the values through the executor's environment and stores the result under that name. The
 * toString variants render the form "name=a b c", either from the stored values or, when given an
 * EnvTable, from the natively resolved values.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;
import java.util.Vector;

import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableUnresolvedException;
import tonga.util.logger.Logger;
import tonga.util.objexec.interfaces.ObjectExecutor;

public class ArgListStatment extends LangComponent {

    private String refVar = null;
    private Vector data = null;

    public ArgListStatment() {
        super();
    }

    public ArgListStatment(Object[] _data) {
        super();
        data = new Vector(_data.length);
        for (int i = 0; i < _data.length; ++i) {
            data.add(_data[i]);
        }
    }

    public ArgListStatment(String _data) {
        super();
        // The field initializer has only just set data to null, so this branch always creates a
        // fresh Vector holding the single argument.
        if (data == null) {
            data = new Vector();
        }
        data.add(_data);
    }

    public void addArgument(String str) {
        if (data == null) {
            data = new Vector();
        }
        data.add(str);
    }

    public long executeComponent(ObjectExecutor objExec) {
        // Nothing is stored unless there is both a target name and an argument list; in every case
        // the method reports that no component follows.
        if (refVar != null && data != null) {
            Object[] objArr = null;
            try {
                // If resolution throws EnvTableUnresolvedException, objArr stays null, and that
                // null is what gets stored under refVar below.
                objArr = objExec.getEnv().convertToEnvValue(data);
            } catch (EnvTableUnresolvedException ex) {
            }
            Logger.debugMessage("Setting var: "+refVar+" to "+objArr+" into "+objExec.getEnv());
            objExec.getEnv().setEnvRefVar(refVar, objArr);
        }
        return NO_MORE_COMPONENTS;
    }

    public void addNext(LangComponent comp) {
        next = comp;
    }

    public String getRefVar() {
        return refVar;
    }

    public void setRefVar(String ref) {
        refVar = ref;
    }

    public String toString(Object env) {
        String ret = refVar + "=";
        if (data == null) {
            return ret;
        }
        try {
            // env must be an EnvTable for this cast. One unresolved value makes the whole method
            // return null, not a partial string; for example, with refVar "x" and values "a" and
            // "b", the result is "x=a b".
            Object[] obj = ((EnvTable) env).convertToEnvValueNative(data);
            if (obj == null) {
                return ret;
            }
            for (int i = 0; i < obj.length; ++i) {
                ret += ((i == 0) ? "" : " ") + obj[i].toString();
            }
        } catch (EnvTableUnresolvedException ex) {
            return null;
        }
        return ret;
    }

    public String toString() {
        String ret = refVar + "=";
        if (data == null) {
            return ret;
        }

        Object[] obj = data.toArray();
        if (obj == null) {
            return ret;
        }
        for (int i = 0; i < obj.length; ++i) {
            ret += ((i == 0) ? "" : " ") + obj[i].toString();
        }
        return ret;
    }

    /**
     * Both parameters are ignored, so the output is the same as toString().
     */
    public String toString(HashSet refVarsVec, StringBuffer excludeVarName) {
        String ret = refVar + "=";
        if (data == null) {
            return ret;
        }

        Object[] obj = data.toArray();
        if (obj == null) {
            return ret;
        }
        for (int i = 0; i < obj.length; ++i) {
            ret += ((i == 0) ? "" : " ") + obj[i].toString();
        }
        return ret;
    }

    /**
     * The arguments go into a new Vector, but the elements are shared with this instance and next
     * is not copied. Without arguments the clone has none either.
     */
    public LangComponent cloneComponent() {
        ArgListStatment als = data == null ? new ArgListStatment() : new ArgListStatment(data.toArray());
        als.setRefVar(refVar);
        return als;
    }

    public void printOutTree(PrintStream ps) {
        ps.println("BEGIN_ARG_LIST_STATEMENT----------------------------------------------");
        ps.println(this.toString());
        ps.println("\tRef var name: " + refVar);
        // With no arguments the loop prints nothing, so only the header, the rendered form, the
        // ref var line and the footer appear.
        Object[] obj = data == null ? new Object[0] : data.toArray();
        if (obj == null) {
            return;
        }
        for (int i = 0; i < obj.length; ++i) {
            ps.println("\tArgument: " + i + "; " + obj[i].toString());
        }
        ps.println("END_ARG_LIST_STATEMENT------------------------------------------------");
    }
}
