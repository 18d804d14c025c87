package tonga.util.parser;

import java.util.Vector;

import tonga.util.logger.Logger;
import tonga.util.parser.lcomponent.ArgListStatment;
import tonga.util.parser.lcomponent.EvalStatment;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LogicStatment;
import tonga.util.parser.lcomponent.RedirectComponent;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.util.VarNameGenerator;

/**
 * Parses command lines into a chain of language components (exec, set, logic,
 * list and redirection statements).<br/><br/>
 *
 * The parsing is done by a list of character listeners. Each character of the
 * input is handed to the listeners in order until one of them consumes it.
 * Two behaviors are supported: the default one and the Tonga (old harness) one.
 */
class ArgumentParser {
  /**
   * The list of listeners for this parser.
   */
  private Vector listeners = null;

  /**
   * The default constructor.
   */
  public ArgumentParser() {
    // Defaults to the non-Tonga behavior.
    this.init(false);
  }

  /**
   * Constructor which initializes the listeners of this parser with Tonga
   * behavior.
   *
   * @param  tongaBhv  Flag which indicates wheter this class should be initialized
   *                   using Tonga (old harness) parser behavior.
   */
  public ArgumentParser(boolean tongaBhv) {
    this.init(tongaBhv);
  }

  /**
   * Sets the list of listeners used by this class. &nbsp; Every listeners
   * checks for the special case of a character in the string argument.
   *
   * @param  tongaBhv  Flag which indicates wheter this class should be initialized
   *                   using Tonga (old harness) parser behavior.
   */
  public void init(boolean tongaBhv) {
    // Rebuilds the listener list, so calling it again switches behavior for later parses.
    this.listeners = this.initListeners(tongaBhv);
  }

  /**
   * This is the function to parse the argument. It serves as a wrapper for the recursive parseIt function.
   *
   * @param  arg  The Command to be parsed.
   *
   * @return       The resulting parsed structure.
   *
   * @throws ParserException  There are several error possibilities, like un-terminated
   * quotes, brackets, etc.
   */
  public LangComponent parseArgument(String arg)
      throws ParserException {
    // Parses a plain command with neither logic mode nor forced reference variables; an empty
    // string yields null.
    RecurResult rr = this.parseIt(arg, null, false, false, false);
    return rr.comp;
  }

  /**
   * This is the function to parse the argument. It serves as a wrapper for the recursive parseIt function.
   *
   * @param  arg       The Command to be parsed.
   * @param  initComp  The component to start the resulting list with.
   *
   * @return       The resulting parsed structure.
   *
   * @throws ParserException  There are several error possibilities, like un-terminated
   * quotes, brackets, etc.
   */
  public LangComponent parseArgument(String arg, LangComponent initComp)
      throws ParserException {
    RecurResult rr = this.parseIt(arg, initComp, false, false, false);
    return rr.comp;
  }

  /**
   * This is a special case of the main parseIt function, for logic formulas and list formulas. It serves as a
   * wrapper for the recursive parseIt function.
   *
   * @param  arg        The Command to be parsed.
   * @param  isListGen  Is a list generator what we are parsing?
   *
   * @return       The resulting parsed structure.
   *
   * @throws ParserException  There are several error possibilities, like un-terminated
   * quotes, brackets, etc.
   */
  public RecurResult parseCondition(String arg, boolean isListGen)
      throws ParserException {
    // Conditions always force reference variables and logic mode; rr.varName then holds the last
    // component's variable.
    return this.parseIt(arg, null, true, true, isListGen);
  }

