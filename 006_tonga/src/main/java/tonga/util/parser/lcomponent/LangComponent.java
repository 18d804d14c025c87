/*
 * Base class of the parsed language components. Each node carries a componentId from IDGenerator
 * and a next link, so nodes form a singly linked chain that executors walk. Subclasses supply
 * execution, cloning, tree printing and three toString forms. The hook methods here do nothing, so
 * subclasses that do not use them need not override them. reconstructVarString rebuilds
 * shell-style text from strings holding (GET_ENV: markers, escaping special characters through
 * commentSpecSymbols.
 */
package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.util.HashSet;

import tonga.util.misc.IDGenerator;
import tonga.util.objexec.interfaces.ObjectExecutor;

public abstract class LangComponent
{
    public static final boolean WILL_BE_EXECUTED = true;
    public static final boolean WILL_NOT_BE_EXECUTED = false;
    public static final boolean WILL_BE_TRANCFERRED = false;

    /**
     * Return codes of executeComponent: -1 ends the chain, and 5 tells the executor to continue
     * with next.
     */
    public static final long NO_MORE_COMPONENTS = -1;
    public static final long HAVE_NEXT_COMPONENT = 5;

    public LangComponent next = null;
    protected long componentId =0;

    public static boolean lateBindTwd = false;

    public LangComponent()
    {
      // Every instance, including each clone, gets its own id at construction.
      componentId = IDGenerator.generateID();
    }

    public long executeComponent() throws Exception
    {
       // Runs with a null executor, so subclasses that call objExec.getEnv() need the overload
       // that takes an executor.
       return executeComponent(null);
    }

    public abstract long executeComponent(ObjectExecutor objExec) throws Exception;

    /**
     * The default preparation ignores both arguments and returns this component's id.
     */
    public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) throws Exception
    {
       return componentId;
    }

    public abstract void printOutTree(PrintStream ps);

    public abstract String toString();

    public abstract String toString(Object env);

    public abstract String toString(HashSet refVarsVec, StringBuffer excludeVarName);

    public abstract LangComponent cloneComponent();

    public void setRedirection(RedirectComponent rc) {}

    public int stopComponentExecution() throws Exception
    {
      // 1 is the result when there is nothing to stop, the same value the subclasses return when
      // idle.
      return 1;
    }

    public void addNext(LangComponent _next)
    {
      next = _next;
    }

    public LangComponent getNext()
    {
      return next;
    }

    public void addArgument(String str) {}

    public String getRefVar() { return null; }

    public void setRefVar(String name) {}

    public void addCondition(LangComponent comp) {}

    public long getComponentId()
    {
      return componentId;
    }

    public String reconstructVarString(String str)
    {
        return reconstructVarString(str, null, false);
    }

    public String reconstructVarString(String str, HashSet refVarsVec)
    {
        return reconstructVarString(str, refVarsVec, false);
    }

    /**
     * Example: x(GET_ENV:abcfoo.bar)y gives x${foo_bar}y, and foo.bar is added to refVarsVec when
     * that set is given. Each marker must be followed by a closing parenthesis. If the input
     * contains a space, the result is wrapped in double quotes unless forSetStat is set.
     */
    public String reconstructVarString(String str, HashSet refVarsVec, boolean forSetStat)
    {
        String outStr = "";

        if (str == null || str.length() == 0)return outStr;

        int index = 0;
        int pastIndex = 0;

        while ((index = str.indexOf("(GET_ENV:", pastIndex)) != -1)
        {
            if (index > pastIndex)
                outStr += commentSpecSymbols(str.substring(pastIndex, index), forSetStat);

            //skip the marker and the three characters that follow it
            index += "(GET_ENV:".length()+3;

            String varName = str.substring(index, str.indexOf(")", index));
            if (refVarsVec != null) refVarsVec.add(varName);

            // Dots become underscores, since shell variable names cannot contain dots.
            outStr += "${" + varName.replaceAll("\\.", "_") + "}";
            pastIndex = str.indexOf(")", index)+1;
        }

        if (pastIndex < str.length())
            outStr += commentSpecSymbols(str.substring(pastIndex), forSetStat);
        // The space test looks at the input string, not at the rebuilt output.
        if (str.indexOf(' ') != -1)
          if (!forSetStat)
            outStr = "\"" + outStr + "\"";

        return outStr;
    }

    /**
     * Prefixes a backslash to each special character. Outside set statements the full set is
     * escaped; inside them only backslash, double quote and dollar are. For example, a$b;c gives
     * a\$b\;c normally and a\$b;c when setStat is true.
     */
    private String commentSpecSymbols(String str, boolean setStat)
    {
      char[] specChArrAll = {'\\', '"', '\'', '$', '`', ';', '*'};

      char[] specChArrSet = {'\\', '"', '$'};

      char[] specChArr = setStat?specChArrSet:specChArrAll;

      StringBuffer sb = new StringBuffer(str);
      StringBuffer newSb = new StringBuffer();

      int len = sb.length();

      for (int i=0; i<len; i++)
      {
        char ch = sb.charAt(i);

        for (int j=0; j<specChArr.length; j++)
        {
          if (ch == specChArr[j])
          {
            newSb.append('\\');
            break;
          }
        }
        newSb.append(ch);
      }

      return newSb.toString();
    }


}
