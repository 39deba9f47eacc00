/*
 * Runs DronyVPNService under shadows for the VPN builder, the tun service and connectivity. Before
 * each start, startWithCredits seeds a free proxy port, a stored credit count and the ads flag.
 * Each test then reads the service's private fields by reflection, along with the stored counter,
 * to see what a start did, and the service is destroyed after every test.
 */
package org.evvolio.drony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.net.ServerSocket;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.RateWindow;
import org.evvolio.drony.net.listener.ProxyManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import tunhost.ShadowOwnerConnectivityManager;
import tunhost.ShadowTunVpnService;
import tunhost.ShadowVpnServiceBuilder;

/**
 * At each VPN start a user with ads on spends one rewarded credit; with none left, an interstitial is shown.
 * A second start replaces the first one's listeners and receiver.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowVpnServiceBuilder.class, ShadowTunVpnService.class, ShadowOwnerConnectivityManager.class})
public class DronyVPNServiceAdsTest {

    private ServiceController<DronyVPNService> service;

    @After
    public void stop() {
        // Destroying the service runs its onDestroy, so a later test does not start alongside this
        // one's service.
        if (service != null)
            service.destroy();
    }

    private DronyVPNService startWithCredits(int count) throws Exception {
        int port;
        // Binding port 0 lets the system pick an unused port; the socket is closed before the
        // service binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // commit writes synchronously, so the service reads this port when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.preferences_key_proxy_common_port_text), String.valueOf(port)).commit();
        DronyDatabase db = DronyDatabase.getInstance(RuntimeEnvironment.getApplication());
        RateWindow counter = db.getCounter();
        // The count is the number of rewarded credits the start may spend.
        counter.count = count;
        db.updateCounter(counter);
        DronyApplication.adsEnabled = true;

        // The VPNCMD extra of 1 asks for a start, and later startCommand calls on this controller
        // reuse the same intent.
        service = Robolectric.buildService(DronyVPNService.class, new Intent().putExtra("VPNCMD", 1));
        service.create().startCommand(0, 1);
        // Runs the work the start posted to the main looper before the fields and counter are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return service.get();
    }

    @Test
    public void aSecondStartLeavesOneReceiverAndStopsTheFirstListeners() throws Exception {
        DronyVPNService vpn = startWithCredits(5);
        // Kept so the test can later check that the second start replaced this listener object and
        // stopped it.
        ProxyManager first = ReflectionHelpers.getField(vpn, "proxyServer");
        // A second start of the same service, with start id 2.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, ReflectionHelpers.getField(vpn, "proxyServer"));
        assertFalse((Boolean) ReflectionHelpers.getField(first, "running"));
        // Counts the registrations that listen for stopProxyAction; a count of two would mean the
        // first start's receiver was never unregistered.
        long receivers = shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.intentFilter.hasAction(DronyVPNService.stopProxyAction)).count();
        assertEquals(1, receivers);
    }

    @Test
    public void aStartWithCreditLeftSpendsOneInsteadOfTheInterstitial() throws Exception {
        DronyVPNService vpn = startWithCredits(5);
        // One credit spent: 5 becomes 4, and no interstitial is created.
        assertEquals(4, DronyDatabase.getInstance(vpn).getCounter().count);
        assertNull(ReflectionHelpers.getField(vpn, "interstitialAd"));
    }

    @Test
    public void aStartWithNoCreditShowsTheInterstitial() throws Exception {
        DronyVPNService vpn = startWithCredits(0);
        // With 0 credits the counter stays at 0 rather than going negative, and the interstitial
        // is made instead.
        assertEquals(0, DronyDatabase.getInstance(vpn).getCounter().count);
        assertNotNull(ReflectionHelpers.getField(vpn, "interstitialAd"));
    }
}
