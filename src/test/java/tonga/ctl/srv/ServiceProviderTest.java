package tonga.ctl.srv;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tonga.net.conn.ConnectionControlUnit;
import tonga.net.io.NetIOControl;
import tonga.net.io.interfaces.ObjectReceiver;
import tonga.util.appctl.AppControlObj;
import tonga.util.env.EnvObject;

class ServiceProviderTest {

    @TempDir
    Path tmp;

    private static Hashtable req(String name, String... values) {
        Hashtable ht = new Hashtable();
        ht.put(name, values);
        return ht;
    }

    private Hashtable iniTable() {
        Hashtable ini = new Hashtable();
        ini.put("ARCH", new EnvObject(new String[]{"linux"}));
        return ini;
    }

    @Test
    void providerMatchesRequestedParameters() throws Exception {
        ServiceProvider.setClientWorkDir(tmp.toString());
        ServiceProviderLocal sp = new ServiceProviderLocal(null, iniTable());
        assertTrue(sp.getType());
        assertTrue(sp.compareProviderParam(new Hashtable(), null, -1));
        assertTrue(sp.compareProviderParam(req("provider.type", "local"), null, 0));
        assertFalse(sp.compareProviderParam(req("provider.type", "remote"), null, 0));
        assertTrue(sp.compareProviderParam(req("provider.type", "remote", "local"), null, 0));
        assertTrue(sp.compareProviderParam(req("ARCH", "linux"), null, 0));
        assertFalse(sp.compareProviderParam(req("ARCH", "sparc"), null, 0));
        assertFalse(sp.compareProviderParam(req("no.such.param", "x"), null, 0));
        Hashtable both = req("ARCH", "linux");
        both.put("client.work.dir", new String[]{"/elsewhere"});
        assertFalse(sp.compareProviderParam(both, null, 0));
        assertEquals(tmp.toString(), sp.getChannelProperty("client.work.dir"));
    }

    /** A server-side remote provider and a client-side local provider on one loopback socket. */
    @Test
    void channelOpenAndCloseReachTheClient() throws Exception {
        ServiceSideControl.setSideMode(2);
        ServiceProvider.setClientWorkDir(tmp.toString());
        InetAddress lo = InetAddress.getLoopbackAddress();
        try (ServerSocket ss = new ServerSocket(0, 1, lo);
             Socket cs = new Socket(lo, ss.getLocalPort());
             Socket srvSock = ss.accept()) {
            ServiceProviderLocal client = new ServiceProviderLocal(new NetIOControl(cs), iniTable());
            Vector<String> events = new Vector<>();
            Vector<Object> received = new Vector<>();
            client.addChannelListener((sp, ch, op) -> {
                events.add(op + ":" + ch);
                if (op == 41)
                    sp.addObjectReceiver(new ObjectReceiver() {
                        public boolean checkObject(Object o) { received.add(o); return false; }
                        public void checkNetCtlOperation(int code) { }
                    }, ch);
            });
            client.startNetCtlThread();
            ServiceProviderRemote server = new ServiceProviderRemote(new NetIOControl(srvSock));
            server.startNetCtlThread();

            long ch = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
                // the client's answer (52) to the parameter request (51) has been handled
                while (server.getChannelProperty("network.name") == null)
                    Thread.sleep(20);
                synchronized (server) { }
                Hashtable wanted = req("provider.type", "remote");
                wanted.put("ARCH", new String[]{"linux"});
                assertTrue(server.compareProviderParam(wanted, null, 0));
                assertFalse(server.compareProviderParam(req("provider.type", "local"), null, 0));
                assertEquals(File.pathSeparator, server.getChannelProperty("path.separator"));

                long id = server.getNewServiceChannel();
                server.writeObject(new AppControlObj(AppControlObj.INIT_SESSION_SYNC, id));
                // returns once the client has closed its side and answered
                server.closeChannel(id, true);
                return id;
            });
            assertEquals(List.of("41:" + ch, "42:" + ch), events);
            assertEquals(1, received.size());
            assertEquals(ch, ((AppControlObj) received.get(0)).getChannelId());
            assertEquals(0, client.getWorkLoad());
            assertEquals(0, server.getWorkLoad());
            server.closeService();
        }
    }

    @Test
    void connectionUnitConnectsClientToListeningServer() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        ConnectionControlUnit ccu = ConnectionControlUnit.getConnectionControlUnit();
        Vector<Socket> sockets = new Vector<>();
        ccu.addNewConnectionListener(sockets::add);
        ccu.makePassiveConnection(port);
        try {
            ccu.makeActiveConnection("localhost", port, 10000);
            long end = System.currentTimeMillis() + 10000;
            while (sockets.size() < 2 && System.currentTimeMillis() < end)
                Thread.sleep(20);
            assertEquals(2, sockets.size());
            Socket accepted = sockets.stream().filter(s -> s.getLocalPort() == port).findFirst().get();
            Socket connected = sockets.stream().filter(s -> s.getPort() == port).findFirst().get();
            connected.getOutputStream().write(42);
            assertEquals(42, accepted.getInputStream().read());
        } finally {
            ccu.stopConnectionMaker();
            for (Socket s : sockets)
                s.close();
        }
    }
}
