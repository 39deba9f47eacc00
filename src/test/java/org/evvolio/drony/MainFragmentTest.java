/*
 * Builds DronyMainActivity under Robolectric to check three things: the permissions asked at
 * start, the path the on/off toggle takes when VPN consent is refused, and that a recreated screen
 * reacts to a log line. The static running flags of both services are reset after each test, since
 * static state outlives any one test.
 */
package org.evvolio.drony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's start, and tab 0: the on/off toggle. */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    @After
    public void stopped() {
        DronyService.running = false;
        DronyVPNService.proxyStarted = false;
    }

    @Test
    public void startOnAndroid9AsksForStorageAndLocation() {
        // Build.VERSION.SDK_INT is a static field. It is saved here, forced to Android 9 (P) by
        // reflection, and restored in finally, so later tests see the real level even if this one
        // fails.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            DronyMainActivity activity = Robolectric.buildActivity(DronyMainActivity.class).setup().get();
            // Both permissions must come in one request, storage first; the array comparison also
            // fails on an extra entry or a different order.
            assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void toggleWithoutVpnConsentStartsTheProxyService() {
        // VPN consent not given yet: prepare hands back the system's consent dialog
        ShadowVpnService.setPrepareResult(new Intent("test.VPN_CONSENT"));
        DronyMainActivity activity = Robolectric.buildActivity(DronyMainActivity.class).setup().get();
        ToggleButton toggle = activity.findViewById(R.id.toggleButtonOnOff);
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // The toggle's click started the intent that prepare returned, as a request for a result.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("test.VPN_CONSENT", consent.intent.getAction());

        // the user declines: the plain proxy service runs instead of the VPN
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        Intent service = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(DronyService.class.getName(), service.getComponent().getClassName());
        assertTrue(DronyService.running);
        assertFalse(DronyVPNService.proxyStarted);
    }

    @Test
    public void aRecreatedScreenShowsTheLogInItsOwnViews() throws Exception {
        // recreate destroys the first activity and builds a new one, so the views looked up here
        // belong to the second instance.
        DronyMainActivity activity = Robolectric.buildActivity(DronyMainActivity.class).setup().recreate().get();
        ToggleButton toggle = activity.findViewById(R.id.toggleButtonOnOff);
        TextView log = activity.findViewById(R.id.logView);

        // The test logs this line through java.util.logging itself, rather than the service
        // logging it. The screen is expected to show the line in its log view and, on seeing the
        // listening message, turn the toggle on.
        Logger.getLogger("test").info("Proxy listening on 127.0.0.1:8020");
        // Polls up to 100 times at 50 ms, about five seconds, idling the main looper each round so
        // the posted update reaches the views.
        for (int i = 0; i < 100 && !toggle.isChecked(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(toggle.isChecked());
        assertTrue(log.getText().toString().contains("Proxy listening on 127.0.0.1:8020"));
    }
}
