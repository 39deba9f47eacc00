/*
 * Checks that a local proxy chain entry saved through its add form carries the requests whose rule
 * selects the chain. A fake HTTP proxy on loopback records each request line in seen and answers
 * with a fixed "200 via-chain" status. The form stores an entry pointing at that fake proxy's
 * port, and the enabled entries are turned into the DnsServerList the proxy takes. A request for
 * the ruled host must then come back with that status. tearDown stops the proxy before closing the
 * fake one.
 */
package org.evvolio.drony.localproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.evvolio.drony.AddLocalProxyActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.NetworkSettings;
import org.evvolio.drony.net.auth.ConfigUtils;
import org.evvolio.drony.net.listener.ProxyManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.zennorel.vpn.lib.DnsServer;
import org.zennorel.vpn.lib.DnsServerList;

/** An HTTP entry added to the chain in its form serves the hosts whose rule says "local proxy chain". */
@RunWith(RobolectricTestRunner.class)
public class ChainTrafficTest {
    static final int APP = 10050;

    /**
     * Written on the fake proxy's thread under its own lock and read by the test thread.
     */
    private final List<String> seen = new ArrayList<>();
    private ServerSocket chainProxy;
    private ProxyManager proxy;

    @After
    public void tearDown() throws Exception {
        if (proxy != null) proxy.stopListeners();
        if (chainProxy != null) chainProxy.close();
    }

    @Test
    public void aHostRuledToTheChainGoesThroughTheAddedEntry() throws Exception {
        DronyDatabase db = ScreenSupport.freshDatabase();
        NetworkEntry network = new NetworkEntry();
        network.networkId = "office";
        network.networkName = "office";
        network.type = "wifi";
        // The default is direct, so only the rule can route traffic to the chain.
        network.defaultFilterRule = DronyApplication.RULE_DIRECT_ALL;
        db.insertNetwork(network);
        db.setLocalProxyEnabled("office", true); // the network's "use local proxy chain" setting
        startChainProxy();
        // Gives the form's app list one installed app; its uid differs from APP.
        installApp("org.torproject.android", 10077);

        AddLocalProxyActivity form = Robolectric.buildActivity(AddLocalProxyActivity.class,
                new Intent().putExtra("net_id", "office")).setup().get();
        ((android.widget.CheckBox) form.findViewById(R.id.add_local_proxy_enabled_value)).setChecked(true);
        ((EditText) form.findViewById(R.id.add_local_proxy_port_value)).setText(String.valueOf(chainProxy.getLocalPort()));
        LocalProxyFragment fragment = (LocalProxyFragment) form.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Unlike the other screens, this fragment's menu is built with the activity's inflater.
        ScreenSupport.clickMenuItem(form, menu -> fragment.onCreateOptionsMenu(menu, form.getMenuInflater()), R.string.menu_save);
        // Saving the form stored exactly one enabled entry for the network.
        assertEquals(1, db.findEnabledLocalProxies("office").size());

        FilterRule rule = new FilterRule();
        rule.netId = "office";
        rule.appUid = APP;
        rule.hostName = "chained.test";
        // The rule sends chained.test from APP to the local proxy chain.
        rule.allow = DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL;
        rule.tsCreated = System.currentTimeMillis();
        db.insertNetFilter(rule);

        // the chain as the VPN service hands it to the proxy
        ArrayList<DnsServer> chain = new ArrayList<>();
        for (NetworkSettings x : db.findEnabledLocalProxies("office")) {
            // Each stored field is copied into DnsServer in its constructor's order.
            chain.add(new DnsServer(x.active, x.appName, x.packageName, x.useDns, x.proxyPort, x.dnsPort, x.orderNr, x.proxyType));
        }
        // The list's flag is the network's local proxy setting read back from the database.
        int port = startProxy(new DnsServerList(db.isLocalProxyEnabled("office"), chain));

        // Only the fake proxy answers "200 via-chain", so this status line shows the chain carried
        // the request.
        assertEquals("HTTP/1.1 200 via-chain", request(port, "chained.test"));
        // The fake proxy must see an absolute-URI request line, the form a client sends to an HTTP
        // proxy.
        assertTrue(seen.get(0), seen.get(0).startsWith("GET http://chained.test/"));
    }

    /** An installed app that may use the Internet, as the form's app list shows them. */
    private static void installApp(String pkg, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[] {Manifest.permission.INTERNET};
        // The INTERNET permission is requested and marked granted.
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(info);
        // Also maps the uid back to the package.
        pm.setPackagesForUid(uid, pkg);
    }

    private void startChainProxy() throws IOException {
        chainProxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            // Serves one connection at a time until tearDown closes the socket.
            while (!chainProxy.isClosed()) {
                try (Socket s = chainProxy.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    // The request line is recorded before the remaining headers are drained.
                    String first = in.readLine();
                    synchronized (seen) {
                        seen.add(first);
                    }
                    for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    // Content-Length 0, so the reply ends right after the headers.
                    s.getOutputStream().write("HTTP/1.1 200 via-chain\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.ISO_8859_1));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private int startProxy(DnsServerList chain) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.preferences_key_proxy_common_port_text), String.valueOf(port)).commit();
        ConfigUtils.init(RuntimeEnvironment.getApplication());
        proxy = new ProxyManager(RuntimeEnvironment.getApplication(), null, "office", chain);
        proxy.startListeners();
        // Polls up to 200 times, 20 ms apart (about four seconds), and returns the port either
        // way.
        for (int i = 0; i < 200; i++) {
            try (Socket probe = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
        return port;
    }

    private static String request(int port, String host) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A twenty-second read timeout bounds the wait for the chained reply.
            s.setSoTimeout(20000);
            OutputStream out = s.getOutputStream();
            out.write(("GET http://" + host + "/ HTTP/1.1\r\nHost: " + host + "\r\nX-ZennoRel-Id: " + APP + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // Only the status line is returned.
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1)).readLine();
        }
    }
}
