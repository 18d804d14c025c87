package tonga.util.svm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExecQueueItemTest {

    private final StringWriter out = new StringWriter();

    /** The harness side: out and err writers handed to the called method. */
    private final SameVM harnessVM = new SameVM() {
        PrintWriter genSVMPrintWriter(long outputId, long requestId, long channelId, int type) {
            return new PrintWriter(type == 1 ? out : new StringWriter());
        }
    };

    private SVMExecStatus prepare(long id, String cls, String method, Object... args) {
        Vector vec = new Vector();
        for (Object a : args) vec.add(a);
        SVMExecRequest req = new SVMExecRequest(1, "", cls, method, true, vec, 0, id, id, id, 0, false, 0);
        req.generateOutputHandlers(harnessVM);
        return SameVM.proceedWithObject(req);
    }

    @Test
    void libModuleRunsInHarnessVmAndUnknownMethodFailsInPrepare(@TempDir Path dir) throws Exception {
        Path a = Files.writeString(dir.resolve("a"), "abc\n");
        Path b = Files.writeString(dir.resolve("b"), "xyz\n");

        // prepare (cmd 1) then execute (cmd 4), as a "diff a b" statement does
        assertEquals(2, prepare(11, "tonga.lib.diff", "diff", (Object) new String[] {a.toString(), b.toString()}).execResCode);
        SVMExecStatus st = SameVM.proceedWithObject(new SVMExecRequest(4, 11, false));
        assertEquals(0, st.execResCode);
        assertEquals(1, st.execRes);   // the module's return value: the statement's $?
        assertTrue(out.toString().contains("< abc"), out.toString());

        assertEquals(2, prepare(12, "tonga.lib.diff", "diff", (Object) new String[] {a.toString(), a.toString()}).execResCode);
        assertEquals(0, SameVM.proceedWithObject(new SVMExecRequest(4, 12, false)).execRes);

        SVMExecStatus bad = prepare(13, "tonga.lib.diff", "nosuch", (Object) new String[0]);
        assertEquals(3, bad.execResCode);
        assertTrue(bad.execRes.toString().contains("nosuch"), bad.execRes.toString());
    }

    @Test
    void redirectedSystemOutWritesNullsAndByteArraysToTheTestOutput() throws Exception {
        // SVMWrapper's System.out for a test under -sameVM: an SVMPrintStream over an SVMPrintWriter
        StringBuilder got = new StringBuilder();
        SVMPrintWriter w = new SVMPrintWriter(da -> {
            if (da.getItemNumber() > 0) got.append((char[]) da.getDataArray(), 0, da.getItemNumber());
            return 0;
        }, 1, 1, 1, 1);
        SVMPrintStream ps = new SVMPrintStream(w);
        ps.println((String) null);
        ps.print((Object) null);
        ps.println((Object) null);
        ps.write("bytes\n".getBytes());
        ps.printf("n=%d%n", 42);
        w.close();
        assertEquals("null\nnullnull\nbytes\nn=42\n", got.toString());
    }
}
