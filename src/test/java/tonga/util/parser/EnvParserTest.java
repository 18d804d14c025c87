package tonga.util.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.IfStatment;
import tonga.util.parser.lcomponent.LangComponent;
import tonga.util.parser.lcomponent.LoopStatment;
import tonga.util.parser.lcomponent.SetStatment;
import tonga.util.parser.ltree.AppCommandTreeStorage;
import tonga.util.parser.ltree.CommandTreeStorage;
import tonga.util.parser.ltree.SuiteCommandTreeStorage;

class EnvParserTest {

    private static EnvParser parser(String text, boolean tongaBhv) throws Exception {
        return new EnvParser(new BufferedReader(new StringReader(text)), tongaBhv);
    }

    private static LangComponent parse(String text) throws Exception {
        return parser(text, false).parseIt(CommandTreeStorage.TESTLEVEL_CONFIG).head;
    }

    private static Vector params(LangComponent c, String module) {
        assertEquals(module, ((ExecStatment) c).getModuleName());
        return ((ExecStatment) c).getParamVec();
    }

    @Test
    void wordsQuotesVariablesBackquotesRedirectionsAndComments() throws Exception {
        LangComponent c = parse("# comment\n"
                + "echo a \"b  c\" 'd  $e' \\$f $X ${Y}z \"$X\" # trailing\n"
                + "ls > out 2>&1; cat \\\n   x\n"
                + "v=`pwd`\n");
        assertEquals(List.of("a", "b  c", "d  $e", "$f", "(GET_ENV:eu:X)", "(GET_ENV:eu:Y)z", "(GET_ENV:iu:X)"),
                params(c, "echo"));
        c = c.getNext();
        assertNull(params(c, "ls"));
        assertEquals("out", ((ExecStatment) c).getOutputFileName());
        assertEquals(1, ((ExecStatment) c).getErrorRedir().getToHandler());
        c = c.getNext();
        assertEquals(List.of("x"), params(c, "cat"));
        // the back-quoted command runs first and leaves its output in a reference variable
        c = c.getNext();
        assertNull(params(c, "pwd"));
        String ref = c.getRefVar();
        assertEquals("v", ((SetStatment) c.getNext()).getSetVariable());
        assertEquals(List.of("(GET_ENV:ep:" + ref + ")"), ((SetStatment) c.getNext()).getSetValueVector());
        assertNull(c.getNext().getNext());

        // the two dialects: '.' ends a name only in tonga behaviour
        assertEquals(List.of("(GET_ENV:eu:x).y"), params(parser("echo $x.y", true).parseIt(CommandTreeStorage.TESTLEVEL_CONFIG).head, "echo"));
        assertEquals(List.of("(GET_ENV:eu:x.y)"), params(parse("echo $x.y"), "echo"));
        // an argument string split for a given component (jck test level)
        assertEquals(List.of("-a", "b c"),
                params(EnvParser.parseArguments("-a \"b c\"", ExecStatment.createInstance("fake")), "fake"));
    }

    @Test
    void blocksFunctionsAndConfigTypes() throws Exception {
        EnvParser p = parser("if [ \"$a\" = x ]; then echo yes\n"
                + "elif grep -q a f\nthen\n  echo mid\nelse echo no; fi\n"
                + "for i in 1 \"2 3\"; do echo $i; done\n"
                + "while [ $n -lt 3 ]; do break; done\n"
                + "f () {\n  echo in f\n}\n"
                + "g() { return 3; }\n"
                + "[ -f x ] || exit 1\n", false);
        LangComponent c = p.parseIt(CommandTreeStorage.TESTLEVEL_CONFIG).head;
        IfStatment is = (IfStatment) c;
        assertEquals(List.of("yes"), params(is.getList(true).head, "echo"));
        IfStatment elif = (IfStatment) is.getList(false).head;
        assertEquals(List.of("mid"), params(elif.getList(true).head, "echo"));
        assertEquals(List.of("no"), params(elif.getList(false).head, "echo"));
        assertInstanceOf(LoopStatment.class, c = c.getNext());
        assertInstanceOf(LoopStatment.class, c = c.getNext());
        // A || B: B is the else branch of an if on A
        is = (IfStatment) c.getNext();
        assertEquals(List.of("1"), params(is.getList(false).head, "exit"));
        assertNull(is.getNext());

        // functions go to the function map, not to the tree
        assertEquals(List.of("f", "g"), p.getFunctionMap().keySet().stream().sorted().collect(Collectors.toList()));
        CommandTreeStorage f = (CommandTreeStorage) p.getFunctionMap().get("f");
        assertEquals(CommandTreeStorage.FUNCTIONLEVEL_CONFIG, f.getType());
        assertEquals(List.of("in", "f"), params(f.head, "echo"));
        assertEquals(List.of("3"), params(((CommandTreeStorage) p.getFunctionMap().get("g")).head, "return"));

        // suite config: labels split the parts; application config: leading parameters taken out
        SuiteCommandTreeStorage s = (SuiteCommandTreeStorage) parser(
                "SUITE_PROLOG:\necho sp\nTEST_PROLOG:\necho tp\n", false).parseIt(CommandTreeStorage.SUITELEVEL_CONFIG);
        s.prepareToRunSuite();
        assertEquals(List.of("tp"), params(s.getTreePart(SuiteCommandTreeStorage.TEST_PRE_EXEC).head, "echo"));
        CommandTreeStorage app = parser("app_properties_port=80\necho app\n", false)
                .parseIt(CommandTreeStorage.APPLEVEL_CONFIG);
        assertInstanceOf(AppCommandTreeStorage.class, app);
        assertEquals(List.of("app"), params(app.head, "echo"));
    }

