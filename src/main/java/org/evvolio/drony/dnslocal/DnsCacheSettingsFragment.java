/*
 * Edits one network's DNS cache settings: listening port, upstream DNS server, TCP-only and
 * logging. onCreate reads the network id from the arguments and looks up the network's name.
 * onResume fills the fields from the stored DnsCacheEntry, or from newDnsCacheConfig defaults when
 * no entry is stored. The Save menu item reads the fields back into an entry, replaces the stored
 * entry by deleting and then inserting, and shows a toast.
 */
package org.evvolio.drony.dnslocal;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DnsCacheEntry;
import org.evvolio.drony.database.DronyDatabase;

public class DnsCacheSettingsFragment extends Fragment {
	
	/**
	 * Key for every DnsCacheEntry lookup. It is read in onCreate with null as the default.
	 */
	private String networkId;
	private String networkName;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    networkId = getArguments().getString(DronyApplication.NETWORK_ID_KEY, null);
	    DronyDatabase store = DronyDatabase.getInstance(getActivity());
	    // The result of findNetworkById is dereferenced directly, so the id must name a network
	    // that exists in the database.
	    networkName = store.findNetworkById(networkId).networkName;

	    super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem menuItem;
		
		menuItem = menu.add(R.string.menu_save);
        menuItem.setIcon(android.R.drawable.ic_menu_save);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DronyDatabase store = DronyDatabase.getInstance(getActivity());
				// The entry is looked up again at save time, so any fields not shown on this
				// screen keep their stored values.
				DnsCacheEntry dnsCacheEntry = store.findDnsCache(networkId);
				if( dnsCacheEntry == null ){
					dnsCacheEntry = store.newDnsCacheConfig(networkId);
				}
				// The port field must hold a decimal integer. Otherwise nothing is stored.
				Integer listeningPort;
				try {
					// "5353" becomes 5353. An empty or non-numeric text such as "53a" throws
					// NumberFormatException, which is caught below.
					listeningPort = Integer.valueOf((((EditText) getActivity().findViewById(R.id.editTextPort)).getText().toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return true;
				}
				dnsCacheEntry.port = listeningPort;
				String dnsServer = ((EditText) getActivity().findViewById(R.id.editTextDnsServer)).getText().toString();
				// A blank server field leaves the entry's current server unchanged instead of
				// clearing it.
				if (dnsServer != null && dnsServer.trim().length() > 0){
					dnsCacheEntry.dnsServer = dnsServer;
				}
				dnsCacheEntry.tcpOnly = ((CheckBox)getActivity().findViewById(R.id.checkBoxUseTcp)).isChecked();
				dnsCacheEntry.verbose = ((CheckBox)getActivity().findViewById(R.id.checkBoxLogging)).isChecked();

				// The same delete-then-insert pair handles both a stored entry and a new one from
				// newDnsCacheConfig.
				store.deleteDnsCache(dnsCacheEntry);
				store.insertDnsCache(dnsCacheEntry);

				Toast.makeText(getActivity(), R.string.data_saved, Toast.LENGTH_LONG).show();
				return true;
			}
		});
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dns_cache_settings,
				container, false);
		
		DronyApplication.sendScreenView(getActivity().getBaseContext(), "DnsCacheSettingsFragment");
				
		return rootView;
	}

	@Override
	public void onResume() {
		
		// Fields are refilled on every resume, so edits that were not saved are replaced by the
		// stored values when the screen comes back.
		super.onResume();
		
	    ((TextView) getActivity().findViewById(R.id.textViewNetworkId)).setText(networkName);

	    DronyDatabase store = DronyDatabase.getInstance(getActivity());
		DnsCacheEntry dnsCacheEntry = store.findDnsCache(networkId);
		if( dnsCacheEntry == null ){
			dnsCacheEntry = store.newDnsCacheConfig(networkId);
		}
		
		((EditText) getActivity().findViewById(R.id.editTextPort)).setText(String.valueOf(dnsCacheEntry.port));
		EditText dnsServer = ((EditText) getActivity().findViewById(R.id.editTextDnsServer));
		// With no stored server, the field keeps whatever the inflated layout gave it.
		if ( dnsCacheEntry.dnsServer != null ){
			dnsServer.setText(String.valueOf(dnsCacheEntry.dnsServer));
		}
        ((CheckBox)getActivity().findViewById(R.id.checkBoxUseTcp)).setChecked(dnsCacheEntry.tcpOnly); 
        ((CheckBox)getActivity().findViewById(R.id.checkBoxLogging)).setChecked(dnsCacheEntry.verbose); 

	}	
}
