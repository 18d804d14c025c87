package tonga.util.misc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArrayFileOpsTest {

    @Test
    void arrayInsertCutAndPaths() {
        String[] a = {"f", "a", "b"};
        // function call: words plus arguments appended at the end, then the name cut off
        String[] params = ArrayOps.cut(ArrayOps.add(a, new String[] {"c"}, a.length), 0, 1);
        assertArrayEquals(new String[] {"a", "b", "c"}, params);
        assertArrayEquals(new String[] {"f", "x", "a", "b"}, ArrayOps.add(a, "x", 1));
        assertArrayEquals(new String[] {"f", "a", "b", "y"}, ArrayOps.add(a, new String[] {"y"}));
        assertArrayEquals(new String[] {"f"}, ArrayOps.cut(a, 1, 2));
        // TESTBASE list with the root appended: empty entries dropped
        assertArrayEquals(new String[] {"/t1", "/t2", "/"}, ArrayOps.pathStr2Array("/t1::/t2:" + ":" + "/"));
        // an unset variable reads as ""
        assertEquals("", ArrayOps.arrToStr(null));
        assertEquals("a b", ArrayOps.arrToStr(new Object[] {"a", "b"}));
    }

    @Test
    void prepareWorkDirCopiesTestFilesIntoUniqueDir(@TempDir Path dir) throws Exception {
        Path test = Files.createDirectories(dir.resolve("base/suite/T"));
        Files.writeString(test.resolve("T.cfg"), "TONGA_EXECUTE=cat\n");
        Files.writeString(test.resolve("T.pass"), "hello\n");
        Files.createDirectories(test.resolve("app"));
        Files.writeString(test.resolve("app/app.cfg"), "x=1\n");
        String work = dir.resolve("work").toString();

        String wd = FileOps.prepareWorkDir(test.toString(), work, "T", "T", "", true, true);
        assertEquals("T", wd);
        assertEquals("hello\n", Files.readString(dir.resolve("work/T/T.pass")));
        assertTrue(Files.exists(dir.resolve("work/T/T.cfg")));
        assertTrue(Files.exists(dir.resolve("work/T/app/app.cfg")));

        // the same name again (another suite's T): a new directory, returned relative
        String wd2 = FileOps.prepareWorkDir(test.toString(), work, "T", "T", "", true, true);
        assertEquals("T_1", wd2);
        assertTrue(Files.exists(dir.resolve("work/T_1/T.pass")));

        // a test given as T.cfg beside others: the files named after the level are copied
        Files.writeString(dir.resolve("base/suite/U.cfg"), "y=2\n");
        Files.writeString(dir.resolve("base/suite/Other.cfg"), "z=3\n");
        String wd3 = FileOps.prepareWorkDir(dir.resolve("base/suite/U").toString(), work, "U", "U", "ISO-8859-1", true);
        assertEquals("y=2\n", Files.readString(dir.resolve("work/" + wd3 + "/U.cfg")));
        assertFalse(Files.exists(dir.resolve("work/" + wd3 + "/Other.cfg")));

        assertTrue(FileOps.deleteDir(work));
        assertFalse(Files.exists(dir.resolve("work")));
    }
}
