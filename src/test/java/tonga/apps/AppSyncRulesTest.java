package tonga.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import tonga.external.appsync.ApplicationSync;
import tonga.external.appsync.SyncInputStream;
import tonga.util.appctl.AppControl;
import tonga.util.appctl.AppWaitStatTimeOutException;
import tonga.util.appctl.NoSuchAppException;
import tonga.util.appctl.inter.AppInterLocal;
import tonga.util.appctl.sync.AppSyncLocal;

/** The rules of applications: matching in sync and interactive mode, wait time-outs, post -e escapes. */
class AppSyncRulesTest {

    @Test
    void syncMatchesWholeEventsInteractiveFindsInOutput() throws Exception {
        AppSyncLocal sync = new AppSyncLocal("rules-sync");
        AppInterLocal inter = new AppInterLocal("rules-inter");
        sync.writeString("x@SYNC_DATA:ev1@y\n");
        inter.writeString("x@SYNC_DATA:ev1@y\n");
        // sync: the payload must match whole; a stored event answers with the pattern itself
        assertEquals("ev.", AppControl.checkForStatusOrWait("rules-sync", "ev.", 5));
        assertThrows(AppWaitStatTimeOutException.class, () -> AppControl.checkForStatusOrWait("rules-sync", "v1", 1));
        // interactive: found anywhere in the raw output, the text up to the match comes back
        assertEquals("x@SYNC_DATA:ev1", AppControl.checkForStatusOrWait("rules-inter", "v1", 5));
        assertEquals("@y", AppControl.checkForStatusOrWait("rules-inter", "y", 5));
    }

    @Test
    void waitTimeOutsAndUnknownApplications() throws Exception {
        new AppSyncLocal("rules-timeout");
        int saved = AppControl.STATUS_WAIT_TIMEOUT;
        AppControl.setGlobalTimeout("1");
        try {
            assertThrows(AppWaitStatTimeOutException.class, () -> AppControl.checkForStatusOrWait("rules-timeout", "never"));
        } finally {
            AppControl.STATUS_WAIT_TIMEOUT = saved;
        }
        assertThrows(AppWaitStatTimeOutException.class, () -> AppControl.checkForStatusOrWait("rules-none", "registration", 1));
        assertThrows(NoSuchAppException.class, () -> AppControl.checkForStatusOrWait("rules-none", "x", 1));
        assertThrows(NoSuchAppException.class, () -> AppControl.postEventToApplication("rules-none", "x"));
    }

    @Test
    void postEscapesAndLineEnds() throws Exception {
        assertEquals("\n\t\r\f\u000b\u0007\bq", AppControl.parseString("\\n\\t\\r\\f\\v\\a\\b\\q"));
        AppSyncLocal sync = new AppSyncLocal("rules-post-sync");
        AppInterLocal inter = new AppInterLocal("rules-post-inter");
        StringWriter toSync = new StringWriter();
        StringWriter toInter = new StringWriter();
        sync.setStream(toSync);
        inter.setStream(toInter);
        AppControl.postEventToApplication("rules-post-sync", "a\\tb", true);
        AppControl.postEventToApplication("rules-post-sync", "c\\td");
        assertEquals("@SYNC_DATA:a\tb@@SYNC_DATA:c\\td@", toSync.toString());
        // interactive: -e text is sent as it is, without -e a line end is added
        AppControl.postEventToApplication("rules-post-inter", "a\\tb", true);
        AppControl.postEventToApplication("rules-post-inter", "c");
        assertEquals("a\tbc\n", toInter.toString());
    }

    @Test
    void applicationSyncSplitsMarkersFromInput() throws Exception {
        PipedOutputStream harness = new PipedOutputStream();
        LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        ApplicationSync as = ApplicationSync.initApplicationSync(events::add, new PipedInputStream(harness));
        as.start();
        // a marker split over reads (10 chars a read), text around it, then a short last line
        harness.write("first line\n@SYNC_DA".getBytes());
        harness.flush();
        Thread.sleep(300);
        harness.write("TA:go@ab@SYNC\n".getBytes());
        harness.flush();
        assertEquals("go", events.poll(10, TimeUnit.SECONDS));
        Reader in = as.getStdInputReader();
        String got = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            char[] text = new char[19];
            for (int i = 0; i < text.length; i++)
                text[i] = (char) in.read();
            return new String(text);
        });
        assertEquals("first line\nab@SYNC\n", got);
        as.shutDown();
        assertEquals(-1, in.read());
    }

    @Test
    void markerSplitAfterShortRestAndStoredEventAnswersOneWait() throws Exception {
        AppSyncLocal sync = new AppSyncLocal("rules-split");
        // after the first marker only "xab@SYNC" is left; the second marker ends in the next write
        sync.writeString("x@SYNC_DATA:e1@ab@SYNC");
        sync.writeString("_DATA:go@\n");
        assertEquals("e1", AppControl.checkForStatusOrWait("rules-split", "e1", 5));
        // the stored event was used up by the first wait
        assertThrows(AppWaitStatTimeOutException.class, () -> AppControl.checkForStatusOrWait("rules-split", "e1", 1));
        assertEquals("go", AppControl.checkForStatusOrWait("rules-split", "go", 5));
    }

    @Test
    void closeEndsAReadThatWaitsForFirstInput() throws Exception {
        SyncInputStream in = new SyncInputStream(new ByteArrayInputStream(new byte[0]));
        CompletableFuture<Integer> read = CompletableFuture.supplyAsync(in::read);
        Thread.sleep(300);
        in.close();
        assertEquals(-1, read.get(10, TimeUnit.SECONDS));
    }

    @Test
    void syncReadsTakeWhatTheReaderBufferedFromTheStream() throws Exception {
        SyncInputStream in = new SyncInputStream(new ByteArrayInputStream("abcd".getBytes()));
        // the first read takes the whole stream into the reader; the stream is empty after it
        String got = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            char[] two = new char[2];
            char[] one = new char[1];
            int first = in.syncRead();
            int n = in.syncRead(two);
            in.syncRead(one, 0, 1);
            return (char) first + new String(two, 0, n) + one[0];
        });
        assertEquals("abcd", got);
    }
}
