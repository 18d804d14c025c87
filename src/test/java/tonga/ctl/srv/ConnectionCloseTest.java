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
            client.getNetControl().addNetCtlPkgReceiver(o -> { if (o.operationCode == NetIOControl.CLOSE_CONNECTION) closing.countDown(); });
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

    /** The peer dies in the middle of an object: the read fails with EOF, the reader ends and closes its socket. */
    @Test
    void readerClosesItsSocketWhenThePeerDiesMidObject() throws Exception {
        // an object whose class name, announced as 20 bytes, breaks off after 3
        ByteArrayOutputStream partial = new ByteArrayOutputStream();
        java.io.DataOutputStream d = new java.io.DataOutputStream(partial);
        d.writeInt(tonga.net.io.os.ObjectOutputStream.IS_OBJECT);
        d.writeInt(tonga.net.io.os.ObjectOutputStream.OBJ_IS_NOT_NULL);
        d.writeInt(tonga.net.io.os.ObjectOutputStream.IS_BARRAY);
        d.writeInt(20);
        d.write("ton".getBytes());
        assertThrows(java.io.EOFException.class, () -> new tonga.net.io.os.ObjectInputStream(
                new java.io.ByteArrayInputStream(partial.toByteArray()), null).readObject());

        InetAddress lo = InetAddress.getLoopbackAddress();
        Logger.initErrStream(new ByteArrayOutputStream());
        try (ServerSocket ss = new ServerSocket(0, 1, lo);
             Socket cs = new Socket(lo, ss.getLocalPort());
             Socket srvSock = ss.accept()) {
            Thread reader = new Thread(new NetIOControl(cs));
            reader.start();
            srvSock.getOutputStream().write(partial.toByteArray());
            srvSock.close();
            reader.join(10000);
            assertFalse(reader.isAlive());
            assertTrue(cs.isClosed());
        } finally {
            Logger.switchToStandardStreams();
        }
    }

    /** A client interrupted while it waits to retry a refused connection gives up at once. */
    @Test
    void interruptedConnectionAttemptEnds() throws Exception {
        int port;
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = ss.getLocalPort();
        }
        java.util.concurrent.atomic.AtomicReference<Exception> failure = new java.util.concurrent.atomic.AtomicReference<>();
        Thread client = new Thread(() -> {
            try {
                tonga.net.conn.ConnectionControlUnit.getConnectionControlUnit().makeActiveConnection("127.0.0.1", port,
                        tonga.net.conn.interfaces.ConnectionMaker.CONNECTION_EXPECTATION_TIMEOUT);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        client.setDaemon(true);
        client.start();
        Thread.sleep(500);
        client.interrupt();
        client.join(3000);
        assertFalse(client.isAlive());
        assertNotNull(failure.get());
    }
}
