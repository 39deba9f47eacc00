package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.dnslocal.DnsCryptSettingsFragment;

/**
 * Hosts DnsCryptSettingsFragment; the intent extras become its arguments.
 */
public class DnsCryptSettingsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new DnsCryptSettingsFragment();
    }
}
