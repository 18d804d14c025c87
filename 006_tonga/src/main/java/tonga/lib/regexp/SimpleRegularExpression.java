package tonga.lib.regexp;

import java.io.Serializable;
import java.util.Vector;

/**
 * The SimpleRegularExpression class supports POSIX regular expressions.
 * The basic features of SimpleRegularExpression are described below.
 *
 * <ul>
 * <li> <b><code>.</code></b> Matches any character.
 * <li> <b><code>[ . . ]</code></b> List: Match any one of the characters
 *   enclosed in the brackets.
 * <li> <b><code>[^ . . ]</code></b> NonmatchingList: Match any one of the
 *   characters <i>not</i> enclosed in the brackets.
 * <li> <b><code>^</code></b> Matches the first anchor of the string. This
 *   character has no special meaning when it appears anywhere else than
 *   at the beginning of the regular expression.
 * <li> <b><code>$</code></b> Matches the last anchor of the string. This
 *   character has no special meaning when it appears anywhere else than
 *   at the end of the regular expression.
 * <li> <b><code>-</code></b> Used for ranges within square brackets.
 *   A hyphen at the beginning or at the end of a list is interpreted as a
 *   literal hyphen character. This character has no special meaning when it
 *   appears outside square brackets.
 * <li> <b><code>&#42;</code></b> Preceded by a single character, a dot or
 *   a list of characters, matches zero, one or more instances of the
 *   preceding item.
 * <li> <b><code>\</code></b> Followed by a digit other than 0 causes the
 *   string matched by the subexpression to be inserted at the current point
 *   in the regular expression.
 * <li> <b><code>\&#42;</code></b> Matches the simple <code>&#42;</code>
 *   character.
 * <li> <b><code>\(</code></b> Saves the string matched by the subexpression
 *   enclosed between <code>\(</code> and <code>\)</code> for later reuse as
 *   a backreference.
 * <li> <b><code>\)</code></b> Ends a subexpression.
 * <li> <b><code>\<</code></b> Matches the first anchor of a word.
 * <li> <b><code>\></code></b> Matches the last anchor of a word.
 * <li> <b><code>\n</code></b> In <i>sed</i> mode, matches the system line
 *   separator.
 * <li> <b><code>\{</code></b> Matches a specific number of occurrences.
 * <li> <b><code>\}</code></b> Ends the number of occurrences.
 * <li> <b><code>\.</code></b> Matches the simple dot character.
 * <li> <b><code>\[</code></b> Matches the simple left square bracket.
 * <li> <b><code>\]</code></b>. Matches the simple right square bracket.
 * <li> <b><code>\\</code></b> Matches the simple backslash character.
 * </ul>
 *
 * <p>If constructing a regular expression is computationally expensive,
 * instances of this class should be reused as much as possible.
 *
 * <P>An <code>SimpleRegularExpression</code> object implements the following
 * methods:
 *
 * <ul>
 * <li> <code>advance(.)</code> matches a substring starting at the first
 * character of the source string that exactly matches the regular expression
 * represented by this <code>SimpleRegularExpression</code>.
 * <li> <code>match(.)</code> evaluates whether the source string exactly
 * matches the regular expression represented by this
 * <code>SimpleRegularExpression</code> (anchored on both sides
 * automatically)
 * <li> <code>step(.)</code> matches a substring starting at successive
 * positions of the source string that exactly matches the regular expression
 * represented by this <code>SimpleRegularExpression</code>.
 * </ul>
 *
 * <p>For all methods,
 * <ul>
 * <li> a <code>boolean</code> return value indicates whether a match was
 * found.
 * <li> <code>toString()</code> returns the regular expression as a
 * <code>String</code>
 * <li> <code>getMatchBegin()</code> returns the index of the first character of
 * the matching substring.
 * <li> <code>getMatchEnd()</code> returns one position beyond the last
 * character of the matching substring
 * </ul>
 */

public class SimpleRegularExpression implements Serializable {
  /**
   * Constructs an empty <code>SimpleRegularExpression</code> object.
   */
  public SimpleRegularExpression() {
  }

  /**
   * Constructs an <code>SimpleRegularExpression</code> object and prepares
   * pattern matching.
   * No delimiter is used.
   *
   * @param s The String object containing the regular expression
   * @exception NullPointerException if <code>s</code> is <code>null</code>.
   * @exception IllegalArgumentException if the regular expression contains
   * syntax errors.
   */
  public SimpleRegularExpression(String s)
    throws NullPointerException, IllegalArgumentException {

    this(s, false);
  }

  /**
   * Constructs an <code>SimpleRegularExpression</code> object and prepares
   * pattern matching.
   * No delimiter is used.
   *
   * @param s The String object containing the regular expression
   * @param sed <code>false</code> (default), <code>true</code> for
   *    <i>sed</i> style line separator handling
   * @exception NullPointerException if <code>s</code> is <code>null</code>.
   * @exception IllegalArgumentException if the regular expression contains
   * syntax errors.
   */
  public SimpleRegularExpression(String s, boolean sed)
    throws NullPointerException, IllegalArgumentException {

    this(s, '\0', sed);
  }

  /**
   * Constructs an <code>SimpleRegularExpression</code> object and prepares
   * pattern matching.
   *
   * @param s The String object containing the regular expression
   * @param d character representing the delimiter
   * @exception NullPointerException if <code>s</code> is <code>null</code>.
   * @exception IllegalArgumentException if the regular expression contains
   * syntax errors.
   */
  public SimpleRegularExpression(String s, char d)
    throws NullPointerException, IllegalArgumentException {

    this(s, d, false);
  }

