/*
 * Supplies ShadowsocksSettingsFragment to FragmentHostActivity, which passes the intent extras to
 * it as its arguments.
 */
package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.shadowsocks.ShadowsocksSettingsFragment;

/**
 * Hosts ShadowsocksSettingsFragment for the network given by the NETWORK_ID_KEY extra.
 */
public class ShadowsocksSettingsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new ShadowsocksSettingsFragment();
    }
}
