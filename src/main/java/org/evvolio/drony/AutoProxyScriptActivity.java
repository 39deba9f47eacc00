/*
 * Shows ProxyScriptFragment in a FragmentHostActivity and enables an indeterminate progress
 * indicator on the window before the base class adds the fragment.
 */
package org.evvolio.drony;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.autoproxy.ProxyScriptFragment;

/**
 * Hosts ProxyScriptFragment for the network given by the NETWORK_ID_KEY extra, with its domain and
 * script URL extras.
 */
public class AutoProxyScriptActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must come before super.onCreate, where FragmentHostActivity sets content by adding
        // the fragment; window features cannot be requested after that.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment newFragment() {
        return new ProxyScriptFragment();
    }
}