  /**
   * This is the function to parse the argument. Every character is handed to
   * the listeners, which modify the parse status as characters are read.
   *
   * @param  arg       The Command to be parsed.
   * @param  initItem  This is a special argument in which the user
   *                   might want to specify a component initially.
   * @param  makeRef   Should reference variables forced to exist in the argument?
   * @param  isLogic   Is a logic expression what we are parsing?
   * @param  isListGen Is a list generator what we are parsing?
   *
   * @return          The resulting parsed structure.
   *
   * @throws ParserException  There are several error possibilities, like un-terminated
   * quotes, brackets, etc.
   */
  private RecurResult parseIt(String arg, LangComponent initItem, boolean makeRef,
                              boolean isLogic, boolean isListGen)
      throws ParserException {
    boolean checkNext = true; // Is it necessary to do checkForChar for this
    // character in next listeners?
    AnalyzeStatus status = new AnalyzeStatus(); // Holds the status
    // Listeners read ahead in this buffer and may move charPos, so the buffer is kept for the
    // whole level.
    status.buffer = new StringBuffer(arg); // This is the buffer read in this
    // recursion level
    status.charPos = 0; // The position in that buffer that we are reading
    status.makeRef = makeRef; // Are we make references or not
    status.isLogic = isLogic; // Are we parsing a logic formula or not
    status.isListGen = isListGen; //Is a list generator?

    // Feed any initial component, but keeping mind the mechanism that
    // handles lists
    if (initItem != null) {
      // Components read later are added after the initial one.
      status.addNext(initItem);
    }

    // This is an extra item for the end of file. This guarantees that the last
    // item will be read and "stored" in the list.
    while (status.charPos < status.buffer.length() + 1) {
      char ch;

      // Handle character
      if (status.charPos < status.buffer.length()) {
        ch = status.buffer.charAt(status.charPos);
      } else {
        ch = '\n';
      }

      // Iterate all over the listeners while they keep their permission of
      // continuing.
      checkNext = true;
      // Listeners are asked in the order built by initListeners; the first one returning false
      // consumes the character and the rest are skipped.
      for (int count = 0; count < this.listeners.size() && checkNext; count++) {
        try {
          checkNext = ((CharEventListener) this.listeners.get(count)).
                      checkForChar(ch, status);
        } catch (ParserException pe) {
          Logger.reportException(pe);
          // Each recursion level wraps the message again with its own position and text, so an
          // error in a subline carries several positions.
          throw new ParserException(
              pe.toString() + " at position " + status.charPos + " at `" + arg + "'");
        }
      }

      // Increase position
      status.charPos++;
    }

    // Post-process the redirections. They should be "added" to the component
    // they belong to.
    for (LangComponent comp = status.getListHead(); comp != null; comp = comp.getNext()) {
      // Every redirection that directly follows a component is moved into that component. The
      // inner loop rereads comp.getNext() after each removal, so consecutive redirections all
      // attach to the same component. A redirection at the head of the list has no component
      // before it and stays in the list.
      for (LangComponent nextComp = comp.getNext(); RedirectComponent.class.isInstance(nextComp);
          nextComp = comp.getNext()) {
        comp.setRedirection( (RedirectComponent) nextComp);
        status.remove(nextComp);
      }
    }

    // The recursions and handlers usually need to know if there was some
    // variable generated in this level of recursion.
    RecurResult rr = new RecurResult();
    rr.comp = status.getListHead();
    if (makeRef && status.currentComp != null) {
      rr.varName = status.currentComp.getRefVar();
    }
    return rr;
  }

  /**
   * Creates the executable statement for the command just read.
   *
   * @param  command  The string just read.
   *
   * @return          An eval statement for "eval", otherwise the instance
   *                  created by ExecStatment.
   */
  private static ExecStatment generateExecStatement(String command) {
    // Only the exact word "eval" yields an EvalStatment; null goes to ExecStatment.createInstance.
    if (command != null && command.equals("eval")) {
      return new EvalStatment(command);
    } else {
      return ExecStatment.createInstance(command);
    }
  }

