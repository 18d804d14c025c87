package tonga.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;
import tonga.external.appsync.ApplicationSync;

/**
 * Applications and thread sync through Tonga on the test base src/test/resources/apps: AppSync deploys SyncApp in
 * sync and interactive mode; TSync hands objects between threads through both ThreadsSync classes.
 */
class AppsTest {

    @TempDir
    static File dir;
    static String console;
    static File run;

    @BeforeAll
    static void runTonga() throws Exception {
        File base = new File(AppsTest.class.getResource("/apps/testlist").toURI()).getParentFile();
        String bin = System.getProperty("java.home") + "/bin/";
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + base + "\nTESTLIST=" + base + "/testlist\n"
                + "TONGA_EXECUTE=true\nJAVA=" + bin + "java\nJAVAC=" + bin + "javac\nCLASSPATH=.:"
                + new File(ApplicationSync.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                + "\nexport CLASSPATH\n");
        Process p = Harness.start(dir, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini");
        if (!p.waitFor(100, TimeUnit.SECONDS)) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly().waitFor();
        }
        console = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        run = new File(dir, "w").listFiles(f -> !f.getName().equals("tonga.output"))[0];
    }

    @Test
    void applicationsDrivenByScript() throws Exception {
        assertTrue(console.contains("TEST 1/2 1/2 appsync/AppSync PASS"), console);
        String out = Harness.read(new File(run, "AppSync/AppSync.out"));
        assertTrue(out.contains("sync status 0\nVAR=app-value\n"), out);
        // interactive: the text since the last match up to this one, one line per posted line
        assertTrue(out.contains("\nline:a\tb\nline:zinteractive status 0\n"), out);
        assertTrue(out.contains("timeout status 102\nunknown status 104\nno-event status 106\n"), out);
        assertTrue(out.contains("got:quit"), out);
        // the sync markers are taken out of the log; "quit" shut ApplicationSync down: read() gave -1
        String appOut = Harness.read(new File(run, "AppSync/app/app.out"));
        assertFalse(appOut.contains("@"), appOut);
        assertTrue(appOut.endsWith("end of input\n"), appOut);
        assertEquals("@SYNC_DATA:ready@\nline:y\nline:a\tb\nline:z\n", Harness.read(new File(run, "AppSync/app2/iapp.out")));
    }

    @Test
    void postToAnApplicationThatIsNotRunning() throws Exception {
        // a post that reaches no application fails with the post status, as one without an event
        String out = Harness.read(new File(run, "AppSync/AppSync.out"));
        assertTrue(out.contains("no-event status 106\npost-unknown status 106\n"), out);
    }

    @Test
    void threadsSyncInTestedProgram() throws Exception {
        assertTrue(console.contains("TEST 2/2 2/2 appsync/TSync PASS"), console);
        assertEquals("got item1\ngot item2\ngot item3\ngot done\nexternal: Timeout reached.\nharness: Timeout reached.\n",
                Harness.read(new File(run, "TSync/TSync.eout")));
    }
}