  /**
   * Constructs an <code>SimpleRegularExpression</code> object and prepares
   * pattern matching.
   *
   * @param s The String object containing the regular expression
   * @param d character representing the delimiter, <code>'\0'</code> for
   *    no delimiter
   * @param sed <code>false</code>, <code>true</code> for <i>sed</i> style
   *    line separator handling
   * @exception NullPointerException if <code>s</code> is <code>null</code>.
   * @exception IllegalArgumentException if the regular expression contains
   * syntax errors.
   */
  public SimpleRegularExpression(String s, char d, boolean sed)
    throws NullPointerException, IllegalArgumentException {

    this();

    newlineEscapes = sed;

    if (s == null)
      throw new NullPointerException();

    // With a delimiter, s must start with it. The pattern is the text up to the next unescaped
    // delimiter: a backslash before the delimiter is removed, other escapes are kept for the
    // expression, and anything after the closing delimiter is not used. Example: with '/',
    // "/ab/x" gives "ab". An empty s makes charAt(0) throw StringIndexOutOfBoundsException.
    delim = d; // may be '\0'
    if (delim != '\0') {
      int i = 1;
      char c = s.charAt(0);
      if (c != delim) {
        throw new IllegalArgumentException();
      }

      StringBuffer sb = new StringBuffer();

      // scan the characters after the first delimiter
      while (i < s.length() - 1) {
        if (s.charAt(i) == '\\') {
          if (s.charAt(i+1) != delim)
            sb.append('\\');
          sb.append(s.charAt(i+1));
          i += 2;
        } else if (s.charAt(i) != delim) {
          sb.append(s.charAt(i));
          i += 1;
        } else {// s.charAt(i) == delim
          break;
        }
      }

      // check the end of the RE
      if (s.charAt(i) == '\\') {// insufficient backslashes
        throw
          new IllegalArgumentException("Missing delimiter in address expression");
      }
      else if (s.charAt(i) != delim) {// missing final delimiter
        throw
          new IllegalArgumentException("Missing delimiter in address expression");
      }

      // finally, make the RE
      // Index(i) points to the last delimiter.
      delim = '\0';
      String sRE = sb.toString();
      if (!entireRE(sRE) || (pos != sRE.length())) {
        throw new IllegalArgumentException();
      }
    } else {
      if (!entireRE(s) || (pos != s.length())) {
        throw new IllegalArgumentException();
      }
    }
  }

  /**
   * Method <code>step</code> matches a substring starting from the first
   * possible character of the source string.
   * If the regular expression has the two anchors '^' and '$', the whole
   * source string is used for matching.
   * Substrings are extracted incrementally, from the first character of the
   * source string to the last.
   *
   * @param s The source string to be matched with the regular expression.
   * @return <code>true</code> if a substring of <code>s</code> matches this
   *    regular expression.
   */
  public boolean step(String s) {
    boolean ret = false;

    int i = 0;
    // Start positions run from 0 up to and including s.length(), so a pattern that can match empty
    // text may succeed at the end.
    while ((i <= s.length()) && !ret) {
      ret = root.accept(s, 0, s.length(), i, false);
      i++;
    }

    if (ret) {
      // The loop increments i once more after the successful attempt.
      i--;
      matchBegin = i;
      matchEnd = sPos;
    } else {
      // Every matching method reports failure as matchBegin -1 and matchEnd -2.
      matchBegin = -1;
      matchEnd = -2;
    }

    return ret;
  }

  /**
   * Method <code>advance</code> matches a substring starting from the
   * first character of the source string.
   * If the regular expression has the two anchors '^' and '$', the whole
   * source string is used for matching.
   *
   * @param s The source string to be matched with the regular expression.
   * @return <code>true</code> if <code>s</code> starts with this regular
   *    expression.
   */
  public boolean advance(String s) {
    boolean ret = false;

    ret = root.accept(s,0,s.length(),0,false);
    if (ret) {
      matchBegin = 0;
      matchEnd = sPos;
    } else {
      matchBegin = -1;
      matchEnd = -2;
    }

    return ret;
  }

  /**
   * Method <code>advance</code> matches a substring starting from the
   * character at <code>beginIndex</code> of the source string.
   * If the regular expression has the two anchors '^' and '$', the source
   * string from <code>beginIndex</code> on is used for matching.
   *
   * @param s The source string to be matched with the regular expression.
   * @param beginIndex index of the character where matching starts
   * @return <code>true</code> if <code>s</code> continues with this regular
   *    expression at <code>beginIndex</code>.
   */
  public boolean advance(String s, int beginIndex) {
    boolean ret = false;

    // beginIndex is both the lower bound and the start, so '^' holds at beginIndex here.
    ret = root.accept(s,beginIndex,s.length(),beginIndex,false);
    if (ret) {
      matchBegin = beginIndex;
      matchEnd = sPos;
    } else {
      matchBegin = -1;
      matchEnd = -2;
    }

    return ret;
  }

  /**
   * Method <code>match</code> matches the whole source string against
   * the regular expression.
   * The regular expression has the two anchors '^' and '$' automatically.
   *
   * @param s The source string to be matched with the regular expression.
   * @return <code>true</code> if <code>s</code> matches this regular
   *   expression.
   */
  public boolean match(String s) {
    boolean ret = false;

    // With exhaust true, success requires the match to run from 0 to the end of s, which is why
    // matchEnd is s.length().
    ret = root.accept(s,0,s.length(),0,true);
    // Set before the test and overwritten on failure.
    matchBegin = 0;
    if (ret) {
      matchEnd = s.length();
    } else {
      matchBegin = -1;
      matchEnd = -2;
    }

    return ret;
  }

  /**
   * Returns the index of the first character of the last matching string.
   *
   * @return int
   */
  public int getMatchBegin() {
    return matchBegin;
  }

  /**
   * Returns the index of one position beyond the last character of the
   * last matching string.
   *
   * @return int
   */
  public int getMatchEnd() {
    return matchEnd;
  }

  /** {@inheritDoc}
   */
  public String toString() {
    return root.toString();
  }

