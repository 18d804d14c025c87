package tonga.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;
import tonga.util.parser.lcomponent.ExecStatmentBase;

/**
 * Same VM: one Tonga run on src/test/resources/svm: svm lines in the ini, then its test list under
 * -sameVM, both in the SameVMExternal JVM on a free SVM_VM_PORT.
 */
class SvmTest {

    @TempDir
    static File dir;
    static String port;
    static Harness run;
    static File runDir;

    @BeforeAll
    static void runTestBase() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = String.valueOf(s.getLocalPort());
        }
        File ini = new File(SvmTest.class.getResource("/svm/TongaSetup.ini").toURI());
        run = Harness.run(dir, 180, "Tonga", "-workdir", dir + "/w", "-inifile", ini.getPath(),
                "-env", "SVM_VM_PORT=" + port, "-sameVM");
        runDir = new File(dir, "w/" + System.getProperty("user.name") + "." + System.getProperty("os.name") + "."
                + System.getProperty("os.arch"));
    }

    static List<ProcessHandle> externalJvms() {
        return ProcessHandle.allProcesses().filter(p -> p.info().commandLine()
                .map(c -> c.contains("tonga.util.svm.SameVMExternal " + port)).orElse(false))
                .collect(Collectors.toList());
    }

    @AfterAll
    static void killLeftovers() {
        externalJvms().forEach(ProcessHandle::destroyForcibly);
    }

    @Test
    void svmLinesRunInTheExternalJvm() throws Exception {
        String log = Harness.read(new File(dir, "w/tonga.output/Tonga.log.out"));
        // the return value is $?; SVM_JAVA_OPTS reach the JVM; svmclose ends it, so the count starts again
        assertTrue(log.startsWith("out A in tonga.util.svm.SameVMExternal " + port + " opt=on\ngreet=7\ncount=2\n"), log);
        assertTrue(log.contains("\nafter-close count=1\n"), log);
        assertEquals("err B\n", Harness.read(new File(dir, "w/tonga.output/Tonga.log.err")));
        List<ProcessHandle> left = externalJvms();
        for (int i = 0; i < 50 && !left.isEmpty(); i++) {
            Thread.sleep(100);
            left = externalJvms();
        }
        assertTrue(left.isEmpty(), "external JVM left running: " + left);
    }

    @Test
    void unknownMethodOrClassGivesSvmAbortAndTheRunGoesOn() throws Exception {
        String log = Harness.read(new File(dir, "w/tonga.output/Tonga.log.out"));
        assertTrue(log.contains("\nnosuch=" + ExecStatmentBase.SVM_ABORT + "\nnoclass=" + ExecStatmentBase.SVM_ABORT
                + "\nafter-close"), log);
    }

    @Test
    void sameVmRunsJavaTestsThroughSVMWrapper() throws Exception {
        assertEquals(0, run.exit, run.output);
        assertTrue(run.output.contains(" sv/Exit0 PASS\n"), run.output);
        // main's System.out and System.err reach the test's logs; the class has its own loader
        assertEquals("loaded by SVMCustomClassLoader\n", Harness.read(new File(runDir, "Exit0/Exit0.out")));
        assertEquals("to err\n", Harness.read(new File(runDir, "Exit0/Exit0.err")));
    }

    @Test
    void exit0And95EndATestNormallyOtherCodesFail() throws Exception {
        assertTrue(run.output.contains(" sv/Exit95 PASS\n"), run.output);
        assertTrue(run.output.contains(" sv/Exit3 FAIL\n"), run.output);
        assertTrue(Harness.read(new File(runDir, "Exit3/Exit3.tlog")).contains("# Test level exit status: 3"));
        assertEquals("exit 3\n", Harness.read(new File(runDir, "Exit3/Exit3.out")));
    }

    @Test
    void externalJvmEndsWhenItsConnectionDrops() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), "tonga.util.svm.SameVMExternal",
                    String.valueOf(s.getLocalPort())).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            try {
                s.accept().close();
                assertTrue(p.waitFor(20, TimeUnit.SECONDS), "external JVM left running after its connection dropped");
            } finally {
                p.destroyForcibly();
            }
        }
    }
}
