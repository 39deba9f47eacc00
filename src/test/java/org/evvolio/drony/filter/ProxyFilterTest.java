/*
 * Runs the real proxy on a free loopback port and sends plain HTTP requests through it as a given
 * app, asserting the status code. A rule refusal gives 403; a passing request reaches a local web
 * server and gives 200. setUp starts that web server on a daemon thread, each test stores a
 * network and rules and then calls startProxy, and tearDown stops the proxy before closing the
 * server socket. The app's uid travels in a request header.
 */
package org.evvolio.drony.filter;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.net.auth.ConfigUtils;
import org.evvolio.drony.net.listener.ProxyManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules deciding connections that apps make through the running proxy (loopback only). */
@RunWith(RobolectricTestRunner.class)
public class ProxyFilterTest {

	static final int APP = 10050;

	private DronyDatabase db;
	private ServerSocket web;
	private ProxyManager proxy;
	private int proxyPort;

	@Before
	public void setUp() throws Exception {
		db = ScreenSupport.freshDatabase();
		web = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread server = new Thread(() -> {
			// The loop ends after tearDown closes the socket: accept throws, the exception is
			// caught, and isClosed is then true.
			while (!web.isClosed()) {
				try (Socket s = web.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
					// Discards headers up to the blank line; no request body is read.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
					}
					// A fixed two-byte "ok" reply, then the connection closes.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					// closed
				}
			}
		});
		// Daemon, so a thread blocked in accept never keeps the JVM alive.
		server.setDaemon(true);
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		// The proxy stays null when a test fails before startProxy.
		if (proxy != null) {
			proxy.stopListeners();
		}
		web.close();
	}

	@Test
	public void hostRuleRefusesTheAppWhileOtherHostsPass() throws Exception {
		NetFilterManagerTest.addNetwork(db, "office", DronyApplication.RULE_ALLOW_ALL);
		db.insertNetFilter(NetFilterManagerTest.rule("office", APP, "blocked.test", DronyApplication.RULE_DENY_ALL));
		db.insertNetFilter(NetFilterManagerTest.rule("ALL", DronyApplication.UNSET_VALUE, "ads.test", DronyApplication.RULE_DENY_ALL));
		// a rule of the last session only: gone when the proxy starts again
		FilterRule lastSession = NetFilterManagerTest.rule("office", APP, "127.0.0.1", DronyApplication.RULE_DENY_ALL);
		lastSession.activeUntilNetworkUp = true;
		db.insertNetFilter(lastSession);
		startProxy("office");

		assertEquals(403, status("blocked.test", APP));
		assertEquals(200, status("127.0.0.1:" + web.getLocalPort(), APP));
		// Another uid is refused too, because the ALL rule has no uid.
		assertEquals(403, status("ads.test", APP + 1));
	}

	@Test
	public void temporaryAllowRuleStopsAfterItsEnd() throws Exception {
		NetFilterManagerTest.addNetwork(db, "cafe", DronyApplication.RULE_DENY_ALL);
		long now = System.currentTimeMillis();
		// The network defaults to deny, so only this running allow rule lets the local server be
		// reached.
		FilterRule running = NetFilterManagerTest.rule("cafe", APP, "127.0.0.1", DronyApplication.RULE_ALLOW_ALL);
		running.activeUntilTsFlag = true;
		running.activeUntilTs = now + 600000;
		db.insertNetFilter(running);
		FilterRule ended = NetFilterManagerTest.rule("cafe", APP, "ended.test", DronyApplication.RULE_ALLOW_ALL);
		ended.activeUntilTsFlag = true;
		ended.activeUntilTs = now - 1000;
		db.insertNetFilter(ended);
		startProxy("cafe");

		assertEquals(200, status("127.0.0.1:" + web.getLocalPort(), APP));
		// The ended rule no longer applies, so ended.test falls to the deny default.
		assertEquals(403, status("ended.test", APP));
	}

	private void startProxy(String network) throws Exception {
		// A free port is found, then released so the proxy can bind it.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			proxyPort = free.getLocalPort();
		}
		// commit writes synchronously, so the port is stored before ConfigUtils.init and the proxy
		// are set up.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(RuntimeEnvironment.getApplication().getString(R.string.preferences_key_proxy_common_port_text), String.valueOf(proxyPort)).commit();
		ConfigUtils.init(RuntimeEnvironment.getApplication());
		proxy = new ProxyManager(RuntimeEnvironment.getApplication(), null, network, null);
		proxy.startListeners();
		// Polls up to 100 times, 20 ms apart (about two seconds); if the port never opens, the
		// method returns anyway and the first request fails.
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", proxyPort)) {
				return;
			} catch (IOException e) {
				Thread.sleep(20);
			}
		}
	}

	/** The status line's code for a plain HTTP request the app (uid, as the VPN marks it) sends through the proxy. */
	private int status(String host, int uid) throws IOException {
		try (Socket s = new Socket("127.0.0.1", proxyPort)) {
			// A ten-second read timeout makes a stalled proxy fail the test instead of blocking
			// it.
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write(("GET http://" + host + "/ HTTP/1.1\r\nHost: " + host + "\r\nX-ZennoRel-Id: " + uid + "\r\nConnection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			String statusLine = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
			// "HTTP/1.1 403 Forbidden" split on spaces gives "403" at index 1; a connection closed
			// with no reply gives a null line and throws.
			return Integer.parseInt(statusLine.split(" ")[1]);
		}
	}
}