  /**
   * Parses the whole pattern into root. A leading '^' is an anchor. '$' is an anchor only as the
   * last character; elsewhere it is parsed as an ordinary character.
   */
  private boolean entireRE(String sRE) throws IllegalArgumentException {
    boolean ret = false;

    char c = lookahead(sRE, 0);
    if (c == '^') {
      // toggle first anchor mode
      addFirstAnchor();
      advancePos(sRE);
    }

    // list of one or more RE(s)
    ret = reList(sRE);
    if (ret) {
      c = lookahead(sRE, 0);
      if ((c == '$') && (pos == sRE.length()-1)) {
        // toggle last anchor mode
        addLastAnchor();
        advancePos(sRE);
      }
    }

    return ret;
  }

  /**
   * Parses items until the end of the pattern, a final '$' (left for entireRE), or a "\)" (left
   * for the caller to close the subexpression).
   */
  private boolean reList(String sRE) throws IllegalArgumentException {
    boolean ret = false;

    if (pos == sRE.length()) {
      ret = true;
    } else {
      char c0 = lookahead(sRE, 0);
      if ((pos == sRE.length() - 1) && (c0 == '$')) {
        // last anchor, handled by entireRE
        ret = true;
      } else if ((pos < sRE.length() - 1) && (c0 == '\\')) {
        char c1 = lookahead(sRE, 1);
        if (c1 == ')') { // inside a subexpression
          ret = true;
        } else {
          // one or more RE(s)
          ret = re(sRE) && reList(sRE);
        }
      } else {
        // one or more RE(s)
        ret = re(sRE) && reList(sRE);
      }
    }

    return ret;
  }

  /**
   * Handles the escapes that are not repeatable items: word constraints, subexpressions and back
   * references \1 to \9. Everything else, including \0, goes to repeatRE. A '*' right after one of
   * these is read as the next item, not as a repeat count.
   */
  private boolean re(String sRE) throws IllegalArgumentException {
    boolean ret = true;
    boolean digit = false;
    char c1 = '\0';

    // the current char may be a '\', '(', ')', '{', '<', '>' or digit
    char c0 = lookahead(sRE, 0);
    if (c0 == '\\') {
      if (pos < sRE.length() - 1) {
        c1 = lookahead(sRE, 1);
        if (c1 == '<') {
          // first anchor
          advancePos(sRE);
          advancePos(sRE);
          addFirstConstraint();
        } else if (c1 == '>') {
          // last anchor
          advancePos(sRE);
          advancePos(sRE);
          addLastConstraint();
        } else if (c1 == '(') { // subexpression
          advancePos(sRE);
          advancePos(sRE);
          // Tokens up to the matching "\)" go into the new node; endSubexpression returns to the
          // enclosing one.
          beginSubexpression();
          ret = reList(sRE);
          if (ret) {
            char c2 = lookahead(sRE, 0);
            if ((c2 == '\\') && (pos < sRE.length() - 1)) {
              char c3 = lookahead(sRE, 1);
              if (c3 == ')') {
                advancePos(sRE);
                advancePos(sRE);
                endSubexpression();
              } else {
                ret = false; // closing parenthesis missing
              }
            }
          }
        } else if (Character.isDigit(c1) && (c1 != '0')) { // back reference
          advancePos(sRE);
          advancePos(sRE);
          digit = true;
          switch (c1) {
            case '1' :
              addBackReference(1);
              break;
            case '2' :
              addBackReference(2);
              break;
            case '3' :
              addBackReference(3);
              break;
            case '4' :
              addBackReference(4);
              break;
            case '5' :
              addBackReference(5);
              break;
            case '6' :
              addBackReference(6);
              break;
            case '7' :
              addBackReference(7);
              break;
            case '8' :
              addBackReference(8);
              break;
            case '9' :
              addBackReference(9);
              break;
            default :
              // unreachable code
              break;
          }
        } else {
          ret = repeatRE(sRE);
        }
      } else {
        // string syntactically correct but lacking some parameters
        ret = false;
      }
    } else {
      ret = repeatRE(sRE);
    }
    return ret;
  }

  private boolean repeatRE(String sRE) throws IllegalArgumentException {
    boolean ret = false;

    Token t = oneRE(sRE);
    if (t != null) {
      repeat(sRE, t);
      ret = true;
    }

    return ret;
  }

