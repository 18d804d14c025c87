package tonga.util.parser;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tonga.util.parser.lcomponent.ArgListStatment;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LogicStatment;
import tonga.util.parser.lcomponent.LoopStatment;
import tonga.util.parser.ltree.AppCommandTreeStorage;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;
import tonga.util.parser.util.VarNameGenerator;

/**
 * Parses a configuration script into a command tree and a map of the functions it defines.<br/>
 * DataSuplier delivers the first word of each statement and then the rest of it; the words
 * if/elif/else/fi, while/do/done, for/in/do/done and "name () { }" build blocks, every other
 * statement goes to ArgumentParser. "A && B" and "A || B" become an if on A.
 */
public class EnvParser {

  // Words that can only end or continue a block
  private static final String BLOCK_WORDS = " then elif else fi do done { } ";

  private static final Pattern FUNCTION = Pattern.compile("([\\w.-]+)\\s*\\(\\)\\s*(?:(\\{)\\s*(.*))?");
  private static final Pattern FOR = Pattern.compile("(\\w+)\\s+in\\b\\s*(.*)");

  private DataSuplier data = null;
  // Rest of a line that still holds statements, read before data
  private DataSuplier pushBack = null;
  private String fileName = null;
  private boolean tongaBhv = false;
  private ArgumentParser argParser = null;
  private HashMap functionMap = new HashMap();
  // Line of the statement being parsed
  private int line = 0;

  public EnvParser(File file) throws IOException {
    this(file, false);
  }

  public EnvParser(File file, boolean _tongaBhv) throws IOException {
    this(file, null, _tongaBhv);
  }

  public EnvParser(File file, String enc, boolean _tongaBhv) throws IOException {
    if (enc == null || enc.length() == 0) {
      data = new DataSuplier(file, _tongaBhv);
    } else {
      data = new DataSuplier(file, enc, _tongaBhv);
    }
    init(file.getPath(), _tongaBhv);
  }

  public EnvParser(BufferedReader br) throws IOException {
    this(br, false);
  }

  public EnvParser(BufferedReader br, boolean _tongaBhv) throws IOException {
    data = new DataSuplier(br, _tongaBhv);
    init("(text)", _tongaBhv);
  }

  private void init(String _fileName, boolean _tongaBhv) {
    fileName = _fileName;
    tongaBhv = _tongaBhv;
    argParser = new ArgumentParser(_tongaBhv);
  }

  /**
   * Parses the whole input. Type 4 gives a SuiteCommandTreeStorage, 6 an AppCommandTreeStorage
   * (with its application parameters taken out), any other a CommandTreeStorage of that type.
   */
  public CommandTreeStorage parseIt(int configType) throws ParserException {
    CommandTreeStorage cts;
    if (configType == CommandTreeStorage.SUITELEVEL_CONFIG) {
      cts = new SuiteCommandTreeStorage();
    } else if (configType == CommandTreeStorage.APPLEVEL_CONFIG) {
      cts = new AppCommandTreeStorage();
    } else {
      cts = new CommandTreeStorage(configType);
    }

    parseBlock(cts, null, null, 0);

    if (cts instanceof AppCommandTreeStorage) {
      ((AppCommandTreeStorage) cts).getAppParametrs();
    }
    return cts;
  }

  // function name -> CommandTreeStorage of its body
  public HashMap getFunctionMap() {
    return functionMap;
  }

  public void updateFunctionMap(HashMap target) {
    target.putAll(functionMap);
  }

  public static LangComponent parseArguments(String text, LangComponent initComp) throws ParserException {
    return new ArgumentParser().parseArgument(text, initComp);
  }

  /**
   * Parses statements into cts until one of the words in ends (returned with its separator) or
   * the end of the input (null; an error when ends are expected).
   */
  private ReturnStruct parseBlock(CommandTreeStorage cts, String ends, String opener, int openLine)
      throws ParserException {
    ReturnStruct rs;
    while ((rs = word()) != null) {
      String word = rs.item;
      if (ends != null && (" " + ends + " ").indexOf(" " + word + " ") != -1) {
        return rs;
      }
      if (BLOCK_WORDS.indexOf(" " + word + " ") != -1) {
        throw error(line, "unexpected '" + word + "'");
      }
      int stmtLine = line;
      String text = rest(rs);

      if (word.equals("if")) {
        cts.addNext(parseIf(text, stmtLine));
      } else if (word.equals("while")) {
        RecurResult rr = condition(text);
        cts.addNext(parseLoop("while", rr.comp, rr.varName, null, stmtLine));
      } else if (word.equals("for")) {
        Matcher m = FOR.matcher(text.trim());
        if (!m.matches()) {
          throw error(stmtLine, "bad 'for' statement: for " + text);
        }
        // the words become arguments of the list statement, as in an exec statement
        ArgListStatment als = new ArgListStatment();
        als.setRefVar(VarNameGenerator.getVarName());
        cts.addNext(parseLoop("for", parse(m.group(2), als), als.getRefVar(), m.group(1), stmtLine));
      } else {
        text = text.length() == 0 ? word : word + " " + text;
        Matcher m = FUNCTION.matcher(text.trim());
        List pos = connectors(text);
        if (m.matches()) {
          if (m.group(2) == null) {
            expect("{", m.group(1), stmtLine);
          } else if (m.group(3).length() != 0) {
            pushBack = pushBack(m.group(3));
          }
          CommandTreeStorage body = new CommandTreeStorage(CommandTreeStorage.FUNCTIONLEVEL_CONFIG);
          parseBlock(body, "}", m.group(1) + " ()", stmtLine);
          functionMap.put(m.group(1), body);
        } else if (pos.size() != 0) {
          // A && B, A || B: an if on A
          int last = ((Integer) pos.get(pos.size() - 1)).intValue();
          RecurResult rr = condition(text.substring(0, last));
          IfStatment is = new IfStatment(rr.varName);
          is.addCondition(rr.comp);
          is.getList(text.charAt(last) == '&').addNextAll(parse(text.substring(last + 2).trim(), null));
          cts.addNext(is);
        } else {
          cts.addNextAll(parse(text, null));
        }
      }
    }
    if (ends != null) {
      throw error(openLine, "'" + opener + "' without '" + ends.substring(ends.lastIndexOf(' ') + 1) + "'");
    }
    return null;
  }

