/*
 * Tests that the DNS cache and DNSCrypt screens store their values, and that a ProxyManager built
 * for that network writes the matching config files into the app's data directory and starts
 * helper processes. Screens are driven with the shared helpers from DnsLocalListTest, and their
 * saves land in the database that the proxy reads. Helpers are counted as live child processes of
 * the test JVM. A snapshot is taken just before the ProxyManager constructor, the new children are
 * found by difference, and after stopListeners each one must exit within ten seconds.
 */
package org.evvolio.drony.dnslocal;

import static org.evvolio.drony.dnslocal.DnsLocalListTest.click;
import static org.evvolio.drony.dnslocal.DnsLocalListTest.fragmentOf;
import static org.evvolio.drony.dnslocal.DnsLocalListTest.item;
import static org.evvolio.drony.dnslocal.DnsLocalListTest.menu;
import static org.evvolio.drony.dnslocal.DnsLocalListTest.network;
import static org.evvolio.drony.dnslocal.DnsLocalListTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.evvolio.drony.DnsCacheSettingsActivity;
import org.evvolio.drony.DnsCryptSettingsActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.database.CustomResolver;
import org.evvolio.drony.database.DnsCryptConfig;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.ProxyOptions;
import org.evvolio.drony.net.listener.ProxyManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** The DNS cache and DNSCrypt screens and the helper programs the proxy starts from them. */
@RunWith(RobolectricTestRunner.class)
public class DnsSettingsTest {

    /**
     * Keeps only live children, so processes from earlier tests that have already exited are not
     * counted as new.
     */
    private static Set<ProcessHandle> helpers() {
        return ProcessHandle.current().children().filter(ProcessHandle::isAlive).collect(Collectors.toSet());
    }

    /**
     * Any child started between the snapshot and this call counts as new, so the exact size checks
     * depend on the snapshot being taken right before the constructor.
     */
    private static List<ProcessHandle> startedSince(Set<ProcessHandle> before) {
        return helpers().stream().filter(p -> !before.contains(p)).collect(Collectors.toList());
    }

    /**
     * onExit().get throws TimeoutException if a process is still running after ten seconds, which
     * fails the test before isAlive is checked.
     */
    private static void assertEnded(List<ProcessHandle> started) throws Exception {
        for (ProcessHandle p : started) {
            p.onExit().get(10, TimeUnit.SECONDS);
            assertFalse(p.isAlive());
        }
    }

    /**
     * A missing file throws NoSuchFileException, so each content assert also proves that the proxy
     * wrote the file into the application's data directory.
     */
    private static String dataFile(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, name);
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void dnsCacheStartsPdnsdWithTheScreensPortAndServerAndStopEndsIt() throws Exception {
        network("cafe", true, false, false);
        DnsCacheSettingsActivity screen = open(DnsCacheSettingsActivity.class, "cafe");
        ((EditText) screen.findViewById(R.id.editTextPort)).setText("5354");
        ((EditText) screen.findViewById(R.id.editTextDnsServer)).setText("127.0.0.1:5353");
        ((CheckBox) screen.findViewById(R.id.checkBoxUseTcp)).setChecked(false);
        // Only the menu save stores the port, the server and the TCP choice; the proxy below reads
        // them from the database, not from these views.
        click(item(menu(fragmentOf(screen)), R.string.menu_save));

        // The snapshot comes before the constructor because construction alone writes pdnsd.conf
        // and starts the helper; startListeners is never called here.
        Set<ProcessHandle> before = helpers();
        ProxyManager pm = new ProxyManager(RuntimeEnvironment.getApplication(), null, "cafe", null);
        String conf = dataFile("pdnsd.conf");
        assertTrue(conf, conf.contains("server_port = 5354;"));
        // With the TCP box cleared the conf still says udp_tcp, while the shadowsocks test below
        // expects tcp_only.
        assertTrue(conf, conf.contains("query_method = udp_tcp;"));
        assertTrue(conf, conf.contains("ip = 127.0.0.1;\n\tport = 5353;"));
        assertEquals(5354, pm.getDnsCachePort());
        List<ProcessHandle> started = startedSince(before);
        // Exactly one new child is started for the DNS cache alone.
        assertEquals(1, started.size());

        // stopListeners must end every helper that the constructor started.
        pm.stopListeners();
        assertEnded(started);
    }