  /**
   * Sets the repeat range of t from what follows it. "\{n\}" gives n to n, "\{n,\}" gives n to
   * Integer.MAX_VALUE, "\{n,m\}" gives n to m, '*' gives 0 to Integer.MAX_VALUE, and anything else
   * gives 1 to 1. Each number has one to three digits and may not exceed 255. Example: in
   * "\{2,5\}" the digits are at offsets 2 and 4 and "\}" at 5 and 6, so seven characters are
   * consumed.
   */
  private void repeat(String sRE, Token t) throws IllegalArgumentException {
    int n1 = 0;
    int n2 = Integer.MAX_VALUE; // infinity
    int[] ret = null;

    // the current char may be a '*', '\', '}', or digit
    char c1 = lookahead(sRE, 0);
    char c2 = lookahead(sRE, 1);
    if ((c1 == '\\') && (c2 == '{')) { // constrained repetition: \{ n,n \}
      char[] cbuf1 = new char[3];
      cbuf1[0] = lookahead(sRE,2);
      cbuf1[1] = lookahead(sRE,3);
      cbuf1[2] = lookahead(sRE,4);
      int nChars1 = 0;
      for (; (nChars1 < 3) && Character.isDigit(cbuf1[nChars1]); nChars1++)
        ;

      if (nChars1 <= 0) {
        throw new IllegalArgumentException("\\{ not followed by digits");
      }
      try {
        n1 = Integer.parseInt(new String(cbuf1, 0, nChars1));
      } catch (NumberFormatException nfe) {
      }
      if (n1 > 255)  {
        throw new IllegalArgumentException("\\{ is followed by a number > 255");
      }

      char c3 = lookahead(sRE, nChars1 + 2);
      int nComma = (c3 == ',') ? 1 : 0;

      char c4 = lookahead(sRE, nChars1 + nComma + 2);
      char c5 = lookahead(sRE, nChars1 + nComma + 3);
      if ((c4 == '\\') && (c5 == '}')) { // exactly n, or n to infinity
        for (int i = 0; i < nChars1 + nComma + 4; i++) {
          advancePos(sRE);
        }
        ret = new int[2];
        ret[0] = n1;
        ret[1] = (nComma == 1) ? Integer.MAX_VALUE : n1; // infinity
      } else if (nComma == 1) { // bounded repetition
        char[] cbuf2 = new char[3];
        cbuf2[0] = c4;
        cbuf2[1] = c5;
        cbuf2[2] = lookahead(sRE, nChars1 + 5);
        int nChars2 = 0;
        for (; (nChars2 < 3) && Character.isDigit(cbuf2[nChars2]); nChars2++);

        if (nChars2 <= 0) {
          throw new IllegalArgumentException("\\{ not matched with \\}");
        }
        try {
          n2 = Integer.parseInt(new String(cbuf2, 0, nChars2));
        } catch (NumberFormatException nfe) {
        }
        if (n2 > 255)  {
          throw new IllegalArgumentException("\\{ is followed by a number > 255");
        }

        char c6 = lookahead(sRE, nChars1 + nChars2 + 3);
        char c7 = lookahead(sRE, nChars1 + nChars2 + 4);
        if ((c6 == '\\') && (c7 == '}')) { // finite
          for (int i = 0; i < nChars1 + nChars2 + 5; i++) {
            advancePos(sRE);
          }
          ret = new int[2];
          ret[0] = n1;
          ret[1] = n2;
        } else { // string syntactically correct but lacking some parameters
          throw new IllegalArgumentException("\\{ not matched with \\}");
        }
      } else {// string syntactically correct but lacking some parameters
        throw new IllegalArgumentException("\\{ not matched with \\}");
      }

    } else if (c1 == '*') {
      // special case c1 = '*'
      ret = new int[2];
      ret[0] = 0;
      ret[1] = n2;
      advancePos(sRE);
    } else {
      ret = new int[2];
      ret[0] = 1;
      ret[1] = 1;
    }
    t.setMinimumCount(ret[0]);
    t.setMaximumCount(ret[1]);

    return;
  }

  /**
   * Parses one repeatable item. mark and reset undo a partial bracket list, so an unterminated '['
   * is read as a literal character. In sed mode "\n" is the line separator token; any other
   * escaped character is literal, so "\." "\[" "\*" and "\\" match themselves.
   */
  private Token oneRE(String sRE) {
    Token ret = null;
    char c = '\0';

    mark();
    ret = list(sRE);
    if (ret == null) { // one of { char, '\n', escaped char, '.' }
      reset();
      c = lookahead(sRE, 0);
      if (c == '\\') {
        c = lookahead(sRE, 1);
        if ((newlineEscapes) && (c == 'n')) {
          ret = addNewline();
          if (ret != null) {
            advancePos(sRE);
            advancePos(sRE);
          }
        } else if ((c == '.') || (c == '[') ||
          (c == '\\') || (c == '*') || (c == delim)) {
          advancePos(sRE);
          ret = addCharacter(sRE);
          if (ret != null) {
            advancePos(sRE);
          } else {
            reset();
          }
        } else {// an escaped character
          advancePos(sRE);
          ret = addCharacter(sRE);
          if (ret != null) {
            advancePos(sRE);
          }
        }
      } else if (c == '.') { // a generic character (dot)
        ret = addGenericCharacter();
        advancePos(sRE);
      } else if ((c == '\0') || (c == delim)) {
        ret = null;
      } else {// a simple character
        ret = addCharacter(sRE);
        if (ret != null) {
          advancePos(sRE);
        }
      }
    }

    return ret;
  }

  /**
   * Parses a bracket list. Items are kept in the order read: a Character for one character and a
   * char[2] for a range. A leading '^' makes the list non-matching. Returns null when no closing
   * ']' follows.
   */
  private Token list(String sRE) {
    boolean ret = false;
    boolean positiveList = true;
    Vector vList = new Vector();
    char c = lookahead(sRE, 0);
    Token t = null;

    if (c == '[') {
      advancePos(sRE);
      c = lookahead(sRE, 0);
      if (c == '^') { // negative list
        positiveList = false;
        advancePos(sRE);
      }

      ret = list1(sRE, true, vList);
      if (ret) {
        c = lookahead(sRE, 0);
        ret = (c == ']');
        if (ret) {
          if (positiveList) {
            t = addPositiveList(vList);
          } else {
            t = addNegativeList(vList);
          }
          advancePos(sRE);
        }
      }
    }

    return t;
  }

  /**
   * The first item may be ']' itself, so "[]a]" matches ']' or 'a'; after that, ']' ends the list.
   */
  private boolean list1(String sRE, boolean begin, Vector vList) {
    boolean ret = false;
    char c = lookahead(sRE, 0);

    if ((begin == false) && (c == ']')) {
      ret = true;
    } else {
      ret = charRangeOrChar(sRE, begin, vList);
      if (ret) {
        ret = list1(sRE, false, vList);
      }
    }

    return ret;
  }

