/*
 * Runs DronyVPNService end to end, using shadows for the VPN builder, the TUN device and the
 * connection-owner lookup. startVpn installs a browser package under uid BROWSER, picks a free
 * port for the proxy listener and sets the DNS options of the NOT LISTED NETWORKS entry. It then
 * starts the service with VPNCMD 1 and waits for the TUN device the service opens. Tests play app
 * packets through TunDriver and check the replies, the database records and the notification.
 * stopVpn runs after every test: it sends VPNCMD 0, destroys the service and waits for the child
 * processes that existed at that moment to exit. The DNS tests answer queries with a loopback
 * server built on dnsjava.
 */
package org.zennorel.vpn.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyVPNService;
import org.evvolio.drony.database.Connection;
import org.evvolio.drony.database.DnsCacheEntry;
import org.evvolio.drony.database.DnsCryptConfig;
import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.EventRecord;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.database.NetworkEntry;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import tunhost.ShadowOwnerConnectivityManager;
import tunhost.ShadowTunVpnService;
import tunhost.ShadowVpnServiceBuilder;
import tunhost.TunDevice;

/** VPN mode as the app runs it: DronyVPNService, its ProxyManager listeners and the worker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowTunVpnService.class, ShadowOwnerConnectivityManager.class})
public class VpnModeTest {
    // The uid the package manager maps to org.example.browser. Each app port is given this owner,
    // so records name the browser.
    static final int BROWSER = 10077;
    // Remote address of every app packet: loopback, where the test's origin and DNS servers
    // listen.
    static final byte[] REMOTE = {127, 0, 0, 1};

    ServiceController<DronyVPNService> service;
    int proxyPort;

    /**
     * Installs the browser, sets the DNS options of the networks the app knows no better (their
     * filter lets every app through) and starts VPN mode.
     */
    private TunDriver startVpn(boolean dnsCache, boolean dnsCrypt, boolean localList) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A null prepare result makes VpnService.prepare report that no consent is needed, so the
        // service can establish the TUN.
        ShadowVpnService.setPrepareResult(null);
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = BROWSER;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).setPackagesForUid(BROWSER, info.packageName);
        // Binding port 0 yields a free port, and the socket is closed at once so the proxy
        // listener can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            proxyPort = probe.getLocalPort();
        }
        DronyDatabase db = DronyDatabase.getInstance(app);
        NetworkEntry unlisted = db.findNetworkById("NOT LISTED NETWORKS");
        // Creates the entry only when the database does not have it yet.
        if (unlisted == null) {
            unlisted = new NetworkEntry();
            unlisted.networkId = "NOT LISTED NETWORKS";
            unlisted.networkName = "NOT LISTED NETWORKS";
            unlisted.type = "NOT LISTED";
            unlisted.proxyType = "none";
            unlisted.settingsProxyType = "none";
            db.insertNetwork(unlisted);
        }
        // The default rule allows every app, so only the explicit rule in the first test denies
        // anything.
        unlisted.defaultFilterRule = DronyApplication.RULE_ALLOW_ALL;
        unlisted.dnsUseCache = dnsCache;
        unlisted.dnsUseDnscrypt = dnsCrypt;
        unlisted.dnsUseLocal = localList;
        db.updateNetwork(unlisted);
        // commit writes synchronously, so the port is stored before the service starts. The last
        // test checks that this port stops accepting after stop.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preferences_key_proxy_common_port_text", String.valueOf(proxyPort)).commit();

        // Taken before the start, so await waits for the newly opened device rather than an old
        // one.
        TunDevice before = TunDevice.current();
        service = Robolectric.buildService(DronyVPNService.class, new Intent().putExtra("VPNCMD", 1));
        service.create().startCommand(0, 1);
        return TunDriver.await(before);
    }

    /** Stops VPN mode as the app does; the helper programs it started must end. */
    @After
    public void stopVpn() throws Exception {
        // Returns when no VPN was started, or when a test already called stopVpn itself.
        if (service == null) {
            return;
        }
        // The children are captured before the stop command, since they may leave the list once
        // they exit.
        Set<ProcessHandle> helpers = ProcessHandle.current().children().collect(Collectors.toSet());
        service.withIntent(new Intent().putExtra("VPNCMD", 0)).startCommand(0, 2);
        service.destroy();
        service = null;
        for (ProcessHandle p : helpers) {
            // Each helper must exit within 10 s, or get throws a TimeoutException and the test
            // fails.
            p.onExit().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void anAppsGetReachesALocalOriginThroughTheProxyAndStoppingClosesAll() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DronyDatabase db = DronyDatabase.getInstance(app);
        try (ServerSocket origin = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread server = new Thread(() -> {
                // Serves two connections, one per GET. It reads the request head byte by byte
                // until the blank line, then answers with the 6-byte body "origin" and closes.
                for (int n = 0; n < 2; n++) try (Socket s = origin.accept()) {
                    InputStream in = s.getInputStream();
                    ByteArrayOutputStream head = new ByteArrayOutputStream();
                    while (!head.toString().endsWith("\r\n\r\n")) {
                        head.write(in.read());
                    }
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 6\r\nConnection: close\r\n\r\norigin".getBytes());
                } catch (Exception e) {
                    // the assertions below tell
                }
            });
            server.start();

            // a rule refuses port 81 to every app
            FilterRule deny = new FilterRule();
            deny.netId = "ALL";
            deny.appUid = -1;
            deny.port = 81;
            deny.allow = DronyApplication.RULE_DENY_ALL;
            db.insertNetFilter(deny);
            // Clears earlier events, so the counts below come only from this test's three
            // connections.
            db.deleteAllNetInfos();
            TunDriver tun = startVpn(false, false, false);

            // Base port in 40000–49999. The test uses the base, base+1 for the two GETs and base+2
            // for the denied SYN.
            int appPort = 40000 + (int) (Math.random() * 10000);
            for (int n = 0; n < 2; n++) {
                String answer = get(tun, appPort + n, origin.getLocalPort());
                assertTrue(answer, answer.startsWith("HTTP/1.1 200") && answer.endsWith("origin"));
            }
            ShadowOwnerConnectivityManager.setOwner(appPort + 2, BROWSER);
            // A SYN (flag 2) with sequence 9000 to port 81, which the rule denies.
            tun.tcp(appPort + 2, REMOTE, 81, 9000, 0, 2, new byte[0]);
            // 20 is RST (4) plus ACK (16).
            assertEquals(20, read(tun, appPort + 2).tcpFlags); // RST|ACK

            // tab 2 lists one event per connection (the denied one's comes last), tab 3 the app's connections
            int allowed = 0, denied = 0;
            boolean connection = false;
            // Polls up to 100 times at 100 ms, about 10 s, until a denied event and a browser
            // connection exist. The counts reset on each pass, so they reflect the latest read.
            for (int i = 0; i < 100 && !(denied > 0 && connection); i++) {
                Thread.sleep(100);
                allowed = denied = 0;
                for (EventRecord r : db.findAllNetInfos()) {
                    assertEquals("org.example.browser", r.appNamespace);
                    allowed += r.port == 81 ? 0 : 1;
                    denied += r.port == 81 ? 1 : 0;
                }
                for (Connection c : db.findAllConnections()) {
                    connection |= "org.example.browser".equals(c.appNamespace);
                }
            }
            // The two GETs give two allowed events.
            assertEquals("events of allowed connections in tab 2", 2, allowed);
            assertEquals("event of the denied connection in tab 2", 1, denied);
            assertTrue("connection in tab 3", connection);

            // a filter event goes into the notification's list of recent events
            app.sendBroadcast(new Intent(DronyVPNService.newFilterEventAction).putExtra("data", "org.example.browser: 127.0.0.1 blocked"));
            // The broadcast receiver runs on the main looper, so the notification is updated only
            // after idling.
            ShadowLooper.idleMainLooper();
            Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(DronyVPNService.notificationId);
            assertTrue(shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString().contains("127.0.0.1 blocked"));

            stopVpn();
            // Waits up to 500 times 10 ms for the TUN device to close.
            for (int i = 0; i < 500 && !tun.tun.isClosed(); i++) {
                Thread.sleep(10);
            }
            assertTrue(tun.tun.isClosed());
            // A ConnectException shows the proxy listener is gone. Any accepted connection fails
            // the test.
            try (Socket s = new Socket("127.0.0.1", proxyPort)) {
                fail("the listener still accepts");
            } catch (ConnectException expected) {
            }
        }
    }

    /** A DNS server on loopback that answers every A query with {@code address} (TTL 600). */
    private static DatagramSocket dnsServer(String address) throws Exception {
        // Bound to port 0 on loopback, so the system picks a free port.
        DatagramSocket dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(new byte[1500], 1500);
                    dns.receive(query);
                    // The reply is built from the query itself, so it keeps the query's id and
                    // question. It gets the QR flag and one A record with TTL 600.
                    Message answer = new Message(Arrays.copyOf(query.getData(), query.getLength()));
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(new ARecord(answer.getQuestion().getName(), DClass.IN, 600, InetAddress.getByName(address)), Section.ANSWER);
                    byte[] wire = answer.toWire();
                    dns.send(new DatagramPacket(wire, wire.length, query.getSocketAddress()));
                }
            } catch (Exception closed) {
                // the test closed the server
            }
        }).start();
        return dns;
    }

    private static int freePort() throws Exception {
        // A free UDP port on loopback for a helper's listener, released before use.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            return probe.getLocalPort();
        }
    }

    /** An app's A query for name; asked again until the reply comes (a helper may still be starting). */
    private static Message ask(TunDriver tun, int appPort, String name) throws Exception {
        ShadowOwnerConnectivityManager.setOwner(appPort, BROWSER);
        byte[] query = Message.newQuery(Record.newRecord(Name.fromString(name + "."), Type.A, DClass.IN)).toWire();
        // Sends up to 20 times. After each send it reads packets until 1 s passes with none, and
        // keeps only a UDP packet (protocol 17) for appPort. Everything else is dropped.
        for (int i = 0; i < 20; i++) {
            tun.udp(appPort, REMOTE, 53, query);
            for (IpPacket p = tun.read(1000); p != null; p = tun.read(1000)) {
                if (p.protocol == 17 && p.dstPort == appPort) {
                    return new Message(TunDriver.payload(p));
                }
            }
        }
        throw new AssertionError("no answer for " + name);
    }

    private static String address(Message reply) {
        return ((ARecord) reply.getSectionArray(Section.ANSWER)[0]).getAddress().getHostAddress();
    }

    @Test
    public void withDnsCacheOnAQueryIsAnsweredThroughPdnsdAndAgainFromItsCache() throws Exception {
        DronyDatabase db = DronyDatabase.getInstance(RuntimeEnvironment.getApplication());
        try (DatagramSocket upstream = dnsServer("192.0.2.21")) {
            // Cache settings for the network: a free port for the cache listener, and the loopback
            // server as upstream over UDP.
            DnsCacheEntry cache = db.newDnsCacheConfig("NOT LISTED NETWORKS");
            cache.port = freePort();
            cache.dnsServer = "127.0.0.1:" + upstream.getLocalPort();
            cache.tcpOnly = false;
            db.insertDnsCache(cache);
            TunDriver tun = startVpn(true, false, false);
            assertEquals("192.0.2.21", address(ask(tun, 5301, "cached.example")));
            // With the upstream closed, the second answer on a new app port can only come from the
            // cache.
            upstream.close();
            assertEquals("192.0.2.21", address(ask(tun, 5302, "cached.example")));
        }
    }

    @Test
    public void withDnsCryptOnAQueryIsAnsweredByTheResolverAddress() throws Exception {
        DronyDatabase db = DronyDatabase.getInstance(RuntimeEnvironment.getApplication());
        try (DatagramSocket resolver = dnsServer("192.0.2.22")) {
            DnsCryptConfig dc = db.newDnscryptResolver("NOT LISTED NETWORKS");
            dc.port = freePort();
            // The resolver address points at the loopback DNS server, so its fixed address proves
            // the query went there.
            dc.resolverAddress = "127.0.0.1:" + resolver.getLocalPort();
            dc.tcpOnly = false;
            db.insertDnscrypt(dc);
            TunDriver tun = startVpn(false, true, false);
            assertEquals("192.0.2.22", address(ask(tun, 5303, "crypt.example")));
        }
    }

    @Test
    public void aLocalListNameInAnotherCaseGetsTheListsAddressInAReply() throws Exception {
        DnsEntry rule = new DnsEntry();
        rule.uniqueId = "NOT LISTED NETWORKS";
        rule.name = "myhost.test";
        rule.value = "192.0.2.23";
        DronyDatabase.getInstance(RuntimeEnvironment.getApplication()).insertDnsLocalRule(rule);
        TunDriver tun = startVpn(false, false, true);
        // The query uses upper case, but the rule is stored as myhost.test, so the lookup ignores
        // case.
        Message reply = ask(tun, 5304, "MYHOST.test");
        // The QR flag shows the packet is a response, not the query sent back.
        assertTrue(reply.getHeader().getFlag(Flags.QR));
        assertEquals("192.0.2.23", address(reply));
    }

    /** The app on appPort sends a GET for the origin through the TUN; its answer. */
    private static String get(TunDriver tun, int appPort, int originPort) throws Exception {
        ShadowOwnerConnectivityManager.setOwner(appPort, BROWSER);
        // A SYN (flag 2) with sequence 7000 to port 80, on the app port given the browser owner
        // just above.
        tun.tcp(appPort, REMOTE, 80, 7000, 0, 2, new byte[0]);
        IpPacket synAck = read(tun, appPort);
        // 18 is SYN (2) plus ACK (16).
        assertEquals(18, synAck.tcpFlags);
        // The SYN used one sequence number, so the app continues at 7001 and acknowledges the
        // server's initial sequence plus one.
        int seq = 7001, serverSeq = synAck.seqNumber + 1;
        // A bare ACK (16) completes the handshake.
        tun.tcp(appPort, REMOTE, 80, seq, serverSeq, 16, new byte[0]);
        // The request line carries an absolute URI for the origin port, which is how the request
        // reaches the local origin from the port-80 connection.
        byte[] get = ("GET http://127.0.0.1:" + originPort + "/ HTTP/1.1\r\nHost: 127.0.0.1:" + originPort + "\r\n\r\n").getBytes();
        // 24 is PSH (8) plus ACK (16), and it carries the GET.
        tun.tcp(appPort, REMOTE, 80, seq, serverSeq, 24, get);

        // Segments are keyed by their offset from serverSeq, so they join in sequence order and a
        // resent segment replaces its copy. For example, with an initial server sequence of 1000,
        // serverSeq is 1001, and a 300-byte segment at 1001 has key 0, so the next one has key
        // 300.
        TreeMap<Integer, byte[]> data = new TreeMap<>();
        for (IpPacket p = read(tun, appPort); p != null; p = read(tun, appPort)) {
            if (p.totalLength > p.payloadOffset) {
                data.put(p.seqNumber - serverSeq, TunDriver.payload(p));
                // Acknowledges each data segment at its sequence plus payload length. For example,
                // 300 bytes at 1001 are acknowledged with 1301.
                tun.tcp(appPort, REMOTE, 80, seq + get.length, p.seqNumber + p.totalLength - p.payloadOffset, 16, new byte[0]);
            }
            // Stops at a FIN (bit 1) or once the body has arrived. A read that times out returns
            // null and also ends the loop.
            if ((p.tcpFlags & 1) != 0 || new String(join(data)).endsWith("origin")) {
                break;
            }
        }
        return new String(join(data));
    }

    /** The next packet for the app's port (the worker may still be closing an earlier connection). */
    private static IpPacket read(TunDriver tun, int appPort) throws Exception {
        IpPacket p = tun.read(10000);
        // Packets for other ports are skipped, and each read waits up to 10 s.
        while (p != null && p.dstPort != appPort) {
            p = tun.read(10000);
        }
        return p;
    }

    private static byte[] join(TreeMap<Integer, byte[]> data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] b : data.values()) {
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
