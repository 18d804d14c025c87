package tonga.timeout;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;
import tonga.util.parser.lcomponent.ExecStatmentBase;

/**
 * Timeouts on the base in resources/timeout: Hang (bash with a background sleep) and HangPass
 * (TEST_TIMEOUT_MEANS=pass) hang, Busy runs beside them until Hang's processes are gone, Ok comes next.
 * TIMEOUT counts whole minutes (Integer.parseInt, times 60000), so 1 is the shortest: both paths run at once.
 */
class TimeoutTest {

    @TempDir
    File dir;

    @Test
    void hangingTestStoppedThroughHandlerAndLegacyWrapper() throws Exception {
        File base = new File(TimeoutTest.class.getResource("/timeout").toURI());
        // TESTED_JAVA_HOME has no bin/jstack etc.: those tools leave only their error text
        Harness.write(dir, "t.ini", "TESTBASE=" + base + "\nTESTLIST=" + base + "/testlist\nTIMEOUT=1\n"
                + "TEST_CONCURRENCY=3\nTESTED_JAVA_HOME=" + dir + "\nexport TESTED_JAVA_HOME\n"
                + "TONGA_DUMP_CORE=true\nON_TIMEOUT=env\n");
        Process handler = Harness.start(dir, "Tonga", "-workdir", dir + "/h", "-inifile", dir + "/t.ini");
        Process legacy = Harness.start(dir, "Tonga", "-workdir", dir + "/l", "-inifile", dir + "/t.ini",
                "-useLegacyWrapper");
        String[] outs = { finish(handler), finish(legacy) };
        String runDir = System.getProperty("user.name") + "." + System.getProperty("os.name").replace(' ', '_')
                + "." + System.getProperty("os.arch").replace(' ', '_');
        for (int i = 0; i < 2; i++) {
            String out = outs[i];
            assertTrue(out.contains("suite/Hang FAIL(TIMEOUT)"), out);
            assertTrue(out.contains("suite/HangPass PASS(TIMEOUT)"), out);
            assertTrue(out.contains("suite/Busy PASS"), out); // only the timed-out test's tree was killed
            assertTrue(out.contains("suite/Ok PASS"), out);
            File hang = new File(dir, (i == 0 ? "h/" : "l/") + runDir + "/Hang");
            assertTrue(Harness.read(new File(hang, "Hang.log")).contains("Test level exit status: " + ExecStatmentBase.EXEC_TIMEOUT));
            String[] pids = Harness.read(new File(hang, "pids")).trim().split(" ");
            for (String pid : pids) {
                assertFalse(ProcessHandle.of(Long.parseLong(pid)).map(ProcessHandle::isAlive).orElse(false), pid);
            }
            // a test that ended in time is not touched
            for (String name : new File(hang, "../Ok").list()) {
                assertFalse(name.matches("info\\..*|ps.log|core\\..*|on_timeout.log"), name);
            }
            if (i == 0) {
                // DefaultTimeoutHandler for each process of the tree, and a core through the process handler
                for (String pid : pids) {
                    assertTrue(Harness.read(new File(hang, "info." + pid)).contains("pid: " + pid));
                    assertTrue(new File(hang, "core." + pid).length() > 0, pid);
                    assertTrue(Harness.read(new File(hang, pid + ".jstack")).contains(dir + "/bin/jstack"));
                }
                assertTrue(Harness.read(new File(hang, "ps.log")).contains("sleep 300"));
                assertFalse(new File(hang, "on_timeout.log").exists());
            } else {
                // Killer: the ON_TIMEOUT hook sees the tree's pids
                String hook = Harness.read(new File(hang, "on_timeout.log"));
                assertTrue(hook.contains("ON_TIMEOUT_PIDS= " + pids[1] + " " + pids[0]), hook);
                assertFalse(new File(hang, "info." + pids[0]).exists());
            }
        }
    }

    private static String finish(Process p) throws Exception {
        if (!p.waitFor(150, TimeUnit.SECONDS)) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
