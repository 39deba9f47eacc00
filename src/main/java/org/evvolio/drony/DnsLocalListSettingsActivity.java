package org.evvolio.drony;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.dnslocal.DnsLocalListFragment;

/**
 * Hosts DnsLocalListFragment for the network in NETWORK_ID_KEY, or for the common list "ALL" without
 * one: edit opens the add screen on the rule's hostname, delete removes the rule.
 */
public class DnsLocalListSettingsActivity extends FragmentHostActivity implements DnsLocalListFragment.DnsLocalListEvents {
	/**
	 * The network whose list is shown. After onCreate it is never null or blank, because "ALL"
	 * stands in for that case, and edits are started with it.
	 */
	private String netId;

	@Override
	public void onEdit(DnsEntry record) {
		// The add screen gets the rule's hostname under the item key and the same network, so it
		// edits the rule in the list being shown.
		Intent intent = new Intent(this, AddDnsLocalItemActivity.class);
		intent.putExtra(DronyApplication.NETWORK_ID_KEY, netId);
		// AddDnsLocalItemFragment reads this key as the original hostname
		intent.putExtra(DronyApplication.DNS_ITEM_ID_KEY, record.name);
		startActivity(intent);
	}

	@Override
	public void onDelete(DnsEntry record) {
		// The database removes the rule directly.
		DronyDatabase.getInstance(this).deleteDnsLocalRule(record);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		netId = getIntent().getStringExtra(DronyApplication.NETWORK_ID_KEY);
		// A network id made only of spaces counts as missing, just like null or "".
		if (netId == null || netId.trim().length() == 0) {
			// the common list, used by every network that enables it
			netId = "ALL";
		}
		// the fragment's arguments are the intent's extras
		getIntent().putExtra(DronyApplication.NETWORK_ID_KEY, netId);
		// super.onCreate must come after the extra is rewritten, because FragmentHostActivity
		// copies the intent extras into the fragment arguments at that point.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment newFragment() {
		return new DnsLocalListFragment();
	}
}
