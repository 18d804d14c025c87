package tonga.util.parser;

/**
 * A character listener of ArgumentParser. Returning false consumes the character, so the
 * listeners after it are not asked.
 */
interface CharEventListener {
  boolean checkForChar(char ch, AnalyzeStatus status) throws ParserException;
}
