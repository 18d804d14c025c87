package tonga.util.parser;

import tonga.util.parser.lcomponent.LangComponent;

/**
 * Result of one recursion level of ArgumentParser: the head of the parsed chain and the
 * reference variable of its last component (only when references were made).
 */
class RecurResult {
  LangComponent comp = null;
  String varName = null;
}
