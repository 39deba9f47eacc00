/*
 * Supplies LocalProxyFragment to FragmentHostActivity, which hands it the intent extras, so the
 * same screen both creates and edits an entry.
 */
package org.evvolio.drony;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.localproxy.LocalProxyFragment;

/**
 * Hosts LocalProxyFragment: a new local proxy chain entry for the "net_id" extra, or the entry
 * whose "_id" extra is given. The intent's extras become the fragment's arguments.
 */
public class AddLocalProxyActivity extends FragmentHostActivity {

    @Override
    protected Fragment newFragment() {
        return new LocalProxyFragment();
    }
}