  private boolean charRangeOrChar(String sRE, boolean begin, Vector vList) {
    boolean ret = false;
    char lo = lookahead(sRE, 0);
    char c = '\0';
    char hi = '\0';

    // A '-' after the first item is literal only directly before ']'; anywhere else the list fails
    // to parse. A range's upper bound may be neither '-' nor the end of the pattern.
    if ((lo == '-') && (begin == false)) {
      ret = (lookahead(sRE, 1) == ']');
      if (ret) {
        addCharToList('-', vList);
        advancePos(sRE);
      }
    } else {
      c = lookahead(sRE, 1);
      if (c == '-') {
        hi = lookahead(sRE, 2);
        ret = (hi != '-') && (hi != '\0');
        if (ret) {
          addRangeToList(lo, hi, vList);
          advancePos(sRE);
          advancePos(sRE);
          advancePos(sRE);
        }
      } else {
        ret = (lo != '\0');
        if (ret) {
          addCharToList(lo, vList);
          advancePos(sRE);
        }
      }
    }

    return ret;
  }

  /**
   * Ignores case sensitivity.
   *
   * @param ig <code>true</code> for case insensitivity
   */
  public void ignoreCase(boolean ig) {
    caseignore = ig;
  }

  /**
   * Returns case sensitivity.
   *
   * @return <code>true</code> if case is ignored
   */
  public boolean isCaseIgnored() {
    return caseignore;
  }

  private void mark() {
    mark = pos;
  }

  private void reset() {
    pos = mark;
  }

  private void addCharToList(char c, Vector v) {
    Character cV = new Character(c);
    v.add(cV);
  }

  private void addRangeToList(char lo, char hi, Vector v) {
    // Stored as lo then hi, the layout listMatch and dumpList read.
    char[] c = new char[2];
    c[0] = lo;
    c[1] = hi;
    v.add(c);
  }

  private Token addPositiveList(Vector vList) {
    Token t = new Token(Token.MATCHING_LIST, vList);
    activeNode.vFilter.add(t);
    return t;
  }

  private Token addNegativeList(Vector vList) {
    Token t = new Token(Token.NON_MATCHING_LIST, vList);
    activeNode.vFilter.add(t);
    return t;
  }

  private void addFirstConstraint() {
    Token t = new Token(Token.FIRST_CONSTRAINT);
    activeNode.vFilter.add(t);
  }

  private void addLastConstraint() {
    Token t = new Token(Token.LAST_CONSTRAINT);
    activeNode.vFilter.add(t);
  }

  private Token addNewline() {
    Token t = new Token(Token.NEW_LINE);
    activeNode.vFilter.add(t);
    return t;
  }

  private Token addGenericCharacter() {
    Token t = new Token(Token.GENERIC_CHARACTER);
    activeNode.vFilter.add(t);
    return t;
  }

  private void addFirstAnchor() {
    Token t = new Token(Token.FIRST_ANCHOR);
    activeNode.vFilter.add(t);
  }

  private void addLastAnchor() {
    Token t = new Token(Token.LAST_ANCHOR);
    activeNode.vFilter.add(t);
  }

  private void addBackReference(int i) {
    Token t = new Token(Token.BACKREFERENCE, i);
    activeNode.vFilter.add(t);
  }

  private Token addCharacter(String sRE) {
    Token ret = null;
    char c = lookahead(sRE, 0);

    if ((c != '\0') && (c != delim)) {
      ret = new Token(c);
      activeNode.vFilter.add(ret);
    }

    return ret;
  }

  private void beginSubexpression() {
    RENode rt = new RENode();
    rt.parent = activeNode;

    Token t = new Token(rt);
    activeNode.vFilter.add(t);
    activeNode = rt;
  }

  private void endSubexpression() {
    activeNode = activeNode.parent;
  }

  /**
   * Returns '\0' outside the pattern. Callers treat '\0' as end of input, so a NUL in the pattern
   * ends an item just as the end does.
   */
  private char lookahead(String sRE, int offset) {
    char c = '\0';

    if ((pos + offset < sRE.length()) && (pos + offset >= 0)) {
      c = sRE.charAt(pos + offset);
    }
    return c;
  }

  /**
   * Keeps pos from ever exceeding sRE.length().
   */
  private void advancePos(String sRE) {
    if (pos < sRE.length()) {
      pos += 1;
    }
  }

  /**
   * Read once when the class loads. Its length, one or two characters, decides how NEW_LINE and
   * sed-mode dots match.
   */
  private static char[] lSep =
          System.getProperty("line.separator").toCharArray();

  // control: current position within the regular expression
  private int pos = 0;
  private int mark = 0;

  private RENode root = new RENode();
  /**
   * Parsing adds tokens to activeNode; subexpressions move it down to a child node and back to the
   * parent.
   */
  private RENode activeNode = root;

  /**
   * Current index in the source string during matching; after a match it is the end of the match.
   */
  private int sPos = 0;
  private int matchBegin = 0;
  private int matchEnd = -1; // undefined
  private char delim = '\0';

  private boolean newlineEscapes = false;
  private boolean caseignore = false;

  // bracket characters
  private static final char LPAREN = '(';
  private static final char RPAREN = ')';
  private static final char LBRACE = '{';
  private static final char RBRACE = '}';
  private static final char LBRACKET = '[';
  private static final char RBRACKET = ']';

  /**
   * One level of the pattern: its tokens in order, where a subexpression token holds a child node.
   * Matching writes sPos, fPos and matchedString into these objects and the outer instance, so
   * calls on one instance must not overlap.
   */
  private class RENode implements Serializable {
    private boolean accept(String s, int beginIndex,
                           int endIndex, int beginMatch,
                           boolean exhaust) {

      boolean ret = false;
      // sPos belongs to the outer object and is shared by every node, so after a successful match
      // it holds the end of the match, which step and advance read back as matchEnd. Each call
      // restarts at beginMatch and the first token.
      sPos = beginMatch;
      fPos = 0;

      endIndex = Math.min(endIndex, s.length());
      if (vFilter.size() == 0)
        return false; // an empty regular expression matches nothing

      ret = daccept(s, beginIndex, endIndex, exhaust);

      return ret;
    }

