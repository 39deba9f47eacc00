/*
 * Supplies AddDnsLocalItemFragment as the single fragment of a FragmentHostActivity screen, which
 * copies the starting intent's extras into the fragment's arguments.
 */
package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.dnslocal.AddDnsLocalItemFragment;

/**
 * Hosts AddDnsLocalItemFragment; the intent extras become its arguments.
 */
public class AddDnsLocalItemActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new AddDnsLocalItemFragment();
    }
}
