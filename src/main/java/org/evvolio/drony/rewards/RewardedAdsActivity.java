/*
 * Supplies a RewardedAdsFragment as this screen's content through FragmentHostActivity's
 * newFragment hook.
 */
package org.evvolio.drony.rewards;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.FragmentHostActivity;

/**
 * Hosts the rewarded-ads screen, opened from Settings.
 */
public class RewardedAdsActivity extends FragmentHostActivity {

	@Override
	protected Fragment newFragment() {
		return new RewardedAdsFragment();
	}
}
