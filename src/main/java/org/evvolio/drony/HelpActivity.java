/*
 * Shows HelpFragment in a FragmentHostActivity and puts the help title in the action bar. The
 * fragment gets an empty argument bundle when started with no extras.
 */
package org.evvolio.drony;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.help.HelpFragment;

/**
 * Shows the help page (HelpFragment). Started with no extras from the main screen and the
 * network lists.
 */
public class HelpActivity extends FragmentHostActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is set after super.onCreate, which is where the base class sets up the action
        // bar.
        getSupportActionBar().setTitle(R.string.help_title);
    }

    @Override
    protected Fragment newFragment() {
        return new HelpFragment();
    }
}
