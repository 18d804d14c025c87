package tonga.local;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;

/**
 * Local runs (tests, script language, built-in commands in scripts, golden files, name tables):
 * one Tonga run on the test base src/test/resources/local, whose outputs each test method reads.
 */
class LocalRunTest {

    static final String[] TESTS = { "script/Lang", "script/Builtins", "script/Names", "script/Broken",
            "script/Exit95", "script/Exit3", "script/Exit5", "java/Hello", "java/Differ", "java/Stamp",
            "java/CompileOk", "java/CompileBad", "java/CompileOkNeg", "java/ExecPos", "java/ExecNeg",
            "java/ExecNegZero" };

    @TempDir
    static File dir;
    static Harness run;
    static File out;
    static File runDir;

    @BeforeAll
    static void runTestBase() throws Exception {
        File ini = new File(LocalRunTest.class.getResource("/local/TongaSetup.ini").toURI());
        run = Harness.run(dir, 300, "Tonga", "-workdir", dir + "/w", "-inifile", ini.getPath(),
                "-env", "FROM_ENV=cmdline", "-cofgen");
        out = new File(dir, "w/tonga.output");
        runDir = new File(dir, "w/" + System.getProperty("user.name") + "." + System.getProperty("os.name") + "."
                + System.getProperty("os.arch"));
    }

    static String read(String path) throws Exception {
        return Harness.read(new File(runDir, path));
    }

    // the status that console and Tonga.log.out give the test
    static String status(String test) throws Exception {
        Matcher m = Pattern.compile("TEST \\d+/\\d+ \\d+/16 " + test + " +(\\w+)\n").matcher(run.output);
        assertTrue(m.find(), test + " in\n" + run.output);
        return m.group(1);
    }

    @Test
    void testsRunInTheirDirsAndResultsAreWritten() throws Exception {
        assertEquals(0, run.exit, run.output);
        String log = Harness.read(new File(out, "Tonga.log.out"));
        for (int i = 0; i < TESTS.length; i++) {
            int inSuite = i < 7 ? i + 1 : i - 6;
            String line = "TEST " + inSuite + "/" + (i < 7 ? 7 : 9) + " " + (i + 1) + "/16 " + TESTS[i] + " ";
            assertTrue(run.output.contains(line), line + " in\n" + run.output);
            assertTrue(log.contains(line), line);
            String name = TESTS[i].substring(TESTS[i].indexOf('/') + 1);
            if (!name.equals("Broken")) {
                assertEquals(TESTS[i], read(name + "/resultTL.tl").split("\t")[0]);
                for (String ext : new String[] { ".out", ".err", ".log", ".tlog" }) {
                    assertTrue(new File(runDir, name + "/" + name + ext).isFile(), name + ext);
                }
            }
        }
        assertFalse(run.output.contains("NullPointerException"), run.output);

        String summary = Harness.read(new File(out, "Summary.report"));
        assertTrue(summary.contains("TOTAL TESTS IN RUN: 16\nTEST PASS: 10; 62% rate\nTEST FAIL: 4; 25% rate\n"
                + "TEST UNDEFINED: 1; 6% rate\nTEST INCOMPLETE: 1; 6% rate\n"), summary);
        assertTrue(summary.contains("TEST 6/7 6/16 script/Exit3 FAIL\n"), summary);
        assertTrue(Harness.read(new File(out, "testlist.work")).startsWith("script/Lang\texecute_script\n"));
        assertEquals("script/Exit5\texecute_script\n", Harness.read(new File(out, "testlist.undefined")));
        String fail = Harness.read(new File(out, "testlist.fail"));
        assertTrue(fail.startsWith("script/Broken\texecute_script\nscript/Exit3\texecute_script\n"), fail);
        assertTrue(Harness.read(new File(out, "testlist.pass")).contains("java/Hello\tcompile_and_execute\n"));

        // the levels' files: .out stdout, .err stderr, .log both with time stamps and the statements,
        // .tlog a shell script of the statements
        assertEquals("failing\n", read("Exit3/Exit3.out"));
        assertEquals("to-stderr\n", read("Lang/Lang.err"));
        String testLog = read("Exit3/Exit3.log");
        assertTrue(testLog.matches("(?s).*\\] # Actual: sh -c \"echo failing; exit 3\"\n\\[[^]]+\\] failing\n"
                + "(\\[[^]]+\\] )+# Test level exit status: 3.*"), testLog);
        String tlog = read("Exit3/Exit3.tlog");
        assertTrue(tlog.startsWith("#! /bin/sh\n") && tlog.contains("\nTONGA_EXECUTE=\"sh\"\n"), tlog);
        assertTrue(read("script/script.tlog").contains("#Launch test Exit3/Exit3\nTEST_WORK_DIR=Exit3\n. Exit3/Exit3.tlog\n"));
        assertTrue(Harness.read(new File(out, "Tonga.log.log")).contains("] # Actual: FROM_ENV=cmdline\n"));
    }

