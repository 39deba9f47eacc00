/*
 * Lets the user pick a second network from a lightweight list and merges it with the network whose
 * id came in the intent extra. The source id is read in onCreate. The pick arrives through
 * onNetworkSelected, which calls mergeNetworkInto with the source id first and the picked id
 * second. It reports success or failure with a toast and then closes the activity.
 */
package org.evvolio.drony;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.netdetails.NetworkListFragmentLite;

public class SelectNetworkFromListActivity extends AppCompatActivity implements NetworkListFragmentLite.NetworkItemListener {

    private static String TAG = SelectNetworkFromListActivity.class.getSimpleName();
    /**
     * Taken from the starting intent's NETWORK_ID_KEY extra; it is null if the extra is absent.
     */
    private String sourceNetworkId;

    @Override
    public void onNetworkSelected(NetworkEntry networkEntry) {
        // The log line names the picked network first and the source network second.
        Log.d(TAG, String.format("Copy settings from %s to %s", networkEntry.networkId, sourceNetworkId));

        try {
            DronyDatabase database = DronyDatabase.getInstance(getApplicationContext());
            // Argument order: the network id from the intent first, then the one just picked.
            database.mergeNetworkInto(sourceNetworkId, networkEntry.networkId);
            Toast.makeText(this, String.format(getString(R.string.settings_copied)), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // Any exception during the merge is reported with its message, and the activity still
            // finishes below.
            Toast.makeText(this, String.format(getString(R.string.error_on_copy), e.getMessage()), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

        // The activity always closes after one pick, whether the merge succeeded or failed.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR);


        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.activity_title_select_network_from_list);

        Intent intent = getIntent();
        sourceNetworkId = intent.getStringExtra(DronyApplication.NETWORK_ID_KEY);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On recreation the restored list fragment is reused, not duplicated.
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        if (fragment == null) {
            fragment = new NetworkListFragmentLite();
            fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
        }

        setProgressBarIndeterminateVisibility(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        // Up acts as back.
        if (id == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