  /**
   * This is the initial stage in which the listeners array is built.
   *
   * @param  pBhv  Tonga parser behavior or the default one
   *
   * @return       A Vector holding the listeners built.
   */
  private Vector initListeners(boolean pBhv) {
    // We will start initializing the listeners. The order in which they are
    // added is the order in which they are asked for every character.
    Vector list = new Vector();
    CharEventListener listener = null;

    // Command separators
    if (!pBhv) {
      listener = new CharEventListener() {
        // Check for sep
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          // A line break inside quotes, as in a quoted value over several lines, is text.
          if (ch == '\n' && (status.charPos >= status.buffer.length() ||
                              !(status.inDoubleQuotes || status.inSingleQuotes))) {
            if (status.inDoubleQuotes || status.inSingleQuotes || status.inBackQuotes ||
                status.inEscape ||
                status.inBrackets) {
              // An unclosed quote, escape or bracket at a separator or end of input is an error,
              // as in "echo 'a".
              throw new ParserException("Position: " + status.charPos + "; Unexpected end of line");
            }

            if (status.tempBuffer.length() != 0) {
              // See the difference that there is for the being the first
              // argument
              // or not.
              if (status.currentComp == null) {
                if (status.isVarName) {
                  // A variable that runs to the end of input is closed here.
                  status.tempBuffer.append(')');
                }

                if (status.isLogic) {
                  if (status.isListGen) {
                    status.currentComp = new ArgListStatment(status.tempBuffer.toString());
                  } else {
                    status.currentComp = new LogicStatment(status.tempBuffer.toString());
                  }
                } else {
                  status.currentComp = generateExecStatement(status.tempBuffer.toString());
                }
                status.addNext(status.currentComp);

                if (status.makeRef || status.isLogic) {
                  if (status.isListGen) {
                    ( (ArgListStatment) status.currentComp).setRefVar(VarNameGenerator.getVarName());
                  } else {
                    ( (ExecStatment) status.currentComp).setRefVar(VarNameGenerator.getVarName());
                  }
                }
              } else {
                if (status.isVarName) {
                  status.tempBuffer.append(')');
                }

                // Set statements take only their first argument here; further words were already
                // handled by the blank listener.
                if (SetStatment.class.isInstance(status.currentComp)) {
                  if ( ( (SetStatment) status.currentComp).getArgNum() == 0) {
                    status.currentComp.addArgument(status.tempBuffer.toString());
                  }
                } else {
                  status.currentComp.addArgument(status.tempBuffer.toString());
                }
              }
            }
            // Consumes the separator so it never reaches tempBuffer.
            return false;
          } else {
            return true;
          }
        }
      };
    } else {
      listener = new CharEventListener() {
        // Check for sep
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          if (ch == '\n' && (status.charPos >= status.buffer.length() ||
                              !(status.inDoubleQuotes || status.inSingleQuotes))) {
            if (status.inDoubleQuotes || status.inSingleQuotes || status.inBackQuotes ||
                status.inEscape ||
                status.inBrackets) {
              throw new ParserException("Position: " + status.charPos + "; Unexpected end of line");
            }

            if (status.tempBuffer.length() != 0) {
              if (status.currentComp == null) {
                if (status.isVarName) {
                  status.tempBuffer.append(')');
                }

                if (status.isLogic) {
                  if (status.isListGen) {
                    status.currentComp = new ArgListStatment(status.tempBuffer.toString());
                  } else {
                    status.currentComp = new LogicStatment(status.tempBuffer.toString());
                  }
                } else {
                  status.currentComp = generateExecStatement(status.tempBuffer.toString());
                }
                status.addNext(status.currentComp);

                if (status.makeRef || status.isLogic) {
                  if (status.isListGen) {
                    ( (ArgListStatment) status.currentComp).setRefVar(VarNameGenerator.getVarName());
                  } else {
                    ( (ExecStatment) status.currentComp).setRefVar(VarNameGenerator.getVarName());
                  }
                }
              } else {
                if (status.isVarName) {
                  status.tempBuffer.append(')');
                }

                // Tonga behavior also adds the last word to set statements.
                status.currentComp.addArgument(status.tempBuffer.toString());
              }
            }
            return false;
          } else {
            return true;
          }
        }
      };
    }
    list.add(listener);

    // Special chars
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {
        // The escaped character is taken literally and skips every later listener; it also ends an
        // open variable name. A trailing backslash is an error, because the separator listener
        // sees the end-of-input '\n' first. Inside single quotes a backslash is plain text.
        if (status.inEscape) {
          if (status.isVarName) {
            status.isVarName = false;
            status.tempBuffer.append(')');
          }

          status.tempBuffer.append(ch);
          status.inEscape = false;
          return false;
        } else if (ch == '\\' && ! (status.inSingleQuotes)) {
          status.inEscape = true;
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // Back quote
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {
        if (ch == '`' && ! (status.inSingleQuotes)) {
          if (status.isVarName) {
            status.isVarName = false;
            status.tempBuffer.append(')');
          }

          // Read substring
          StringBuffer buff = new StringBuffer();
          int myPos = status.charPos + 1;
          char myCh = 'a';
          while (myPos < status.buffer.length() && (myCh = status.buffer.charAt(myPos++)) != '`') {
            buff.append(myCh);
          }

          // The scan stops at the end of the buffer or just past the closing backquote. Only
          // reaching the end without a backquote is an error. For "`ls`" myPos ends at 4, equal to
          // the length, but myCh is '`', so it is accepted. Backquotes do not nest: the first
          // following one always closes.
          if (myPos == status.buffer.length() && myCh != '`') {
            throw new ParserException("Unexpected end of line: subline " + buff);
          }

          // Execute recursively
          RecurResult rr = parseIt(buff.toString(), null,
                                   ! (status.isLogic) || status.inBrackets,
                                   (status.inBrackets ? false : status.isLogic),
                                   false);
          // The subline is parsed at its own recursion level. It makes a reference variable unless
          // it sits in a logic formula outside brackets, and only in that case is it parsed as a
          // logic formula. An empty subline such as "``" yields no component and is rejected.
          if (rr.comp == null) {
            throw new ParserException("Unexpected null component: subline" + buff);
          }

          // Consider what just happened.
          // - If it is the first argument, the result becomes the base of the list.
          // - If it is a logic formula outside brackets, the result is appended.
          // - Otherwise it is placed before the current component.
          if (status.cmpList == null) { // First argument
            // With no list yet, the subline components become the head of the list. In a logic
            // formula the current component then gets a fresh reference variable, kept in lastRef.
            status.addList(rr.comp);
            if (status.isLogic) {
              status.lastRef = VarNameGenerator.getVarName();
              ( (LogicStatment) status.currentComp).setRefVar(status.lastRef);
            }
          } // Logic and not list
          else if (status.isLogic && !status.inBrackets) {
            // Outside brackets, sublines are chained as further conditions sharing the same
            // lastRef.
            status.addNextAll(rr.comp);
            ( (LogicStatment) status.currentComp).setRefVar(status.lastRef);
          } else {
            // Keep the current and *then* add the other Component. This
            // relies heavily in the way the mechanism "addBeforeAll" works.
            if (status.cmpList.head == status.currentComp) {
              LangComponent tempLc = status.currentComp;
              status.addList(rr.comp);
              status.addNext(tempLc);
            } else {
              status.addBeforeAll(rr.comp, status.currentComp);
            }

            // Reference the variable holding the result of the subline
            if (rr.varName != null) {
              if (status.inDoubleQuotes) {
                status.tempBuffer.append("(GET_ENV:ip:" + rr.varName + ")");
              } else {
                status.tempBuffer.append("(GET_ENV:ep:" + rr.varName + ")");
              }
            }
          }

          // We have to move the cursor to the last place + 1, so
          // the use of LOOK-AHEADS would be possible.
          status.charPos = myPos - 1;
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // '||' and '&&' in logic formulas. Logic connectors
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status) {
        if (ch == '|' && status.isLogic && status.charPos + 1 < status.buffer.length() &&
            status.buffer.charAt(status.charPos + 1) == '|' &&
            !status.inSingleQuotes && !status.inDoubleQuotes && !status.inBrackets) {
          ( (LogicStatment) status.currentComp).
              setLogicConnect(false);
          // Skips the second character of the pair; '||' sets the connector to false and '&&' to
          // true. A single '|' or '&' falls through to later listeners.
          status.charPos++;
          return false;
        } else if (ch == '&' && status.isLogic && status.charPos + 1 < status.buffer.length() &&
                   status.buffer.charAt(status.charPos + 1) == '&' &&
                   !status.inSingleQuotes && !status.inDoubleQuotes && !status.inBrackets) {
          ( (LogicStatment) status.currentComp).
              setLogicConnect(true);
          status.charPos++;
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // Brackets in logic formulas
    listener = new CharEventListener() {
      // Check for start
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {
        // A '[' opens a test only at the start of a word in a logic formula. The first test gets a
        // new reference variable, kept in lastRef. Later tests reuse lastRef, so all tests and
        // sublines of one formula share one result variable.
        if (ch == '[' && !status.inBrackets && status.isLogic &&
            status.tempBuffer.length() == 0) {
          if (status.cmpList == null) {
            status.addNext(new LogicStatment("test"));
            status.lastRef = VarNameGenerator.getVarName();
            ( (LogicStatment) status.currentComp).setRefVar(status.lastRef);
            status.inBrackets = true;
            return false;
          } else {
            status.addNext(new LogicStatment("test"));
            ( (LogicStatment) status.currentComp).setRefVar(status.lastRef);
            status.inBrackets = true;
            return false;
          }
        }

        // Check for end
        else if (ch == ']' && status.inBrackets && status.cmpList != null &&
                 ! (status.inSingleQuotes) && ! (status.inDoubleQuotes)) {
          // A ']' only closes brackets outside quotes and once a list exists; otherwise it is
          // text.
          status.inBrackets = false;
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // The next section is going to distinguish if there is any variable
    // already present. In case the character is other than "'" or '"' there
    // will not be any action, even if there were active. The idea is to treat
    // any other character as it was a string constant.
    // Single quotes
    if (!pBhv) {
      listener = new CharEventListener() {
        // Check for quote
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          // In default behavior a single quote inside double quotes does not toggle; it falls
          // through and is kept as text.
          if (ch == '\'') {
            if (status.isVarName) {
              status.isVarName = false;
              status.tempBuffer.append(')');
            }

            if (!status.inDoubleQuotes) {
              status.inSingleQuotes = !status.inSingleQuotes;
              return false;
            }
          }

          // Double quotes
          if (ch == '\"' && ! (status.inSingleQuotes)) {
            if (status.isVarName) {
              status.isVarName = false;
              status.tempBuffer.append(')');
            }

            // The closing double quote stores the quoted text at once as a single argument, or as
            // the command if none exists yet. Blanks inside the quotes therefore never split it,
            // and an empty "" still adds an empty argument.
            if (status.inDoubleQuotes) { // Closing quote: the quoted text is
              // complete
              if (status.currentComp != null) {
                status.currentComp.addArgument(status.tempBuffer.toString());
                status.tempBuffer = new StringBuffer();
              } else {
                status.addNext(generateExecStatement(status.tempBuffer.toString()));
                status.tempBuffer = new StringBuffer();
              }
            }

            status.inDoubleQuotes = !status.inDoubleQuotes;
            return false;
          }

          // Return information
          return true;
        }
      };
    } else {
      listener = new CharEventListener() {
        // Check for quote
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          // Tonga behavior toggles single quotes even inside double quotes, and the closing double
          // quote does not flush the text, so quoted words are split later by blanks outside
          // quotes.
          if (ch == '\'') {
            if (status.isVarName) {
              status.isVarName = false;
              status.tempBuffer.append(')');
            }

            status.inSingleQuotes = !status.inSingleQuotes;
            return false;
          }

          // Double quotes
          if (ch == '\"' && ! (status.inSingleQuotes)) {
            if (status.isVarName) {
              status.isVarName = false;
              status.tempBuffer.append(')');
            }

            status.inDoubleQuotes = !status.inDoubleQuotes;
            return false;
          }

          // Return information
          return true;
        }
      };
    }
    list.add(listener);

    // There are situations, like the set statement where the command type of a
    // single argument changes considering if there is an equal sign
    // Detect a set statement
    listener = new CharEventListener() {
      // Check for equal signs
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {
        // An '=' that reaches this point before any component exists names a set statement with
        // the text read so far: "a=b" gives set statement "a" and leaves "b" to be read.
        if (ch == '=' && status.cmpList == null) {
          status.addNext(new SetStatment(status.tempBuffer.toString()));
          status.tempBuffer = new StringBuffer();
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // Spaces and tabs
    if (!pBhv) {
      listener = new CharEventListener() {
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          // A blank ends a variable name even inside quotes.
          if (ch == ' ' || ch == '\t') {
            if (status.isVarName) {
              status.isVarName = false;
              status.tempBuffer.append(')');
            }
          }

          if ( (ch == ' ' || ch == '\t') && (!status.inSingleQuotes &&
                                             !status.inDoubleQuotes)) {
            // Not the first item: the buffered text is an argument of the
            // current component
            if (status.cmpList != null && status.currentComp != null) { // List
              // Runs of blanks produce no empty arguments.
              if (status.tempBuffer.length() != 0) { // Empty, lets just
                // ignore it.
                if (SetStatment.class.isInstance(status.currentComp)) {
                  if (status.inDoubleQuotes) {
                    status.currentComp.addArgument(status.tempBuffer.toString());
                  } else {
                    // A set statement keeps only its first word as value. The rest of the line is
                    // parsed as its own statement list and placed before the set statement.
                    // charPos then jumps to the last character, so only the end-of-input pass
                    // remains, with an empty tempBuffer.
                    if ( ( (SetStatment) status.currentComp).getArgNum() == 0) { // First argument
                      // in set
                      // statements
                      // must
                      // be args.
                      status.currentComp.addArgument(status.tempBuffer.toString());
                    }

                    // The rest of the line may hold further statements, so it
                    // is parsed separately and placed before the set statement.
                    if (status.buffer.length() - status.charPos > 1) {
                      // This happens only when more than one character remains from the blank on;
                      // with "x=1 " the trailing blank leaves nothing to parse.
                      String buff = status.buffer.substring(status.charPos + 1);
                      RecurResult rr = parseIt(buff, null, false, false, false);
                      if (rr.comp == null) {
                        throw new ParserException("Unexpected null component: subline" + buff);
                      }

                      status.addBeforeAll(rr.comp, status.currentComp);
                      status.charPos = status.buffer.length() - 1;
                    }
                  }
                } else {
                  status.currentComp.addArgument(status.tempBuffer.toString());
                }
                status.tempBuffer = new StringBuffer();
              }
              return false;
            } else { // First one
              // Look ahead from the blank to the next non-blank. If that is '=' (outside logic),
              // the buffered word names a set statement and the '=' is consumed, so "a = b" acts
              // like "a=b". Otherwise the word becomes the command and charPos goes to one before
              // that non-blank. For "ls -l" the blank at 2 finds '-' at 3, "ls" becomes the
              // command and reading resumes at 3.
              if (status.cmpList == null || status.currentComp == null) {
                if (status.tempBuffer.length() == 0) {
                  // Leading blanks: no word has been read yet
                  return false;
                }
                // Check for equals sign
                for (int cnt = status.charPos; cnt < status.buffer.length(); cnt++) {
                  if (status.buffer.charAt(cnt) == '=' && ! (status.isLogic)) {
                    status.addNext(new SetStatment(status.tempBuffer.toString()));
                    status.tempBuffer = new StringBuffer();
                    status.charPos = cnt;
                    return false;
                  } else if (status.buffer.charAt(cnt) != ' ' &&
                             status.buffer.charAt(cnt) != '\t') {
                    if (status.isLogic) {
                      if (status.isListGen) {
                        status.addNext(new ArgListStatment(status.tempBuffer.toString()));
                        ( (ArgListStatment) status.currentComp).setRefVar(
                            VarNameGenerator.getVarName());
                      } else {
                        status.isLogicCommand = true;
                        status.addNext(new LogicStatment(status.tempBuffer.toString()));
                      }
                    } else {
                      status.addNext(generateExecStatement(status.tempBuffer.toString()));
                      if (status.makeRef) {
                        ( (ExecStatment) status.currentComp).setRefVar(VarNameGenerator.
                            getVarName());
                      }
                    }
                    status.tempBuffer = new StringBuffer();
                    status.charPos = cnt - 1;
                    return false;
                  }
                }

                // Only blanks remain
                return false;
              }
            }
          }

          // Blank inside double quotes of a set statement
          else if ( (ch == ' ' || ch == '\t') && status.inDoubleQuotes && status.tempBuffer != null &&
                   status.currentComp != null && SetStatment.class.isInstance(status.currentComp)) {
            // Inside double quotes of a set statement, each blank-separated piece is stored as its
            // own trimmed argument.
            status.currentComp.addArgument(status.tempBuffer.toString().trim());
            status.tempBuffer = new StringBuffer();
            return false;
          }
          return true;
        }
      };
    } else {
      listener = new CharEventListener() {
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          if (ch == ' ' || ch == '\t') {
            if (status.isVarName) {
              status.isVarName = false;
              status.tempBuffer.append(')');
            }
          }

          // The first word uses the same look-ahead as the default behavior. After it, every word
          // is an argument, set statements included, and the rest of the line is not parsed
          // separately.
          if ( (ch == ' ' || ch == '\t') && (!status.inSingleQuotes &&
                                             !status.inDoubleQuotes)) {

            // The statement handler fetches next arguments as needed. This is
            // based on Tonga parser.
            if (status.cmpList == null || status.currentComp == null) {
              if (status.tempBuffer.length() == 0) {
                // Leading blanks: no word has been read yet
                return false;
              }
              // Check for equals sign
              for (int cnt = status.charPos; cnt < status.buffer.length(); cnt++) {
                if (status.buffer.charAt(cnt) == '=' && ! (status.isLogic)) {
                  status.addNext(new SetStatment(status.tempBuffer.toString()));
                  status.tempBuffer = new StringBuffer();
                  status.charPos = cnt;
                  return false;
                } else if (status.buffer.charAt(cnt) != ' ' &&
                           status.buffer.charAt(cnt) != '\t') {
                  if (status.isLogic) {
                    if (status.isListGen) {
                      status.addNext(new ArgListStatment(status.tempBuffer.toString()));
                      ( (ArgListStatment) status.currentComp).setRefVar(VarNameGenerator.
                          getVarName());
                    } else {
                      status.isLogicCommand = true;
                      status.addNext(new LogicStatment(status.tempBuffer.toString()));
                    }
                  } else {
                    status.addNext(generateExecStatement(status.tempBuffer.toString()));
                    if (status.makeRef) {
                      ( (ExecStatment) status.currentComp).setRefVar(VarNameGenerator.
                          getVarName());
                    }
                  }
                  status.tempBuffer = new StringBuffer();
                  status.charPos = cnt - 1;
                  return false;
                }
              }
              // Only blanks remain
              return false;
            } else {
              // Every further word is an argument of the current component.
              if (status.tempBuffer.length() != 0) {
                Logger.debugMessage("components: " + status.currentComp);
                Logger.debugMessage("adding: " + status.tempBuffer);
                status.currentComp.addArgument(status.tempBuffer.toString());
                Logger.debugMessage("components: " + status.currentComp);
                status.tempBuffer = new StringBuffer();
              }
              return false;
            }
          } else {
            return true;
          }
        }
      };
    }
    list.add(listener);

    // In case we are reading a logic formula or a list generator, only accepted chars are:
    // '|', '&', '[' and space.
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {
        // This listener never consumes a character; it can only raise. In a plain logic formula
        // outside brackets, once a component exists, any character that reaches it is an error.
        // Connectors, brackets, quotes and backquotes are consumed by earlier listeners.
        if (status.isLogic && !status.inBrackets && !status.isListGen && !status.isLogicCommand &&
            status.cmpList != null) {
          if (ch != '\t' || ch != ' ' || ch != '|' || ch != '&' || ch != '[' || ch != '`') {
            throw new ParserException("Unexpected character: " + ch);
          }
        }

        return true;
      }
    };
    list.add(listener);

    // Curly brackets
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {

        // A '{' right after a '$' makes the name run up to the '}', where the closing ")" is
        // emitted; braces anywhere else fall through as text.
        if (ch == '}' && status.isVarName && status.inCrvBrackets) {
          status.tempBuffer.append(")"); // Close the get env expression
          status.isVarName = false;
          status.inCrvBrackets = false;
          return false;
        } else if (ch == '{' && status.isVarName) {
          status.inCrvBrackets = true;
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // Tonga behavior: a "/" right after the variable prefix is kept and
    // closes the variable unless it is inside curly brackets
    if (pBhv) {
      listener = new CharEventListener() {
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          // In Tonga behavior "$/" keeps '/' as the name and ends the variable at once, unless
          // inside braces.
          if (ch == '/' && status.isVarName &&
              status.tempBuffer.charAt(status.tempBuffer.length() - 1) == ':') {
            status.tempBuffer.append(ch);
            if (!status.inCrvBrackets) {
              status.tempBuffer.append(")");
              status.isVarName = false;
            }
            return false;
          } else {
            return true;
          }
        }
      };
      list.add(listener);
    }

    // Detect presence of dollar sign.
    if (!pBhv) {
      listener = new CharEventListener() {
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          // A '$' while a name is open ends that name and starts a new one, so "$a$b" reads two
          // variables; inside braces it is a plain character.
          if (ch == '$' && !status.inSingleQuotes && status.isVarName) {
            if (status.inCrvBrackets) {
              // We are inside a complex variable, so this becomes a regular character
              status.tempBuffer.append(ch);
              return false;
            } else {
              // This will serve as an end of variable
              status.tempBuffer.append(")");
              status.isVarName = false;
            }
          }

          if (ch == '$' && !status.inSingleQuotes) {
            if (status.inDoubleQuotes) {
              // Inside double quotes the prefix depends on the current component: "eu" when one
              // exists and is not an ExecStatment, "iu" otherwise. Outside quotes it is always
              // "eu".
              if (status.currentComp != null && !ExecStatment.class.isInstance(status.currentComp)) {
                status.tempBuffer.append("(GET_ENV:eu:");
              } else {
                status.tempBuffer.append("(GET_ENV:iu:");
              }
            } else {
              status.tempBuffer.append("(GET_ENV:eu:");
            }
            status.isVarName = true;
            return false;
          } else {
            return true;
          }
        }
      };
    } else {
      listener = new CharEventListener() {
        public boolean checkForChar(char ch, AnalyzeStatus status)
            throws ParserException {
          if (ch == '$' && !status.inSingleQuotes && status.isVarName) {
            if (status.inCrvBrackets) {
              // We are inside a complex variable, so this becomes a regular character
              status.tempBuffer.append(ch);
              return false;
            } else {
              // This will serve as an end of variable
              status.tempBuffer.append(")");
              status.isVarName = false;
            }
          }

          if (ch == '$' && !status.inSingleQuotes) {
            if (status.inDoubleQuotes) {
              // Tonga behavior picks the prefix from double quotes alone.
              status.tempBuffer.append("(GET_ENV:iu:");
            } else {
              status.tempBuffer.append("(GET_ENV:eu:");
            }
            status.isVarName = true;
            return false;
          } else {
            return true;
          }
        }
      };
    }
    list.add(listener);

    // Detect the presence of the end of a variable name.
    // In Tonga behavior '.' also ends a variable name.
    if (!pBhv) {
      listener = new CharEventListener() {
        public boolean checkForChar(char ch, AnalyzeStatus status) {
          int val = -1;
          // A variable name runs over letters, digits, '_', '.', '?' and '@'. Any other character
          // ends it and is consumed here, so later listeners never see it: in "$a*" the '*' stays
          // text and is not substituted. If nothing followed the prefix, the last 12 characters
          // ("(GET_ENV:eu:" or "(GET_ENV:iu:", both 12 long) are replaced by '$' and the
          // character, so "$-" comes back as "$-".
          if (!status.inCrvBrackets && status.isVarName &&
              ( (val = Character.getType(ch)) != Character.LOWERCASE_LETTER) &&
              (val != Character.UPPERCASE_LETTER) &&
              (val != Character.DECIMAL_DIGIT_NUMBER) &&
              ch != '_' && ch != '.' && ch != '?' && ch != '@') {

            // This will serve as an end of variable
            if (status.tempBuffer.charAt(status.tempBuffer.length() - 1) == ':') {
              // No name followed the prefix: put the plain '$' back
              status.tempBuffer.replace(status.tempBuffer.length() - 12,
                                        status.tempBuffer.length(),
                                        new String(new char[] {
                                        '$', ch}));
              status.isVarName = false;
            } else {
              status.tempBuffer.append(")");
              status.isVarName = false;
              status.tempBuffer.append(ch);
            }
            return false;
          } else {
            return true;
          }
        }
      };
    } else {
      listener = new CharEventListener() {
        public boolean checkForChar(char ch, AnalyzeStatus status) {
          int val = -1;
          // Same rule as the default end of name, except that '.' is not a name character, so
          // "$a.b" ends the name at the '.'.
          if (!status.inCrvBrackets && status.isVarName &&
              ( (val = Character.getType(ch)) != Character.LOWERCASE_LETTER) &&
              (val != Character.UPPERCASE_LETTER) &&
              (val != Character.DECIMAL_DIGIT_NUMBER) &&
              ch != '_' && ch != '?' && ch != '@') {

            // This will serve as an end of variable
            if (status.tempBuffer.charAt(status.tempBuffer.length() - 1) == ':') {
              // No name followed the prefix: put the plain '$' back
              status.tempBuffer.replace(status.tempBuffer.length() - 12,
                                        status.tempBuffer.length(),
                                        new String(new char[] {
                                        '$', ch}));
              status.isVarName = false;
            } else {
              status.tempBuffer.append(")");
              status.isVarName = false;
              status.tempBuffer.append(ch);
            }
            return false;
          } else {
            return true;
          }
        }
      };
    }
    list.add(listener);

    // Redirections
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {
        // Redirections are only recognized outside quotes. The buffered text decides the source. A
        // single character is a handler, as in "2>" or "&>". Longer text is an argument of the
        // current component, as in "file>out". No text means the default source.
        if ( (ch == '>' || ch == '<') && !status.inSingleQuotes && !status.inDoubleQuotes &&
            !status.inEscape) {
          if (status.isVarName) {
            status.tempBuffer.append(")");
            status.isVarName = false;
          }

          int length = status.tempBuffer.length();
          Logger.debugMessage("Redirection: Len: " + status.tempBuffer);
          RedirectComponent rc = null;
          if (length == 1) {
            rc = new RedirectComponent(ch);
            Logger.debugMessage("new RedirectComponent: " + rc);
            // "&>" builds two redirections that share one destination, the second from handler
            // '2'. The first is added here and the second continues as rc.
            if (status.tempBuffer.charAt(0) == '&') {
              // We need to create two redirect components
              RedirectComponent rc1 = new RedirectComponent(ch);
              rc1.setFromHandler('2');
              Logger.debugMessage("new RedirectComponent: " + rc1);
              rc.shareDest(rc1);
              if (status.currentComp != null) { // Only overwrite if not null
                rc.setRefVar(status.currentComp.getRefVar());
              }
              status.addNext(rc);
              rc = rc1;
            } else {
              rc.setFromHandler(status.tempBuffer.charAt(0));
            }
            Logger.debugMessage("Len: " + length + "; " + status.tempBuffer.charAt(0));

            // A second '>' sets append, as in "2>>log", and is skipped.
            if (status.charPos + 1 < status.buffer.length() &&
                status.buffer.charAt(status.charPos + 1) == '>') {
              Logger.debugMessage("Buff: " + status.buffer + "; " + status.charPos);
              rc.setAppendFlag();
              status.charPos++;
            }
            status.tempBuffer = new StringBuffer();
          } else if (length > 1) {
            // The word before the operator becomes an argument of the current component, or the
            // command when none exists yet.
            if (status.currentComp == null) {
              if (status.isLogic) {
                if (status.isListGen) {
                  status.addNext(new ArgListStatment(status.tempBuffer.toString()));
                  ( (ArgListStatment) status.currentComp).setRefVar(VarNameGenerator.getVarName());
                } else {
                  status.isLogicCommand = true;
                  status.addNext(new LogicStatment(status.tempBuffer.toString()));
                }
              } else {
                status.addNext(generateExecStatement(status.tempBuffer.toString()));
                if (status.makeRef) {
                  ( (ExecStatment) status.currentComp).setRefVar(VarNameGenerator.getVarName());
                }
              }
            } else {
              status.currentComp.addArgument(status.tempBuffer.toString());
            }
            rc = new RedirectComponent(ch);
            Logger.debugMessage("new RedirectComponent: " + rc);
            Logger.debugMessage("Len: " + length + "; " + status.tempBuffer.charAt(0));
            status.tempBuffer = new StringBuffer();
          } else {
            rc = new RedirectComponent(ch);
            // With nothing buffered, ">>" sets append and ">&" adds the second redirection from
            // handler '2'; only one of the two forms is checked.
            if (status.charPos + 1 < status.buffer.length() &&
                status.buffer.charAt(status.charPos + 1) == '>') {
              Logger.debugMessage("Buff: " + status.buffer + "; " + status.charPos);
              rc.setAppendFlag();
              status.charPos++;
            } else if (status.charPos + 1 < status.buffer.length() &&
                       status.buffer.charAt(status.charPos + 1) == '&') {
              // We need to create two redirect components
              RedirectComponent rc1 = new RedirectComponent(ch);
              rc1.setFromHandler('2');
              Logger.debugMessage("new RedirectComponent: " + rc1);
              rc.shareDest(rc1);
              if (status.currentComp != null) { // Only overwrite if not null
                rc.setRefVar(status.currentComp.getRefVar());
              }
              status.addNext(rc);
              rc = rc1; // The other redir. should act as a
              // regular redirection.
              status.charPos++;
            }
          }
          Logger.debugMessage("Final RedirectComponent: " + rc);
          if (status.currentComp != null) { // Only overwrite if not null
            rc.setRefVar(status.currentComp.getRefVar());
          }
          // The redirection is added to the list like a component; parseIt later moves it into the
          // component before it.
          status.addNext(rc);
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // Substitute asterisks
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status)
          throws ParserException {
        if (ch == '*' && !status.inSingleQuotes && !status.inEscape && !status.inDoubleQuotes) {
          // An unquoted, unescaped '*' never enters the text as '*'; the placeholder stands in its
          // place.
          status.tempBuffer.append("(ASTERISK_SUBST)");
          return false;
        } else {
          return true;
        }
      }
    };
    list.add(listener);

    // Include normal text
    listener = new CharEventListener() {
      public boolean checkForChar(char ch, AnalyzeStatus status) {
        // Last listener: anything not consumed earlier is plain text. Its true return only ends
        // the listener loop.
        status.tempBuffer.append(ch);
        return true;
      }
    };
    list.add(listener);
    return list;
  }
}
