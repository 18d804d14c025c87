package tonga.util.parser.lcomponent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;
import tonga.util.env.EnvTable;
import tonga.util.env.EnvTableSvr;
import tonga.util.output.interfaces.OutputStreamDataSeparator;
import tonga.util.output.thread.StreamConnectionThread;

/** The exec statements' timeout rules, with the timeout field (ms) set directly. */
class ExecTimeoutTest {

    @TempDir
    File dir;

    private int exec(ExecStatment es, EnvTable env, long ms, String script) throws Exception {
        Constructor<StreamConnectionThread> c =
                StreamConnectionThread.class.getDeclaredConstructor(OutputStreamDataSeparator.class);
        c.setAccessible(true);
        OutputStreamDataSeparator sink = new OutputStreamDataSeparator() {
            public void setNextSeparator(OutputStreamDataSeparator s) {}
            public void writeBytes(char[] b, int from, int n) {}
            public void writeString(String s) {}
            public void setStream(Writer w) {}
            public void close() {}
        };
        es.outThread = c.newInstance(sink);
        es.errThread = c.newInstance(sink);
        es.timeout = ms;
        return es.execNativModule(env, new String[] { "bash", "-c", script }, null, dir,
                new String[] { "PATH=" + System.getenv("PATH") });
    }

    @Test
    void timeoutYields151AndKillsOnlyTheOwnTree() throws Exception {
        EnvTable env = new EnvTableSvr(null, null);
        env.setEnv("os.type", "unix");
        env.setEnv("test.work.dir", dir.getPath());
        Process sibling = new ProcessBuilder("sleep", "60").start();
        try {
            for (int legacy = 0; legacy < 2; legacy++) {
                ExecStatment es = legacy == 1 ? new ExecStatment("bash") : new EnhancedExecStatment("bash");
                assertEquals(3, exec(es, env, 5000, "exit 3"));
                es = legacy == 1 ? new ExecStatment("bash") : new EnhancedExecStatment("bash");
                // killed by a signal, still 151 in the result and in $?
                assertEquals(ExecStatment.EXEC_TIMEOUT, exec(es, env, 1000, "sleep 300 & echo $! > pid; wait"));
                assertEquals(ExecStatment.EXEC_TIMEOUT, env.getEnv("?"));
                long pid = Long.parseLong(Files.readString(new File(dir, "pid").toPath()).trim());
                for (int i = 0; i < 50 && ProcessHandle.of(pid).isPresent(); i++) {
                    Thread.sleep(100);
                }
                assertFalse(ProcessHandle.of(pid).isPresent(), "child of the timed-out command");
                assertTrue(sibling.isAlive(), "another child of this JVM");
            }
            // without TESTED_JAVA_HOME the timeout handler does not run
            assertFalse(new File(dir, "ps.log").exists());
        } finally {
            sibling.destroyForcibly();
        }
    }

    @Test
    void legacyTimeoutKillsChildNamedWithPsAndHookWithMuchStderrEnds() throws Exception {
        EnvTable env = new EnvTableSvr(null, null);
        env.setEnv("os.type", "unix");
        env.setEnv("test.work.dir", dir.getPath());
        // the hook writes 200000 bytes to stderr before its stdout ends
        Harness.write(dir, "hook.sh", "yes xxxxxxxxx | head -n 20000 >&2; echo hook done\n");
        env.setEnv("ON_TIMEOUT", "bash " + dir + "/hook.sh");
        ExecStatment es = new ExecStatment("bash");
        int[] res = { -1 };
        Thread t = new Thread(() -> {
            try {
                // a child whose command name holds the letters ps
                res[0] = exec(es, env, 1000, "ln -s \"$(command -v sleep)\" psleep; ./psleep 300 & echo $! > pid; wait");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        t.join(30000);
        assertFalse(t.isAlive(), "ON_TIMEOUT hook hangs");
        assertEquals(ExecStatment.EXEC_TIMEOUT, res[0]);
        assertTrue(Harness.read(new File(dir, "on_timeout.log")).contains("hook done"));
        assertEquals(200000, new File(dir, "on_timeout.err").length());
        long pid = Long.parseLong(Files.readString(new File(dir, "pid").toPath()).trim());
        for (int i = 0; i < 50 && ProcessHandle.of(pid).isPresent(); i++) {
            Thread.sleep(100);
        }
        assertFalse(ProcessHandle.of(pid).isPresent(), "child named psleep of the timed-out command");
    }
}
