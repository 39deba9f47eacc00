/*
 * Edits DNSCrypt settings for one network. A spinner lists the network's custom resolvers first,
 * then the rows of the bundled dnscrypt-resolvers.csv asset, next to fields for provider name,
 * public key, address, port, TCP-only and logging. updateViews rebuilds the resolvers map, the
 * spinner and the fields from the database each time it runs: on resume and after a custom
 * resolver is added, updated or deleted. Picking a spinner entry copies its provider, key and
 * address into the fields. The menu actions then store those fields as a CustomResolver, delete
 * the selected custom resolver, or save them as the network's DnsCryptConfig. selectedIndex and
 * customResolverCount, set by updateViews and the spinner listener, decide whether the add/update
 * and delete actions work on a custom entry.
 */
package org.evvolio.drony.dnslocal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.CustomResolver;
import org.evvolio.drony.database.DnsCryptConfig;
import org.evvolio.drony.database.DronyDatabase;
import org.zennorel.vpn.lib.SystemUtils;

public class DnsCryptSettingsFragment extends Fragment {

	/**
	 * Spinner positions 0..customResolverCount-1 are the custom resolvers; later positions
	 * are CSV rows.
	 */
	private int customResolverCount = 0;
	/**
	 * Maps a spinner position to a row of CSV-style columns: 0 is the name, 10 the address, 11 the
	 * provider name and 12 the public key, while 2, 3, 7 and 8 feed the description, location,
	 * DNSSEC and no-logs labels. updateViews replaces the whole map.
	 */
	private Map<Integer, String[]> resolvers = new HashMap<>();
	private String networkId;
	/**
	 * Position chosen in updateViews or last reported by the spinner listener. It is reset to 0 at
	 * every rebuild.
	 */
	private int selectedIndex;
	private String networkName;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		networkId = getArguments().getString(DronyApplication.NETWORK_ID_KEY, null);
	    DronyDatabase store = DronyDatabase.getInstance(getActivity());
	    // The network is dereferenced directly, so the id from the arguments must exist in the
	    // database.
	    networkName = store.findNetworkById(networkId).networkName;
	    
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem menuItem;

