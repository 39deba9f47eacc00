/*
 * Follows the help menu item from the main screen to HelpActivity and checks the page it loads
 * into its WebView.
 */
package org.evvolio.drony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

/** The main screen's help item and the help page. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void helpItemOpensThePageWithTheDeviceId() {
        DronyMainActivity main = Robolectric.buildActivity(DronyMainActivity.class).setup().get();
        // A RoboMenu filled by the activity's own onCreateOptionsMenu lets the item be found by
        // its title and clicked.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        menu.findMenuItem(main.getString(R.string.menu_help)).click();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());

        // Built from the captured intent, so the help screen starts exactly as the menu asked.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
        WebView web = help.findViewById(R.id.help_webview);
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
        assertFalse(DronyApplication.deviceId.isEmpty());
        assertTrue(page.data.contains(DronyApplication.deviceId));
        assertTrue(page.data.contains(help.getString(R.string.help_howto_title)));
        // No placeholder comment beginning <!--help_ may survive; each must have been replaced
        // with its text.
        assertFalse(page.data.contains("<!--help_"));
        // The base URL lets relative links in the page resolve against the bundled help assets.
        assertEquals("file:///android_asset/help/index.html", page.baseUrl);
    }
}
