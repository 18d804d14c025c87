package tonga.util.parser;

import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.ltree.LangComponentList;

/**
 * The state of one recursion level of ArgumentParser: the text read, the position in it, the
 * word being built, the quoting flags and the list of components built so far.
 */
class AnalyzeStatus {
  StringBuffer buffer = null;
  StringBuffer tempBuffer = new StringBuffer();
  int charPos = 0;

  boolean makeRef = false;
  boolean isLogic = false;
  boolean isListGen = false;
  boolean isLogicCommand = false;
  boolean inDoubleQuotes = false;
  boolean inSingleQuotes = false;
  boolean inBackQuotes = false;
  boolean inEscape = false;
  boolean inBrackets = false;
  boolean inCrvBrackets = false;
  boolean isVarName = false;

  // The component the next words are added to
  LangComponent currentComp = null;
  // Null until the first component is added
  LangComponentList cmpList = null;
  String lastRef = null;

  void addNext(LangComponent comp) {
    if (cmpList == null) {
      cmpList = new LangComponentList();
    }
    cmpList.addNext(comp);
    currentComp = comp;
  }

  // The chain replaces the whole list
  void addList(LangComponent comp) {
    cmpList = new LangComponentList();
    cmpList.addNextAll(comp);
    currentComp = cmpList.last;
  }

  void addNextAll(LangComponent comp) {
    if (cmpList == null) {
      cmpList = new LangComponentList();
    }
    cmpList.addNextAll(comp);
    currentComp = cmpList.last;
  }

  void addBeforeAll(LangComponent comp, LangComponent before) {
    if (cmpList == null) {
      cmpList = new LangComponentList();
    }
    cmpList.addBeforeAll(comp, before);
  }

  void remove(LangComponent comp) {
    if (cmpList != null) {
      cmpList.remove(comp);
    }
  }

  LangComponent getListHead() {
    return cmpList == null ? null : cmpList.head;
  }
}
