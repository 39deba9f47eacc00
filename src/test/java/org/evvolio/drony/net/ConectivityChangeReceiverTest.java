package org.evvolio.drony.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.evvolio.drony.DronyService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A network's "start on this network" setting starts the proxy service, and losing the network stops it. */
@RunWith(RobolectricTestRunner.class)
public class ConectivityChangeReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        DronyService.running = false;
        DronyService.networkName = null;
    }

    @Test
    public void activeNetworkStartsAndLostNetworkStopsTheProxy() {
        ConectivityChangeReceiver.manageActivation(app, 8020, "home", null, false, null, true, true);
        assertNull(shadowOf(app).getNextStartedService());

        ConectivityChangeReceiver.manageActivation(app, 8020, "home", null, true, null, true, true);
        assertEquals(DronyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        DronyService.running = true;
        DronyService.networkName = "home";
        ConectivityChangeReceiver.manageActivation(app, 8020, "office", null, false, null, false, true);
        assertNull(shadowOf(app).getNextStoppedService());
        ConectivityChangeReceiver.manageActivation(app, 8020, "home", null, true, null, false, true);
        assertEquals(DronyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
