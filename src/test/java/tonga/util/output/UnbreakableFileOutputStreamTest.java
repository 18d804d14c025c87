package tonga.util.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnbreakableFileOutputStreamTest {

    @Test
    void revertOfRewrittenFileKeepsTheFlushedBytes(@TempDir Path dir) throws Exception {
        File file = dir.resolve("testlist.error").toFile();
        Files.writeString(file.toPath(), "old content\n");
        UnbreakableFileOutputStream ufos = new UnbreakableFileOutputStream(file);
        ufos.write("abc".getBytes());
        ufos.flush();
        ufos.write("def".getBytes());

        // break the stream: the write fails and the file is cut back to the flushed bytes
        Field stream = UnbreakableFileOutputStream.class.getDeclaredField("stream");
        stream.setAccessible(true);
        ((OutputStream) stream.get(ufos)).close();
        assertThrows(IOException.class, () -> ufos.write('x'));
        assertEquals("abc", Files.readString(file.toPath()));

        ufos.write("ghi".getBytes());
        ufos.close();
        assertEquals("abcghi", Files.readString(file.toPath()));
    }
}
