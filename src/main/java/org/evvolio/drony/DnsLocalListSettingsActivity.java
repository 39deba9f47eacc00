package org.evvolio.drony;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.dnslocal.DnsLocalListFragment;

/**
 * Hosts DnsLocalListFragment for the network in NETWORK_ID_KEY, or for the common list "ALL" without
 * one: edit opens the add screen on the rule's hostname, delete removes the rule.
 */
public class DnsLocalListSettingsActivity extends AppCompatActivity implements DnsLocalListFragment.DnsLocalListEvents {
	private String netId;

	@Override
	public void onEdit(DnsEntry record) {
		Intent intent = new Intent(this, AddDnsLocalItemActivity.class);
		intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
		// AddDnsLocalItemFragment reads this key as the original hostname
		intent.putExtra(DronyApplication.DNS_ITEM_ID_KEY, record.name);
		startActivity(intent);
	}

	@Override
	public void onDelete(DnsEntry record) {
		DronyDatabase.getInstance(this).deleteDnsLocalRule(record);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		netId = getIntent().getStringExtra(DronyApplication.NETWORK_ID_KEY);
		if (netId == null || netId.trim().length() == 0) {
			// the common list, used by every network that enables it
			netId = "ALL";
		}

		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentById(android.R.id.content) == null) {
			Bundle b = new Bundle();
			b.putString(DronyApplication.NETWORK_ID_KEY, netId);
			Fragment fragment = new DnsLocalListFragment();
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
