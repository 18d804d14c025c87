package tonga;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The entry classes' options, and the start of a run on an ini. */
class StartTest {

    @TempDir
    File dir;

    @Test
    void helpVersionAndMissingIni() throws Exception {
        Harness help = Harness.run(dir, 60, "Tonga", "-help");
        assertEquals(0, help.exit);
        assertTrue(help.output.contains("COMMAND LINE OPTIONS FOR TONGA TESTS"), help.output);

        Harness version = Harness.run(dir, 60, "DTonga", "-version");
        assertEquals(0, version.exit);
        assertTrue(version.output.contains("Version: 4.0.2"), version.output);

        Harness missing = Harness.run(dir, 60, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/none.ini");
        assertEquals(1, missing.exit);
        assertTrue(missing.output.contains("No none.ini was found"), missing.output);
    }

    @Test
    void iniStatementsRun() throws Exception {
        Harness.write(dir, "TongaSetup.ini", "A=hello\ngreet () {\n  echo greeting $1\n}\necho $A\ngreet you\n");
        Harness r = Harness.run(dir, 60, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini");
        String log = Harness.read(new File(dir, "w/tonga.output/Tonga.log.out"));
        assertEquals("hello\ngreeting you\n", log);
        // the ini names no test list, so the run stops there
        assertTrue(r.output.contains("Test list file was not found"), r.output);
    }
}
