package org.evvolio.drony;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.credentialui.CredentialListFragment;

/**
 * Hosts CredentialListFragment, the credentials stored for the script proxies of the network given
 * by the NETWORK_ID_KEY extra.
 */
public class ProxyListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(android.R.id.content) == null) {
            Bundle b = new Bundle();
            b.putString(DronyApplication.NETWORK_ID_KEY, getIntent().getStringExtra(DronyApplication.NETWORK_ID_KEY));
            Fragment fragment = new CredentialListFragment();
            fragment.setArguments(b);
            fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
