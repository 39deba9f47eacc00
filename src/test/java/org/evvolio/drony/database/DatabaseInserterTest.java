/*
 * Checks that one queued request event and one connection update reach the database through
 * DatabaseInserter and read back field by field. The test fills the two queues the inserter was
 * built with and inserts the connection row directly while it is still active. It then changes the
 * same ConnectionStats object to its closed state and queues it as an update. The assertions after
 * run rely on both queued items being stored by the time run returns on the test thread.
 */
package org.evvolio.drony.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.evvolio.drony.connections.ConnectionStats;
import org.evvolio.drony.netinfo.NetInfoEvent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zennorel.vpn.lib.ConnectionInfo;

/** The proxy's traffic log and connection list, written by the background inserter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseInserterTest {

    private Context context;

    @Before
    public void openFreshDatabase() throws Exception {
        // Clears the shared DronyDatabase singleton so this test writes to a new file, not to rows
        // left by an earlier test.
        DronyDatabaseTest.forgetDatabase();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eventAndConnectionAreStoredAndListed() {
        // The uid 10042 set here keys both the event row and the connection lookup below; the
        // package and label arrays supply appNamespace and appName.
        ConnectionInfo app = new ConnectionInfo(new String[] { "org.example.browser" },
                new String[] { "Browser" }, null, "tcp", 0, "0100007F", 40000, "0100007F", 443,
                "example.org", 10042);
        ConcurrentLinkedQueue<NetInfoEvent> events = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedQueue<ConnectionStats> updates = new ConcurrentLinkedQueue<>();
        DatabaseInserter inserter = new DatabaseInserter(context, events, updates);

        // As ProxyManager.registerConnection logs a request.
        NetInfoEvent event = new NetInfoEvent();
        event.setConnection(app);
        event.setRemoteName("https");
        event.setProtocol("CONNECT");
        event.setPort(443);
        event.setTarget("example.org");
        event.setNetwork("net-1");
        event.setTime(1700000000000L);
        event.setCount(1);
        events.add(event);

        // As the listener registers a connection and SocketForwarder later reports it closed.
        ConnectionStats stats = new ConnectionStats();
        stats.setConnectionInfo(app);
        stats.setHostname("example.org");
        stats.setPort(443);
        stats.setProtocol("CONNECT");
        stats.setClientIp("127.0.0.1");
        stats.setStartTime(1700000000000L);
        stats.setActive(true);
        // The row is created while the connection is active; the same object is then changed in
        // place, so the row and the later update share one unique id.
        inserter.insertConnection(stats);
        stats.setBytesReceived(5000);
        stats.setBytesSent(700);
        stats.setLastActivityTime(1700000005000L);
        stats.setEndTime(1700000005000L);
        stats.setActive(false);
        updates.add(stats);

        // stop comes first so that run, called directly on this thread, returns after handling the
        // queues instead of running on.
        inserter.stop();
        inserter.run();

        DronyDatabase db = DronyDatabase.getInstance(context);
        List<EventRecord> logged = db.findAllNetInfos();
        assertEquals(1, logged.size());
        EventRecord row = logged.get(0);
        assertEquals("example.org", row.hostName);
        assertEquals("net-1", row.netId);
        assertEquals(10042, row.appUid);
        assertEquals("org.example.browser", row.appNamespace);
        assertEquals("Browser", row.appName);
        assertEquals("CONNECT", row.method);
        assertEquals(1, row.denied);
        assertEquals(1700000000000L, row.ts);

        List<Connection> listed = db.findConnectionsByApp(10042);
        assertEquals(1, listed.size());
        Connection con = listed.get(0);
        // The single row keeps the id of the first insert, so the queued update changed that row
        // rather than adding a second one.
        assertEquals(stats.getUniqueId(), con.uniqueId);
        assertEquals("example.org", con.hostName);
        assertEquals(5000, con.dataReceived);
        assertEquals(700, con.dataSent);
        assertEquals(1700000000000L, con.tsStarted);
        // tsModified follows the last activity time, 5000 ms after the start, not the start time.
        assertEquals(1700000005000L, con.tsModified);
        assertTrue(con.tsClosed > 0);
        // After the closing update the only connection is inactive, so countInactiveConnections
        // reports exactly 1.
        assertFalse(con.active);
        assertEquals(1, db.countInactiveConnections());
    }
}
