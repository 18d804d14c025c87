package tonga.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LibCommandsTest {

    interface Module {
        Object call(PrintWriter out, PrintWriter err, String[] args);
    }

    /** Runs a module method as the harness does; returns {status, out, err}. */
    private static Object[] run(Module m, String... args) {
        StringWriter out = new StringWriter();
        StringWriter err = new StringWriter();
        PrintWriter o = new PrintWriter(out);
        PrintWriter e = new PrintWriter(err);
        Object res = m.call(o, e, args);
        o.flush();
        e.flush();
        return new Object[] {((Number) res).intValue(), out.toString().replace("\r\n", "\n"), err.toString()};
    }

    private static String sedOut(Path f, String... args) {
        String[] all = new String[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = f.toString();
        Object[] r = run(sed::sed, all);
        assertEquals(0, r[0], String.join(" ", args));
        return (String) r[1];
    }

    @Test
    void commandsThroughLibNtAndModuleMethods(@TempDir Path dir) throws Exception {
        // lib.nt: every published alias resolves to a static method taking (out, err, <params>).
        List<String> aliases = new ArrayList<>();
        Pattern p = Pattern.compile("static (\\S+) (\\S+)::(\\w+)\\(java\\.lang\\.String\\[\\]\\)");
        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                getClass().getClassLoader().getResourceAsStream("tonga/lib/lib.nt")))) {
            for (String line; (line = br.readLine()) != null;) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                Matcher m = p.matcher(line);
                assertTrue(m.matches(), line);
                Method meth = Class.forName(m.group(2)).getMethod(m.group(3),
                        PrintWriter.class, PrintWriter.class, String[].class);
                assertTrue(Modifier.isStatic(meth.getModifiers()), line);
                aliases.add(m.group(1));
            }
        }
        assertEquals(List.of("cat", "cp", "mv", "rm", "expr", "sed", "test", "diff"), aliases);

        Path a = dir.resolve("a.txt");
        Files.writeString(a, "one\ntwo\n");
        Path sub = Files.createDirectories(dir.resolve("src/sub"));
        Files.writeString(sub.resolve("x.class"), "x");
        String copy = dir.resolve("a.tmp").toString();
        String missing = dir.resolve("missing").toString();

        // the lines the level controls generate: cp out out.tmp; diff golden out.tmp
        assertEquals(0, run(cp::cp, a.toString(), copy)[0]);
        assertEquals(0, run(diff::diff, a.toString(), copy)[0]);
        // cp -r (jtreg copy) and rm -f (jtreg clean)
        String dest = dir.resolve("work").toString();
        assertEquals(0, run(cp::cp, "-r", dir.resolve("src").toString(), dest)[0]);
        assertTrue(Files.exists(dir.resolve("work/sub/x.class")));
        assertEquals(0, run(rm::rm, "-f", dest + "/sub/x.class", missing)[0]);
        assertFalse(Files.exists(dir.resolve("work/sub/x.class")));
        assertEquals(0, run(mv::mv, copy, dest)[0]);
        assertTrue(Files.exists(dir.resolve("work/a.tmp")) && !Files.exists(Path.of(copy)));

        Object[] r = run(cat::cat, a.toString());
        assertEquals(0, r[0]);
        assertEquals("one\ntwo\n", r[1]);
        assertEquals("two\n", run(sed::sed, "-n", "2p", a.toString())[1]);
        r = run(expr::expr, "2", "+", "3", "*", "4");
        assertEquals(0, r[0]);
        assertEquals("14\n", r[1]);
        assertEquals("", r[2]);

        // wrong use: missing files
        r = run(cat::cat, a.toString(), missing);
        assertEquals(1, r[0]);
        assertEquals("one\ntwo\n", r[1]);
        assertTrue(((String) r[2]).contains("missing"));
        assertEquals(1, run(rm::rm, missing)[0]);
        assertEquals(1, run(cp::cp, missing, copy)[0]);
        assertEquals(1, run(sed::sed, "p", missing)[0]);
        assertEquals(2, run(diff::diff, a.toString(), missing)[0]);
        assertEquals(1, run(rm::rm, dest)[0]); // a directory needs -r
        assertEquals(0, run(rm::rm, "-r", dest)[0]);
        assertFalse(Files.exists(Path.of(dest)));
    }

    @Test
    void badInputGivesStatusAndWholeOutput(@TempDir Path dir) throws Exception {
        // expr: a zero divisor, a trailing operator or a non-number after "|" is an invalid
        // expression: status 2, no value
        for (String[] args : new String[][] {{"7", "/", "0"}, {"7", "%", "0"}, {"1", "+"}, {"3", "|", "x"}}) {
            Object[] r = run(expr::expr, args);
            assertEquals(2, r[0], String.join(" ", args));
            assertEquals("", r[1], String.join(" ", args));
        }
        // rm with no arguments prints its usage
        Object[] r = run(rm::rm);
        assertEquals(1, r[0]);
        assertTrue(((String) r[1]).startsWith("rm: "));
        // cat: a character whose bytes straddle the 1024-byte read boundary stays whole
        java.nio.charset.Charset cs = java.nio.charset.Charset.defaultCharset();
        byte[] bytes = ("a".repeat(1023) + "\u00e9\n").getBytes(cs);
        Path f = Files.write(dir.resolve("u.txt"), bytes);
        assertEquals(new String(bytes, cs), run(cat::cat, f.toString())[1]);
    }

    @Test
    void sedAddressesAndSubstitution(@TempDir Path dir) throws Exception {
        Path f = dir.resolve("f");
        Files.writeString(f, "one\ntwo\nthree\nfour\nfive\n");
        assertEquals("two\n", sedOut(f, "-n", "2p"));
        assertEquals("five\n", sedOut(f, "-n", "$p"));
        assertEquals("two\nthree\n", sedOut(f, "-n", "/^t/p"));
        assertEquals("two\nthree\nfour\n", sedOut(f, "-n", "2,4p"));
        assertEquals("two\nthree\nfour\n", sedOut(f, "-n", "/two/,/four/p"));
        assertEquals("one\nfive\n", sedOut(f, "-n", "2,4!p"));
        assertEquals("one\nfour\nfive\n", sedOut(f, "-n", "/^t/!p"));
        assertEquals("one\nthree\nfour\nfive\n", sedOut(f, "2d"));
        assertEquals("one\ntwo\n", sedOut(f, "-e", "3,$d"));
        // a b without a label goes to the end of the script, also when the script has a label
        assertEquals("onE\ntwo\nthree\nfour\nfivE\n", sedOut(f, "-e", "/t/b", "-e", "s/e/E/", "-e", ":x"));

        Path g = dir.resolve("g");
        Files.writeString(g, "aXbXc\na.b\n");
        assertEquals("a-bXc\na.b\n", sedOut(g, "s/X/-/"));
        assertEquals("aXb-c\na.b\n", sedOut(g, "s/X/-/2"));
        assertEquals("a-b-c\na.b\n", sedOut(g, "s/X/-/g"));
        assertEquals("a-bXc\n", sedOut(g, "-n", "s/X/-/p"));
        // an escape in the expression stays an escape; an escaped delimiter is literal
        assertEquals("aXbXc\n_\n", sedOut(g, "s/a\\.b/_/"));
        assertEquals("aXbXc\na/b\n", sedOut(g, "s/\\./\\//"));
    }

    @Test
    void testOperatorsAndPrecedence(@TempDir Path dir) throws Exception {
        String f = Files.writeString(dir.resolve("f"), "x").toString();
        String empty = Files.writeString(dir.resolve("empty"), "").toString();
        String d = dir.toString();
        String[][] yes = {
            {"a", "=", "a"}, {"a", "!=", "b"}, {"-z", ""}, {"-n", "x"}, {"abc"},
            {"3", "-lt", "10"}, {"10", "-gt", "3"}, {"3", "-eq", "03"}, {"3", "-ge", "3"},
            {"-f", f}, {"-d", d}, {"-s", f}, {"-r", f}, {"!", "a", "=", "b"},
            // -a binds tighter than -o; ! only takes the next primary
            {"a", "=", "a", "-o", "a", "=", "b", "-a", "b", "=", "c"},
            {"!", "-f", f, "-o", "-d", d},
            {"!", "(", "a", "=", "b", ")"}};
        String[][] no = {
            {}, {""}, {"a", "=", "b"}, {"-n", ""}, {"2", "-le", "1"}, {"x", "-eq", "1"},
            {"-f", d + "/missing"}, {"-d", f}, {"-s", empty}, {"!", "-f", f},
            {"a", "=", "a", "-a", "b", "=", "c"},
            {"(", "a", "=", "a", "-o", "a", "=", "b", ")", "-a", "b", "=", "c"}};
        for (String[] args : yes) {
            assertEquals(0, run(test::test, args)[0], String.join(" ", args));
        }
        for (String[] args : no) {
            assertEquals(1, run(test::test, args)[0], String.join(" ", args));
        }
    }

    @Test
    void diffResultCodesAndFormat(@TempDir Path dir) throws Exception {
        Path a = dir.resolve("a");
        Path b = dir.resolve("b");
        Files.writeString(a, "a\nb\nc\nd\ne\n");
        Files.writeString(b, "x\na\nB\nc\ne\n");
        Object[] r = run(diff::diff, a.toString(), a.toString());
        assertEquals(0, r[0]);
        assertEquals("", r[1]);
        r = run(diff::diff, a.toString(), b.toString());
        assertEquals(1, r[0]);
        assertEquals("0a1\n> x\n2c3\n< b\n---\n> B\n4d4\n< d\n", r[1]);
        r = run(diff::diff, a.toString());
        assertEquals(2, r[0]);
        assertFalse(((String) r[2]).isEmpty());
    }

    @Test
    void sedScriptsEndAndKeepTheirText(@TempDir Path dir) throws Exception {
        Path f = Files.writeString(dir.resolve("f"), "a\nb\nc\n");
        // the hold space keeps its text across lines, and H adds a line separator
        assertEquals("a\nb\na\n", sedOut(f, "-e", "1h", "-e", "3g"));
        assertEquals("\na\nb\nc\n", sedOut(f, "-e", "H", "-e", "$!d", "-e", "x"));
        // a d inside a block deletes the line; = inside a block counts the input lines
        assertEquals("a\nc\n", sedOut(f, "-e", "2{", "-e", "d", "-e", "}"));
        assertEquals("2\nb\n", sedOut(f, "-n", "-e", "/b/{", "-e", "=", "-e", "p", "-e", "}"));
        // an -e after the input file is still script; no script is an error status
        Object[] r = run(sed::sed, "-e", "1d", f.toString(), "-e", "3d");
        assertEquals(0, r[0]);
        assertEquals("b\n", r[1]);
        assertEquals(1, run(sed::sed)[0]);
        assertEquals(1, run(sed::sed, "-n")[0]);
        // a w file gets the lines of every input file, and a later run writes its own lines
        String w = dir.resolve("w").toString();
        assertEquals(0, run(sed::sed, "-n", "w " + w, f.toString(), f.toString())[0]);
        assertEquals("a\nb\nc\na\nb\nc\n", Files.readString(Path.of(w)));
        assertEquals(0, run(sed::sed, "-n", "/b/w " + w, f.toString())[0]);
        assertEquals("b\n", Files.readString(Path.of(w)));
        // these used to run forever: D without a line separator (as in the usual join-and-delete
        // script, whose kept rest is not printed twice), a comment after a command, and
        // a g substitution whose expression matches empty text
        org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(java.time.Duration.ofSeconds(30), () -> {
            assertEquals("", sedOut(f, "D"));
            assertEquals("a\nb\nc\n", sedOut(f, "$!N;P;D"));
            assertEquals("a\na\nb\nb\nc\nc\n", sedOut(f, "p # print"));
            assertEquals("-a-\n-b-\n-c-\n", sedOut(f, "s/x*/-/g"));
        });
    }
}
