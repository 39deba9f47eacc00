/*
 * Before each test, adds two configured Wi-Fi networks to the shadow WifiManager and syncs them
 * into a fresh DronyDatabase. The tests then drive the network list, the copy-from-network picker,
 * the settings wizard and the shadowsocks screen through Robolectric, and read the database
 * directly to see what each screen stored. Lists fill through a loader off the main thread, so
 * waitForRows polls the main looper until the expected rows arrive. Two activity subclasses mimic
 * device receiver cleanup, so unregistering a receiver twice, or one registered elsewhere, throws.
 */
package org.evvolio.drony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.ProxyEntry;
import org.evvolio.drony.database.ProxyOptions;
import org.evvolio.drony.net.NetworkUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/** The network list, copying settings, the setup wizard link and the shadowsocks screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkScreensTest {

    private Application app;
    private DronyDatabase db;
    private WifiManager wifi;
    /**
     * The id WifiManager gave the home network, used to mark it as connected and to update its
     * proxy.
     */
    private int homeConfigId;
    /** Configured networks are stored under the hash of their quoted SSID and key management. */
    private final String homeId = String.valueOf("\"home\"WPA_PSK".hashCode());
    /**
     * Same scheme as homeId, for an open network: the quoted SSID followed by NONE.
     */
    private final String officeId = String.valueOf("\"office\"NONE".hashCode());

    @Before
    public void twoConfiguredWifiNetworks() {
        app = RuntimeEnvironment.getApplication();
        // the database is a process-wide singleton: each test starts on its own file
        ReflectionHelpers.setStaticField(DronyDatabase.class, "instance", null);
        wifi = app.getSystemService(WifiManager.class);
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"home\"";
        home.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        home.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", 3128));
        homeConfigId = wifi.addNetwork(home);
        // An open network with no proxy; most tests edit this one.
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"office\"";
        office.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wifi.addNetwork(office);
        // Copies the configured networks into the database; entries under homeId and officeId
        // exist only after this sync.
        NetworkUtils.updateNetworkState();
        // Taken after the reset above, so it cannot be a previous test's instance.
        db = DronyDatabase.getInstance(app);
    }

    @Test
    public void listShowsConfiguredNetworksCurrentFirstWithTheirSystemProxy() {
        // A connection info carrying home's network id, together with an active, connected Wi-Fi
        // network, makes home the current network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(homeConfigId);
        shadowOf(wifi).setConnectionInfo(info);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The current network is named by the same hash the database uses, homeId.
        assertEquals(homeId, NetworkUtils.getCurrentNetworkHash());

        ListView list = listOf(Robolectric.buildActivity(NetworkListActivity.class).setup().get());
        // Two configured networks plus the NOT LISTED NETWORKS entry, which comes last; the
        // current network, home, comes first.
        ListAdapter adapter = waitForRows(list, 3);
        assertEquals("home", name(adapter, 0));
        assertEquals("office", name(adapter, 1));
        assertEquals("NOT LISTED NETWORKS", name(adapter, 2));

        // A new row, with no view to recycle, shows the system proxy read at sync.
        View row = adapter.getView(0, null, list);
        assertEquals("127.0.0.1:3128", proxyText(row));
        // a recycled row shows no host:port of the network it showed before
        assertEquals("", proxyText(adapter.getView(1, row, list)));

        // the system proxy removed from the Wi-Fi settings is removed from the entry
        WifiConfiguration home = wifi.getConfiguredNetworks().stream().filter(c -> c.networkId == homeConfigId).findFirst().get();
        home.setHttpProxy(null);
        wifi.updateNetwork(home);
        NetworkUtils.updateNetworkState();
        // The stored type follows the Wi-Fi setting at each sync instead of keeping the old proxy.
        assertEquals("none", db.findNetworkById(homeId).settingsProxyType);
    }

    @Test
    public void listsKeepTheirReceiverThroughRotationAndARefreshMayOutliveTheScreen() {
        // The broadcast both lists are expected to listen for.
        Intent change = new Intent(DronyApplication.CONNECTIVITY_CHANGE_ACTION);
        // Both device-like subclasses go through the same steps, each with office as the network
        // being edited.
        for (Class<? extends Activity> screen : Arrays.asList(DeviceNetworkListActivity.class, DeviceSelectNetworkActivity.class)) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                    new Intent(app, screen).putExtra(DronyApplication.NETWORK_ID_KEY, officeId)).setup();
            // Destroys the first activity and builds a second. The subclass drops the receivers
            // registered through the first activity, so any receiver still present was registered
            // after that.
            controller.recreate();
            // the retained list still hears connectivity changes after the first activity is gone
            assertTrue(shadowOf(app).hasReceiverForIntent(change));

            // a refresh that ends after the screen is left, which unregisters the receiver
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // Called by reflection on the list fragment, which sits in android.R.id.content.
            ReflectionHelpers.callInstanceMethod(((AppCompatActivity) controller.get()).getSupportFragmentManager()
                    .findFragmentById(android.R.id.content), "refreshNetworks");
            // Leaving the screen unregisters the list's receiver while the refresh result is still
            // queued.
            controller.pause().stop().destroy();
            // Delivers the refresh result after destroy; it must not register the receiver again,
            // which the assert below would catch.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(shadowOf(app).hasReceiverForIntent(change));
        }
    }

    /** As on a device, receivers registered on an activity go when it is destroyed; it unregisters only its own. */
    public static class DeviceNetworkListActivity extends NetworkListActivity {
        /**
         * Receivers registered through this activity, as on a device where each context tracks its
         * own.
         */
        private final Set<BroadcastReceiver> own = new HashSet<>();

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            own.add(receiver);
            return super.registerReceiver(receiver, filter);
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            // As on a device, unregistering a receiver this activity never registered, or one
            // already removed, throws.
            if (!own.remove(receiver)) throw new IllegalArgumentException("Receiver not registered: " + receiver);
            super.unregisterReceiver(receiver);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            // Calls the superclass directly, so own is not changed while it is iterated; this
            // stands in for the system dropping an activity's leftover receivers.
            for (BroadcastReceiver receiver : own) super.unregisterReceiver(receiver);
        }
    }

    /** The same for the list that picks a network to copy from. */
    public static class DeviceSelectNetworkActivity extends SelectNetworkFromListActivity {
        private final Set<BroadcastReceiver> own = new HashSet<>();

        @Override
        public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
            own.add(receiver);
            return super.registerReceiver(receiver, filter);
        }

        @Override
        public void unregisterReceiver(BroadcastReceiver receiver) {
            if (!own.remove(receiver)) throw new IllegalArgumentException("Receiver not registered: " + receiver);
            super.unregisterReceiver(receiver);
        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            for (BroadcastReceiver receiver : own) super.unregisterReceiver(receiver);
        }
    }

    @Test
    public void pickingANetworkCopiesItsSettingsOntoTheOneBeingEdited() {
        // Gives home a stored manual proxy with credentials on port 3128.
        db.upsertManualProxy(homeId, "127.0.0.1", 0, 0, 3128, null, "alice", "secret", null);
        NetworkEntry home = db.findNetworkById(homeId);
        // The picker copies from home, so home's own type is set to manual as well.
        home.proxyType = "manual";
        db.updateNetwork(home);

        // The picker is opened for office, the network that receives the copy.
        Intent intent = new Intent(app, SelectNetworkFromListActivity.class).putExtra(DronyApplication.NETWORK_ID_KEY, officeId);
        Activity activity = Robolectric.buildActivity(SelectNetworkFromListActivity.class, intent).setup().get();
        ListView list = listOf(activity);
        ListAdapter adapter = waitForRows(list, 3);
        // Finds home's row by name rather than assuming its position.
        int pos = 0;
        while (!"home".equals(name(adapter, pos))) pos++;
        // A click on home's row copies its proxy onto office and closes the picker.
        list.performItemClick(adapter.getView(pos, null, list), pos, pos);

        ProxyEntry copied = db.findManualProxy(officeId);
        assertEquals("127.0.0.1", copied.host);
        assertEquals(3128, copied.port);
        assertEquals("alice", copied.username);
        assertEquals("secret", copied.password);
        assertEquals("manual", db.findNetworkById(officeId).proxyType);
        // The copy leaves office's own name in place.
        assertEquals("office", db.findNetworkById(officeId).networkName);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wizardLinkStoresAManualProxyForTheNetwork() {
        // noGui=true makes the wizard store the link's values and finish without showing a form.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("drony://wizard?networkid=" + officeId
                + "&type=manual&hostname=127.0.0.1&port=8080&username=bob&password=pw&noGui=true"));
        // The link must resolve through the manifest to SettingsWizardActivity.
        assertEquals(SettingsWizardActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        // Then made explicit, so Robolectric builds exactly that activity.
        intent.setClass(app, SettingsWizardActivity.class);
        Activity activity = Robolectric.buildActivity(SettingsWizardActivity.class, intent).setup().get();

        ProxyEntry stored = db.findManualProxy(officeId);
        assertEquals("127.0.0.1", stored.host);
        assertEquals(8080, stored.port);
        assertEquals("bob", stored.username);
        assertEquals("pw", stored.password);
        assertEquals("manual", db.findNetworkById(officeId).proxyType);
        assertEquals("office", db.findNetworkById(officeId).networkName);
        assertEquals(app.getString(R.string.settings_stored), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // a link of type none opens the form, whose OK turns the network's proxy off again
        activity = wizard("drony://wizard?networkid=" + officeId + "&type=none");
        // Without noGui the activity stays open and shows the form.
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.wizardOkButton).performClick();
        assertEquals("none", db.findNetworkById(officeId).proxyType);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wizardLinkShowsItsValuesInTheFormAndOkStoresThem() {
        // %20 decodes to the spaces of the NOT LISTED NETWORKS id. Without noGui the fields are
        // filled from the link, but nothing is stored yet.
        Activity activity = wizard("drony://wizard?networkid=NOT%20LISTED%20NETWORKS&type=manual"
                + "&hostname=127.0.0.1&port=3128&username=u&password=p");
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.manualServerName)).getText().toString());
        assertEquals("3128", ((EditText) activity.findViewById(R.id.manualPort)).getText().toString());
        assertEquals("u", ((EditText) activity.findViewById(R.id.manualUsername)).getText().toString());
        assertEquals("p", ((EditText) activity.findViewById(R.id.manualPassword)).getText().toString());
        assertNull(db.findManualProxy("NOT LISTED NETWORKS"));

        // OK stores the form's values under that id.
        activity.findViewById(R.id.wizardOkButton).performClick();
        ProxyEntry stored = db.findManualProxy("NOT LISTED NETWORKS");
        assertEquals("127.0.0.1", stored.host);
        assertEquals(3128, stored.port);
        assertEquals("u", stored.username);
        assertEquals("p", stored.password);
        assertEquals("manual", db.findNetworkById("NOT LISTED NETWORKS").proxyType);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wizardLinkWithoutTypeOrWithABadPortStoresNothing() {
        // No type parameter: a toast reports it and the activity finishes without storing
        // anything.
        Activity activity = wizard("drony://wizard?networkid=" + officeId + "&hostname=127.0.0.1&port=8080");
        assertEquals(app.getString(R.string.proxy_type_not_set), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // 65536 is one past the largest TCP port, 65535, so the values are rejected even with
        // noGui.
        activity = wizard("drony://wizard?networkid=" + officeId + "&type=manual&hostname=127.0.0.1&port=65536&noGui=true");
        assertEquals(app.getString(R.string.settings_not_valid), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // Neither link stored a proxy for office.
        assertNull(db.findManualProxy(officeId));
    }

    @Test
    public void shadowsocksScreenSavesAndShowsItsValues() {
        // Opened for home, whose name the screen shows.
        Intent intent = new Intent(app, ShadowsocksSettingsActivity.class).putExtra(DronyApplication.NETWORK_ID_KEY, homeId);
        AppCompatActivity activity = Robolectric.buildActivity(ShadowsocksSettingsActivity.class, intent).setup().get();
        assertEquals("home", ((TextView) activity.findViewById(R.id.textViewNetworkId)).getText().toString());
        ((EditText) activity.findViewById(R.id.editTextSeverAddress)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.editTextSeverPort)).setText("8388");
        ((EditText) activity.findViewById(R.id.editTextSeverPassword)).setText("pw");
        ((EditText) activity.findViewById(R.id.editTextLocalPort)).setText("1091");
        ((Spinner) activity.findViewById(R.id.spinnerServerChipperSelection)).setSelection(2);
        // The four fields and the cipher spinner, at index 2, were filled above. The options item
        // with id 0 is the one that saves, and performIdentifierAction returns true when the item
        // was handled.
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(0, 0));

        ProxyOptions saved = db.findShadowsocks(homeId);
        assertEquals("127.0.0.1", saved.serverAddress);
        assertEquals(8388, saved.serverPort);
        assertEquals("pw", saved.password);
        assertEquals(1091, saved.localPort);
        // The cipher is stored as the spinner position, so the 2 saved here shows as index 2
        // again.
        assertEquals(2, saved.cipher);

        // A new screen for the same network shows what was saved.
        activity = Robolectric.buildActivity(ShadowsocksSettingsActivity.class, intent).setup().get();
        assertEquals("8388", ((EditText) activity.findViewById(R.id.editTextSeverPort)).getText().toString());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spinnerServerChipperSelection)).getSelectedItemPosition());
        // no DNS server stored shows an empty field, not the text "null"
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextSeverDns)).getText().toString());
    }

    private Activity wizard(String link) {
        // A view intent for the link, made explicit for SettingsWizardActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, SettingsWizardActivity.class);
        return Robolectric.buildActivity(SettingsWizardActivity.class, intent).setup().get();
    }

    private static ListView listOf(Activity activity) {
        // Each list screen puts its ListFragment in android.R.id.content.
        ListFragment fragment = (ListFragment) ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
        return fragment.getListView();
    }

    /** The loader runs on a worker thread; the main looper delivers its result. */
    private static ListAdapter waitForRows(ListView list, int rows) {
        // Up to 200 rounds of 10 ms, about two seconds. The loop stops early once the adapter
        // holds enough rows, and the assert then reports the actual count.
        for (int i = 0; i < 200 && list.getAdapter().getCount() < rows; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(rows, list.getAdapter().getCount());
        return list.getAdapter();
    }

    private static String name(ListAdapter adapter, int position) {
        // Rows are NetworkEntry objects, and the displayed name is their networkName.
        return ((NetworkEntry) adapter.getItem(position)).networkName;
    }

    private static String proxyText(View row) {
        return ((TextView) row.findViewById(R.id.network_list_item_proxy_name_value)).getText().toString();
    }
}