    @Test
    void unbalancedBlocksAndQuotesNameFileAndLine(@TempDir Path dir) throws Exception {
        String[][] cases = {
            {"echo a\nif true; then\n  echo b\n", ":2: 'if' without 'fi'"},
            {"for i in a; do\n  echo\n\nfi\n", ":4: unexpected 'fi'"},
            {"while true\n  echo\ndone\n", ":2: 'do' expected after 'while'"},
            {"f () {\n  echo\n", ":1: 'f ()' without '}'"},
            {"ls\necho \"abc\nls\n", ":2: "},
        };
        for (String[] cs : cases) {
            File cfg = dir.resolve("t.cfg").toFile();
            Files.writeString(cfg.toPath(), cs[0]);
            ParserException pe = assertThrows(ParserException.class, () -> new EnvParser(cfg).parseIt(CommandTreeStorage.TESTLEVEL_CONFIG), cs[0]);
            assertTrue(pe.getMessage().startsWith(cfg.getPath() + cs[1]), pe.getMessage());
        }
    }

    @Test
    void scriptRunsThroughTonga(@TempDir Path dir) throws Exception {
        // a test cfg run by the harness itself: loops, conditions, functions (their bodies are
        // cloned at each call), && and ||
        List<String> out = runT1(dir, String.join("\n",
                "for i in a \"b c\" d; do",
                "  if [ \"$i\" = d ]; then break; fi",
                "  echo T item $i",
                "done",
                "n=0",
                "while [ $n -lt 3 ]; do n=`expr $n + 1`; done",
                "echo T n=$n",
                "f () {",
                "  if true; then echo T in f $1; fi",
                "  if false x; then echo T wrong; else echo T false; fi",
                "  return 4",
                "}",
                "f arg",
                "echo T status $?",
                "[ a = b ] || [ a = a ] && echo T or",
                "[ -f /nonexistent ] || echo T fallback",
                ""));
        // one exit status is kept per top-level exec and loop statement; the test passes
        assertTrue(Files.readString(dir.resolve("console")).contains("s1/t1/T1 PASS"));
        assertEquals(List.of("T item a", "T item b c", "T n=3", "T in f arg", "T false", "T status 4",
                "T or", "T fallback"), out);
    }

    @Test
    void wildcardThatMatchesNoDirectoryStaysAsWritten(@TempDir Path dir) throws Exception {
        // a '*' segment that matches no directory: the word keeps its '*' (not the internal
        // placeholder text), and a second '*' segment does not list the current directory
        String none = dir.resolve("none").toString();
        List<String> out = runT1(dir, "echo T " + none + "/*/tail\necho T " + none + "*/*\n");
        assertEquals(List.of("T " + none + "/*/tail", "T " + none + "*/*"), out);
    }

    @Test
    void mixedConnectorsAndEmptyForListInAFunction(@TempDir Path dir) throws Exception {
        // A || B && C: C decides when A succeeds, also with a back-quoted command in the skipped
        // part; a function whose for list is empty (its body is cloned at the call) still runs
        List<String> out = runT1(dir, String.join("\n",
                "if [ a = a ] || [ a = b ] && [ a = b ]; then echo T wrong; else echo T and-false; fi",
                "if [ a = a ] || [ `echo b` = a ] && [ a = a ]; then echo T and-true; fi",
                "g () {",
                "  for i in ; do echo T never; done",
                "  echo T g ran",
                "}",
                "g",
                ""));
        assertEquals(List.of("T and-false", "T and-true", "T g ran"), out);
    }

    @Test
    void attachedRedirectionLeadingBlankAndQuotedLineBreak() throws Exception {
        // a redirection attached to the command word, a back-quoted command after a blank, and a
        // quoted value over two lines, which keeps its line break
        LangComponent c = parse("ls>out\nv=` date`\nx=\"a\nb\"\n");
        assertNull(params(c, "ls"));
        assertEquals("out", ((ExecStatment) c).getOutputFileName());
        c = c.getNext();
        assertNull(params(c, "date"));
        c = c.getNext().getNext();
        assertEquals("x", ((SetStatment) c).getSetVariable());
        assertEquals(List.of("a\nb"), ((SetStatment) c).getSetValueVector());
        // an empty back-quoted command is a parse error
        assertThrows(ParserException.class, () -> parse("echo ``\n"));
    }

    /** Runs base/s1/t1/T1.cfg as the only test through Tonga and gives its "T " output lines. */
    private static List<String> runT1(Path dir, String cfg) throws Exception {
        Files.writeString(Files.createDirectories(dir.resolve("base/s1/t1")).resolve("T1.cfg"), cfg);
        Files.writeString(dir.resolve("tl"), "s1/t1/T1 dtonga\n");
        Files.writeString(dir.resolve("TongaSetup.ini"),
                "TESTBASE=" + dir.resolve("base") + "\nTESTLIST=" + dir.resolve("tl") + "\n");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "Tonga",
                "-workdir", dir.resolve("work").toString(), "-inifile", dir.resolve("TongaSetup.ini").toString())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("console").toFile()).start();
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        assertTrue(ended);
        Path outFile;
        try (Stream<Path> files = Files.walk(dir.resolve("work"))) {
            outFile = files.filter(f -> f.endsWith("T1/T1.out")).findFirst().get();
        }
        return Files.readAllLines(outFile).stream()
                .filter(l -> l.startsWith("T ")).collect(Collectors.toList());
    }
}
