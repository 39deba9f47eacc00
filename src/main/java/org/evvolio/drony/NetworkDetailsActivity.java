/*
 * Supplies NetworkDetailsFragment to FragmentHostActivity, which passes the NETWORK_ID_KEY extra
 * into the fragment's arguments.
 */
package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.netdetails.NetworkDetailsFragment;

/**
 * Hosts NetworkDetailsFragment for the network given by the NETWORK_ID_KEY extra.
 */
public class NetworkDetailsActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new NetworkDetailsFragment();
    }
}
