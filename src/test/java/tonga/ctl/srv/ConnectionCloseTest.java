package tonga.ctl.srv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.net.io.NetIOControl;
import tonga.util.logger.Logger;

/** The client's end when the server closes the connection. */
class ConnectionCloseTest {

    @TempDir
    Path tmp;

    /** The server sends 666; the client answers 667 and closes; the server closes its socket and its reader ends quietly. */
    @Test
    void clientAnswersTheServersClose() throws Exception {
        ServiceSideControl.setSideMode(2);
        ServiceProvider.setClientWorkDir(tmp.toString());
        InetAddress lo = InetAddress.getLoopbackAddress();
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        Logger.initErrStream(errors);
        try (ServerSocket ss = new ServerSocket(0, 1, lo);
             Socket cs = new Socket(lo, ss.getLocalPort());
             Socket srvSock = ss.accept()) {
            ServiceProviderLocal client = new ServiceProviderLocal(new NetIOControl(cs), new Hashtable());
            CountDownLatch closing = new CountDownLatch(1);
            client.getNetControl().addNetCtlPkgReceiver(o -> { if (o.operationCode == 666) closing.countDown(); });
            client.startNetCtlThread();
            ServiceProviderRemote server = new ServiceProviderRemote(new NetIOControl(srvSock));
            server.startNetCtlThread();
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                assertTrue(server.compareProviderParam(new Hashtable(), null, 0));
                server.closeService();
                assertTrue(closing.await(10, TimeUnit.SECONDS));
                // as the client's flow does once the server's close has woken it
                client.closeService();
                server.netCtlThread.join(10000);
                client.netCtlThread.join(10000);
            });
            assertFalse(server.netCtlThread.isAlive());
            assertFalse(client.netCtlThread.isAlive());
            assertTrue(srvSock.isClosed());
            assertEquals("", errors.toString());
        } finally {
            Logger.switchToStandardStreams();
        }
    }
}
