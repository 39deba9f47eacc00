/*
 * Checks the settings tab of the main activity: a proxy port below 1024 is refused with a toast
 * and leaves the stored value alone, while a valid port is stored and shown as the summary. It
 * also checks that the ad banner sits inside the settings fragment's view and is left empty after
 * a resume once ads are off. Port input goes through enter, which copies what the preference
 * dialog does with the change listener.
 */
package org.evvolio.drony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;

import org.evvolio.drony.net.auth.ConfigUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Tab 1: the common proxy port the listeners use, and the banner below the list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @After
    public void adsBackOn() {
        // adsEnabled is a static flag shared by every test in the process, so it is set back after
        // each test in case a test turned it off.
        DronyApplication.adsEnabled = true;
    }

    @Test
    public void portBelow1024IsRefusedAnd8080Kept() {
        DronyMainActivity activity = Robolectric.buildActivity(DronyMainActivity.class).setup().get();
        SettingsFragment settings = settingsOf(activity);
        String key = activity.getString(R.string.preferences_key_proxy_common_port_text);
        EditTextPreference port = settings.findPreference(key);

        // 80 is below 1024, so the change listener returns false and the text is never set.
        assertFalse(enter(port, "80"));
        assertEquals(activity.getString(R.string.error_port_number), ShadowToast.getTextOfLatestToast());
        // The stored value is still 8020, the value it had before the refused entry.
        assertEquals("8020", ConfigUtils.getConfigValue(key, null));

        assertTrue(enter(port, "8080"));
        assertEquals("8080", ConfigUtils.getConfigValue(key, null));
        // The summary follows the stored text, so after an accepted entry it reads 8080.
        assertEquals("8080", port.getSummary());
    }

    @Test
    public void bannerShowsBelowTheListWhileAdsAreOn() {
        ActivityController<DronyMainActivity> controller = Robolectric.buildActivity(DronyMainActivity.class).setup();
        DronyMainActivity activity = controller.get();
        ViewGroup banner = activity.findViewById(R.id.adViewSettings);
        // The banner found through the activity is the same view as the one inside the settings
        // fragment's own view, so the banner sits below that fragment's list.
        assertTrue(settingsOf(activity).getView().findViewById(R.id.adViewSettings) == banner);
        // While ads are on, the banner's first child holds, as its first child, a TextView reading
        // Ad.
        assertEquals("Ad", ((TextView) ((ViewGroup) banner.getChildAt(0)).getChildAt(0)).getText().toString());

        // paid: the next resume builds no banner
        DronyApplication.adsEnabled = false;
        // The banner is built on resume, so pausing and resuming after the flag is cleared is what
        // shows the paid state.
        controller.pause().resume();
        assertEquals(0, banner.getChildCount());
    }

    private static SettingsFragment settingsOf(DronyMainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof SettingsFragment) {
                return (SettingsFragment) f;
            }
        }
        // Null when the fragment manager holds no SettingsFragment; the callers would then fail
        // with a NullPointerException.
        return null;
    }

    /** What the preference's edit dialog does on OK: store the text only if the listener accepts it. */
    private static boolean enter(EditTextPreference preference, String text) {
        // The listener is asked first; setText runs only if it accepts, so a refused value never
        // reaches storage. The boolean result lets a test assert both cases.
        if (preference.callChangeListener(text)) {
            preference.setText(text);
            return true;
        }
        return false;
    }
}
