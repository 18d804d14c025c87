package tonga.jtreg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.javatest.regtest.MainWrapper;

import tonga.Harness;
import tonga.ctl.lvl.tlc.JtregTestDescription;
import tonga.util.parser.lcomponent.ExecStatment;
import tonga.util.parser.lcomponent.TestListStatment;
import tonga.util.parser.ltree.LangComponentList;
import tonga.util.testlist.TLIVerifier_globalsuite;
import tonga.util.testlist.TLIVerifier_jtreg;
import tonga.util.testlist.TestLoader;

/** The jck and jtreg/globalsuite test types, on the test base in src/test/resources/jtreg/base. */
class JtregJckTest {

    @TempDir
    File dir;

    /** Runs Tonga on the test base with the given test list; returns its console output. */
    private String tonga(String testlist) throws Exception {
        File base = new File(JtregJckTest.class.getResource("/jtreg/base").toURI());
        File wrapper = new File(MainWrapper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + base + "\nJAVA_HOME=" + System.getProperty("java.home")
                + "\nSHELL=/bin/bash\nCLASSPATH=" + wrapper + "\n");
        Harness.write(dir, "testlist", testlist);
        return Harness.run(dir, 120, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini",
                "-testlist", dir + "/testlist").output;
    }

    /** The file of that name in the run directory. */
    private File find(String name) throws Exception {
        try (Stream<java.nio.file.Path> s = Files.walk(new File(dir, "w").toPath())) {
            return s.filter(p -> p.getFileName().toString().equals(name)).findFirst().get().toFile();
        }
    }

    @Test
    void jckTestsRunAsTheirDescriptionsSay() throws Exception {
        String out = tonga("jk/t/Tests.html#good jck\njk/t/Tests.html#bad jck\njk/t/Tests.html#neg jck\n");
        assertTrue(out.contains("jk/t/Tests.html#good good PASS"), out);
        assertTrue(out.contains("jk/t/Tests.html#bad bad FAIL"), out);
        // a negative compile that succeeds
        assertTrue(out.contains("jk/t/Tests.html#neg neg FAIL"), out);
        // executeArgs, then the context name with "true" as it is not set; jk.cfg's TEST_EPILOG ran
        // once after each test and left its result as it was
        assertEquals("args: expected -mode true\nepilog good\n", Harness.read(find("Tests.html#good.out")));
        assertEquals("args: other\nepilog bad\n", Harness.read(find("Tests.html#bad.out")));
    }

    @Test
    void jtregDirectoryEntryRunsItsTests() throws Exception {
        String out = tonga("jt/a jtreg\n");
        assertTrue(out.contains("jt/a/Pass.java PASS"), out);
        assertTrue(out.contains("jt/a/Fail.java FAIL"), out);
        assertTrue(out.contains("TOTAL TESTS IN RUN: 2"), out);
        assertEquals("Pass ran with hello and helper\n", Harness.read(find("Pass.java.out")));
        // @build compiled Helper, @clean removed it again (rm -f through tonga.lib.rm)
        File wd = find("Pass.java.out").getParentFile();
        assertTrue(new File(wd, "Pass.class").exists());
        assertFalse(new File(wd, "Helper.class").exists());
    }

    @Test
    void failActionsExpectFailure() throws Exception {
        String out = tonga("jt/f globalsuite\n");
        assertTrue(out.contains("jt/f/FailOk.sh PASS"), out);
        assertTrue(out.contains("jt/f/FailZero.sh FAIL"), out);
        assertTrue(out.contains("jt/f/Bad.java PASS"), out);
        assertTrue(Harness.read(find("FailOk.sh.out")).matches("failing in .*/jt/f\n"));
    }

    @Test
    void failActionFollowedByOtherActions() throws Exception {
        // a /fail action that fails as expected is judged so when it is not the last action
        String out = tonga("jt/n jtreg\n");
        assertTrue(out.contains("jt/n/CompileFail.java PASS"), out);
        assertTrue(out.contains("jt/n/MainFail.java PASS"), out);
    }

    @Test
    void keywordListKeepsJckEntries() throws Exception {
        // -addKeyWords: the jck entries match no line of the new list by name, yet every test keeps
        // its own line in testlist.new
        File base = new File(JtregJckTest.class.getResource("/jtreg/base").toURI());
        File wrapper = new File(MainWrapper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + base + "\nJAVA_HOME=" + System.getProperty("java.home")
                + "\nSHELL=/bin/bash\nCLASSPATH=" + wrapper + "\n");
        Harness.write(dir, "testlist", "jk/t/Tests.html#good jck\njt/f/FailOk.sh globalsuite\njk/t/Tests.html#bad jck\n");
        Harness.write(dir, "addkw", "jt/f/FailOk.sh kw\n");
        Harness.run(dir, 120, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini",
                "-testlist", dir + "/testlist", "-addKeyWords", dir + "/addkw");
        assertEquals("jk/t/Tests.html#good\tjck\njt/f/FailOk.sh globalsuite kw\njk/t/Tests.html#bad\tjck\n",
                Harness.read(new File(dir, "w/tonga.output/testlist.new")));
    }

    @Test
    void descriptionTags() throws Exception {
        File java = Harness.write(dir, "T.java", "/*\n * @test\n * @summary not an action\n * @build A B\n"
                + " * @compile/fail Bad.java\n * @run main/othervm/fail T x y\n * @run shell t.sh\n * @clean A\n */\n"
                + "class T {}\n/* @run main Later */\n");
        assertEquals(List.of("build A B", "compile /fail Bad.java", "main/othervm/fail T x y", "shell t.sh", "clean A"),
                actions(java));
        File sh = Harness.write(dir, "t.sh", "#!/bin/sh\n# @test\n# @run shell/fail t.sh a\n\n# @run shell later.sh\n");
        assertEquals(List.of("shell/fail t.sh a"), actions(sh));
    }

    private static List<String> actions(File f) throws Exception {
        JtregTestDescription d = new JtregTestDescription(f.getPath());
        d.parseConfig();
        List<String> l = new ArrayList<>();
        for (Iterator i = d.iterator(); i.hasNext();) {
            l.add((String) i.next());
        }
        return l;
    }

    @Test
    void directoryExpandsToItsTests() throws Exception {
        Harness.write(dir, "s/d/One.java", "/* @test */ class One {}");
        Harness.write(dir, "s/d/sub/Two.sh", "# @test\n");
        Harness.write(dir, "s/d/Plain.java", "class Plain {}");
        Harness.write(dir, "s/d/Late.java", "/*" + " ".repeat(1100) + "@test */");
        Harness.write(dir, "s/d/SCCS/s.Three.java", "/* @test */");
        for (TestLoader loader : new TestLoader[] {new TLIVerifier_jtreg(), new TLIVerifier_globalsuite()}) {
            Vector args = new Vector();
            args.add("jtreg");
            TestListStatment item = new TestListStatment(new ExecStatment("s/d", args));
            item.setTestCommandStorage(new LangComponentList());
            loader.setDefaultTestItem(item);
            List<String> tests = new ArrayList<>();
            for (Object o : loader.generateTestList(new File(dir, "s/d"), dir.getPath())) {
                TestListStatment t = (TestListStatment) o;
                tests.add(t.getTestSuite() + "|" + t.getTestRelPath() + "|" + t.getTestName());
            }
            tests.sort(null);
            assertEquals(List.of("s|s/d/sub|Two.sh", "s|s/d|One.java"), tests);
        }
    }
}
