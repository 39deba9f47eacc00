/*
 * Supplies AddDnsLocalItemsDownloadFragment to FragmentHostActivity, which adds it once, passes it
 * the intent extras and handles the up button.
 */
package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.dnslocal.AddDnsLocalItemsDownloadFragment;

/**
 * Hosts AddDnsLocalItemsDownloadFragment; the intent extras become its arguments.
 */
public class AddDnsLocalItemsDownloadActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new AddDnsLocalItemsDownloadFragment();
    }
}
