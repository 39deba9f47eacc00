/*
 * Exercises DronyDatabase one table at a time: each test writes rows through the calls the app
 * uses and reads them back through the matching finders. Every test starts from openFreshDatabase,
 * which uses reflection to drop the static singleton and its open SQLiteDatabase so getInstance
 * builds a new one. rawColumn opens the same database file directly to see a column as stored,
 * bypassing DronyDatabase's own reading. forgetDatabase is package-visible because
 * DatabaseInserterTest calls it too.
 */
package org.evvolio.drony.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.util.List;

import org.evvolio.drony.crypto.LicenseChecker;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rows written the way the screens and services write them, read back the way they read them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DronyDatabaseTest {

    private Context context;
    private DronyDatabase db;

    @Before
    public void openFreshDatabase() throws Exception {
        forgetDatabase();
        context = RuntimeEnvironment.getApplication();
        db = DronyDatabase.getInstance(context);
    }

    /** The singleton outlives a test's application; each test starts on a new file. */
    static void forgetDatabase() throws Exception {
        // The static field database holds the open handle and is closed before it is cleared.
        // instance is then cleared as well, so the next getInstance call starts over.
        Field file = DronyDatabase.class.getDeclaredField("database");
        file.setAccessible(true);
        if (file.get(null) != null) {
            ((SQLiteDatabase) file.get(null)).close();
        }
        file.set(null, null);
        Field instance = DronyDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private String rawColumn(String sql, String... args) {
        // Opens drony.db by name with a separate handle, and try-with-resources closes both the
        // handle and the cursor. Returns the first column of the first row, or null when the query
        // matches nothing.
        try (SQLiteDatabase raw = context.openOrCreateDatabase("drony.db", Context.MODE_PRIVATE, null);
                Cursor c = raw.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void networkWithManualProxyStoresPasswordEncrypted() throws Exception {
        NetworkEntry net = new NetworkEntry();
        net.networkId = "12345";
        net.networkName = "HomeWifi";
        net.type = "wifi";
        net.proxyType = "manual";
        assertTrue(db.insertNetworkSafe(net));
        // The netdetails listeners save every field of the manual proxy through this call.
        db.upsertManualProxy("12345", "127.0.0.1", 1, 1, 3128, "CORP", "alice", "s3cret", "ws1");

        // Read straight from the proxy table so the value is seen as written, before
        // findManualProxy touches it.
        String stored = rawColumn("SELECT password FROM proxy WHERE network_id = ?", "12345");
        assertFalse("s3cret".equals(stored));
        // The stored text differs from the password but decrypts back to it with
        // LicenseChecker.decrypt and this key string.
        assertEquals("s3cret", LicenseChecker.decrypt("android_id", stored));

        ProxyEntry proxy = db.findManualProxy(db.findNetworkById("12345").networkId);
        assertEquals("127.0.0.1:3128", proxy.proxyId);
        assertEquals("127.0.0.1", proxy.host);
        assertEquals(3128, proxy.port);
        assertEquals("alice", proxy.username);
        assertEquals("s3cret", proxy.password);
        assertEquals("CORP", proxy.domainRealm);
        // The two 1 arguments passed to upsertManualProxy come back as handshakeType and
        // handTypeHttpsTrustAll.
        assertEquals(1, proxy.handshakeType);
        assertEquals(1, proxy.handTypeHttpsTrustAll);
        assertEquals("manual", db.findNetworkByName("HomeWifi").proxyType);
    }

    @Test
    public void pacContentHashMatchesTheFetchCheck() {
        NetworkEntry net = new NetworkEntry();
        net.networkId = "777";
        net.networkName = "Office";
        db.insertNetworkSafe(net);
        String script = "function FindProxyForURL(url, host) { return \"DIRECT\"; }";
        // Stores the script and the URL it came from for network 777; the stored time and hash are
        // checked next.
        db.updatePsContent("777", script, "http://127.0.0.1/proxy.pac");

        assertEquals(script, db.findPsContent("777"));
        assertTrue(db.findPsContentTs("777") > 0);
        // NetworkUtils refetches when LicenseChecker.hash of the new content differs from this.
        assertEquals(LicenseChecker.hash(script), db.findNetworkById("777").psContentHash);
        // One trailing space gives a different hash, so any change in content shows as new.
        assertFalse(LicenseChecker.hash(script + " ").equals(db.findNetworkById("777").psContentHash));
    }

    @Test
    public void filterRuleFoundByIdAndCreationTime() {
        FilterRule rule = new FilterRule();
        rule.appUid = 10042;
        rule.appName = "Browser";
        rule.appNamespace = "org.example.browser";
        rule.netId = "ALL";
        rule.hostName = "ads.example.com";
        rule.allow = 0;
        rule.enabled = true;
        // The two rules differ by 1 ms in tsCreated, which the lookups below use to tell them
        // apart.
        rule.tsCreated = 1700000000000L;
        db.insertNetFilter(rule);

        FilterRule session = new FilterRule();
        session.netId = "ALL";
        session.hostName = "session.example.com";
        session.activeUntilNetworkUp = true;
        session.tsCreated = 1700000000001L;
        db.insertNetFilter(session);

        List<FilterRule> listed = db.findNetFilters("ALL");
        // The rule created later is listed first, so index 1 is the ads rule, and it supplies its
        // generated id.
        assertEquals("session.example.com", listed.get(0).hostName);
        long id = listed.get(1).id;

        FilterRule found = db.findNetFilter(id, 1700000000000L);
        assertEquals("ads.example.com", found.hostName);
        assertEquals(10042, found.appUid);
        assertEquals("org.example.browser", found.appNamespace);
        assertEquals(0, found.allow);
        assertTrue(found.enabled);
        // The same id paired with the other rule's creation time finds nothing, so both id and
        // tsCreated must match.
        assertNull(db.findNetFilter(id, 1700000000001L));

        // DatabaseInserter drops the rules kept only for the session when it starts.
        db.deleteActiveNetFilters();
        // Only the rule marked activeUntilNetworkUp is removed, and the ordinary rule stays.
        assertEquals(1, db.findNetFilters("ALL").size());
    }

    /**
     * Builds a chain entry for net-1 with appUid -1 and DNS on port 5400. Only the label, package,
     * proxy type and port, position and active flag vary.
     */
    private NetworkSettings chainEntry(String label, String pkg, int type, int port, int order, boolean on) {
        NetworkSettings s = new NetworkSettings();
        s.netId = "net-1";
        s.appUid = -1;
        s.appName = label;
        s.packageName = pkg;
        s.proxyType = type;
        s.proxyPort = port;
        s.useDns = true;
        s.dnsPort = 5400;
        s.orderNr = order;
        s.active = on;
        return s;
    }

    @Test
    public void localProxyChainComesBackInOrder() {
        // Inserted with orderNr 2, 1 and 3, while the listing below comes back as 1, 2, 3, so it
        // is sorted by position rather than by insertion.
        db.insertLocalProxy(chainEntry("Orbot", "org.torproject.android", 2, 9050, 2, true));
        db.insertLocalProxy(chainEntry("Adblock Plus", "org.adblockplus.android", 0, 2020, 1, false));
        db.insertLocalProxy(chainEntry("Psiphon", "com.psiphon3", 1, 1080, 3, true));

        List<NetworkSettings> chain = db.findLocalProxies("net-1");
        assertEquals(3, chain.size());
        assertEquals("Adblock Plus", chain.get(0).appName);
        assertEquals("Orbot", chain.get(1).appName);
        assertEquals("Psiphon", chain.get(2).appName);
        NetworkSettings tor = chain.get(1);
        assertEquals("net-1", tor.netId);
        assertEquals("org.torproject.android", tor.packageName);
        assertEquals(2, tor.proxyType);
        assertEquals(9050, tor.proxyPort);
        assertEquals(5400, tor.dnsPort);
        assertTrue(tor.useDns);
        assertTrue(tor.active);

        // Only entries with active true come back. The order-1 entry is off, so the order-2 entry
        // is first.
        List<NetworkSettings> enabled = db.findEnabledLocalProxies("net-1");
        assertEquals(2, enabled.size());
        assertEquals("Orbot", enabled.get(0).appName);
        // LocalProxyFragment files a new entry after the last one.
        assertEquals(3, db.findMaxLocalProxyOrderNr("net-1"));
        // A network with no entries yields 0 rather than failing.
        assertEquals(0, db.findMaxLocalProxyOrderNr("net-2"));
    }

    @Test
    public void dnsLocalListRuleFoundByName() {
        // As AddDnsLocalItemFragment: the list row first, then a rule filed under it.
        DnsLocalEntry list = new DnsLocalEntry();
        list.networkId = "net-1";
        list.createdTs = 1L;
        db.insertDnsLocal(list);
        // Read back by network id to get the id the database assigned, which the rule below is
        // filed under.
        list = db.findDnsLocal("net-1");
        assertNotNull(list.id);

        DnsEntry rule = new DnsEntry();
        rule.uniqueId = "net-1";
        rule.dnsLocalId = list.id;
        rule.name = ".printer.lan";
        rule.value = "127.0.0.5";
        rule.description = "office printer";
        rule.tsCreated = 2L;
        db.insertDnsLocalRule(rule);

        DnsEntry found = db.findDnsLocalRuleByName("net-1", ".printer.lan");
        assertEquals("127.0.0.5", found.value);
        assertEquals(list.id, found.dnsLocalId);
        assertEquals("office printer", found.description);
        // The same name under another network is not found, so rules are scoped by uniqueId.
        assertNull(db.findDnsLocalRuleByName("net-2", ".printer.lan"));
        // ProxyManager loads the host overrides with the "." prefix.
        assertEquals(1, db.findDnsLocalRules("net-1", ".").size());

        found.value = "127.0.0.6";
        // updateDnsLocalRule returns the number of rows changed, here 1.
        assertEquals(1, db.updateDnsLocalRule(found));
        assertEquals("127.0.0.6", db.findDnsLocalRuleById("net-1", found.id).value);
    }

    @Test
    public void purchaseRecordKeepsItsTime() {
        // As BillingManager saves an active subscription.
        DnsRecord sub = new DnsRecord();
        sub.host = "subs";
        sub.modifiedTs = 1690000000000L;
        sub.expiresTs = 1690000000000L;
        sub.createdTs = 1692592000000L;
        sub.networkId = "active";
        sub.uniqueId = "token-1";
        // createdTs is set 2592000000 ms after modifiedTs and expiresTs, and the reads below show
        // saveTask keeps each time as given.
        db.saveTask(sub);

        List<DnsRecord> subs = db.findTasks("subs");
        assertEquals(1, subs.size());
        DnsRecord back = subs.get(0);
        assertEquals(1690000000000L, back.modifiedTs);
        assertEquals(1692592000000L, back.createdTs);
        assertEquals("active", back.networkId);
        assertEquals("token-1", back.uniqueId);
        // findTasks filters on the host field, so a host with no rows returns an empty list.
        assertTrue(db.findTasks("inapp").isEmpty());
    }

    @Test
    public void trimmingTablesWithNothingToTrimKeepsTheRest() {
        // As DatabaseInserter trims after the event log was cleared, with only an active connection left.
        Connection active = new Connection();
        active.uniqueId = "c1";
        active.hostName = "example.com";
        active.active = true;
        db.insertConnection(active);

        // Limits of 500 on one empty table and one holding a single row; neither call may remove
        // the active connection.
        db.trimNetInfos(500);
        db.trimConnections(500);
        assertEquals(0, db.countNetInfos());
        assertEquals(1, db.findAllConnections().size());
    }
}
