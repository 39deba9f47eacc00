/*
 * Exercises the event log tab of the main screen. An event stored straight into the database shows
 * as one list row, and its long-press context menu either stores a deny rule for the event's host
 * or opens the rule screen for the event's network. eventList switches the pager to tab index 2
 * and takes the NetInfoFragment's list. contextMenuItem long-presses the first row and clicks a
 * menu entry by its title. AppHost.settle runs before any effect is checked. One test destroys the
 * screen before settling, and another calls the loader directly.
 */
package org.evvolio.drony.netinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.evvolio.drony.AppHost;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyMainActivity;
import org.evvolio.drony.NetFilterActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.EventRecord;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tab 2: the event log and its context menu. */
@RunWith(RobolectricTestRunner.class)
public class NetInfoFragmentTest {

    /**
     * A fresh database from ScreenSupport for each test, so earlier events and rules do not count.
     */
    private DronyDatabase db;

    @Before
    public void setUp() throws Exception {
        db = ScreenSupport.freshDatabase();
    }

    @Test
    public void denyHostStoresARuleTheRulesListShows() throws Exception {
        // One allowed CONNECT event on network HomeWifi, for the browser uid 10077 on port 443.
        storeEvent("event-1", "tracker.example.com");

        DronyMainActivity activity = Robolectric.buildActivity(DronyMainActivity.class).setup().get();
        ListView list = eventList(activity);
        // Exactly one row for the one stored event.
        assertEquals(1, list.getAdapter().getCount());

        contextMenuItem(list, activity.getString(R.string.menu_deny_host));
        AppHost.settle();
        assertEquals(activity.getString(R.string.rule_for_host_stored), ShadowToast.getTextOfLatestToast());

        contextMenuItem(list, activity.getString(R.string.menu_show_rules_for_event_network));
        // The rules screen is started for a result, and its intent carries the event's network id,
        // HomeWifi.
        Intent rules = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("HomeWifi", rules.getStringExtra(DronyApplication.NETWORK_ID_KEY));
        // The rules screen is built from that same intent, so it lists the HomeWifi rules.
        NetFilterActivity rulesScreen = Robolectric.buildActivity(NetFilterActivity.class, rules).setup().get();
        AppHost.settle();
        // shows searches the whole view tree for visible text containing the host.
        assertTrue(shows(rulesScreen.getWindow().getDecorView(), "tracker.example.com"));
    }

    @Test
    public void denyFinishingAfterTheTabIsClosedStillStoresTheRule() throws Exception {
        storeEvent("event-1", "tracker.example.com");
        ActivityController<DronyMainActivity> screen = Robolectric.buildActivity(DronyMainActivity.class).setup();
        contextMenuItem(eventList(screen.get()), screen.get().getString(R.string.menu_deny_host));
        // The screen is paused, stopped and destroyed before settle runs, so the deny work
        // finishes after the tab is gone. The rule is then read from the database, not from the
        // screen.
        screen.pause().stop().destroy();
        AppHost.settle();
        assertEquals("tracker.example.com", db.findNetFilters("HomeWifi").get(0).hostName);
    }

    @Test
    public void aResetLoaderStartedAgainLoads() {
        storeEvent("event-1", "tracker.example.com");
        // Built without a loader manager, so reset and loadInBackground are called by hand.
        NetInfoLoader loader = new NetInfoLoader(RuntimeEnvironment.getApplication());
        // as a loader manager resets a loader, which may then be started again
        loader.reset();
        // After a reset, a fresh load still finds the one stored event.
        assertEquals(1, loader.loadInBackground().size());
    }

    private void storeEvent(String id, String hostName) {
        EventRecord event = new EventRecord();
        event.id = id;
        event.netId = "HomeWifi";
        event.hostName = hostName;
        event.method = "CONNECT";
        event.port = 443;
        event.appName = "Browser";
        event.appNamespace = "org.example.browser";
        event.appUid = 10077;
        event.ts = System.currentTimeMillis();
        event.denied = DronyApplication.RULE_ALLOW_ALL;
        db.insertNetInfo(event);
    }

    /** Opens the event log tab and waits for its list. */
    private static ListView eventList(DronyMainActivity activity) throws InterruptedException {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        AppHost.settle();
        ListView list = null;
        // If several NetInfoFragment instances exist, the last one found wins. The result is null
        // if there is none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NetInfoFragment) {
                list = ((NetInfoFragment) f).getListView();
            }
        }
        return list;
    }

    /** Long-presses the list's first row and picks the context menu item with this title. */
    private static void contextMenuItem(ListView list, String title) {
        // getChildAt(0) is the first laid-out row, so the list must already show at least one row.
        list.getChildAt(0).performLongClick();
        // The context menu appears as an AlertDialog whose list items are MenuItem objects.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // contentEquals compares the String with the CharSequence title.
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    private static boolean shows(View v, String text) {
        // isShown is true only when the view and all its ancestors are visible, so hidden text
        // does not count. Children are searched depth-first, and the search stops at the first
        // match.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
