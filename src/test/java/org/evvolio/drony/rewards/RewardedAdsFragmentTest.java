/*
 * Checks the rewarded ads screen against the counter stored in the database. The status text shows
 * count/limit, and a click on the screen credits a reward and switches the instructions to the
 * waiting text. The count never passes its limit, either on screen or in the database. The second
 * test detaches and reattaches the fragment before its ad has loaded, so the load result must
 * reach whichever view is attached when the looper finally runs.
 */
package org.evvolio.drony.rewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.RateWindow;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rewarded-ads screen: each ad watched adds its reward to the stored counter, up to the limit. */
@RunWith(RobolectricTestRunner.class)
public class RewardedAdsFragmentTest {

    @Test
    public void watchingAnAdRaisesTheCounterUpToItsLimit() {
        DronyDatabase db = DronyDatabase.getInstance(RuntimeEnvironment.getApplication());
        RateWindow start = db.getCounter();
        // 98 with a limit of 99: the first click reaches 99/99, and the second click checks that
        // the count stays there.
        start.count = 98;
        start.limit = 99;
        db.updateCounter(start);

        Activity activity = Robolectric.buildActivity(RewardedAdsActivity.class).setup().get();
        // Idling lets the screen finish loading before the status and instructions are read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = activity.findViewById(R.id.adRewardsStatus);
        TextView instructions = activity.findViewById(R.id.adRewardsInstructions);
        assertEquals("98/99", status.getText().toString());
        assertEquals(activity.getString(R.string.ads_reward_click_to_get_reward), instructions.getText().toString());

        // The click target is the parent of the status text.
        View screen = (View) status.getParent();
        screen.performClick();
        assertEquals("99/99", status.getText().toString());
        assertEquals(activity.getString(R.string.ads_reward_wait_to_get_reward), instructions.getText().toString());

        // Idling again lets the screen leave the waiting state before the second click, so that
        // click is a real attempt at the limit.
        shadowOf(Looper.getMainLooper()).idle();
        screen.performClick();
        assertEquals("99/99", status.getText().toString());
        // The cap holds in the stored counter, not only in the text.
        assertEquals(99, db.getCounter().count);
    }

    @Test
    public void anAdLoadedAfterTheViewIsGoneIsShownOnTheNextView() {
        FragmentActivity activity = Robolectric.buildActivity(RewardedAdsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // the view comes back and goes again before its ad has loaded; the fragment stays
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        // The reattached view shows the click instructions, so the ad loaded while detached is
        // kept for the next view.
        activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        TextView instructions = activity.findViewById(R.id.adRewardsInstructions);
        assertEquals(activity.getString(R.string.ads_reward_click_to_get_reward), instructions.getText().toString());
    }
}
