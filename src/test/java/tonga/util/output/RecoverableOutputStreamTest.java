package tonga.util.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RecoverableOutputStreamTest {

    @Test
    void writeSurvivesBrokenFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("Tonga.log.out").toFile();
        Files.writeString(file.toPath(), "old\n");
        UnbreakableFileOutputStream ufos = new UnbreakableFileOutputStream(file, true);
        RecoverableOutputStream ros = new RecoverableOutputStream(ufos);
        ros.write("abc".getBytes(), 0, 3);

        // break the file under the stream: the next write fails, the file is reverted and the write repeated
        Field stream = UnbreakableFileOutputStream.class.getDeclaredField("stream");
        stream.setAccessible(true);
        ((OutputStream) stream.get(ufos)).close();
        ros.write("def".getBytes(), 0, 3);
        ros.write('\n');
        ros.close();

        assertEquals("old\nabcdef\n", Files.readString(file.toPath()));
    }
}