		menuItem = menu.add(R.string.menu_add_custom_resolver);
        menuItem.setIcon(android.R.drawable.ic_menu_add);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try{
					// The values come from the text fields, not from the selected row, so whatever
					// the user typed over a selected entry is what gets stored.
					String resolverPublicKey = ((EditText) getActivity().findViewById(R.id.editTextResolverPublicKey)).getText().toString();
					String providerName = ((EditText) getActivity().findViewById(R.id.editTextProviderName)).getText().toString();
					String resolverAddress = ((EditText) getActivity().findViewById(R.id.editTextResolverAddress)).getText().toString();
					boolean isAdd = false;
					
					// custom resolvers take the first customResolverCount positions
					String resolverName;
					// A new custom resolver is added when none exist or a CSV row is selected. It
					// is named from the current count: with 2 custom resolvers the new one is
					// "Custom_2", or the next free number when a delete left that name in use.
					// Otherwise the selected custom resolver is rewritten under its own name.
					if (customResolverCount == 0 || selectedIndex > (customResolverCount-1)){
						List<String> customNames = new ArrayList<String>();
						for (int k = 0; k < customResolverCount; k++) {
							customNames.add(resolvers.get(k)[0]);
						}
						int number = customResolverCount;
						while (customNames.contains("Custom_" + number)) {
							number++;
						}
						resolverName = "Custom_" + number;
						isAdd = true;
					}else{
						resolverName = resolvers.get(selectedIndex)[0];
					}
					
					
		        	DronyDatabase store = DronyDatabase.getInstance(getActivity());
					CustomResolver customResolver = new CustomResolver();
					customResolver.networkId = networkId;
					customResolver.customName = resolverName;
					customResolver.resolverName = providerName;
					customResolver.resolverAddress = resolverAddress;
					customResolver.resolverPkey = resolverPublicKey;
					if(isAdd){
						customResolver.tsCreated = System.currentTimeMillis();
				        store.insertCustomResolver(customResolver);
						Toast.makeText(getActivity(), R.string.custom_resolver_added, Toast.LENGTH_SHORT).show();
					}else{
						customResolver.tsModified = System.currentTimeMillis();
						store.updateCustomResolver(customResolver);
						Toast.makeText(getActivity(), String.format(getString(R.string.custom_resolver_updated), resolverName), Toast.LENGTH_SHORT).show();
					}
					// The rebuild shows the new or renamed entry, recounts the custom resolvers
					// and resets the selection.
					updateViews();
				}catch (Exception e) {
					// Any failure here is printed, and the click is still reported as handled.
					e.printStackTrace();
				}
				return true;
			}
        });
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menuItem = menu.add(R.string.menu_delete_custom_resolver);
        menuItem.setIcon(android.R.drawable.ic_menu_delete);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				try{
										
					// Only custom resolvers (below customResolverCount) can be deleted.
					if (customResolverCount == 0 || selectedIndex > (customResolverCount-1)){
						Toast.makeText(getActivity(), R.string.official_resolvers_can_not_be_deleted, Toast.LENGTH_SHORT).show();
						return true;
					}
					
					String resolverName = resolvers.get(selectedIndex)[0];
		        	DronyDatabase store = DronyDatabase.getInstance(getActivity());
					// The resolver to delete is identified only by networkId and customName; its
					// other fields stay unset.
					CustomResolver customResolver = new CustomResolver();
					customResolver.networkId = networkId;
					customResolver.customName = resolverName;
			        store.deleteCustomResolver(customResolver);
					Toast.makeText(getActivity(), String.format(getString(R.string.data_for_deleted), resolverName), Toast.LENGTH_SHORT).show();
					updateViews();
				}catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}
        });
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		menuItem = menu.add(R.string.menu_save);
        menuItem.setIcon(android.R.drawable.ic_menu_save);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DronyDatabase store = DronyDatabase.getInstance(getActivity());
				DnsCryptConfig dnsCryptConfig = store.findDnscryptResolver(networkId);
				boolean isAdd = false;
				if( dnsCryptConfig == null ){
					// isAdd records whether a stored config existed, which picks insert or replace
					// below.
					dnsCryptConfig = store.newDnscryptResolver(networkId);
					isAdd = true;
				}					
				
				// The port must parse as an integer. Otherwise nothing is stored.
				Integer listeningPort;
				try {
					listeningPort = Integer.valueOf((((EditText) getActivity().findViewById(R.id.editTextPort)).getText().toString()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
					return true;
				}
				dnsCryptConfig.port = listeningPort;
				// The resolver name is not set here. updateViews works it out on the next rebuild
				// by matching the provider, key and address against the rows.
				dnsCryptConfig.resolverPkey = ((EditText) getActivity().findViewById(R.id.editTextResolverPublicKey)).getText().toString();
				dnsCryptConfig.providerName = ((EditText) getActivity().findViewById(R.id.editTextProviderName)).getText().toString();
				dnsCryptConfig.resolverAddress = ((EditText) getActivity().findViewById(R.id.editTextResolverAddress)).getText().toString();
				dnsCryptConfig.tcpOnly = ((CheckBox)getActivity().findViewById(R.id.checkBoxUseTcp)).isChecked();
				dnsCryptConfig.verboseMode = ((CheckBox)getActivity().findViewById(R.id.checkBoxLogging)).isChecked();
				
				// A new config is only inserted. An existing one is replaced by a delete followed
				// by an insert.
				if (isAdd){
					store.insertDnscrypt(dnsCryptConfig);
				}else{
					store.deleteDnscrypt(dnsCryptConfig);
					store.insertDnscrypt(dnsCryptConfig);
				}

				Toast.makeText(getActivity(), R.string.data_saved, Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_dns_crypt_settings,
				container, false);

		DronyApplication.sendScreenView(getActivity().getBaseContext(), "DnsCryptSettingsFragment");
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		updateViews();
	}

	/**
	 * Returns the key of the first row, in the map's iteration order, whose columns 11, 10 and 12
	 * equal the given provider, address and key. It returns -1 when no row matches or any argument
	 * is null. For example, if the three fields hold exactly row 5's values, the result is 5.
	 */
	private int findResolverIndex(String providerName, String address, String pubKey){
		int index = -1;
		if( providerName == null || address == null || pubKey == null || resolvers == null ){
			return index;
		}
		Iterator<Integer> it = resolvers.keySet().iterator();
		while ( it.hasNext() ){
			Integer key = it.next();
			String[] csvData = resolvers.get(key);
			String providerNameEntry = csvData[11];
			String addressEntry = csvData[10];
			String pubKeyEntry = csvData[12];

			if ( providerName.equals(providerNameEntry) 
					&& address.equals(addressEntry)
					&& pubKey.equals(pubKeyEntry)  ){
				index = key;
				break;
			}
		}
		return index;
	}
	
	/** A resolver row (CSV columns; custom ones padded to them) that holds the stored provider, key and address. */
	private static boolean isStoredResolver(String[] row, DnsCryptConfig config) {
		// The length check stops CSV lines with fewer than 13 columns from being indexed. Custom
		// rows always have 15 columns.
		return row.length >= 13 && row[11].equals(config.providerName) && row[12].equals(config.resolverPkey)
				&& row[10].equals(config.resolverAddress);
	}

	private void updateViews() {

		((TextView) getActivity().findViewById(R.id.textViewNetworkId)).setText(networkName);
		
	    DronyDatabase store = DronyDatabase.getInstance(getActivity());
		DnsCryptConfig dnsCryptConfig = store.findDnscryptResolver(networkId);
		if( dnsCryptConfig == null ){
			dnsCryptConfig = store.newDnscryptResolver(networkId);
		}					

		List<String> listResolvers = new ArrayList<String>();
		Map<String, Integer> mapResolvers = new HashMap<String, Integer>();
		int i = 0;
		// Both counters are reset before the rebuild so that positions and the custom-resolver
		// count match the new list.
		selectedIndex = 0;
		customResolverCount = 0;
		resolvers = new HashMap<Integer, String[]>();

		// read from DB
		List<CustomResolver> customResolvers = store.findCustomResolvers(networkId);
		if(customResolvers != null && customResolvers.size() > 0){
			for(CustomResolver customResolver:customResolvers){
				String resolverName = customResolver.customName;
				listResolvers.add(resolverName);
				mapResolvers.put(resolverName, i);
				String address = customResolver.resolverAddress;
				String providerName = customResolver.resolverName;
				String pubKey = customResolver.resolverPkey;
				// Custom rows are padded to 15 empty columns so they use the same column indexes
				// and length checks as CSV rows. Their detail columns stay empty.
				String[] csvData = new String[15];
				for(int k = 0; k < csvData.length; k++){
					csvData[k] = "";
				}
				csvData[0] = resolverName;
				csvData[11] = providerName;
				csvData[12] = pubKey;
				csvData[10] = address;
				// A match gives the stored config this custom name. A matching CSV row read later
				// overwrites it, because CSV rows are read after the custom ones.
				if (isStoredResolver(csvData, dnsCryptConfig)) {
					dnsCryptConfig.resolverName = resolverName;
				}
				resolvers.put(i, csvData);				
				i++;
				customResolverCount++;
			}
		}		
		
		// read from CSV
		String file = "dnscrypt" + File.separator + "dnscrypt-resolvers.csv";
		String contentOfFile = SystemUtils.readAsset(getActivity(), file);
		BufferedReader buffReader = new BufferedReader(new StringReader(
				contentOfFile));
		String line;
		try {
			// headerline
			line = buffReader.readLine();
			while ((line = buffReader.readLine()) != null) {
				// split on commas outside of quotes
				String[] csvData = line.split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
				resolvers.put(i, csvData);
				listResolvers.add(csvData[0]);
				// If two entries share a name, the later position wins in this lookup.
				mapResolvers.put(csvData[0], i);
				if( isStoredResolver(csvData, dnsCryptConfig) ){
					dnsCryptConfig.resolverName = csvData[0];
				}
				i++;
			}
			line = buffReader.readLine();
		} catch (IOException e) {
			e.printStackTrace(); 
		}		
		
		Spinner spinnerResolver = (Spinner) getActivity().findViewById(R.id.spinnerDnsCryptProviderSelection);
		// The adapter follows listResolvers, which is built in the same order as the resolvers
		// keys, so a spinner position equals the map key.
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listResolvers);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerResolver.setAdapter(dataAdapter);

		EditText listeningPort = ((EditText) getActivity().findViewById(R.id.editTextPort));
	    final EditText resolverPublicKey = ((EditText) getActivity().findViewById(R.id.editTextResolverPublicKey));
		final EditText providerName = ((EditText) getActivity().findViewById(R.id.editTextProviderName));
		final EditText resolverAddress = ((EditText) getActivity().findViewById(R.id.editTextResolverAddress));
        CheckBox useTcp = ((CheckBox)getActivity().findViewById(R.id.checkBoxUseTcp));
        CheckBox logging = ((CheckBox)getActivity().findViewById(R.id.checkBoxLogging));
        
        // Matches on the fields as they stand, which may be the user's unsaved text or the values
        // a previous selection put there. A match selects that row and leaves the fields
        // untouched.
        int index = findResolverIndex(providerName.getText().toString(), resolverAddress.getText().toString(), resolverPublicKey.getText().toString() );
        if ( index >= 0 ){
        	spinnerResolver.setSelection(index);
        	selectedIndex = index;
        }else{
			// Otherwise the position is taken from the stored resolver name found while reading
			// the rows, and the fields are refilled from the stored config.
			if(dnsCryptConfig.resolverName != null && mapResolvers.containsKey(dnsCryptConfig.resolverName)){ // found key, use as selected index
				index = mapResolvers.get(dnsCryptConfig.resolverName);
				spinnerResolver.setSelection(index);
				selectedIndex = index;
			}
			String elementData = dnsCryptConfig.providerName == null ? "" : dnsCryptConfig.providerName;
			providerName.setText(elementData);
			elementData = dnsCryptConfig.resolverPkey == null ? "" : dnsCryptConfig.resolverPkey;
			resolverPublicKey.setText(String.valueOf(elementData));
			elementData = dnsCryptConfig.resolverAddress == null ? "" : dnsCryptConfig.resolverAddress;
			resolverAddress.setText(elementData);
        }
		// Port and checkboxes always come from the stored config, so unsaved changes to them are
		// lost on a rebuild.
		listeningPort.setText(String.valueOf(dnsCryptConfig.port));
        useTcp.setChecked(dnsCryptConfig.tcpOnly); 
        logging.setChecked(dnsCryptConfig.verboseMode); 		

		final TextView description = (TextView) getActivity().findViewById(R.id.dnsResolverDescription);
		final TextView location = (TextView) getActivity().findViewById(R.id.dnsResolverLocation);
		final TextView dnsSEC = (TextView) getActivity().findViewById(R.id.dnsResolverDNSSECValidation);
		final TextView noLogs = (TextView) getActivity().findViewById(R.id.dnsResolverNoLogs);
		final TextView allData = (TextView) getActivity().findViewById(R.id.dnsResolverAllData);

		// Detail labels are filled here only for positions greater than customResolverCount. Other
		// positions get them from the spinner listener.
		if (selectedIndex > customResolverCount){
			String[] csvData = resolvers.get(selectedIndex);
			if( csvData != null && csvData.length >= 13 ){
				description.setText(getString(R.string.description) + csvData[2]);
				location.setText(getString(R.string.location) + csvData[3]);
				dnsSEC.setText(getString(R.string.dnssec_validation) + csvData[7]);
				noLogs.setText(getString(R.string.no_logs) + csvData[8]);
				StringBuilder dataToShow = new StringBuilder();
				int length = csvData.length;
				// Joins every column, the name included, each followed by ", ". For example, the
				// columns a and b give "a, b, ".
				for (int j = 0; j < length; ++j) {
					dataToShow.append(csvData[j] + ", ");
				}			
				allData.setText(getString(R.string.all) + ":" + dataToShow.toString());
			}
		}
		
		spinnerResolver.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// selectedIndex is updated before the row checks, so it tracks the position even
				// when the row is skipped.
				selectedIndex = position;
				if( ! resolvers.containsKey(position) ){
					return; 
				}
				String[] csvData = resolvers.get(position);
				// A row with fewer than 13 columns leaves the fields and the labels as they were.
				if( csvData == null || csvData.length < 13 ){
					return;
				}
				providerName.setText(csvData[11]);
				resolverPublicKey.setText(csvData[12]);
				resolverAddress.setText(csvData[10]);

				description.setText(getString(R.string.description) + csvData[2]);
				location.setText(getString(R.string.location) + csvData[3]);
				dnsSEC.setText(getString(R.string.dnssec_validation) + csvData[7]);
				noLogs.setText(getString(R.string.no_logs) + csvData[8]);
				StringBuilder dataToShow = new StringBuilder();
				int length = csvData.length;
				for (int j = 0; j < length; ++j) {
					dataToShow.append(csvData[j] + ", ");
				}			
				allData.setText(getString(R.string.all) + ":" + dataToShow.toString());
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				return;
			}
		});
	}

}
