/*
 * Hosts the framework (android.app) ConnectionDetailsFragment rather than a support one, so it
 * builds its own fragment setup instead of using FragmentHostActivity. It copies only the app uid
 * and client address extras into the fragment's arguments. The up button behaves like back.
 */
package org.evvolio.drony;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import org.evvolio.drony.connections.ConnectionDetailsFragment;

/**
 * Hosts the framework ConnectionDetailsFragment: all connections, one app's (APP_UID_KEY) or one
 * client address's (CLIENT_IP_KEY).
 */
public class ConnectionsDetailsActivity extends AppCompatActivity implements ConnectionDetailsFragment.ConnectionDetailsListEvents {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// The framework manager is used because ConnectionDetailsFragment is an
		// android.app.Fragment; the support manager would not accept it.
		FragmentManager fm = getFragmentManager();
		// After a configuration change the restored fragment is already in the content view, so
		// adding another would stack a second copy.
		if (fm.findFragmentById(android.R.id.content) == null) {
			Intent intent = getIntent();
			Bundle b = new Bundle();
			// Without the extra the uid is UNSET_VALUE, and a missing client address is stored as
			// null, so the fragment always finds both keys.
			b.putInt(DronyApplication.APP_UID_KEY, intent.getIntExtra(DronyApplication.APP_UID_KEY, DronyApplication.UNSET_VALUE));
			b.putString(DronyApplication.CLIENT_IP_KEY, intent.getStringExtra(DronyApplication.CLIENT_IP_KEY));
			Fragment fragment = new ConnectionDetailsFragment();
			fragment.setArguments(b);
			fm.beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to whichever screen opened this one, not to a fixed parent.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
