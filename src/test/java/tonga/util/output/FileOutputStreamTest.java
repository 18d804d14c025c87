package tonga.util.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileOutputStreamTest {

    @Test
    void readersWritingTheLogAtOnceGiveEachLineOnePrefix(@TempDir Path dir) throws Exception {
        File file = dir.resolve("Exit3.log").toFile();
        FileOutputStream log = new FileOutputStream(file, 0xff, false);
        // the error reader ends with an empty handoff while the output reader writes its lines
        Thread errorReader = new Thread(() -> {
            try {
                for (int i = 0; i < 20000; i++) {
                    log.writeString("", "T");
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        errorReader.start();
        for (int i = 0; i < 20000; i++) {
            log.writeString("line\n", "T");
        }
        errorReader.join();
        log.writeString("line\n", "T");
        log.close();
        String text = Files.readString(file.toPath());
        assertEquals("", text.replace("[T] line\n", ""));
    }
}
