/*
 * Shows AddFilterRuleFragment in a FragmentHostActivity, with an indeterminate progress indicator
 * enabled in the window before the base class builds the screen.
 */
package org.evvolio.drony;

import android.os.Bundle;
import android.view.Window;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.filter.AddFilterRuleFragment;

/**
 * Hosts AddFilterRuleFragment; the intent extras (network, rule id and timestamp, or the prefill
 * values) become the fragment arguments.
 */
public class AddFilterRuleActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The feature is requested before super.onCreate, because the base class adds the fragment
        // and content there, and window features have to be requested before content is set.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Fragment newFragment() {
        return new AddFilterRuleFragment();
    }
}
