/*
 * Supplies CredentialListFragment to FragmentHostActivity, which copies the intent extras,
 * including the network id, into its arguments.
 */
package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.credentialui.CredentialListFragment;

/**
 * Hosts CredentialListFragment, the credentials stored for the script proxies of the network given
 * by the NETWORK_ID_KEY extra.
 */
public class ProxyListActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new CredentialListFragment();
    }
}
