package tonga.suites;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;
import tonga.ctl.scd.tonga.TongaTestScheduler;

/**
 * Suites, schedulers, simple mode, logging options: Tonga runs in a child JVM on the
 * test base src/test/resources/suites/base. Each test's cfg appends "start X" / "end X" to $LOG,
 * the suite cfgs append their parts (SP, TP, TE, SE).
 */
class SuitesTest {

    static final File BASE = new File("src/test/resources/suites/base").getAbsoluteFile();

    @TempDir
    File dir;

    /** Writes the testlist and an ini (TESTBASE, TESTLIST, LOG, NAP, extra), runs Tonga on them. */
    Harness tonga(String testlist, String nap, String extra, String... opts) throws Exception {
        Harness.write(dir, "tl", testlist);
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + BASE + "\nTESTLIST=" + dir + "/tl\nLOG=" + dir
                + "/order.log\nNAP=" + nap + "\n" + extra);
        List<String> args = new ArrayList<>(Arrays.asList("-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini"));
        args.addAll(Arrays.asList(opts));
        return Harness.run(dir, 60, "Tonga", args.toArray(new String[0]));
    }

    /** The lines of $LOG, then removes it for the next run. */
    List<String> order() throws Exception {
        File f = new File(dir, "order.log");
        List<String> lines = f.exists() ? Arrays.asList(Harness.read(f).split("\n")) : List.of();
        f.delete();
        return lines;
    }

    static List<String> only(List<String> lines, String regex) {
        return lines.stream().filter(l -> l.matches(regex)).toList();
    }

    /** The most tests running at once, from the start/end lines; fails on an end without start. */
    static int maxRunning(List<String> lines) {
        int running = 0, max = 0;
        for (String l : lines) {
            if (l.startsWith("start ")) max = Math.max(max, ++running);
            if (l.startsWith("end ")) assertTrue(--running >= 0, lines.toString());
        }
        return max;
    }

    @Test
    void suitePartsRunAtTheirPoints() throws Exception {
        // sa's TEST_EPILOG ends with `false`, sb's SUITE_PROLOG fails
        Harness r = tonga("sa/t/T1 execute_script\nsa/t/T2 execute_script\nsb/t/U1 execute_script\n", "0", "");
        List<String> log = order();
        assertEquals(List.of("SP sa", "TP T1", "start T1", "end T1", "TE T1",
                "TP T2", "start T2", "end T2", "TE T2", "SE sa"), only(log, ".*(sa|T\\d)"), log.toString());
        // a failing epilog command does not fail the test; a failing suite prolog: no test, no epilog
        assertTrue(r.output.contains("TEST 1/2 1/3 sa/t/T1 PASS\n"), r.output);
        assertTrue(r.output.contains("TEST 2/2 2/3 sa/t/T2 PASS\n"), r.output);
        assertTrue(r.output.contains("TEST sb/t/U1 WAS_NOT_RUN"), r.output);
        assertEquals(List.of("SP sb"), only(log, ".*(sb|U1)"));

        // -suiteDir src: the suite cfg is <base>/src/sa/sa.cfg
        r = tonga("sa/t/T1 execute_script\n", "0", "", "-suiteDir", "src");
        assertEquals(List.of("src SP sa", "src TP T1", "start T1", "end T1", "src TE T1", "src SE sa"), order(), r.output);
    }

    @Test
    void tongaSchedulerConcurrencyAndNonconcurrent() throws Exception {
        Harness r = tonga("sa/t/T1 execute_script\nsa/t/T2 execute_script\nsa/t/T3 execute_script nonconcurrent\n"
                + "sa/t/T4 execute_script\n", "1", "TEST_CONCURRENCY=2\nTONGA_REMOVE=PASS\n");
        assertTrue(r.output.contains("Test concurrency level: 2"), r.output);
        for (String t : new String[] {"1/4 1/4 sa/t/T1", "2/4 2/4 sa/t/T2", "4/4 4/4 sa/t/T4", "3/4 3/4 sa/t/T3"})
            assertTrue(r.output.contains("TEST " + t + " PASS\n"), r.output);
        List<String> log = order();
        // three concurrent tests, at most two at once; the nonconcurrent one last and alone
        List<String> body = only(log, "(start|end) .*");
        assertEquals(2, maxRunning(body), log.toString());
        assertEquals(List.of("start T3", "end T3"), body.subList(6, 8), log.toString());
        // the suite's epilog after its last test to end, not after the last one listed
        assertEquals("SP sa", log.get(0));
        assertEquals(List.of("TE T3", "SE sa"), log.subList(log.size() - 2, log.size()), log.toString());
        // TONGA_REMOVE=PASS: passed tests' work dirs are gone when Tonga ends
        assertFalse(new File(dir, "w/" + runDir() + "/T1").exists());
    }

    @Test
    void dTongaAndParallelSchedulers() throws Exception {
        String list = "sa/t/T1 execute_script\nsa/t/T2 execute_script\nsd/t/V1 execute_script\n";
        Harness r = tonga(list, "0", "", "-harnesstype", "dtonga");
        // here the last status decides, and sa's TEST_EPILOG ends with `false`
        assertTrue(r.output.contains("TEST T1 T1 1/2 1/3 FAIL") && r.output.contains("TEST V1 V1 1/1 3/3 PASS"), r.output);
        assertEquals(List.of("start T1", "end T1", "start T2", "end T2", "start V1", "end V1"),
                only(order(), "(start|end) .*"));

        // one thread per suite: sd's test runs beside sa's, sa's tests one after the other
        r = tonga(list, "1", "TEST_SCHEDULER=tonga.ctl.scd.tonga.ParallelScheduler\n");
        assertTrue(r.output.contains("TEST 2/2 2/3 sa/t/T2 PASS") && r.output.contains("TEST 1/1 3/3 sd/t/V1 PASS"), r.output);
        List<String> body = only(order(), "(start|end) .*");
        assertEquals(2, maxRunning(body), body.toString());
        assertEquals(List.of("start T1", "end T1", "start T2", "end T2"), only(body, ".*T\\d"));
    }

    @Test
    void precompileThenExecuteOnly() throws Exception {
        String ini = "JAVA_HOME=" + System.getProperty("java.home") + "\n";
        Harness r = tonga("sc/t/J1 compile_and_execute\n", "0", ini, "-execution", "precompile");
        File old = new File(dir, "w/" + runDir() + "/J1");
        assertTrue(r.output.contains("TEST 1/1 1/1 sc/t/J1 PASS"), r.output);
        assertTrue(new File(old, "J1.class").exists());
        assertFalse(Harness.read(new File(old, "J1.out")).contains("J1 ran"));

        // the old run is the reference: its map file names the test's dir in it
        File w1 = new File(dir, "w1");
        assertTrue(new File(dir, "w").renameTo(w1));
        r = tonga("sc/t/J1 compile_and_execute\n", "0", ini, "-execution", "executeonly",
                "-oldworkdir", w1 + "/" + runDir(), "-mapfile", w1 + "/tonga.output/testlist.map");
        File now = new File(dir, "w/" + runDir() + "/J1");
        assertTrue(r.output.contains("TEST 1/1 1/1 sc/t/J1 PASS"), r.output);
        assertFalse(new File(now, "J1.class").exists());
        assertEquals("J1 ran\n", Harness.read(new File(now, "J1.eout")));
    }

    @Test
    void simpleMode() throws Exception {
        // Run_component.sh: KEYWORDS='!slow'; the ini it writes names TESTBASE, JAVA_HOME, JAVA_OPTS
        Harness r = Harness.run(dir, 60, "Tonga", "-simple", "-testbase", BASE.getPath(),
                "-jdk", System.getProperty("java.home"), "-vmopts", "-Xmx64m", "-test", "sa/t/T1",
                "-filter", "fast||slow", "-env", "LOG=" + dir + "/order.log", "-env", "NAP=0");
        String ini = Harness.read(new File(dir, "TongaSetup.ini"));
        assertTrue(ini.contains("TESTBASE=" + BASE + "\n") && ini.contains("-Xmx64m"), ini);
        assertTrue(new File(dir, "TongaSetup.ini.log").exists());
        assertTrue(r.output.contains("Filter: (fast||slow)&&(!slow)"), r.output);
        assertTrue(r.output.contains("TEST 1/1 1/1 sa/t/T1 PASS"), r.output);
        assertTrue(Harness.read(new File(dir, "tonga.output/testlist.filtered")).contains("sa/t/T2"));
        // simple mode takes the suite cfgs from <base>/src
        assertEquals(List.of("src SP sa", "src TP T1", "start T1", "end T1", "src TE T1", "src SE sa"), order());
    }

    @Test
    void loggingOptions() throws Exception {
        String ini = "tlinfo bogus\necho ini done\n";
        // a JVM option given in the main class's place lands before "Tonga" on the command line
        String tokyo = "-Duser.timezone=Asia/Tokyo";
        // defaults: errors in Tonga.log.err, run dir user.os.arch, log times in UTC, no test times
        Harness.write(dir, "tl", "sa/t/T1 execute_script\n");
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + BASE + "\nTESTLIST=" + dir + "/tl\nNAP=0\nLOG=" + dir
                + "/order.log\n" + ini);
        Harness r = Harness.run(dir, 60, tokyo, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini");
        assertTrue(r.output.contains("TEST 1/1 1/1 sa/t/T1 PASS\n"), r.output);
        assertFalse(r.output.contains("tlinfo is not permited") || r.output.contains("Line separator"), r.output);
        assertTrue(Harness.read(new File(dir, "w/tonga.output/Tonga.log.err")).contains("tlinfo is not permited"));
        assertTrue(logTimeIsNowIn(new File(dir, "w/" + runDir() + "/T1/T1.log"), "UTC"));

        long t0 = System.nanoTime();
        r = Harness.run(dir, 60, tokyo, "Tonga", "-workdir", dir + "/w2", "-inifile", dir + "/TongaSetup.ini",
                "-console", "-localTZ", "-lineseparator", "LF", "-timestamp", "-rundir", "myrun",
                "-forceexit", "-threadsdump", "console");
        assertEquals(0, r.exit);
        assertTrue(r.output.contains("Operation tlinfo is not permited"), r.output);
        assertFalse(Harness.read(new File(dir, "w2/tonga.output/Tonga.log.err")).contains("tlinfo"));
        assertTrue(r.output.contains("Line separator is forcibly changed to LF"), r.output);
        assertTrue(Pattern.compile("TEST 1/1 1/1 sa/t/T1 PASS \\d+\n").matcher(r.output).find(), r.output);
        assertTrue(logTimeIsNowIn(new File(dir, "w2/myrun/T1/T1.log"), "Asia/Tokyo"));
        assertFalse(new File(dir, "w2/" + runDir()).exists());
        // -forceexit: 10 s pause, the threads dump (here to the console), exit 0
        assertTrue(System.nanoTime() - t0 > 10_000_000_000L);
        assertTrue(r.output.contains("tonga.ctl.flow.ServerFlowControl.printStackTraces("), r.output);
    }

    @Test
    void tongaSchedulerOutOfRangeLimits() throws Exception {
        // a negative TEST_CONCURRENCY_MAX gives the default level, a prepare queue limit of 0
        // still lets the tests through
        Harness r = tonga("sa/t/T1 execute_script\nsa/t/T2 execute_script\n", "0",
                "TEST_CONCURRENCY_DYN=true\nTEST_CONCURRENCY_MAX=-1\nTEST_CONCURRENT_PREP=0\n");
        assertTrue(r.output.contains("Test concurrency level: 1"), r.output);
        assertTrue(r.output.contains("TEST 1/2 1/2 sa/t/T1 PASS\n") && r.output.contains("TEST 2/2 2/2 sa/t/T2 PASS\n"),
                r.output);
    }

    /** TONGA_REMOVE as a bit mask of the results whose work dirs the schedulers remove. */
    @Test
    void resRemoveMask() {
        assertEquals(0, TongaTestScheduler.getResRemove(null));
        assertEquals(1, TongaTestScheduler.getResRemove(new Object[0]));
        assertEquals(6, TongaTestScheduler.getResRemove(new Object[] {"FAIL", "INCOMPLETE"}));
        assertEquals(7, TongaTestScheduler.getResRemove(new Object[] {"ALL"}));
        assertEquals(0, TongaTestScheduler.getResRemove(new Object[] {"PASS", "NONE"}));
    }

    static String runDir() {
        return System.getProperty("user.name") + "." + System.getProperty("os.name") + "." + System.getProperty("os.arch");
    }

    /** The first "[yyyy-MM-ddTHH:mm:ss" stamp of a .log file lies within minutes of now in zone. */
    static boolean logTimeIsNowIn(File log, String zone) throws Exception {
        Matcher m = Pattern.compile("\\[(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d)").matcher(Harness.read(log));
        assertTrue(m.find());
        LocalDateTime stamp = LocalDateTime.parse(m.group(1));
        return Duration.between(stamp, LocalDateTime.now(ZoneId.of(zone))).abs().toMinutes() < 10;
    }
}
