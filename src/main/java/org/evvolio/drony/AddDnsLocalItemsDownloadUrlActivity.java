/*
 * Supplies AddDnsLocalUrlFragment to FragmentHostActivity, which adds it once with the starting
 * intent's extras as its arguments.
 */
package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.dnslocal.AddDnsLocalUrlFragment;

/**
 * Hosts AddDnsLocalUrlFragment; the intent extras become its arguments.
 */
public class AddDnsLocalItemsDownloadUrlActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new AddDnsLocalUrlFragment();
    }
}
