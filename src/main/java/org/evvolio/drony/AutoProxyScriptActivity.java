package org.evvolio.drony;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.autoproxy.ProxyScriptFragment;

/**
 * Hosts ProxyScriptFragment for the network given by the NETWORK_ID_KEY extra, with its domain and
 * script URL extras.
 */
public class AutoProxyScriptActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        if (fm.findFragmentById(android.R.id.content) == null) {
            Bundle b = new Bundle();
            b.putString(DronyApplication.NETWORK_ID_KEY, getIntent().getStringExtra(DronyApplication.NETWORK_ID_KEY));
            b.putString(DronyApplication.NETWORK_DOMAIN_KEY, getIntent().getStringExtra(DronyApplication.NETWORK_DOMAIN_KEY));
            b.putString(DronyApplication.NETWORK_SCRIPT_URL_KEY, getIntent().getStringExtra(DronyApplication.NETWORK_SCRIPT_URL_KEY));
            Fragment fragment = new ProxyScriptFragment();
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
