/*
 * Drives the settings screen of one network by clicking its list rows and answering the dialogs
 * they open, then reads the database to see what was stored. Each test resets the database
 * singleton and opens NetworkDetailsActivity for the network id NET. The click helper finds a row
 * by its title resource and performs an item click on it. The enter helper clicks a row, types
 * into the dialog's text field, presses the positive button and drains the main looper, so the
 * save has run before the test asserts.
 */
package org.evvolio.drony.netdetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.NetworkDetailsActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.net.NetworkUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen of one network, driven through its rows and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDetailsFragmentTest {

    /**
     * The network id passed in the intent and used for every database lookup in these tests.
     */
    private static final String NET = "NOT LISTED NETWORKS";
    private DronyDatabase db;
    private NetworkDetailsFragment fragment;
    private ListView list;

    @Before
    public void open() {
        // the database is a process-wide singleton: each test starts on its own file
        ReflectionHelpers.setStaticField(DronyDatabase.class, "instance", null);
        NetworkUtils.updateNetworkState();
        db = DronyDatabase.getInstance(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkDetailsActivity.class)
                .putExtra(DronyApplication.NETWORK_ID_KEY, NET);
        NetworkDetailsActivity activity = Robolectric.buildActivity(NetworkDetailsActivity.class, intent).setup().get();
        // The activity hosts the fragment in android.R.id.content, and the rows are in the
        // fragment's android.R.id.list view.
        fragment = (NetworkDetailsFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        list = (ListView) fragment.getView().findViewById(android.R.id.list);
    }

    @Test
    public void manualProxyWithCredentialsIsStoredForTheNetwork() {
        // Once hostname and port are both stored, the network's proxy type reads "manual" without
        // the proxy type row being used, as the last assertion shows.
        enter(R.string.network_details_item_hostname_title, "127.0.0.1");
        enter(R.string.network_details_item_port_title, "3128");
        enter(R.string.username, "alice");
        enter(R.string.password, "secret");

        ProxyEntry proxy = db.findManualProxy(NET);
        assertEquals("127.0.0.1", proxy.host);
        assertEquals(3128, proxy.port);
        assertEquals("alice", proxy.username);
        assertEquals("secret", proxy.password);
        assertEquals("manual", db.findNetworkById(NET).proxyType);
    }

    @Test
    public void refusedInputsLeaveTheStoredSettings() {
        // "manual" needs a hostname and a port first
        click(R.string.proxy_type);
        // Item 1 is the manual choice. With no hostname or port stored it is refused with a
        // message dialog, and the type stays "none".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(fragment.getString(R.string.please_set_manual_proxy_hostname_and_port),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("none", db.findNetworkById(NET).proxyType);

        // 65536 is refused with a message, and nothing is stored, so no manual proxy exists yet.
        enter(R.string.network_details_item_port_title, "65536");
        assertEquals(fragment.getString(R.string.port_must_be_between_0_and_65536),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(db.findManualProxy(NET));

        // a cleared hostname does not make the proxy complete, whatever the port
        enter(R.string.network_details_item_port_title, "3128");
        // An empty hostname after a valid port leaves the type at "none". The next two steps show
        // that neither a new port nor picking manual again completes it.
        enter(R.string.network_details_item_hostname_title, "");
        assertEquals("none", db.findNetworkById(NET).proxyType);
        enter(R.string.network_details_item_port_title, "8080");
        assertEquals("none", db.findNetworkById(NET).proxyType);
        click(R.string.proxy_type);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("none", db.findNetworkById(NET).proxyType);
    }

    @Test
    public void checkboxRowsFlipTheirSettingAndSectionsAreNotRepeated() {
        // The stored value is read first, so the test holds whichever default the network starts
        // with.
        boolean before = db.findNetworkById(NET).dnsUseCache;
        // click returns the row's item, so its checked state can be read after the click.
        ListItem dnsCache = click(R.string.network_details_item_dns_cache_option);
        assertEquals(!before, dnsCache.isChecked());
        assertEquals(!before, db.findNetworkById(NET).dnsUseCache);

        // the default filter rule and the filter rules share one header
        ListAdapter adapter = list.getAdapter();
        int headers = 0;
        // String items in the adapter are section headers. None may contain "- ", and the filter
        // header, NET joined to the filter title by "-", must occur exactly once.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            if (row instanceof String) {
                assertFalse((String) row, ((String) row).contains("- "));
                if (row.equals(NET + "-" + fragment.getString(R.string.filter))) headers++;
            }
        }
        assertEquals(1, headers);
    }

    /**
     * Finds the row item by title, then walks the adapter for that same instance, comparing by
     * identity. The loop has no bound, so the item must be in the adapter.
     */
    private ListItem click(int titleRes) {
        ListItem item = fragment.findItem(titleRes);
        ListAdapter adapter = list.getAdapter();
        int pos = 0;
        while (adapter.getItem(pos) != item) pos++;
        // The position is passed as both the position and the row id.
        list.performItemClick(adapter.getView(pos, null, list), pos, pos);
        return item;
    }

    private void enter(int titleRes, String text) {
        click(titleRes);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets anything the button click posted to the main thread run, so the database reflects
        // the entry before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