    @Test
    void scriptLanguage() throws Exception {
        // the ini (console of the run: Tonga.log.out); the back-quoted expr prints its value too
        String log = Harness.read(new File(out, "Tonga.log.out"));
        assertTrue(log.startsWith("include arg=included\nfrom-env=cmdline\ncount a of a b c\nthen b\ncount-status=4\n"
                + "1\nloop 1\n2\n3\nloop 3\n4\nloop-last\nfor red\nfor green\nand-taken\nor-taken\ncd-refused\n"
                + "child X=\nchild X=1\nunset X=\neval i=4\nTEST 1/7 "), log);
        assertTrue(Harness.read(new File(out, "Tonga.log.err")).contains("cd is not allowed in config files"));
        // a test's cfg
        assertEquals("first\nsecond\nfirst\nsecond\nto-stderr\nmerged\nlang.inc one two\n21\ncaptured=21\nx y\nz\nline=x y\nline=z\n"
                + "total_tests=16\ncurrent_test_suite=1\nlang done\n", read("Lang/Lang.out"));
        assertEquals("first\nsecond\n", read("Lang/redir.txt"));
        assertEquals("lang done\n", read("Lang/Lang.eout"));
        assertTrue(read("Exit95/Exit95.out").startsWith("shared=from-Lang\n"));
        String xml = Harness.read(new File(out, "Tonga.xml"));
        assertTrue(xml.matches("(?s).*<name>owner</name>\\s*<value>local</value>.*"), xml);
    }

    @Test
    void builtinCommandsInScripts() throws Exception {
        assertEquals("alpha\nalpha\ncat=0\ncp=0\nmv=0\ntest-moved=1\ndiff-same=0\nbeta\n1c1\n< alpha\n---\n> beta\n"
                + "diff-differ=1\n42\nexpr=0\n0\nexpr-zero=1\nrm=0\nrm-gone\ncat-missing=1\n",
                read("Builtins/Builtins.out"));
        // the harness's cat, not /bin/cat: a Java exception text
        assertTrue(read("Builtins/Builtins.err").startsWith("java.io.FileNotFoundException: "));
        assertTrue(read("Builtins/Builtins.log").contains("] cat=0\n"));
        assertTrue(new File(runDir, "Builtins/a.txt").isFile());
        assertFalse(new File(runDir, "Builtins/c.txt").exists() || new File(runDir, "Builtins/d.txt").exists());
    }

    @Test
    void goldenCompare() throws Exception {
        assertEquals("PASS", status("java/Hello"));
        assertEquals("", read("Hello/Hello.diff"));
        assertEquals("FAIL", status("java/Differ"));
        assertEquals("1c1\n< actual\n---\n> expected\n", read("Differ/Differ.diff"));
        // TONGA_FILTER drops the varying line before the compare
        assertEquals("PASS", status("java/Stamp"));
        assertTrue(read("Stamp/Stamp.eout").startsWith("stamp "));
        assertEquals("value 42\n", read("Stamp/Stamp.eout.filtered"));
    }

    @Test
    void nameTableMethodCalledFromScript() throws Exception {
        assertEquals("PASS", status("script/Names"));
        assertEquals("hello one two\ngreet=2\n", read("Names/Names.out"));
    }

    @Test
    void exitStatusesBecomeResults() throws Exception {
        // execute_script: only TONGA_EXECUTE's status counts (an earlier false does not); 0 and 95
        // pass, 5 is undefined, others fail
        assertEquals("PASS", status("script/Exit95"));
        assertEquals("FAIL", status("script/Exit3"));
        assertEquals("UNDEFINED", status("script/Exit5"));
        // a cfg that does not parse
        assertTrue(run.output.contains("script/Broken  INCOMPLETE\n"), run.output);
        // compile_*: javac's status; execute_*: java's; negative types pass on 1 and fail on 0
        assertEquals("PASS", status("java/CompileOk"));
        assertEquals("PASS", status("java/CompileBad"));
        assertEquals("FAIL", status("java/CompileOkNeg"));
        assertEquals("PASS", status("java/ExecPos"));
        assertEquals("PASS", status("java/ExecNeg"));
        assertEquals("FAIL", status("java/ExecNegZero"));
    }

    @Test
    void tlogKeepsItsHeaderWhenTheTempLogIsGone() throws Exception {
        // a test removes its temporary test log: the .tlog still gets the shell header and the
        // variables, and the failed copy is reported
        File d = new File(dir, "gone");
        Harness.write(d, "tb/s/Gone/Gone.cfg", "rm $TESTDIR/Gone.tlog.rtmp\nTONGA_EXECUTE=sh\nTEST_ARGS=-c 'exit 0'\n");
        Harness.write(d, "tl", "s/Gone execute_script\n");
        Harness.write(d, "TongaSetup.ini", "TESTBASE=" + d + "/tb\nTESTLIST=" + d + "/tl\nTIMEOUT=2\n");
        Harness.run(d, 120, "Tonga", "-workdir", d + "/w", "-inifile", d + "/TongaSetup.ini");
        String tlog = Harness.read(new File(d, "w/" + runDir.getName() + "/Gone/Gone.tlog"));
        assertTrue(tlog.startsWith("#! /bin/sh\n") && tlog.contains("\ntest_name=\"Gone\"\n"), tlog);
        assertTrue(Harness.read(new File(d, "w/tonga.output/Tonga.log.err")).contains("Gone.tlog.rtmp"));
    }
}
