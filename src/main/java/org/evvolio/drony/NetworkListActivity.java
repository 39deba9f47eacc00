/*
 * Shows the list of networks and reacts to the list fragment's events. Selecting or editing a
 * network opens NetworkDetailsActivity with its id under NETWORK_ID_KEY. Copying opens
 * SelectNetworkFromListActivity with the id of the network that was picked. Deleting removes the
 * network and its proxies through DronyDatabase.
 */
package org.evvolio.drony;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.netdetails.NetworkListFragment;

public class NetworkListActivity extends AppCompatActivity implements NetworkListFragment.NetworkListEvents {

    @Override
    public void onNetworkSelected(NetworkEntry networkEntry) {
        Intent intent = new Intent(this, NetworkDetailsActivity.class);
        intent.putExtra(DronyApplication.NETWORK_ID_KEY, networkEntry.networkId);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.activity_title_network_list);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The list fragment is added only when none exists, so after a recreation the restored
        // fragment is reused instead of a second one being stacked on top.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new NetworkListFragment();
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }

        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public void onNetworkEdit(NetworkEntry entry) {
        Intent intent = new Intent(this, NetworkDetailsActivity.class);
        intent.putExtra(DronyApplication.NETWORK_ID_KEY, entry.networkId);
        startActivity(intent);
    }

    @Override
    public void onNetworkCopy(NetworkEntry entry) {
        // The picked network's id travels as NETWORK_ID_KEY and becomes sourceNetworkId in the
        // activity that is opened.
        Intent intent = new Intent(this, SelectNetworkFromListActivity.class);
        intent.putExtra(DronyApplication.NETWORK_ID_KEY, entry.networkId);
        startActivity(intent);
    }

    @Override
    public void onNetworkDelete(NetworkEntry entry) {
        // Only the database is changed here; this method does nothing to update the list on
        // screen.
        DronyDatabase database = DronyDatabase.getInstance(this);
        database.deleteNetworkAndProxies(entry.networkId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        // The action bar's up button behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
