package tonga.dist;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;
import tonga.net.conn.ConnectionControlUnit;
import tonga.net.conn.MakingConnectionExeption;

/**
 * Distributed runs, also started by a host: a DTonga server whose tests deploy applications on
 * client JVMs, all on loopback.
 * Inputs: src/test/resources/dist (the test "pass" deploys on any client, on the ROLE=two client
 * and on the ROLE=one client; "fail" deploys an application that exits 3).
 */
class DistributedRunTest {

    @TempDir
    File dir;

    private final List<Process> started = new ArrayList<>();

    @BeforeEach
    void copyInputs() throws Exception {
        Path src = Paths.get(getClass().getResource("/dist/server.ini").toURI()).getParent();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path p : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(p))
                    Harness.write(dir, src.relativize(p).toString(), Files.readString(p));
        }
    }

    @AfterEach
    void destroyAll() {
        for (Process p : started) {
            p.descendants().forEach(ProcessHandle::destroyForcibly);
            p.destroyForcibly();
        }
    }

    private static String freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return String.valueOf(s.getLocalPort());
        }
    }

    private Process start(String mainClass, String... args) throws Exception {
        Process p = Harness.start(dir, mainClass, args);
        started.add(p);
        return p;
    }

    /** Waits for the process to end and returns its output. */
    private static String end(Process p) throws Exception {
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), "still running");
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private String out(String level, String app) throws Exception {
        File[] runDirs = new File(dir, "S").listFiles(f -> f.isDirectory() && !f.getName().startsWith("tonga.output"));
        assertEquals(1, runDirs.length);
        return Harness.read(new File(runDirs[0], level + "/" + app));
    }

    /** The server's results: statements ran on the chosen clients, statuses came back. */
    private void checkResults() throws Exception {
        assertEquals("s1/pass\tdtonga\n", Harness.read(new File(dir, "S/tonga.output/testlist.pass")));
        assertEquals("s1/fail\tdtonga\n", Harness.read(new File(dir, "S/tonga.output/testlist.fail")));
        assertTrue(Harness.read(new File(dir, "S/tonga.output/Summary.report")).contains("TEST PASS: 1; 50% rate"));
        assertTrue(out("pass", "a2/two.out").contains("two on client-two in " + new File(dir, "S").getCanonicalPath()));
        assertEquals("one on client-one\n", out("pass", "a3/one.out"));
        assertTrue(out("fail", "fail.log").contains("# Application: a4; exit status: 3"));
    }

    @Test
    void serverRunsApplicationsOnItsClients() throws Exception {
        String port = freePort();
        Process server = start("DTonga", "-workdir", "S", "-inifile", "server.ini", "-port", port, "-waitclient", "2|60");
        Process one = start("DTonga", "-client", "-host", "localhost", "-port", port, "-workdir", "C1", "-inifile", "client-one.ini");
        Process two = start("DTonga", "-client", "-host", "localhost", "-port", port, "-workdir", "C2", "-inifile", "client-two.ini");
        String srvOut = end(server);
        assertEquals(0, server.exitValue(), srvOut);
        assertTrue(srvOut.contains("TEST pass pass 1/2 1/2 PASS"), srvOut);
        // the clients answered the server's close (666) with 667: no reader saw a broken stream
        assertFalse(srvOut.contains("EXCEPTION"), srvOut);
        for (Process c : List.of(one, two)) {
            String o = end(c);
            assertEquals(0, c.exitValue(), o);
            assertTrue(o.contains("CLIENT ENDED"), o);
        }
        checkResults();
        assertTrue(out("pass", "a1/any.out").matches("any on client-(one|two)\n"));
    }

    @Test
    void hostStartsClientsThroughItsLauncher() throws Exception {
        String port = freePort();
        Process host = start("tonga.dist.LauncherHost", "DTonga", port);
        String o = end(host);
        assertEquals(0, host.exitValue(), o);
        // the launcher got the server's port with -client and -host
        assertTrue(o.contains("launching [DTonga, -workdir, C-client-two.ini, -inifile, client-two.ini, "), o);
        assertTrue(o.matches("(?s).*launching \\[[^]]*-port, " + port + "[],].*"), o);
        assertEquals(2, o.split("client exit 0", -1).length - 1, o);
        checkResults();
        assertEquals("any on client-one\n", out("pass", "a1/any.out"));
    }

    @Test
    void clientWhoseIniFailsEnds() throws Exception {
        Harness.write(dir, "bad.ini", "exit 3\n");
        Harness r = Harness.run(dir, 30, "DTonga", "-client", "-host", "localhost", "-port", freePort(),
                "-workdir", "C", "-inifile", "bad.ini");
        // killed at the time limit otherwise
        assertEquals(0, r.exit, r.output);
        assertTrue(r.output.contains("Ini level config exiteed with status != 0"), r.output);
    }

    @Test
    void clientWithoutServerGivesUp() throws Exception {
        String port = freePort();
        Harness r = Harness.run(dir, 60, "DTonga", "-client", "-host", "localhost", "-port", port,
                "-workdir", "C", "-inifile", "client-one.ini", "-waitforserver", "1");
        assertEquals(1, r.exit, r.output);
        assertTrue(r.output.contains("Can not connect to localhost:" + port), r.output);
        // the attempts end within the time given, not at the next 5 s retry
        PrintStream err = System.err;
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        long t = System.currentTimeMillis();
        try {
            assertThrows(MakingConnectionExeption.class,
                    () -> ConnectionControlUnit.getConnectionControlUnit().makeActiveConnection("localhost", Integer.parseInt(port), 1000));
        } finally {
            System.setErr(err);
        }
        assertTrue(System.currentTimeMillis() - t < 3000);
    }
}