    @Test
    public void dnsCryptScreenStoresTheResolverShowsTheSavedCustomOneAgainAndPdnsdForwardsToIt() throws Exception {
        DronyDatabase db = network("hotel", true, false, false);
        NetworkEntry ne = db.findNetworkById("hotel");
        // DNSCrypt is switched on in the stored network entry before the screen opens, so the
        // proxy built later takes the DNSCrypt path.
        ne.dnsUseDnscrypt = true;
        db.updateNetwork(ne);

        DnsCryptSettingsActivity screen = open(DnsCryptSettingsActivity.class, "hotel");
        // the default resolver is the CSV's first row
        Spinner resolvers = screen.findViewById(R.id.spinnerDnsCryptProviderSelection);
        assertEquals("cisco", resolvers.getSelectedItem());
        EditText port = screen.findViewById(R.id.editTextPort);
        // An empty port makes save store nothing, so no resolver row exists for the network
        // afterwards.
        port.setText("");
        click(item(menu(fragmentOf(screen)), R.string.menu_save));
        assertNull(db.findDnscryptResolver("hotel"));
        port.setText("5300");
        click(item(menu(fragmentOf(screen)), R.string.menu_save));
        DnsCryptConfig stored = db.findDnscryptResolver("hotel");
        assertEquals(5300, stored.port);
        // The provider name comes from the selected CSV row, not from any view the test edited.
        assertEquals("2.dnscrypt-cert.opendns.com", stored.providerName);

        // two custom resolvers on loopback, the second one saved, are listed first; reopened, the
        // screen selects the saved one
        EditText address = screen.findViewById(R.id.editTextResolverAddress);
        // Adding while a CSV row is selected creates the first custom resolver.
        address.setText("127.0.0.1:5301");
        click(item(menu(fragmentOf(screen)), R.string.menu_add_custom_resolver));
        resolvers.setSelection(1);
        // Idling the main looper delivers the posted selection callback, so the screen handles the
        // new selection before the next address is typed.
        shadowOf(Looper.getMainLooper()).idle();
        address.setText("127.0.0.1:5302");
        click(item(menu(fragmentOf(screen)), R.string.menu_add_custom_resolver));
        // The entry made by the second add is the one selected afterwards.
        assertEquals("Custom_1", resolvers.getSelectedItem());
        click(item(menu(fragmentOf(screen)), R.string.menu_save));
        assertEquals("127.0.0.1:5302", db.findDnscryptResolver("hotel").resolverAddress);
        // A fresh activity must read the saved resolver back from the database and select it.
        screen = open(DnsCryptSettingsActivity.class, "hotel");
        assertEquals("Custom_1", ((Spinner) screen.findViewById(R.id.spinnerDnsCryptProviderSelection)).getSelectedItem());

        Set<ProcessHandle> before = helpers();
        // The proxy is built after the save, so pdnsd forwards to the stored DNSCrypt port 5300
        // and not to the custom resolver's address.
        ProxyManager pm = new ProxyManager(RuntimeEnvironment.getApplication(), null, "hotel", null);
        assertTrue(dataFile("pdnsd.conf").contains("ip = 127.0.0.1;\n\tport = 5300;"));
        assertEquals(5300, pm.getDnscryptPort());
        List<ProcessHandle> started = startedSince(before);
        // Two new children, one more than the DNS cache alone starts.
        assertEquals(2, started.size());

        pm.stopListeners();
        assertEnded(started);
    }

