package tonga.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.Harness;

/**
 * Test-list selection: Tonga runs in a child JVM on the test base src/test/resources/select/base
 * with the test lists and selection files of src/test/resources/select/lists.
 */
class SelectionTest {

    static final File RES = new File("src/test/resources/select").getAbsoluteFile();
    static final String LISTS = RES + "/lists";

    @TempDir
    File dir;

    static String read(File f) throws Exception {
        return Harness.read(f);
    }

    /** "name STATUS" of each TEST line, sorted. */
    static TreeSet<String> results(String output) {
        TreeSet<String> res = new TreeSet<>();
        Matcher m = Pattern.compile("TEST \\d+/\\d+ \\d+/\\d+ (\\S+) (\\w+)").matcher(output);
        while (m.find()) {
            res.add(m.group(1) + " " + m.group(2));
        }
        return res;
    }

    @Test
    void selectedTestsRunAndTheListsAreWritten() throws Exception {
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + RES + "/base\nEXCLUDE_LIST=" + LISTS + "/exclude\nFAIL_LIST="
                + LISTS + "/fail\n");
        Harness r = Harness.run(dir, 60, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini",
                "-test", "all", "-testlistdir", LISTS, "-filter", "sel&!skip|mapped", "-failListFilter", "linux",
                "-addKeyWords", LISTS + "/addkw", "-remKeyWords", LISTS + "/remkw",
                "-mapfile", LISTS + "/map", "-execution", "executeonly", "-oldworkdir", dir + "/old");
        assertEquals(0, r.exit, r.output);
        File out = new File(dir, "w/tonga.output");

        // no test list: one built of the *.testlist and testlist.* files in -testlistdir
        assertEquals(new TreeSet<>(List.of(". " + LISTS + "/k.testlist", ". " + LISTS + "/testlist.m")),
                new TreeSet<>(List.of(read(new File(out, "testlist.full.tmp")).split("\n"))));
        // k/ex is excluded (by the list the exclude list includes; its k/pa line names another test
        // case), k/kw is filtered out; sm/mt is found through the suite map base/base.map
        assertEquals(new TreeSet<>(List.of("k/fu FAIL", "k/fx FAIL", "k/pa PASS", "sm/mt PASS")),
                results(read(new File(out, "Tonga.log.out"))));
        String filtered = read(new File(out, "testlist.filtered"));
        assertTrue(filtered.contains("exclude list\nk/ex\t") && filtered.contains("Test: k/kw was filtered out."),
                filtered);
        // k/fx is an expected failure on linux (FAIL_LIST with -failListFilter), k/fu is not
        assertEquals("k/fu\texecute_script\tsel\n", read(new File(out, "testlist.unexpected")));
        // keywords added to k/pa, removed from k/fx
        String tlNew = read(new File(out, "testlist.new"));
        assertTrue(tlNew.contains("k/pa execute_script sel,extra\n") && tlNew.contains("k/fx execute_script\n"), tlNew);
        // -mapfile: under -execution executeonly the classes of sm/mt come from <oldworkdir>/mapped/mt
        Path tlog;
        try (var files = Files.walk(new File(dir, "w").toPath())) {
            tlog = files.filter(p -> p.endsWith("mt/mt.tlog")).findFirst().orElseThrow();
        }
        assertTrue(Files.readString(tlog).contains("CLASSPATH=\"" + dir + "/old/mapped/mt${PS}"), tlog.toString());
    }

    @Test
    void generateTLWritesTheListAndStops() throws Exception {
        Harness.write(dir, "TongaSetup.ini", "TESTBASE=" + RES + "/base\nTONGA_EXCLUDE=" + LISTS + "/more.exclude\n");
        Harness r = Harness.run(dir, 60, "Tonga", "-workdir", dir + "/w", "-inifile", dir + "/TongaSetup.ini",
                "-test", "all", "-testlistdir", LISTS, "-filter", "sel", "-generateTL");
        assertEquals(1, r.exit, r.output);
        assertTrue(r.output.contains("TOTAL NO OF TEST IT CONTAINS : 4"), r.output);
        assertEquals("k/pa\texecute_script\tsel\nk/fx\texecute_script\tsel\nk/fu\texecute_script\tsel\n"
                + "k/kw\texecute_script\tsel,skip\n", read(new File(dir, "w/tonga.output/testlist.work")));
        assertFalse(r.output.contains("TEST 1/"), r.output);
    }
}
