/*
 * Checks the connection details screen for three filters: all connections, one app's connections
 * by uid, and one non-app client's connections by address. Each test starts from a fresh database
 * with four rows, the browser's active b1 and closed b2, the mail app's m1, and c1 with an unset
 * uid. The listed hostnames are read from the fragment's adapter, deletes are started through the
 * fragment's options menu, and the database is then read back to check which rows survive,
 * including after the screen that started the delete is destroyed.
 */
package org.evvolio.drony.connections;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.evvolio.drony.AppHost;
import org.evvolio.drony.ConnectionsDetailsActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyMainActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.Connection;
import org.evvolio.drony.database.DronyDatabase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Connections tab and the details screens it opens: all connections, one app's, one client address's. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionDetailsTest {

	/**
	 * These numbers are only used as the appUid of the stored rows and as the uid extra that
	 * selects them.
	 */
	static final int BROWSER = 10050;
	static final int MAIL = 10060;
	/** In proxy mode the apps connect from 127.0.0.1 as well. */
	static final String CLIENT = "127.0.0.1";

	private DronyDatabase db;

	@Before
	public void setUp() throws Exception {
		// The database is reset first so the rows below land in this test's application files.
		db = ScreenSupport.freshDatabase();
		store("b1", BROWSER, "127.0.0.1", true);
		store("b2", BROWSER, "127.0.0.1", false);
		store("m1", MAIL, "127.0.0.1", false);
		store("c1", DronyApplication.UNSET_VALUE, CLIENT, false);
	}

	@Test
	public void eachScreenListsOnlyItsOwnRows() throws Exception {
		// An unset uid with no client address lists every row.
		assertEquals(List.of("b1", "b2", "c1", "m1"), shown(open(DronyApplication.UNSET_VALUE, null)));
		assertEquals(List.of("b1", "b2"), shown(open(BROWSER, null)));

		// the tab's row for the non-app client hands its key on as the client address
		AppConnectionItem client = null;
		// The loader runs directly on the test thread; the one row that is not an app is taken as
		// the client row, and if no such row exists client stays null and the test fails below.
		for (AppConnectionItem item : new AppConnectionsLoader(RuntimeEnvironment.getApplication()).loadInBackground()) {
			if (!item.isApp()) {
				client = item;
			}
		}
		// The client row's uid and key open a screen that lists only c1, although the app rows
		// share the same address.
		assertEquals(List.of("c1"), shown(open(client.getUid(), client.getKey())));
	}

	@Test
	public void deleteClosedKeepsActiveRowsAndDeleteAllKeepsOtherApps() throws Exception {
		ConnectionsDetailsActivity browser = open(BROWSER, null);
		// Delete closed removes b2 only, because b1 is stored as active.
		clickMenuItem(browser, R.string.menu_delete_closed);
		ScreenSupport.waitUntil(() -> shown(browser).size() == 1);
		assertEquals(List.of("b1"), shown(browser));

		clickMenuItem(browser, R.string.menu_delete_all_1);
		ScreenSupport.waitUntil(() -> shown(browser).isEmpty());
		// Delete all on the browser screen leaves the other app's row and the client row in place.
		assertEquals(List.of("c1", "m1"), hosts(db.findAllConnections()));
	}

	@Test
	public void deleteAllOnAClientScreenKeepsTheApps() throws Exception {
		ConnectionsDetailsActivity client = open(DronyApplication.UNSET_VALUE, CLIENT);
		clickMenuItem(client, R.string.menu_delete_all_1);
		ScreenSupport.waitUntil(() -> shown(client).isEmpty());
		// CLIENT equals the apps' own address, so a delete matched on address alone would also
		// remove b1, b2 and m1; they survive here.
		assertEquals(List.of("b1", "b2", "m1"), hosts(db.findAllConnections()));
	}

	@Test
	public void deletesFinishingAfterTheScreenIsClosedStillDelete() throws Exception {
		ActivityController<ConnectionsDetailsActivity> details = Robolectric.buildActivity(ConnectionsDetailsActivity.class, intent(BROWSER, null)).setup();
		clickMenuItem(details.get(), R.string.menu_delete_all_1);
		// The screen is destroyed straight after the click, before the delete has been waited for.
		details.pause().stop().destroy();
		AppHost.settle();
		// After AppHost.settle the browser rows are gone even though their screen no longer
		// exists.
		assertEquals(List.of("c1", "m1"), hosts(db.findAllConnections()));

		ActivityController<DronyMainActivity> main = Robolectric.buildActivity(DronyMainActivity.class).setup();
		((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(3, false);
		AppHost.settle();
		for (Fragment f : main.get().getSupportFragmentManager().getFragments()) {
			if (f instanceof AppConnectionsFragment) {
				// Delete all is clicked on that fragment's own options menu, built with a null
				// inflater.
				ScreenSupport.clickMenuItem(main.get(), menu -> f.onCreateOptionsMenu(menu, null), R.string.menu_delete_all_1);
			}
		}
		main.pause().stop().destroy();
		AppHost.settle();
		// Once the main screen is destroyed and work has settled, no connection rows remain at
		// all.
		assertEquals(List.of(), db.findAllConnections());
	}

	private void store(String host, int uid, String clientIp, boolean active) {
		Connection connection = new Connection();
		connection.uniqueId = host;
		connection.hostName = host;
		connection.port = 443;
		connection.appUid = uid;
		connection.clientIp = clientIp;
		// The active flag decides which rows delete closed keeps.
		connection.active = active;
		db.insertConnection(connection);
	}

	private static ConnectionsDetailsActivity open(int uid, String clientIp) throws Exception {
		ConnectionsDetailsActivity activity = Robolectric.buildActivity(ConnectionsDetailsActivity.class, intent(uid, clientIp)).setup().get();
		// open waits for a non-empty list, so it can only open a screen that will show at least
		// one row; one expected to stay empty would fail here after the timeout.
		ScreenSupport.waitUntil(() -> !shown(activity).isEmpty());
		return activity;
	}

	private static Intent intent(int uid, String clientIp) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConnectionsDetailsActivity.class);
		intent.putExtra(DronyApplication.APP_UID_KEY, uid);
		intent.putExtra(DronyApplication.CLIENT_IP_KEY, clientIp);
		return intent;
	}

	private static ConnectionDetailsFragment fragment(ConnectionsDetailsActivity activity) {
		// The details fragment is looked up through the platform fragment manager, not the support
		// one.
		return (ConnectionDetailsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void clickMenuItem(ConnectionsDetailsActivity activity, int title) {
		ScreenSupport.clickMenuItem(activity, menu -> fragment(activity).onCreateOptionsMenu(menu, null), title);
	}

	/** Hostnames of the listed rows, sorted. */
	private static List<String> shown(ConnectionsDetailsActivity activity) {
		ListAdapter adapter = fragment(activity).getListAdapter();
		List<String> hosts = new ArrayList<>();
		// A null adapter counts as an empty list, so this can be polled before loading has
		// finished.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			hosts.add(((ConnectionStats) adapter.getItem(i)).getHostname());
		}
		// Sorting with a null comparator uses natural String order, so results compare equal to
		// the lists in the tests whatever the load order.
		hosts.sort(null);
		return hosts;
	}

	private static List<String> hosts(List<Connection> connections) {
		List<String> hosts = new ArrayList<>();
		for (Connection connection : connections) {
			hosts.add(connection.hostName);
		}
		hosts.sort(null);
		return hosts;
	}
}
