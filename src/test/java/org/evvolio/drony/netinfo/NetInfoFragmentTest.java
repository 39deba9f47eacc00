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
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.EventRecord;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tab 2: the event log and its context menu. */
@RunWith(RobolectricTestRunner.class)
public class NetInfoFragmentTest {

    @Test
    public void denyHostStoresARuleTheRulesListShows() throws Exception {
        EventRecord event = new EventRecord();
        event.id = "event-1";
        event.netId = "HomeWifi";
        event.hostName = "tracker.example.com";
        event.method = "CONNECT";
        event.port = 443;
        event.appName = "Browser";
        event.appNamespace = "org.example.browser";
        event.appUid = 10077;
        event.ts = System.currentTimeMillis();
        event.denied = DronyApplication.RULE_ALLOW_ALL;
        DronyDatabase.getInstance(RuntimeEnvironment.getApplication()).insertNetInfo(event);

        DronyMainActivity activity = Robolectric.buildActivity(DronyMainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
        AppHost.settle();
        ListView list = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NetInfoFragment) {
                list = ((NetInfoFragment) f).getListView();
            }
        }
        assertEquals(1, list.getAdapter().getCount());

        contextMenuItem(list, activity.getString(R.string.menu_deny_host));
        AppHost.settle();
        assertEquals(activity.getString(R.string.rule_for_host_stored), ShadowToast.getTextOfLatestToast());

        contextMenuItem(list, activity.getString(R.string.menu_show_rules_for_event_network));
        Intent rules = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("HomeWifi", rules.getStringExtra(DronyApplication.NETWORK_ID_KEY));
        NetFilterActivity rulesScreen = Robolectric.buildActivity(NetFilterActivity.class, rules).setup().get();
        AppHost.settle();
        assertTrue(shows(rulesScreen.getWindow().getDecorView(), "tracker.example.com"));
    }

    /** Long-presses the list's first row and picks the context menu item with this title. */
    private static void contextMenuItem(ListView list, String title) {
        list.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no context menu item " + title);
    }

    private static boolean shows(View v, String text) {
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