  private LangComponent parseIf(String cond, int openLine) throws ParserException {
    RecurResult rr = condition(cond);
    IfStatment is = new IfStatment(rr.varName);
    is.addCondition(rr.comp);
    expect("then", "if", openLine);
    ReturnStruct end = parseBlock(is.getList(true), "elif else fi", "if", openLine);
    if (end.item.equals("elif")) {
      // the nested if takes the closing fi
      int elifLine = line;
      is.getList(false).addNext(parseIf(rest(end), elifLine));
    } else if (end.item.equals("else")) {
      parseBlock(is.getList(false), "fi", "if", openLine);
    }
    return is;
  }

  private LangComponent parseLoop(String kw, LangComponent cond, String refVar, String varName,
      int openLine) throws ParserException {
    LoopStatment ls = new LoopStatment(varName != null);
    ls.addCondition(cond);
    ls.setRefVar(refVar);
    if (varName != null) {
      ls.setEnvVarName(varName);
    }
    expect("do", kw, openLine);
    CommandTreeStorage body = new CommandTreeStorage();
    parseBlock(body, "done", kw, openLine);
    ls.addLoopComp(body.head);
    return ls;
  }

  /**
   * A condition: the parts between && and || are parsed one by one (ArgumentParser joins only
   * tests with them) and share one reference variable.
   */
  private RecurResult condition(String text) throws ParserException {
    RecurResult rr = new RecurResult();
    rr.varName = VarNameGenerator.getVarName();
    LangComponentList chain = new LangComponentList();
    List pos = connectors(text);
    pos.add(new Integer(text.length()));
    int from = 0;
    for (int i = 0; i < pos.size(); i++) {
      int to = ((Integer) pos.get(i)).intValue();
      String part = text.substring(from, to).trim();
      if (part.length() == 0) {
        throw error(line, "missing condition");
      }
      try {
        chain.addNextAll(argParser.parseCondition(part, false).comp);
      } catch (ParserException pe) {
        throw error(line, pe.getMessage());
      }
      ((LogicStatment) chain.last).setLogicConnect(to < text.length() && text.charAt(to) == '&');
      from = to + 2;
    }
    for (LangComponent c = chain.head; c != null; c = c.next) {
      if (c instanceof LogicStatment) {
        c.setRefVar(rr.varName);
      }
    }
    rr.comp = chain.head;
    return rr;
  }

  private LangComponent parse(String text, LangComponent initComp) throws ParserException {
    try {
      return argParser.parseArgument(text, initComp);
    } catch (ParserException pe) {
      throw error(line, pe.getMessage());
    }
  }

  private void expect(String kw, String opener, int openLine) throws ParserException {
    ReturnStruct rs = word();
    if (rs == null || !rs.item.equals(kw)) {
      throw error(rs == null ? openLine : line, "'" + kw + "' expected after '" + opener + "'");
    }
  }

  // Positions of the && and || outside quotes
  private static List connectors(String text) {
    List pos = new ArrayList();
    char quote = 0;
    for (int i = 0; i < text.length() - 1; i++) {
      char ch = text.charAt(i);
      if (ch == '\\' && quote != '\'') {
        i++;
      } else if (quote != 0) {
        if (ch == quote) {
          quote = 0;
        }
      } else if (ch == '\'' || ch == '"' || ch == '`') {
        quote = ch;
      } else if ((ch == '&' || ch == '|') && text.charAt(i + 1) == ch) {
        pos.add(new Integer(i++));
      }
    }
    return pos;
  }

  // The first word of the next statement; null at the end of the input
  private ReturnStruct word() {
    ReturnStruct rs;
    try {
      do {
        rs = next(true);
      } while (rs.item.trim().length() == 0);
    } catch (EOFException e) {
      return null;
    }
    return rs;
  }

  // The rest of the statement after its first word
  private String rest(ReturnStruct rs) {
    if (rs.separator != ' ') {
      return "";
    }
    try {
      return next(false).item;
    } catch (EOFException e) {
      return "";
    }
  }

  // A supplier that delivers the statements of text before the rest of the input
  private DataSuplier pushBack(String text) throws ParserException {
    try {
      return new DataSuplier(new BufferedReader(new StringReader(text)), tongaBhv);
    } catch (EOFException e) {
      throw error(line, e.getMessage());
    }
  }

  private ReturnStruct next(boolean firstWord) throws EOFException {
    if (pushBack != null) {
      try {
        return pushBack.getNextItem(';', firstWord);
      } catch (EOFException e) {
        pushBack = null;
      }
    }
    ReturnStruct rs = data.getNextItem(';', firstWord);
    if (firstWord) {
      // a line feed or the end of the input has already moved the supplier to the next line
      line = data.getLineNumber() - (rs.separator == ' ' || rs.separator == ';' ? 0 : 1);
    }
    return rs;
  }

  private ParserException error(int errLine, String msg) {
    return new ParserException(fileName + ":" + errLine + ": " + msg);
  }
}
