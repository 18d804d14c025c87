package tonga.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;

/**
 * Backup, resume and rerun: Tonga runs in a child JVM on suite r of the test base
 * src/test/resources/select/base; r/slow waits until the file $GO exists, r/c fails, the suite's
 * epilog appends a line to $LOG.
 */
class RecoveryTest {

    static final File BASE = new File("src/test/resources/select/base").getAbsoluteFile();

    @TempDir
    File dir;

    String[] args(String... opts) {
        List<String> args = new ArrayList<>(Arrays.asList("-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini"));
        args.addAll(Arrays.asList(opts));
        return args.toArray(new String[0]);
    }

    Harness tonga(String... opts) throws Exception {
        return Harness.run(dir, 30, "Tonga", args(opts));
    }

    @Test
    void resumeAndRerunRunOnlyTheUnfinishedAndTheFailedTests() throws Exception {
        Harness.write(dir, "tl", "r/a execute_script\nr/slow execute_script\nr/c execute_script\nr/d execute_script\n");
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + BASE + "\nTESTLIST=" + dir + "/tl\nLOG=" + dir
                + "/epilog.log\nGO=" + dir + "/go\nexport GO\n");
        File out = new File(dir, "w/tonga.output");

        // the run is killed while r/slow runs
        Process p = Harness.start(dir, "Tonga", args("-cofgen"));
        File started = new File(dir, "go.started");
        for (int i = 0; i < 300 && !started.exists(); i++) {
            Thread.sleep(100);
        }
        List<ProcessHandle> tree = p.descendants().toList();
        p.destroyForcibly().waitFor();
        tree.forEach(ProcessHandle::destroyForcibly);
        assertTrue(started.exists());

        // -resume next skips r/slow, the test that was running; r/a had finished
        Harness r = tonga("-cofgen", "-resume", "next");
        assertEquals(0, r.exit, r.output);
        assertEquals(new TreeSet<>(List.of("r/c FAIL", "r/d PASS")), SelectionTest.results(r.output));
        // -dobackup true (Tonga's default) kept copies of the output and run directories
        assertTrue(new File(out + ".bak", "reco_tli.ser").isFile());
        assertEquals(2, Arrays.stream(new File(dir, "w").list()).filter(n -> n.endsWith(".bak")).count());

        // -resume runs r/slow, which never finished; Tonga.xml holds the old and the new results
        Harness.write(dir, "go", "");
        r = tonga("-cofgen", "-resume");
        assertEquals(0, r.exit, r.output);
        assertEquals(new TreeSet<>(List.of("r/slow PASS")), SelectionTest.results(r.output));
        assertEquals(new TreeSet<>(List.of("r/a pass", "r/c fail", "r/d pass", "r/slow pass")),
                new TreeSet<>(ResultsTest.tests(ResultsTest.parse(new File(out, "Tonga.xml")))));
        assertTrue(new File(out, "reco_tli.ser").isFile() && new File(out, "reco_cof.ser").isFile());

        // -rerun failed runs r/c only, and the suite ends after it though r/d is listed last
        r = tonga("-rerun", "failed");
        assertEquals(0, r.exit, r.output);
        assertEquals(new TreeSet<>(List.of("r/c FAIL")), SelectionTest.results(r.output));
        assertEquals("epilog\nepilog\nepilog\n", Harness.read(new File(dir, "epilog.log")));
    }
}
