/*
 * Runs DronyService under Robolectric with a real listener on the loopback port held in the
 * common-port preference, and sends raw HTTP requests to it from the test thread. Each test first
 * sets the proxy mode and default filter rule of the NOT LISTED NETWORKS entry and may store an
 * upstream; it then starts the service and waits for the port. TestServers instances play the
 * origin and the upstream proxies and record what reached them in seen and received, which the
 * assertions read. In the credential tests the request blocks in a future while the test answers
 * the credentials screen the proxy opens.
 */
package org.evvolio.drony.net.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.evvolio.drony.CredentialsActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyService;
import org.evvolio.drony.R;
import org.evvolio.drony.connections.AppConnectionItem;
import org.evvolio.drony.connections.AppConnectionsLoader;
import org.evvolio.drony.database.Connection;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.auth.CredentialManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Proxy mode end to end: the app is up, DronyService runs the listener on 127.0.0.1, and an app's
 * requests reach a local origin server directly or through local upstream proxies.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyModeTest {

    private static final String NET = "NOT LISTED NETWORKS";

    private Application app;
    private DronyDatabase db;
    private ServiceController<DronyService> service;
    private TestServers origin;
    private TestServers upstream;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = DronyDatabase.getInstance(app);
        // Removes any network row and proxies left by an earlier test, so every test starts
        // without stored upstreams or scripts for NET.
        db.deleteNetworkAndProxies(NET);
        NetworkUtils.updateNetworkState();
        // The port is chosen and written to preferences before any service starts, because
        // startProxy, awaitListening and the request helpers all connect to this value.
        port = freePortPair();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preferences_key_proxy_common_port_text), String.valueOf(port)).commit();
        origin = TestServers.origin();
    }

    @After
    public void tearDown() throws Exception {
        // service stays null in tests that never start one, and switchingOffClosesThePort clears
        // it after destroying the service itself.
        if (service != null)
            service.destroy();
        origin.close();
        if (upstream != null)
            upstream.close();
    }

    @Test
    public void modeNoneGoesStraightToTheOrigin() throws Exception {
        network("none", DronyApplication.RULE_ALLOW_ALL);
        startProxy();
        // get sends the absolute URI form, so the origin seeing GET /plain shows that the proxy
        // rewrote the line to a path before sending it on.
        assertTrue(get("/plain").endsWith("hello /plain"));
        assertEquals("GET /plain HTTP/1.1", origin.seen.get(0));
    }

    @Test
    public void getsCountTheBytesTheOriginReceivedAsSent() throws Exception {
        network("none", DronyApplication.RULE_ALLOW_ALL);
        // Clears stored connections so that exactly the two requests below are counted.
        db.deleteAllConnections();
        startProxy();
        get("/one");
        get("/two");
        List<Connection> rows = List.of();
        long sent = -1;
        // Connection rows are not final when get returns, so this polls every 20 ms for up to 500
        // rounds, about 10 seconds, until the summed dataSent equals the bytes the origin counted;
        // the asserts then report any difference.
        for (int i = 0; i < 500 && sent != origin.received.get(); i++) {
            Thread.sleep(20);
            rows = db.findAllConnections();
            sent = 0;
            for (Connection row : rows)
                sent += row.dataSent;
        }
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).dataSent > 0 && rows.get(1).dataSent > 0);
        assertEquals(origin.received.get(), sent);
        // The loader must fold both connections into one item whose outgoing bytes equal the same
        // sum.
        List<AppConnectionItem> tab = new AppConnectionsLoader(app).loadInBackground();
        assertEquals(1, tab.size());
        assertEquals(sent, tab.get(0).getBytesOut());
    }

    @Test
    public void manualUpstreamAnswersBasic() throws Exception {
        // The stored user and password match what the upstream expects, so the proxy answers its
        // 407 Basic challenge and the upstream records the accepted header.
        upstream = manual(TestServers.upstream("Basic", "alice", "s3cret"), 0, "alice", "s3cret");
        assertTrue(get("/basic").endsWith("hello /basic"));
        assertTrue(upstream.seen.get(0).startsWith("Basic "));
    }

    @Test
    public void manualUpstreamAnswersDigestForATunnel() throws Exception {
        // Digest is checked on a CONNECT tunnel, so the response must be computed with CONNECT as
        // the method.
        upstream = manual(TestServers.upstream("Digest", "bob", "pa55"), 0, "bob", "pa55");
        assertTrue(tunnel("/digest").endsWith("hello /digest"));
        assertTrue(upstream.seen.get(0).startsWith("Digest "));
    }

    @Test
    public void manualUpstreamAnswersNtlm() throws Exception {
        // NTLM needs two rounds on one connection, a negotiate and an authenticate message, and
        // seen gets only the final accepted header.
        upstream = manual(TestServers.upstream("NTLM", "carol", "w1ndows"), 0, "carol", "w1ndows");
        assertTrue(get("/ntlm").endsWith("hello /ntlm"));
        assertTrue(upstream.seen.get(0).startsWith("NTLM "));
    }

    @Test
    public void scriptModeTakesTheProxyOrDirectAsTheScriptAnswers() throws Exception {
        upstream = TestServers.upstream("Basic", "erin", "pw");
        network("script", DronyApplication.RULE_ALLOW_ALL);
        // The script sends URLs containing /direct straight to the origin and everything else to
        // the upstream, with DIRECT as the fallback.
        db.updatePsContent(NET, "function FindProxyForURL(url, host) { if (shExpMatch(url, '*/direct*')) return 'DIRECT';"
                + " return 'PROXY 127.0.0.1:" + upstream.port() + "; DIRECT'; }", null);
        // The upstream named in the script is also stored with its credentials, so the proxy has
        // them when the Basic challenge comes on the script path.
        db.upsertProxy(NET, "127.0.0.1:" + upstream.port(), "script", 1, "127.0.0.1", "lab", upstream.port(), "erin", "pw", null);
        startProxy();
        assertTrue(get("/pac").endsWith("hello /pac"));
        assertTrue(upstream.seen.get(0).startsWith("Basic "));
        int viaUpstream = upstream.seen.size();
        assertTrue(get("/direct").endsWith("hello /direct"));
        // An unchanged count shows that the /direct request never touched the upstream.
        assertEquals(viaUpstream, upstream.seen.size());
    }

    @Test
    public void manualSocks5Upstream() throws Exception {
        upstream = manual(TestServers.socks5(null, null), 3, null, null);
        assertTrue(get("/socks").endsWith("hello /socks"));
        // The SOCKS5 server records the host and port it was asked to reach, which must be the
        // origin.
        assertEquals("127.0.0.1:" + origin.port(), upstream.seen.get(0));
    }

    @Test
    public void manualSocks5UpstreamGetsTheStoredUserAndPassword() throws Exception {
        upstream = manual(TestServers.socks5("frank", "s0cks"), 3, "frank", "s0cks");
        assertTrue(get("/socks").endsWith("hello /socks"));
        assertTrue(tunnel("/tunnel").endsWith("hello /tunnel"));
        assertEquals(2, upstream.seen.size());
        // The first service is destroyed before manual starts a new one on the same port with a
        // wrong password, reusing the same SOCKS5 server.
        service.destroy();
        upstream = manual(upstream, 3, "frank", "wrong");
        assertTrue(get("/wrong").startsWith("HTTP/1.1 502"));
        // The SOCKS5 server records a target only after the password check passes, so the count
        // stays at 2 and the client gets a 502.
        assertEquals(2, upstream.seen.size());
    }

    @Test
    public void unknownCredentialsAreAskedFromTheUser() throws Exception {
        // No credentials are stored, so the proxy has to ask through CredentialsActivity while the
        // request waits on another thread.
        upstream = manual(TestServers.upstream("Basic", "dave", "asked"), 0, null, null);
        CompletableFuture<String> answer = getLater("/asked");
        ActivityController<CredentialsActivity> screen = prompt();
        // The intent must name the upstream that sent the challenge, as host:port.
        assertEquals("127.0.0.1:" + upstream.port(), screen.getIntent().getStringExtra(CredentialManager.extraProxyId));
        CredentialsActivity activity = screen.get();
        ((EditText) activity.findViewById(R.id.editTextUsername)).setText("dave");
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText("asked");
        ((CheckBox) activity.findViewById(R.id.checkBoxPersistCredentials)).setChecked(false);
        // the user leaves the screen for a moment: what was typed and unticked stays
        screen.pause().stop().restart().resume();
        activity.findViewById(R.id.buttonCredentialsOk).performClick();
        assertTrue(answer.get(10, TimeUnit.SECONDS).endsWith("hello /asked"));
        assertTrue(activity.isFinishing());
        // The box was unticked, so the answer serves this request while rememberCredentials stays
        // false.
        assertFalse(CredentialManager.rememberCredentials);
    }

    @Test
    public void leftPromptPassesThe407OnAndEndsTheConnection() throws Exception {
        upstream = manual(TestServers.upstream("Basic", "dave", "asked"), 0, null, null);
        CompletableFuture<String> answer = getLater("/left");
        ActivityController<CredentialsActivity> screen = prompt();
        // Finishing the screen without pressing OK supplies no credentials, so the client gets the
        // upstream's own 407 with its deny body, and readAll returning shows that the connection
        // was closed.
        screen.get().finish();
        screen.pause().stop().destroy();
        String refused = answer.get(10, TimeUnit.SECONDS);
        assertTrue(refused, refused.startsWith("HTTP/1.1 407") && refused.endsWith("deny"));
    }

    @Test
    public void unreachableUpstreamGivesBadGateway() throws Exception {
        // A server that is opened and closed at once leaves a loopback port with nothing
        // listening, so connecting to the upstream fails.
        TestServers closed = TestServers.origin();
        closed.close();
        upstream = manual(closed, 0, null, null);
        assertTrue(get("/gone").startsWith("HTTP/1.1 502"));
    }

    @Test
    public void deniedAppIsRefused() throws Exception {
        network("none", DronyApplication.RULE_DENY_ALL);
        startProxy();
        // With the default rule denying all apps, the proxy answers 403 itself and the origin
        // never sees a request.
        assertTrue(get("/denied").startsWith("HTTP/1.1 403"));
        assertTrue(origin.seen.isEmpty());
    }

    @Test
    public void switchingOffClosesThePort() throws Exception {
        network("none", DronyApplication.RULE_ALLOW_ALL);
        startProxy();
        get("/on");
        service.destroy();
        // Cleared so that tearDown does not destroy the service a second time.
        service = null;
        // Connecting must be refused; a successful connect means the listener survived the
        // destroy.
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            fail("still listening on " + port);
        } catch (ConnectException expected) {
            // closed
        }
    }

    @Test
    public void restartWithTheFallbackPortTakenGoesOnWithTheOtherListener() throws Exception {
        network("none", DronyApplication.RULE_ALLOW_ALL);
        // Uses ProxyManager directly, without the service, to stop and restart its listeners; the
        // two waits show that it opens both port and port - 1.
        ProxyManager manager = new ProxyManager(app, null, NET, null);
        manager.startListeners();
        awaitListening(port);
        awaitListening(port - 1);
        manager.stopListeners();
        // With port - 1 held by another socket, startListeners must not fail, and stopListeners
        // afterwards must return true.
        try (ServerSocket taken = new ServerSocket(port - 1, 1, InetAddress.getLoopbackAddress())) {
            manager.startListeners();
        }
        assertTrue(manager.stopListeners());
    }

    private void network(String mode, int filterDefault) {
        NetworkEntry entry = db.findNetworkById(NET);
        entry.proxyType = mode;
        entry.defaultFilterRule = filterDefault;
        db.updateNetwork(entry);
    }

    /** Starts the proxy on a network whose manual upstream is the given server (type 0 HTTP, 3 SOCKS5). */
    private TestServers manual(TestServers server, int type, String user, String password) {
        network("manual", DronyApplication.RULE_ALLOW_ALL);
        db.upsertManualProxy(NET, "127.0.0.1", type, 0, server.port(), "lab", user, password, "ws");
        startProxy();
        return server;
    }

    private void startProxy() {
        // startCommand(0, 1) delivers a start with flags 0 and start id 1; the listener comes up
        // on other threads, hence the wait that follows.
        service = Robolectric.buildService(DronyService.class).create().startCommand(0, 1);
        awaitListening(port);
    }

    /** The listener threads open the port a moment later. */
    private static void awaitListening(int port) {
        // Probes up to 500 times at 20 ms, about 10 seconds; if the port never opens it returns
        // anyway, and the next request fails instead.
        for (int i = 0; i < 500; i++) {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
                return;
            } catch (IOException notYet) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private String get(String path) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            // A 60 second read timeout turns a hung proxy into an exception instead of a test that
            // never ends.
            s.setSoTimeout(60000);
            // The request uses the absolute URI form a client sends to a proxy and has no
            // Connection header; readAll returns only once the proxy closes the socket.
            s.getOutputStream().write(("GET http://127.0.0.1:" + origin.port() + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes("UTF-8"));
            return readAll(s.getInputStream());
        }
    }

    private CompletableFuture<String> getLater(String path) {
        // Runs get on the common pool so the test thread is free to answer the credentials screen;
        // an IOException is wrapped and surfaces from answer.get.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return get(path);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        });
    }

    /** Waits for the credentials screen that the proxy starts, and opens it. */
    private ActivityController<CredentialsActivity> prompt() throws Exception {
        Intent intent = null;
        // Polls for up to about 10 seconds for the proxy to start an activity;
        // getNextStartedActivity removes it from the shadow's queue.
        for (int i = 0; i < 500 && intent == null; i++) {
            Thread.sleep(20);
            intent = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(CredentialsActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is built only after the proxy reports that it is waiting for credentials, so
        // the proxy is already waiting when the answer comes.
        while (!CredentialManager.credentialsPending)
            Thread.sleep(5);
        return Robolectric.buildActivity(CredentialsActivity.class, intent).setup();
    }

    private String tunnel(String path) throws IOException {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            s.setSoTimeout(60000);
            String target = "127.0.0.1:" + origin.port();
            s.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes("UTF-8"));
            // The proxy's reply head must contain status 200 before the tunnel carries the inner
            // request; the inner GET uses the path form and asks the origin to close, so readAll
            // ends.
            assertTrue(org.evvolio.drony.net.auth.ConnectionHandler.readHead(s.getInputStream()).get(0).contains(" 200 "));
            s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: " + target + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            return readAll(s.getInputStream());
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads until end of stream, so callers depend on the far end closing the connection.
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    /**
     * A free port P with P-1 free as well (the listener takes both), below the ephemeral range so
     * that no server on port 0 gets it once the proxy lets it go.
     */
    private static int freePortPair() {
        while (true) {
            // Picks from 20001 to 29998, so p - 1 is at least 20000; both ports are bound briefly
            // to check that they are free, and try-with-resources releases them on return.
            int p = 20001 + new java.util.Random().nextInt(9998);
            try (ServerSocket a = new ServerSocket(p, 1, InetAddress.getLoopbackAddress());
                 ServerSocket b = new ServerSocket(p - 1, 1, InetAddress.getLoopbackAddress())) {
                return p;
            } catch (IOException taken) {
                // try another
            }
        }
    }
}
