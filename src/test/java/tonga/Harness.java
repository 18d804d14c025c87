package tonga;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the harness in a child JVM, as its users start it, and collects what it printed.
 */
public class Harness {

    public final int exit;
    public final String output;

    private Harness(int exit, String output) {
        this.exit = exit;
        this.output = output;
    }

    /** Runs mainClass with args in dir; the child is killed after timeoutSec. */
    public static Harness run(File dir, int timeoutSec, String mainClass, String... args)
            throws IOException, InterruptedException {
        Process p = start(dir, mainClass, args);
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly().waitFor();
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Harness(p.exitValue(), out);
    }

    /** Starts mainClass with args in dir, output merged into the returned process's stdout. */
    public static Process start(File dir, String mainClass, String... args) throws IOException {
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    /** Writes text to dir/name, making parent directories. */
    public static File write(File dir, String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    public static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }
}
