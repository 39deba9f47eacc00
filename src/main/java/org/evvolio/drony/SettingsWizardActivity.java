/*
 * Builds a proxy-settings screen from the query parameters of the intent's data URI. It copies the
 * network id, the type and a noGui flag into arguments for ProxySettingsFragment. Manual mode adds
 * the chain host, port and credentials, and script mode adds the script URL and timing values. The
 * type "none" passes only the common values. A missing or unknown type shows a toast and closes
 * the activity. With no URI, no fragment is added.
 */
package org.evvolio.drony;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.proxysettings.ProxySettingsFragment;

public class SettingsWizardActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.activity_title_settings_wizard_title);

        FragmentManager fragmentManager = getSupportFragmentManager();


        Intent intent = getIntent();
        Uri uri = intent.getData();

        // Without data, nothing below runs and the activity stays empty.
        if (uri != null) {
            boolean launchWizard = true;
            final String networkId = uri.getQueryParameter(DronyApplication.NETWORK_ID_LOWER_KEY);
            String type = uri.getQueryParameter(DronyApplication.TYPE_KEY);
            // An existing fragment means the activity was recreated; the fragment keeps its
            // restored arguments and the URI is not read again.
            Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
            if (fragment == null) {
                Bundle arguments = new Bundle();
                arguments.putString(DronyApplication.NETWORK_ID_LOWER_KEY, networkId);
                if (type != null) {
                    arguments.putString(DronyApplication.TYPE_KEY, uri.getQueryParameter(DronyApplication.TYPE_KEY));

                    // noGui is true only for a case-insensitive "true"; an absent or different
                    // value gives false.
                    boolean noGui = uri.getQueryParameter(DronyApplication.NO_GUI_KEY) != null && uri.getQueryParameter(DronyApplication.NO_GUI_KEY).equalsIgnoreCase("true") ? true : false;
                    arguments.putBoolean(DronyApplication.NO_GUI_KEY, noGui);

                    // The type is matched case-insensitively, so "Manual" and "manual" are treated
                    // the same when they match MANUAL_MODE.
                    if (type.equalsIgnoreCase(DronyApplication.MANUAL_MODE)) {
                        arguments.putString(DronyApplication.CHAIN_HOSTNAME_KEY, uri.getQueryParameter(DronyApplication.CHAIN_HOSTNAME_KEY));
                        arguments.putString(DronyApplication.CHAIN_PORT_KEY, uri.getQueryParameter(DronyApplication.CHAIN_PORT_KEY));
                        arguments.putString(DronyApplication.USERNAME_KEY, uri.getQueryParameter(DronyApplication.USERNAME_KEY));
                        arguments.putString(DronyApplication.PASSWORD_KEY, uri.getQueryParameter(DronyApplication.PASSWORD_KEY));
                        arguments.putString(DronyApplication.DOMAIN_OR_REALM_KEY, uri.getQueryParameter(DronyApplication.DOMAIN_OR_REALM_KEY));
                        arguments.putString(DronyApplication.WORKSTATION_KEY, uri.getQueryParameter(DronyApplication.WORKSTATION_KEY));
                    } else if (type.equalsIgnoreCase(DronyApplication.SCRIPT_MODE)) {
                        // Values are passed as raw strings; nothing here parses or checks them.
                        arguments.putString(DronyApplication.SCRIPT_URL_KEY, uri.getQueryParameter(DronyApplication.SCRIPT_URL_KEY));
                        arguments.putString(DronyApplication.CACHE_TIMEOUT_KEY, uri.getQueryParameter(DronyApplication.CACHE_TIMEOUT_KEY));
                        arguments.putString(DronyApplication.FETCH_INTERVAL_KEY, uri.getQueryParameter(DronyApplication.FETCH_INTERVAL_KEY));
                    } else if (!type.equalsIgnoreCase("none")) {
                        launchWizard = false;
                        Toast.makeText(this, R.string.unknown_proxy_type, Toast.LENGTH_LONG).show();
                    }
                } else {
                    launchWizard = false;
                    Toast.makeText(this, R.string.proxy_type_not_set, Toast.LENGTH_LONG).show();
                }
                // On a rejected or missing type the activity closes right after the toast, without
                // showing a fragment.
                if (launchWizard) {
                    fragment = new ProxySettingsFragment();
                    fragment.setArguments(arguments);
                    fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit();
                } else {
                    finish();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands results to the default handling in the superclass, which passes them on to
        // fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        // Up behaves like back.
        if (id == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

}
