package tonga.util.parser.lcomponent;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashSet;

import tonga.util.misc.IDGenerator;
import tonga.util.objexec.interfaces.ObjectExecutor;

/**
 * Components form a singly linked chain through next. next is transient, so Java serialization
 * does not carry the chain.
 */
public abstract class LangComponent implements Serializable {

  public static final boolean WILL_BE_EXECUTED = true;
  public static final boolean WILL_NOT_BE_EXECUTED = false;
  /**
   * Equal in value to WILL_NOT_BE_EXECUTED; both are false.
   */
  public static final boolean WILL_BE_TRANCFERRED = false;

  public static final long NO_MORE_COMPONENTS = -1;
  public static final long HAVE_NEXT_COMPONENT = 5;

  // stores next LangComponent or it is null if this is the last component
  public transient LangComponent next = null;

  // stores component ID
  protected long componentId = 0;

  public static boolean lateBindTwd = false;

  public LangComponent() {
    // Every instance, including each one built by a subclass, draws a new ID at construction.
    componentId = IDGenerator.generateID();
  }

  public long executeComponent() throws Exception {
    // Runs with a null ObjectExecutor. Subclasses must accept null here.
    return executeComponent(null);
  }

  // prepares to execute this component
  public long prepareToExecuteComponent(ObjectExecutor objExec, boolean execFlag) throws Exception {
    // By default nothing is prepared and only the component ID is returned.
    return componentId;
  };

  // this method is performing the execution of an particular component
  public abstract long executeComponent(ObjectExecutor objExec) throws Exception;

  /**
   * Prints out a tree of components starting from this component
   */
  public abstract void printOutTree(PrintStream ps);

  public abstract String toString();

  public abstract String toString(Object env);

  public abstract String toString(HashSet refVarSet, StringBuffer excludeVarName);

  public abstract LangComponent cloneComponent();

  // stream redirection
  public void setRedirection(RedirectComponent rc) {};

  public int stopComponentExecution() throws Exception {
    return 1;
  };
  
  // Adds next LangComponent 
  public void addNext(LangComponent _next) {
    next = _next;
  }

  // Returns next LangComponent 
  public LangComponent getNext() {
    return next;
  };

  // adds lex value as an argument string to the LangComponent; usually adds an argument to a command
  public void addArgument(String arg) {};

  // refVar functionality
  public String getRefVar() {
    return null;
  }

  public void setRefVar(String refVar){
  }

  public String reconstructVarString(String src) {
    return reconstructVarString(src, null, false);
  }

  public String reconstructVarString(String src, HashSet refVarsSet) {
    return reconstructVarString(src, refVarsSet, false);
  }

  // replaces each (GET_ENV:... ) reference with ${name}, dots in the name becoming underscores
  public String reconstructVarString(String src, HashSet refVarsSet, boolean specSymbolCommentOut) {
    String outStr = "";
    int index = 0;
    int pastIndex = 0;
    
    // Null or empty input yields "", never null.
    if (src == null || src.length() == 0) return outStr;

    // 1. find (GET_ENV:
    // 2. substring up until (GET_ENV: and aftrer this point to )
    // varName = substring
    // new string = oldString + "${"+varName+"}" + restOfString
    // repeat 1
    while ( (index = src.indexOf("(GET_ENV:", pastIndex)) != -1 ) {
      // Literal text between markers is escaped before it is appended.
      if (index > pastIndex)
        outStr += commentSpecSymbols(src.substring(pastIndex, index), specSymbolCommentOut);
      // the variable name starts three characters after the (GET_ENV: marker
      index += "(GET_ENV:".length()+3;
      // The name ends at the first ')' after its start. Every marker must be closed, otherwise
      // substring gets -1 and throws.
      String varName = src.substring(index, (src.indexOf(")", index)));
      if (refVarsSet != null)
        refVarsSet.add(varName);
      // Dots become underscores, e.g. "a.b" gives "${a_b}". refVarsSet receives the name
      // unconverted.
      outStr += "${" + varName.replaceAll("\\.","_") + "}";
      pastIndex = src.indexOf(")",index)+1;
    }
    // Text after the last marker is escaped too. The whole result is then quoted when src contains
    // a space, except in set-statement mode.
    if (pastIndex < src.length())
      outStr += commentSpecSymbols(src.substring(pastIndex), specSymbolCommentOut);
    // surround with " "
    if (src.indexOf(' ') != -1 && !specSymbolCommentOut)
      outStr = "\"" + outStr + "\"";
    return outStr;
  }

  /**
   * With setStat only \ " $ are escaped, as inside double quotes. Otherwise ' ` ; * are escaped as
   * well. Example: "a;b" becomes "a\;b" without setStat and stays "a;b" with it.
   */
  private String commentSpecSymbols(String src, boolean setStat) {
    char [] specChArrAll = {'\\','\"','\'','$','`',';','*'};
    char [] specChArrSet = {'\\','\"','$'};
    char [] specChArr = null;
    if (setStat)
      specChArr = specChArrSet;
    else
      specChArr = specChArrAll;
    StringBuffer sb = new StringBuffer(src);
    StringBuffer newSb = new StringBuffer();
    int len = sb.length();
    for (int i = 0; i < len; i++) {
      char ch = sb.charAt(i);
      for (int j = 0; j < specChArr.length; j++) {
        if (ch == specChArr[j]) {
          newSb.append('\\');
          break;
        }
      }
      newSb.append(ch);
    }
    return newSb.toString();
  }


  public void addCondition(LangComponent comp) {
  }

  public long getComponentId() {
    return componentId;
  }

}