    private boolean daccept(String s, int beginIndex,
                            int endIndex, boolean exhaust) {
      boolean r = false;
      // note that endIndex is not included in the scanned set

      mainloop:
      while ((fPos < vFilter.size()) && (sPos <= endIndex)) { //loop
        Token t = (Token) vFilter.get(fPos);
        int tType = t.getTokenType();

        // 1. process anchors and constraints
        if (tType == Token.FIRST_ANCHOR) {
          // Compared with beginIndex, not with the start of this attempt, so step finds a pattern
          // that begins with '^' only at index 0.
          if (sPos == beginIndex) { // apply '^'
            fPos += 1;
            continue mainloop;
          } else {
            break mainloop;
          }
        } else if (tType == Token.LAST_ANCHOR) { // apply '$'
          if (sPos == endIndex) {
            fPos += 1;
            continue mainloop;
          } else {
            break mainloop;
          }
        } else if (tType == Token.FIRST_CONSTRAINT) {
          // Word characters are letters, digits and '_'. At endIndex '\<' never holds. Elsewhere
          // it holds at beginIndex, before a non-word character, or after a non-word character.
          if (sPos < endIndex) {
            char cp = s.charAt(sPos);
            if ((Character.isLetterOrDigit(cp) == false) && (cp != '_') ||
               (sPos <= beginIndex)) { // apply '\<'
              fPos += 1;
            continue mainloop;
            } else {
              char c = s.charAt(sPos - 1);
              if ((Character.isLetterOrDigit(c) == true) || (c == '_')) {
                break mainloop;
              } else {
                fPos += 1;
                continue mainloop;
              }
            }
          } else {
            break mainloop;
          }
        } else if (tType == Token.LAST_CONSTRAINT) {        // apply '\>'
          // '\>' never holds at beginIndex. It holds at endIndex, after a non-word character, or
          // before one.
          if ((sPos <= beginIndex) || (sPos > endIndex)) {
            break mainloop;
          }

          char cp = s.charAt(sPos-1);
          if ((!Character.isLetterOrDigit(cp) && (cp != '_')) || (sPos >= endIndex)) {
            fPos += 1;
            continue mainloop;
          } else {
            char c = s.charAt(sPos);
            if ((Character.isLetterOrDigit(c) == true) || (c == '_')) {
              break mainloop;
            } else {
              fPos += 1;
              continue mainloop;
            }
          }
        }

        // 2. apply the filter t
        //    a. subexpression -> recursion
        if (tType == Token.SUBEXPRESSION) {
          // The group is tried with end positions in increasing order. For each end it must
          // consume exactly up to that end (exhaust true), and only then is the rest of this level
          // matched by recursion. The first end that lets both succeed wins. Example: \(a*\)b on
          // "aab" tries ends 0, 1 and 2, so the group captures "aa".
          int sPosSave = sPos;
          int fPosSave = fPos;
          RENode ren = t.getTokenRE();

          r = false;
          for (int myEnd = sPosSave; (myEnd <= endIndex) && (r == false); myEnd++) {
          // note that myEnd is not included in the scanned set
          // for the subexpression, the smallest matching substring is
          // tried first
            sPos = sPosSave;
            // The child node keeps its own token cursor, so it is reset for every candidate end.
            // sPos is shared by all nodes and is reset just above.
            ren.fPos = 0;
            r = ren.daccept(s, beginIndex, myEnd, true /* completely exhaust */);
            if (r == true) {
              // Recorded before the rest is matched, so a later back reference at this level sees
              // this candidate.
              ren.matchedString = s.substring(sPosSave, myEnd);
              fPos = fPosSave + 1;
              r = daccept(s, beginIndex, endIndex, exhaust);
            }
          }
          if (r == false) {
            sPos = sPosSave;
            fPos = fPosSave;
            break mainloop;
          } else {
            continue mainloop;
          }
        }
        //    b. back reference
        else if (tType == Token.BACKREFERENCE) {
          // Group n is the n-th subexpression token in this node's own list, counted in order;
          // deeper or enclosing groups are not counted. With fewer than n groups here the match
          // fails.
          int fg = 0;
          int gRef = t.getGroupRef();
          Token tok = null;
          for (int fP = 0; fP < vFilter.size(); fP++) {
            tok = (Token) vFilter.get(fP);
            if (tok.getTokenType() == Token.SUBEXPRESSION) {
              fg++;
            }
            if (fg == gRef) {
              break;
            }
          }
          if ((fg == gRef) && (tok != null)) {
            RENode ren = tok.getTokenRE();
            String sMatch = ren.matchedString;
            int sPos3 = sPos;
            int iPos = 0;
            // Compares the captured text character by character with ==, with no case folding, and
            // never past endIndex. Example: \(ab\)\1 on "abab" captures "ab" from 0 to 2, and this
            // loop moves sPos from 2 to 4.
            for (; (sPos3 < endIndex) && (iPos < sMatch.length()) &&
                   (s.charAt(sPos3) == sMatch.charAt(iPos)); iPos++, sPos3++)
            ;
            if (iPos == sMatch.length()) { // back reference found
              fPos += 1;
              sPos = sPos3;
              continue mainloop;
            } else {
              break mainloop;
            }
          } else {
            break mainloop;
          }
        }
        //    c. other tokens
        else { // anchors, constraints, subexpressions and back references are handled above
          // simple token
          int sPos2 = sPos;
          int iPos = 0;
          int m = t.getMinimumCount();
          int M = t.getMaximumCount();

          boolean ret = false;
          // match the minimum number of occurrences
          while ((iPos < m) && (sPos2 < endIndex)) {
            // The line separator has one or two characters. A two-character one counts as a single
            // occurrence, and both characters must lie before endIndex.
            if (tType == Token.NEW_LINE) {
              if ((lSep.length == 1) && (s.charAt(sPos2) == lSep[0])) {
                sPos2++;
              } else if ((lSep.length == 2) && (s.charAt(sPos2) == lSep[0]) &&
                         ((sPos2 + 1 < endIndex) && (s.charAt(sPos2 + 1) == lSep[1]))) {
                sPos2 += 2;
              } else {
                break;
              }
            } else if ((newlineEscapes) && (tType == Token.GENERIC_CHARACTER)) {
              if ((lSep.length == 1) && (s.charAt(sPos2) == lSep[0])) {
                sPos2++;
              } else if ((lSep.length == 2) && (s.charAt(sPos2) == lSep[0]) &&
                         ((sPos2 + 1 < endIndex) && (s.charAt(sPos2 + 1) == lSep[1]))) {
                sPos2 += 2;
              } else if (t.match(s.charAt(sPos2)) == false) {
                break;
              } else {
                sPos2++;
              }
            } else if (t.match(s.charAt(sPos2)) == false) {
              break;
            } else {
              sPos2 += 1;
            }

            iPos++;
          }
          if (iPos >= m) {
            // The position after exactly m occurrences and the following token; both are the
            // fallback when backtracking fails.
            int sPosSave1 = sPos2;
            int fPosSave1 = fPos + 1;

            // consume as many further occurrences as allowed
            while ((iPos < M) && (sPos2 < endIndex)) {
              if (tType == Token.NEW_LINE) {
                if ((lSep.length == 1) && (s.charAt(sPos2) == lSep[0])) {
                  sPos2++;
                } else if ((lSep.length == 2) && (s.charAt(sPos2) == lSep[0]) &&
                         ((sPos2 + 1 < endIndex) && (s.charAt(sPos2 + 1) == lSep[1]))) {
                  sPos2 += 2;
                } else {
                  break;
                }
              } else if (newlineEscapes && (tType == Token.GENERIC_CHARACTER)) {
                if ((lSep.length == 1) && (s.charAt(sPos2) == lSep[0])) {
                  sPos2++;
                } else if ((lSep.length == 2) && (s.charAt(sPos2) == lSep[0]) &&
                         ((sPos2 + 1 < endIndex) && (s.charAt(sPos2 + 1) == lSep[1]))) {
                  sPos2 += 2;
                } else if (t.match(s.charAt(sPos2)) == false) {
                  break;
                } else {
                  sPos2++;
                }
              } else if (t.match(s.charAt(sPos2)) == false) {
                break;
              } else {
                sPos2 += 1;
              }
              iPos++;
            }

            // back off one position at a time until the rest matches
            int jPos = iPos - 1;
            while ((jPos >= m) && (ret == false)) {
              sPos = sPos2;
              fPos = fPosSave1;
              ret = daccept(s,beginIndex,endIndex,exhaust);
              jPos--;
              sPos2--;
            }

            // If no longer run worked, matching goes on from just after the m required
            // occurrences. With m = 0 that is the start of the run, which the loop above never
            // tries.
            if (ret == false) {
            // restore the position after the minimum number of occurrences
              sPos = sPosSave1;
              fPos = fPosSave1;
            }
          }

          if (iPos >= m) {
            continue;
          } else {
            break;
          }
        }
      }

      // Success needs every token of this level consumed; with exhaust it also needs the range
      // used up to endIndex. That is how match and subexpression candidates demand an exact fit.
      return ((fPos >= vFilter.size()) && ((exhaust == false) || (sPos >= endIndex)));
    }


