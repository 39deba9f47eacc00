/*
 * Robolectric tests that start ZennoRelVpnService under the shadows named in @Config, write IP
 * packets into its TUN through TunDriver and read back what the service writes. Each test sets its
 * TestHost fields first, because start() hands that host to the service before create() and
 * startCommand() run. They cover TCP relayed to a loopback ServerSocket acting as the proxy, a SYN
 * reset for a refused app, DNS answered from the host map or forwarded to a UDP socket on the DNS
 * cache port, UDP with no active network, stopping, and the error toast.
 */
package org.zennorel.vpn.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Network;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;
import org.zennorel.vpn.lib.dns.DnsCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import tunhost.ShadowOwnerConnectivityManager;
import tunhost.ShadowTunVpnService;
import tunhost.ShadowVpnServiceBuilder;
import tunhost.TunDevice;

/** ZennoRelVpnService brings up the stand-in TUN, and the worker relays what the apps send. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class,
        shadows = {ShadowVpnServiceBuilder.class, ShadowTunVpnService.class, ShadowOwnerConnectivityManager.class})
public class VpnTunnelTest {
    // App uids installed by setUp; setOwner maps an app's source port to one of them, and the
    // denied test checks that the uid arrives as its package name.
    static final int BROWSER = 10077, DENIED = 10078;
    // REMOTE is loopback, so UDP the service relays to it lands on a socket in this test; DNS is
    // the destination the DNS tests query on port 53.
    static final byte[] REMOTE = {127, 0, 0, 1};
    static final byte[] DNS = {127, 0, 0, 53};

    final TestHost host = new TestHost();
    ServiceController<ZennoRelVpnService> service;
    TunDriver tun;

    @Before
    public void setUp() {
        // Robolectric's VpnService.prepare returns this value, and null means the app needs no
        // user consent first.
        ShadowVpnService.setPrepareResult(null);
        install("org.example.browser", BROWSER);
        install("org.example.denied", DENIED);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    // Registers the package and maps the uid back to it in Robolectric's package manager, so a
    // connection owned by that uid can be named by package.
    private void install(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackagesForUid(uid, pkg);
    }

    private void start(int proxyPort) throws Exception {
        // Captured before startCommand, so TunDriver.await is given the device that was current
        // before this service opened its TUN.
        TunDevice before = TunDevice.current();
        Intent intent = new Intent().putExtra("VPNCMD", 1).putExtra("VPNPROXYPORT", proxyPort);
        service = Robolectric.buildService(ZennoRelVpnService.class, intent);
        // Both setters run on the bare instance before create() and startCommand(), so the service
        // has them when it starts.
        service.get().setProxyListener(host);
        service.get().setDnsServerList(new DnsServerList(false, new ArrayList<DnsServer>()));
        service.create().startCommand(0, 1);
        tun = TunDriver.await(before);
    }

    @Test
    public void httpGetGoesThroughTheLocalProxy() throws Exception {
        try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            start(proxy.getLocalPort());
            // Math.random() is in [0, 1), so appPort falls in 40000..49999.
            int appPort = 40000 + (int) (Math.random() * 10000);
            ShadowOwnerConnectivityManager.setOwner(appPort, BROWSER);
            int isn = 1000;
            tun.tcp(appPort, REMOTE, 80, isn, 0, 2, new byte[0]); // SYN
            try (Socket accepted = proxy.accept()) {
                // the relay connects from the app's own port, so the proxy can tell the app
                assertEquals(appPort, accepted.getPort());
                IpPacket synAck = tun.read(10000);
                // 18 is SYN (2) plus ACK (16); the ack must be isn + 1 = 1001 because a SYN takes
                // one sequence number.
                assertEquals(18, synAck.tcpFlags);
                assertEquals(isn + 1, synAck.ackNumber);
                // seq = 1001 is the app's next byte; serverSeq is the relay's initial sequence
                // plus one, the next byte the app expects.
                int seq = isn + 1, serverSeq = synAck.seqNumber + 1;
                // Flags 16, a bare ACK, ends the handshake; it carries no data, so the request
                // below still starts at seq 1001.
                tun.tcp(appPort, REMOTE, 80, seq, serverSeq, 16, new byte[0]);
                byte[] get = "GET / HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n".getBytes();
                // Flags 24 is PSH (8) plus ACK (16), carrying the 35-byte GET.
                tun.tcp(appPort, REMOTE, 80, seq, serverSeq, 24, get);

                byte[] request = new byte[get.length];
                InputStream in = accepted.getInputStream();
                // read can return fewer bytes than asked, so this loops until all 35 request bytes
                // are in.
                for (int n = 0; n < request.length; ) {
                    n += in.read(request, n, request.length - n);
                }
                assertEquals(new String(get), new String(request));
                OutputStream out = accepted.getOutputStream();
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes());
                // Closing the output half sends FIN to the relay, so a packet with FIN can end the
                // loop below.
                accepted.shutdownOutput();

                // Keyed by offset from serverSeq, so segments join in sequence order however they
                // arrive, and a resent segment overwrites its own slot.
                TreeMap<Integer, byte[]> data = new TreeMap<>();
                for (IpPacket p = tun.read(10000); p != null; p = tun.read(10000)) {
                    // A packet carries data only when its total length exceeds the offset where
                    // the payload starts.
                    if (p.totalLength > p.payloadOffset) {
                        data.put(p.seqNumber - serverSeq, TunDriver.payload(p));
                        // ACKs each data segment: seq is 1001 + 35 = 1036, and ack is the
                        // segment's seq plus its payload length, e.g. serverSeq + 43 when the
                        // whole 43-byte response comes in one segment.
                        tun.tcp(appPort, REMOTE, 80, seq + get.length, p.seqNumber + p.totalLength - p.payloadOffset, 16, new byte[0]);
                    }
                    // Bit 1 of the TCP flags is FIN.
                    if ((p.tcpFlags & 1) != 0) {
                        break;
                    }
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                for (byte[] b : data.values()) {
                    body.write(b);
                }
                assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", body.toString());
            }
        }
    }

    @Test
    public void aDeniedAppsSynIsReset() throws Exception {
        // Must be set before start(); registerConnection then returns 0 for this package and 1 for
        // any other.
        host.denied = "org.example.denied";
        start(8020);
        int appPort = 40000 + (int) (Math.random() * 10000);
        ShadowOwnerConnectivityManager.setOwner(appPort, DENIED);
        tun.tcp(appPort, REMOTE, 443, 5000, 0, 2, new byte[0]);
        IpPacket rst = tun.read(10000);
        assertEquals(20, rst.tcpFlags); // RST|ACK
        // 5001 = 5000 + 1 for the SYN.
        assertEquals(5001, rst.ackNumber);
        assertEquals(appPort, rst.dstPort);
        assertEquals("org.example.denied", host.registered.getNamespace());
    }

    @Test
    public void aNameOnTheLocalListIsAnsweredFromIt() throws Exception {
        host.hostMap.put("printer.lan", "192.0.2.40");
        start(8020);
        tun.udp(5300, DNS, 53, Message.newQuery(Record.newRecord(Name.fromString("printer.lan."), Type.A, DClass.IN)).toWire());
        IpPacket reply = tun.read(10000);
        assertNotNull(reply);
        // 17 is UDP; the reply comes from port 53 back to the query's source port.
        assertEquals(17, reply.protocol);
        assertEquals(53, reply.srcPort);
        assertEquals(5300, reply.dstPort);
        Record answer = new Message(TunDriver.payload(reply)).getSectionArray(Section.ANSWER)[0];
        assertEquals("192.0.2.40", ((ARecord) answer).getAddress().getHostAddress());
    }

    @Test
    public void anotherNameGoesToTheLocalDnsServerAndIsLearnt() throws Exception {
        try (DatagramSocket dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // A positive pdnsdPort turns isDnsCacheEnabled on and makes getDnsCachePort this
            // socket's port, where the query is expected to arrive.
            host.pdnsdPort = dns.getLocalPort();
            start(8020);
            tun.udp(5301, DNS, 53, Message.newQuery(Record.newRecord(Name.fromString("origin.example."), Type.A, DClass.IN)).toWire());
            DatagramPacket query = new DatagramPacket(new byte[1500], 1500);
            dns.setSoTimeout(5000);
            dns.receive(query);
            // The query itself, with QR set and one A record (TTL 60) added, becomes the answer,
            // so its id and question match.
            Message answer = new Message(java.util.Arrays.copyOf(query.getData(), query.getLength()));
            answer.getHeader().setFlag(Flags.QR);
            answer.addRecord(new ARecord(Name.fromString("origin.example."), DClass.IN, 60, InetAddress.getByName("192.0.2.77")), Section.ANSWER);
            byte[] wire = answer.toWire();
            dns.send(new DatagramPacket(wire, wire.length, query.getSocketAddress()));

            IpPacket reply = tun.read(10000);
            assertNotNull(reply);
            assertEquals(5301, reply.dstPort);
            assertEquals("origin.example", DnsCache.getInstance().get("192.0.2.77"));
        }
    }

    @Test
    public void udpIsRelayedWithoutAnActiveNetwork() throws Exception {
        host.network = null;
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            start(8020);
            tun.udp(5302, REMOTE, server.getLocalPort(), "ping".getBytes());
            DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
            server.setSoTimeout(5000);
            server.receive(received);
            assertEquals("ping", new String(received.getData(), 0, received.getLength()));
        }
    }

    @Test
    public void stoppingClosesTheTun() throws Exception {
        start(8020);
        Intent stop = new Intent().putExtra("VPNCMD", 0);
        service.withIntent(stop).startCommand(0, 3);
        // Polls every 10 ms for up to 3000 rounds, about 30 s.
        for (int i = 0; i < 3000 && !tun.tun.isClosed(); i++) {
            Thread.sleep(10);
        }
        assertTrue(tun.tun.isClosed());
    }

    @Test
    public void anUnpreparedAppIsToldToRestartTheDevice() {
        service = Robolectric.buildService(ZennoRelVpnService.class);
        // The service is built but not created; the inner task is made through it and run on the
        // test thread.
        service.get().new ErrorToastTask(new IllegalStateException("app not prepared")).run();
        assertEquals("Restart device to make vpn work", ShadowToast.getTextOfLatestToast());
    }

    /** The VpnHost that ProxyManager is in the app: host map, pdnsd port, the rule per app. */
    static class TestHost implements VpnHost {
        final Map<String, String> hostMap = new HashMap<>();
        int pdnsdPort = -1;
        String denied;
        Network network = ShadowNetwork.newInstance(100);
        /**
         * volatile so the test thread sees the latest ConnectionInfo stored by registerConnection.
         */
        volatile ConnectionInfo registered;

        @Override public boolean isHostMapEnabled() { return !hostMap.isEmpty(); }
        @Override public boolean isDnscryptEnabled() { return false; }
        @Override public String resolveDns(String name) { return hostMap.get(name); }
        @Override public int registerConnection(ConnectionInfo info) {
            registered = info;
            // 0 gets the SYN reset; with denied null nothing equals it, so every app gets 1.
            return info.getNamespace().equals(denied) ? 0 : 1;
        }
        @Override public boolean isTunnelEnabled() { return false; }
        @Override public Network getActiveNetwork() { return network; }
        @Override public int getDnsCachePort() { return pdnsdPort; }
        @Override public int getDnscryptPort() { return 8053; }
        @Override public int getSocksPort() { return 1080; }
        @Override public boolean isDnsCacheEnabled() { return pdnsdPort > 0; }
    }
}