    /** Picks a CSV row, so that add makes a new custom resolver, with the given address. */
    private static void addCustomResolver(DnsCryptSettingsActivity screen, String address) {
        Spinner resolvers = screen.findViewById(R.id.spinnerDnsCryptProviderSelection);
        // The last position is a CSV row, because custom entries are listed first; add then makes
        // a new custom resolver instead of changing a selected one.
        resolvers.setSelection(resolvers.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.editTextResolverAddress)).setText(address);
        click(item(menu(fragmentOf(screen)), R.string.menu_add_custom_resolver));
    }

    @Test
    public void aCustomResolverAddedAfterADeleteGetsANameOfItsOwn() {
        DronyDatabase db = network("inn", false, false, false);
        DnsCryptSettingsActivity screen = open(DnsCryptSettingsActivity.class, "inn");
        addCustomResolver(screen, "127.0.0.1:5301");
        addCustomResolver(screen, "127.0.0.1:5302");
        ((Spinner) screen.findViewById(R.id.spinnerDnsCryptProviderSelection)).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 0 holds a custom resolver; the asserts below show it is the 5301 entry that
        // gets deleted.
        click(item(menu(fragmentOf(screen)), R.string.menu_delete_custom_resolver));
        // After two adds and one delete only one entry is left, and the next add must still not
        // reuse that survivor's name.
        addCustomResolver(screen, "127.0.0.1:5303");

        // The asserts expect the rows in the order they were added.
        List<CustomResolver> stored = db.findCustomResolvers("inn");
        assertEquals(2, stored.size());
        assertEquals("127.0.0.1:5302", stored.get(0).resolverAddress);
        assertEquals("127.0.0.1:5303", stored.get(1).resolverAddress);
        assertNotEquals(stored.get(0).customName, stored.get(1).customName);
    }

    @Test
    public void shadowsocksStartsSsLocalWithItsAclAndATunnelForDns() throws Exception {
        DronyDatabase db = network("train", false, false, false);
        NetworkEntry ne = db.findNetworkById("train");
        ne.shadowsocksUse = true;
        db.updateNetwork(ne);
        int localPort;
        // Port 0 lets the OS pick a free loopback port, and the socket is closed at once so the
        // helper can bind it; localPort + 1 is not checked for being free.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            localPort = free.getLocalPort();
        }
        ProxyOptions so = new ProxyOptions();
        so.networkId = "train";
        so.uniqueId = "ss-train";
        so.serverAddress = "127.0.0.1";
        so.serverPort = 8388;
        so.password = "secret";
        // The assert below requires cipher 3 to come out as aes-256-gcm in ss-local.conf.
        so.cipher = 3;
        so.localPort = localPort;
        so.routeType = 2;
        so.dnsServer = "127.0.0.1:53";
        db.insertShadowsocks(so);

        Set<ProcessHandle> before = helpers();
        ProxyManager pm = new ProxyManager(RuntimeEnvironment.getApplication(), null, "train", null);
        String local = dataFile("ss-local.conf");
        assertTrue(local, local.contains("\"local_port\": " + localPort + ","));
        assertTrue(local, local.contains("\"method\": \"aes-256-gcm\""));
        assertTrue(dataFile("bypass-lan.acl").contains("[bypass_list]"));
        // The tunnel listens one port above the SOCKS port, and pdnsd queries it over TCP only.
        assertTrue(dataFile("ss-tunnel.conf").contains("\"local_port\": " + (localPort + 1) + ","));
        String pdnsd = dataFile("pdnsd.conf");
        assertTrue(pdnsd, pdnsd.contains("query_method = tcp_only;"));
        assertTrue(pdnsd, pdnsd.contains("port = " + (localPort + 1) + ";"));
        assertEquals(localPort, pm.getSocksPort());
        List<ProcessHandle> started = startedSince(before);
        // Three new children, one for each of the three config files checked above.
        assertEquals(3, started.size());

        pm.stopListeners();
        assertEnded(started);
    }
}