    public String toString() {
      String s = "";
      if (vFilter != null) {
        int nSize = vFilter.size();
        for (int i = 0; i < nSize; i++) {
          Token xt = (Token) vFilter.get(i);
          s += xt.toString();
        }
      }
      return s;
    }

  // the tree structure
  private RENode parent = null;

  //vFilter contains the set of tokens of this level
  //        contains the set of sub-RENodes (branches) recursively
  private Vector vFilter = new Vector();

  private String matchedString = null;

  private int fPos = 0;     // control
  }

  /**
   * One pattern item with its repeat range, 1 to 1 unless repeat changes it. Which fields matter
   * depends on tokenType.
   */
  private class Token implements Serializable {

    Token(int nToken) {
      switch (nToken) {
      case GENERIC_CHARACTER:
      case FIRST_ANCHOR:
      case LAST_ANCHOR:
      case FIRST_CONSTRAINT:
      case LAST_CONSTRAINT:
      case NEW_LINE:
        tokenType = nToken;
        break;
      default:
        throw new IllegalArgumentException();
      }
    }

    Token(char c) {
      tokenType = CHARACTER;
      // escaped tokens: \. \[ \\ \n
      cToken = c;
    }

    Token(int nToken, Vector v) {
      switch (nToken) {
      case MATCHING_LIST:
      case NON_MATCHING_LIST:
        tokenType = nToken;
        vToken = v;
        break;
      default:
        throw new IllegalArgumentException();
      }
    }

    Token(RENode bre) {
      tokenType = SUBEXPRESSION;
      rToken = bre;
    }

    Token(int token, int group) {
      tokenType = BACKREFERENCE;
      groupNumber = group;
    }

    int getTokenType() {
      return tokenType;
    }

    /**
     * only for <code>tokenType == CHARACTER</code>
     */
    char getTokenChar() {
      if (tokenType == CHARACTER) {
        return cToken;
      } else {
        return '\0';
      }
    }

    /**
     * only for <code>tokenType == MATCHING_LIST || tokenType == NON_MATCHING_LIST</code>
     * containing
     * <code>Character</code> objects (simple characters) or
     * <code>char[2]</code> objects (character ranges)
     */
    Vector getTokenList() {
      if ((tokenType == MATCHING_LIST) || (tokenType == NON_MATCHING_LIST)) {
        return vToken;
      } else {
        return null;
      }
    }


