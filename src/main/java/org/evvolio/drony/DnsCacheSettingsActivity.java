package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.dnslocal.DnsCacheSettingsFragment;

/**
 * Hosts DnsCacheSettingsFragment; the intent extras become its arguments.
 */
public class DnsCacheSettingsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new DnsCacheSettingsFragment();
    }
}
