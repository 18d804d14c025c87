/*
 * Models one shell redirection, such as "2>&1", "<in" or ">>out", as a parse-tree component. It
 * holds a source descriptor, a direction, a destination that is either a descriptor number
 * (Integer) or a file name (String), and an append flag. addArgument sets the destination from a
 * lexed token. toString(HashSet, StringBuffer) renders the redirection back as shell text.
 * shareDest makes this component read its destination from another one, and readObject/writeObject
 * move all fields through the tonga.net.io streams in one fixed order.
 */
package tonga.util.parser.lcomponent;

import java.io.IOException;
import java.io.PrintStream;
import java.util.HashSet;

import tonga.util.objexec.interfaces.ObjectExecutor;

/**
 * Holds redirect operation.
 * TODO: rename to CommandStatsRedirectComponent or something
 * or create RedirectComponent subclasses
 */
public class RedirectComponent extends LangComponent implements tonga.net.io.interfaces.Serializable {

  public static final char RIGHT_DIRECT = '>';
  public static final char LEFT_DIRECT = '<';

  public static final boolean LEFT = false;
  public static final boolean RIGHT = true;

  public static final char SPACE = ' ';
  public static final char AMPERSANT = '&';

  /**
   * Both handlers start as descriptor 1, so a plain ">" means standard output to descriptor 1
   * until a destination is set.
   */
  Object fromFileHandler = new Integer(1);
  boolean reDirection = RIGHT;
  Object toFileHandler = new Integer(1);
  String refVar = null;
  boolean append = false;
  RedirectComponent shareDestFrom = null;

  public RedirectComponent() {
  }

  RedirectComponent(boolean direction) {
    reDirection = direction;
  }

  RedirectComponent(boolean direction, int from) {
    this(direction);
    fromFileHandler = new Integer(from);
  }

  RedirectComponent(boolean direction, String from) {
    this(direction);
    fromFileHandler = new Integer(from);
  }

  /**
   * '>' keeps the default source 1; any other character is treated as '<' and reads into
   * descriptor 0.
   */
  public RedirectComponent(char direction) {
    if (direction == RIGHT_DIRECT)
      reDirection = RIGHT;
    else {
      reDirection = LEFT;
      fromFileHandler = new Integer(0);
    }
  }

  public boolean getDirection() {
    return reDirection;
  }

  public Object getFromHandler() {
    return fromFileHandler;
  }

  public Object getToHandler() {
    // Follows the shareDestFrom chain, so this component always reports its source's current
    // destination, even one set after shareDest was called.
    if (shareDestFrom != null)
      return shareDestFrom.getToHandler();
    return toFileHandler;
  }

  public void setAppendFlag() {
    append = true;
  }

  public boolean getAppendFlag() {
    return append;
  }

  public void setFromHandler(char from) {
    try {
    // A digit such as '2' becomes Integer 2; any other character makes the parse throw, the
    // exception is ignored, and the handler keeps its old value.
    fromFileHandler = new Integer(new String(new char[] {from}));
    } catch (Exception e) {}
  }

  public void shareDest(RedirectComponent shareDestFrom) {
    this.shareDestFrom = shareDestFrom;
  }

  void setFromHandler(String from) {
    fromFileHandler = new Integer(from);
  }

  void setToHandler(char to) {
    try {
    toFileHandler = new Integer(new String(new char[] {to}));
    } catch (Exception e) {}
  }

  void setToHandler(String to) {
    if (to == null || to.length() == 0)
      return;
    // "&" alone means descriptor 1, and "&2" means descriptor 2. Only the second character is
    // read, so "&12" becomes 1. Any other text, such as "out.txt", is stored as a file name, and
    // null or empty input changes nothing.
    if (to.charAt(0) == AMPERSANT) {
      if (to.length() == 1) {
        setToHandler('1');
      } else {
        setToHandler(to.charAt(1));
      }
    } else {
      toFileHandler = new String(to);
    }
  }

  /**
   * The component carries data only; executing it does nothing and returns 0.
   */
  public long executeComponent(ObjectExecutor objExec) throws Exception {
    return 0;
  }

  public void printOutTree(PrintStream ps) {
    ps.println("BEGIN_REDIRECTION-------------------------------------------------------");
    ps.println(this.toString());
    ps.println("END_REDIRECTION---------------------------------------------------------");
  }

  public String toString() {
    return (fromFileHandler +
           ((reDirection)?(append ? ">>" : ">"):("<")) +
           getToHandler() +
           "; refVar = "+ refVar);
  }

  public String toString(Object env) {
    return toString();
  }

  public String toString(HashSet refVarSet, StringBuffer excludeVarName) {
    String res = 
      (fromFileHandler +
           ((reDirection)?(append ? ">>" : ">"):("<")));

    // An Integer destination gets an "&" prefix, giving e.g. "2>&1". A file name goes through
    // reconstructVarString, which turns (GET_ENV:...) references into ${name}, escapes shell
    // special characters and quotes text that contains a space.
    if (Integer.class.isInstance(getToHandler()))
      res += "&" + reconstructVarString(getToHandler().toString());
    else
      res += reconstructVarString(getToHandler().toString());

    return res;
  }

  public LangComponent cloneComponent() {
    return null;
  }

  public int stopComponentExecution() throws Exception {
    return 1;
  }

  public void addNext(LangComponent _next) {
    next = _next;
  }

  public LangComponent getNext() {
    return next;
  }

  public void addArgument(String arg) {
    tonga.util.logger.Logger.debugMessage("addArgument: " + arg);
    setToHandler(arg);
  }

  public String getRefVar() {
    return refVar;
  }

  public void setRefVar(String refVar) {
    this.refVar = refVar;
  }

  public void addCondition(LangComponent comp) {
  }

  public long getComponentId() {
    return componentId;
  }

  /**
   * Fields are read in exactly the order writeObject writes them; changing the order in one method
   * requires the same change in the other.
   */
  public void readObject(tonga.net.io.os.ObjectInputStream ois) throws IOException, ClassNotFoundException {
    componentId = ois.readObjLong();
    fromFileHandler = ois.getObjectTransferControl().readObject();
    reDirection = ois.readObjBoolean();
    toFileHandler = ois.getObjectTransferControl().readObject();
    refVar = ois.readObjString();
    append = ois.readObjBoolean();
    shareDestFrom = (RedirectComponent)ois.readObject();
  }

  public void writeObject(tonga.net.io.os.ObjectOutputStream oos) throws IOException {
    oos.writeObjLong(componentId);
    oos.getObjectTransferControl().writeObject(fromFileHandler);
    oos.writeObjBoolean(reDirection);
    oos.getObjectTransferControl().writeObject(toFileHandler);
    oos.writeObjString(refVar);
    oos.writeObjBoolean(append);
    oos.writeObject(shareDestFrom);
  }
}