    /**
     * only for <code>tokenType == SUBEXPRESSION</code>
     */
    RENode getTokenRE() {
      if (tokenType == SUBEXPRESSION) {
        return rToken;
      } else {
        return null;
      }
    }

    private int getMinimumCount() {
      return minRepeat;
    }

    private int getMaximumCount() {
      return maxRepeat;
    }

    private void setMinimumCount(int mini) {
      minRepeat = mini;
    }

    private void setMaximumCount(int maxi) {
      maxRepeat = maxi;
    }

    /**
     * only for <code>tokenType == BACKREFERENCE</code>
     */
    private int getGroupRef() {
      return groupNumber;
    }

    boolean match(char c) {
      boolean ret = false;
      switch (tokenType) {
      case GENERIC_CHARACTER :
        // Outside sed mode a dot never matches '\n'.
        ret = (c != '\n');
        break;
      case CHARACTER :
        // caseignore is read at match time, so ignoreCase affects every later match without
        // rebuilding the expression. Both sides are compared in upper case.
        if (caseignore == false)
          ret = (c == cToken);
        else
          ret = (Character.toUpperCase(c) == Character.toUpperCase(cToken));
        break;
      case MATCHING_LIST :
        ret = listMatch(c);
        break;
      case NON_MATCHING_LIST :
        ret = !listMatch(c);
        break;
      default :
        ret = false;
        break;
      }
      return ret;
    }

    private boolean listMatch(char c) {
      boolean ret = false;
      if (vToken == null) {
        return false;
      }
      int i = 0;
      while (i < vToken.size()) {
        Object o = vToken.get(i);
        if (o instanceof Character) {
          Character cC = (Character) o;
          if (caseignore == false) {
            if (c == cC.charValue()) {
              ret = true;
              break;
            }
          } else {
            if (Character.toUpperCase(c) == Character.toUpperCase(cC.charValue())) {
              ret = true;
              break;
            }
          }
        } else if (o instanceof char[]) {
          char[] r = (char[]) o;
          if (caseignore == false) {
            if ((r[0] <= c) && (c <= r[1])) {
              ret = true;
              break;
            }
          } else {
            // Case-insensitive ranges compare the upper-cased bounds with the upper-cased
            // character. Example: with [a-z], both 'q' and 'Q' fall between 'A' and 'Z'.
            if ((Character.toUpperCase(r[0]) <= Character.toUpperCase(c)) &&
                (Character.toUpperCase(c) <= Character.toUpperCase(r[1]))) {
              ret = true;
              break;
            }
          }
        }
        i++;
      }
      return ret;
    }

    /**
     * Visualization for debugging
     */
    public String toString() {
      String s = "";

      switch (tokenType) {
        case NULL_TOKEN :
          // NULL_TOKEN
          break;
        case GENERIC_CHARACTER :
          s += '.';
          break;
        case FIRST_ANCHOR :
          s += '^';
          break;
        case LAST_ANCHOR :
          s += '$';
          break;
        case CHARACTER :
          switch (cToken) {
          case '\\' :
            s += "\\" + "\\";
            break;
          case '*' :
            s += "\\" + "*";
            break;
          case '.' :
            s += "\\" + ".";
            break;
          case '^' :
            s += "\\" + "^";
            break;
          default :
            s += cToken;
            break;
          }
          break;
        case FIRST_CONSTRAINT :
          s += "\\" + "<";
          break;
        case LAST_CONSTRAINT :
          s += "\\" + ">";
          break;
        case MATCHING_LIST :
          s += "[" + dumpList() + "]";
          break;
        case NON_MATCHING_LIST :
          s += "[" + "^" + dumpList() + "]";
          break;
        case SUBEXPRESSION :
          s += "\\(" + rToken.toString() + "\\)";
          break;
        case BACKREFERENCE :
          s += "\\" + groupNumber;
          break;
        case NEW_LINE :
          s += "\\n";
          break;
      }

      // Appends the repeat range in the syntax repeat accepts; a range of 1 to 1 adds nothing.
      int m = minRepeat;
      int M = maxRepeat;
      if ((m == 1) && (M == 1)) {
        // null string
      } else if ((m == 0) && (M == Integer.MAX_VALUE)) {
        s += '*';
      } else if (m == M) {
        s += "\\" + LBRACE + m + "\\" + RBRACE;
      } else {
        if (M == Integer.MAX_VALUE) {
          s += "\\" + LBRACE + m + "," + "\\" + RBRACE;
        } else {
          s += "\\" + LBRACE + m + "," + M + "\\" + RBRACE;
        }
      }
      return s;
    }

    private String dumpList() {
      String s = "";
      int i = 0;
      while (i < vToken.size()) {
        Object o = vToken.get(i);
        if (o instanceof Character) {
          Character cC = (Character) o;
          char c = cC.charValue();
          s += c;
        } else if (o instanceof char[]) {
          char[] r = (char[]) o;
          s += r[0] + "-" + r[1];
        }
        i++;
      }
      return s;
    }

  // encapsulated token
  private int tokenType = NULL_TOKEN;
  private char cToken;
  private Vector vToken;
  private int minRepeat = 1;
  private int maxRepeat = 1;
  private RENode rToken;
  private int groupNumber = 0;

  // character ranges are represented by char[2] objects

  static final int NULL_TOKEN = 0;
  static final int GENERIC_CHARACTER = 1;
  static final int FIRST_ANCHOR = 2;
  static final int LAST_ANCHOR = 3;
  static final int CHARACTER = 4;
  static final int FIRST_CONSTRAINT = 5;
  static final int LAST_CONSTRAINT = 6;
  static final int MATCHING_LIST = 7;
  static final int NON_MATCHING_LIST = 8;
  static final int SUBEXPRESSION = 9;
  static final int BACKREFERENCE = 10;
  static final int NEW_LINE = 11;
  }
}
