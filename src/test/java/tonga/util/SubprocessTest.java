package tonga.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SubprocessTest {

    @Test
    void resultCodes() {
        Subprocess.Result r = Subprocess.call(new String[] { "bash", "-c", "echo out; echo err >&2; exit 3" }, 5000);
        assertEquals(3, r.exitcode);
        assertTrue(r.output.contains("out") && r.output.contains("err"), r.output);

        long start = System.currentTimeMillis();
        r = Subprocess.call(new String[] { "bash", "-c", "echo started; sleep 30" }, 500);
        assertEquals(-1, r.exitcode);
        assertTrue(r.output.contains("started"), r.output);
        assertTrue(System.currentTimeMillis() - start < 10000);

        assertEquals(Subprocess.Result.EXECUTION_FAILED, Subprocess.call("/no/such/command").exitcode);
    }
}
