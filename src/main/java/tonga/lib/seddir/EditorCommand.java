package tonga.lib.seddir;

import tonga.lib.regexp.SimpleRegularExpression;

/**
 * One compiled sed command: its addresses, its arguments and its links in the script.
 */
class EditorCommand
{
  private char command = (char)0;

  private EditorCommand next = null;

  // target of b and t
  private EditorCommand branch = null;

  private EditorAddress addressLo = null;

  private EditorAddress addressHi = null;

  // a range is open
  private boolean inRange = false;

  // addresses negated by '!'
  private boolean negative = false;

  // text of a, c and i
  private String[] text = null;

  // file of r and w, and of the s w flag
  private String file = null;

  private String label = null;

  // commands of a '{' block
  private EditorCommandList commandList = null;

  private SimpleRegularExpression re = null;

  private String replacement = null;

  // the s command replaces this match unless global is set
  private int occurrence = 1;

  private boolean global = false;

  private boolean print = false;

  private boolean copyInitial = false;

  private char[] sourceArray = null;

  private char[] targetArray = null;

  EditorCommand()
  {
  }

  char getCommand()
  {
    return command;
  }

  void setCommand(char c)
  {
    command = c;
  }

  EditorCommand getNext()
  {
    return next;
  }

  void setNext(EditorCommand ecn)
  {
    next = ecn;
  }

  EditorCommand getBranch()
  {
    return branch;
  }

  void setBranch(EditorCommand ecn)
  {
    branch = ecn;
  }

  EditorAddress getAddressLo()
  {
    return addressLo;
  }

  void setAddressLo(EditorAddress ea)
  {
    addressLo = ea;
  }

  EditorAddress getAddressHi()
  {
    return addressHi;
  }

  void setAddressHi(EditorAddress ea)
  {
    addressHi = ea;
  }

  boolean isInRange()
  {
    return inRange;
  }

  void setInRange(boolean b)
  {
    inRange = b;
  }

  boolean isNegative()
  {
    return negative;
  }

  void setNegative()
  {
    negative = true;
  }

  String[] getText()
  {
    return text;
  }

  void setText(String[] t)
  {
    text = t;
  }

  String getFile()
  {
    return file;
  }

  void setFile(String f)
  {
    file = f;
  }

  String getLabel()
  {
    return label;
  }

  void setLabel(String l)
  {
    label = l;
  }

  EditorCommandList getCommandList()
  {
    return commandList;
  }

  void setCommandList(EditorCommandList ecl)
  {
    commandList = ecl;
  }

  boolean isCommandList()
  {
    return commandList != null;
  }

  SimpleRegularExpression getRE()
  {
    return re;
  }

  void setRE(SimpleRegularExpression sre)
  {
    re = sre;
  }

  String getReplacement()
  {
    return replacement;
  }

  void setReplacement(String r)
  {
    replacement = r;
  }

  int getOccurrence()
  {
    return occurrence;
  }

  void setOccurrence(int n)
  {
    occurrence = n;
  }

  boolean isGlobal()
  {
    return global;
  }

  void setGlobal()
  {
    global = true;
  }

  boolean isPrint()
  {
    return print;
  }

  void setPrint()
  {
    print = true;
  }

  boolean isCopyInitial()
  {
    return copyInitial;
  }

  void setCopyInitial()
  {
    copyInitial = true;
  }

  char[] getSourceArray()
  {
    return sourceArray;
  }

  void setSourceArray(char[] a)
  {
    sourceArray = a;
  }

  char[] getTargetArray()
  {
    return targetArray;
  }

  void setTargetArray(char[] a)
  {
    targetArray = a;
  }
}
