package org.evvolio.drony;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.dnslocal.AddDnsLocalItemsDownloadFragment;

/**
 * Hosts AddDnsLocalItemsDownloadFragment; the intent extras become its arguments.
 */
public class AddDnsLocalItemsDownloadActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(android.R.id.content) == null) {
			Bundle b = getIntent().getExtras();
			Fragment fragment = new AddDnsLocalItemsDownloadFragment();
			fragment.setArguments(b != null ? b : new Bundle());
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
