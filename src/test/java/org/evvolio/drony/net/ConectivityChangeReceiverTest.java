/*
 * Calls ConectivityChangeReceiver.manageActivation directly with a network name and flags, and
 * reads back from Robolectric's application shadow which service start or stop requests it made.
 * The second test feeds the availability and then the loss of a Wi-Fi network to every callback
 * held by the shadow ConnectivityManager, reading DronyApplication.getActiveNetwork after each.
 * The static DronyService fields that describe a running proxy are set by the test itself and
 * reset after every test.
 */
package org.evvolio.drony.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * A network's "start on this network" setting starts the proxy service, and losing the network stops it;
 * a lost Wi-Fi network is no longer the active one.
 */
@RunWith(RobolectricTestRunner.class)
public class ConectivityChangeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // running and networkName are static, so leaving them set would make a later test see a
        // proxy that is already running.
        DronyService.running = false;
        DronyService.networkName = null;
    }

    @Test
    public void activeNetworkStartsAndLostNetworkStopsTheProxy() {
        // With the fifth argument false no start request is queued; getNextStartedService returns
        // null when the shadow has nothing pending.
        ConectivityChangeReceiver.manageActivation(app, 8020, "home", null, false, null, true, true);
        assertNull(shadowOf(app).getNextStartedService());

        // The same call with the fifth argument true queues a start of DronyService; reading it
        // also removes it from the shadow's queue.
        ConectivityChangeReceiver.manageActivation(app, 8020, "home", null, true, null, true, true);
        assertEquals(DronyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        DronyService.running = true;
        DronyService.networkName = "home";
        // With the proxy marked as running on home and the seventh argument false, an event for
        // office does not stop it, while the same event for home does.
        ConectivityChangeReceiver.manageActivation(app, 8020, "office", null, false, null, false, true);
        assertNull(shadowOf(app).getNextStoppedService());
        ConectivityChangeReceiver.manageActivation(app, 8020, "home", null, true, null, false, true);
        assertEquals(DronyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void lostWifiIsClearedWhileAnotherNetworkHasNoInfo() {
        ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
        // Robolectric's default networks are removed so that only the two added here exist:
        // network 1 with no NetworkInfo and network 7 as connected Wi-Fi.
        connectivity.clearAllNetworks();
        Network wifi = ShadowNetwork.newInstance(7);
        connectivity.addNetwork(ShadowNetwork.newInstance(1), null);
        connectivity.addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The event goes to every callback the shadow holds, whichever code registered it.
        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks())
            callback.onAvailable(wifi);
        assertEquals(wifi, DronyApplication.getActiveNetwork());

        for (ConnectivityManager.NetworkCallback callback : connectivity.getNetworkCallbacks())
            callback.onLost(wifi);
        // After the loss the active network is null, so network 1, which has no NetworkInfo, is
        // not chosen in Wi-Fi's place.
        assertNull(DronyApplication.getActiveNetwork());
    }
}
