/*
 * Wizard screen that sets a network's proxy to none, to a manual host and port, or to a script
 * URL, and stores it in the database. onCreate fills the fields from the fragment arguments, and
 * onCreateView builds the proxy type and network spinners. populateViews shows the section for the
 * chosen type and writes the fields into its edit boxes. On OK, readFieldViews copies the edit
 * boxes back into the fields, validateSettings checks them, and saveSettings writes the network
 * and, for a manual proxy, the proxy row. When started with the no GUI flag, onResume validates
 * and saves the argument values at once and then finishes the activity with a result.
 */
package org.evvolio.drony.proxysettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.DronyMainActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.net.NetworkUtils;

/**
 * A wizard fragment for choosing the proxy settings of a network,
 * which is either none, a manual proxy or a script updatable one.
 */

public class ProxySettingsFragment extends Fragment {

    /**
     * Options for the type spinner, in this order. onResume selects by index within this list, so
     * the order None, Manual, Script must stay.
     */
    private List<String> proxyTypeOptions = new ArrayList<String>();
    /**
     * These three labels serve as both the spinner texts and the values that proxyType holds after
     * setProxyType.
     */
    private String noneProxyType = "None";
    private String manualProxyType = "Manual";
    private String scriptProxyType = "Script";
    /**
     * Holds one of the three labels once onCreate has accepted the arguments; the type spinner's
     * listener replaces it with the chosen label.
     */
    private String proxyType;
    /**
     * Network id the settings are saved under. It is set from the arguments and replaced whenever
     * the network spinner reports a selection.
     */
    private String connectionId;
    private String hostname;
    private int port;
    private String username;
    private String password;
    private String domain;
    private String workstation;
    /**
     * Kept as ints. The string setters parse their input and keep the old value when the input is
     * bad.
     */
    private int cacheTimeout;
    private int fetchInterval;
    private String scriptUrl;
	
	Spinner proxyTypeSpinner;
	Spinner networkSpinner;
	/**
	 * Both sections are looked up in onResume, so populateViews must not run before onResume has
	 * set them.
	 */
	View manualSection;
	View scriptSection;
		
	/**
	 * True when the arguments carry the no GUI flag. onResume then saves without waiting for the
	 * OK button and closes the activity.
	 */
	private boolean finishOnSave = false; 

	/**
	 * Parses value as an int. A null value leaves the field unchanged, and text that does not
	 * parse, such as "abc" or an empty box, is logged and also keeps the previous value, for
	 * example the default 3600.
	 */
	private void setCacheTimeout(String value) {
		if(value!=null){
			try {
				cacheTimeout = Integer.valueOf(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private String getUsername() {
		return username;
	}

	private String getWorkstation() {
		return workstation;
	}

	private int getCacheTimeout() {
		return cacheTimeout;
	}
	
	private int getFetchInterval() {
		return fetchInterval;
	}

	private String getScriptUrl() {
		return scriptUrl;
	}

	/**
	 * Shows only the section for the current proxy type and fills its edit boxes from the fields.
	 * The views are found through the activity, so the fragment's layout must already be attached.
	 * With no type or the None type, both sections are hidden.
	 */
	private void populateViews(){
		if(proxyType!=null){
			Activity act = getActivity();
			if(proxyType.equalsIgnoreCase(DronyApplication.MANUAL_MODE)){
				this.manualSection.setVisibility(View.VISIBLE);
				this.scriptSection.setVisibility(View.GONE);
				EditText serverNameEdit = (EditText)act.findViewById(R.id.manualServerName);
				EditText portEdit = (EditText)act.findViewById(R.id.manualPort);
				EditText usernameEdit = (EditText)act.findViewById(R.id.manualUsername);
				EditText passwordEdit = (EditText)act.findViewById(R.id.manualPassword);
				EditText domainEdit = (EditText)act.findViewById(R.id.manualDomain);
				EditText workstationEdit = (EditText)act.findViewById(R.id.manualWorkstation);

				serverNameEdit.setText(getHostname());
				// The port is shown as text, so a port that was never set appears as 0.
				portEdit.setText(String.valueOf(getPort()));
				usernameEdit.setText(getUsername());
				passwordEdit.setText(getPassword());
				domainEdit.setText(getDomain());
				workstationEdit.setText(getWorkstation());
			} else if(proxyType.equalsIgnoreCase(DronyApplication.SCRIPT_MODE)){
				this.manualSection.setVisibility(View.GONE);
				this.scriptSection.setVisibility(View.VISIBLE);
				
				EditText url = (EditText)act.findViewById(R.id.scriptUrl);
				EditText cacheTimeout = (EditText)act.findViewById(R.id.scriptCacheTimeout);
				EditText fetchInterval = (EditText)act.findViewById(R.id.scriptFetchInterval);
				
				url.setText(getScriptUrl());
				cacheTimeout.setText(String.valueOf(getCacheTimeout()));
				fetchInterval.setText(String.valueOf(getFetchInterval()));
				
			} else {
				// None
				this.manualSection.setVisibility(View.GONE);
				this.scriptSection.setVisibility(View.GONE);
			}
		} else {
			this.manualSection.setVisibility(View.GONE);
			this.scriptSection.setVisibility(View.GONE);
		}
	}
	
	/**
	 * When a network with this connectionId exists, it is loaded and updated. Otherwise a new wifi
	 * entry is built whose id, name and SSID all equal connectionId. The branch for the proxy type
	 * then sets net.proxyType and either updates or inserts the network. Every path shown returns
	 * true.
	 */
	private boolean saveSettings(){
		DronyDatabase db = DronyDatabase.getInstance(DronyApplication.appContext);
		boolean updateNetwork = false;
		NetworkEntry net = new NetworkEntry();
		if(db.networkExists(connectionId)){
			net = db.findNetworkById(connectionId);
			updateNetwork = true;
		} else {
			net.type = "wifi";
			net.networkId = connectionId;
			net.networkName = connectionId;
			net.wifiSsid = connectionId;
		}
		
		if(proxyType.equalsIgnoreCase(manualProxyType)){
			net.proxyType = "manual";
			if(updateNetwork){
				db.updateNetwork(net);
			} else {
				// New networks get settingsProxyType "none" in the manual and script branches,
				// while the None branch leaves it unset.
				net.settingsProxyType = "none";
				db.insertNetworkSafe(net);
			}
			// The manual proxy row is written keyed by the network id, after the network itself
			// has been stored.
			db.upsertManualProxy(net.networkId, 
					getHostname(), 
					0,
					0,
					getPort(),
					getDomain(), 
					getUsername(), 
					getPassword(), 
					getWorkstation());
		} else if(proxyType.equalsIgnoreCase(scriptProxyType)){
			net.proxyType = "script";
			
			// Clears any stored script content and sets its timestamp to 0 before the new URL and
			// intervals are stored.
			net.psContentTs = 0;
			net.psContent = null;
			

			net.psUrl = getScriptUrl();
			net.psResultCacheTimeout = getCacheTimeout();
			net.psFetchCache = getFetchInterval();
			if(updateNetwork){
				db.updateNetwork(net);
			} else {
				net.settingsProxyType = "none";
				db.insertNetworkSafe(net);
			}
		} else if(proxyType.equalsIgnoreCase(noneProxyType)){
			net.proxyType = "none";
			if(updateNetwork){
				db.updateNetwork(net);
			} else {
				db.insertNetworkSafe(net);
			}
		}
		return true;
	}
	
	private boolean validateSettings(){
		if(proxyType.equalsIgnoreCase(manualProxyType)){
			if(hostname == null || hostname.trim().length() == 0){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Error");
				builder.setMessage("Missing hostname for manual proxy.");
				builder.setPositiveButton("OK", null);
				builder.show();
				return false;
			}
			if(port <= 0 || port > 65535){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Error");
				builder.setMessage("Port must be between 1 and 65535.");
				builder.setPositiveButton("OK", null);
				builder.show();
				return false;
			}
		} else if(proxyType.equalsIgnoreCase(scriptProxyType)){
			boolean valid = false;
			try {
				// Only the URL's form is checked; nothing is fetched from it.
				URL url = new URL(scriptUrl);
				valid = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				valid = false;
			}
			if(!valid){
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Error");
				builder.setMessage("Not valid script url.");
				builder.setPositiveButton("OK", null);
				builder.show();
				return false;
			}
			
		} else if(proxyType.equalsIgnoreCase(noneProxyType)){
			return true;
		}
		
		return true;
	}

    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Needed so that the options menu callbacks are invoked for this fragment.
    	setHasOptionsMenu(true);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	return super.onContextItemSelected(item);
    }
    
    // Optionally want to do some work when the fragment is created 
    // (around the same time as the onCreate() method of the containing 
    // activity) onCreate() is called immediately after 
    // onAttach(Activity)
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
    	// An absent or unknown type shows a toast and finishes the activity. Otherwise the cache
    	// timeout defaults to 3600 and the fetch interval to 43200 before any argument is read. A
    	// missing or unparsable script argument therefore ends with the same numbers.
    	String givenProxyType = getArguments().getString(DronyApplication.TYPE_KEY, null);
    	finishOnSave = getArguments().getBoolean(DronyApplication.NO_GUI_KEY, false);
    	if(givenProxyType==null || !(givenProxyType.equalsIgnoreCase(noneProxyType) || givenProxyType.equalsIgnoreCase(manualProxyType) || givenProxyType.equalsIgnoreCase(scriptProxyType))){
    		Toast.makeText(getActivity(), R.string.proxy_type_not_set, Toast.LENGTH_LONG).show();
    		getActivity().finish();
    	} else {
    		setConnectionId(getArguments().getString(DronyApplication.NETWORK_ID_LOWER_KEY, null)); 
    		setProxyType(givenProxyType);
    		setCacheTimeout(String.valueOf(3600));
    		setFetchInterval(String.valueOf(43200));
			// Only the argument keys for the given type are read; the other type's fields stay at
			// their defaults.
			if(givenProxyType.equalsIgnoreCase(DronyApplication.MANUAL_MODE)){
				setHostname(getArguments().getString(DronyApplication.CHAIN_HOSTNAME_KEY, null));
				setPort(getArguments().getString(DronyApplication.CHAIN_PORT_KEY, null));
				setUsername(getArguments().getString(DronyApplication.USERNAME_KEY, null));
				setPassword(getArguments().getString(DronyApplication.PASSWORD_KEY, null));
				setDomain(getArguments().getString(DronyApplication.DOMAIN_OR_REALM_KEY, null));
				setWorkstation(getArguments().getString(DronyApplication.WORKSTATION_KEY, null));
			} else if(givenProxyType.equalsIgnoreCase(DronyApplication.SCRIPT_MODE)){
				setScriptUrl(getArguments().getString(DronyApplication.SCRIPT_URL_KEY, null));
				setCacheTimeout(getArguments().getString(DronyApplication.CACHE_TIMEOUT_KEY, String.valueOf(3600)));
				setFetchInterval(getArguments().getString(DronyApplication.FETCH_INTERVAL_KEY, String.valueOf(43200)));
			} else if(!givenProxyType.equalsIgnoreCase(noneProxyType)){
    		Toast.makeText(getActivity(), R.string.unknown_proxy_type, Toast.LENGTH_LONG).show();
    		getActivity().finish();
			}
    	}
    	
    	
    	super.onCreate(savedInstanceState); 
    	
    	
    } 
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Builds the wizard layout. The OK button runs readFieldViews, validateSettings and
        // saveSettings in that order, and only when both checks succeed does it start the main
        // activity and close this one.
        View v = inflater.inflate(R.layout.fragment_drony_settings_wizard, parent, false);

        Button okButton = (Button) v.findViewById(R.id.wizardOkButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The edit boxes must be read first, since validation and saving use the fields,
				// not the views.
				readFieldViews();
				if(validateSettings()){
					if(saveSettings()){
				        Intent intent = new Intent(getActivity(),  DronyMainActivity.class);
				        startActivity(intent);
						getActivity().finish();
					}
				}
			}

		});

		/**
         * Fill data and register listeners
         */
        
        // Create an ArrayAdapter using a default spinner layout
        ArrayAdapter<String> proxyTypesAdapter = new ArrayAdapter<String>(v.getContext(), 
                android.R.layout.simple_spinner_item, android.R.id.text1);
		
        proxyTypesAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        proxyTypeSpinner = (Spinner) v.findViewById(R.id.wizdardProxyType);

        proxyTypeSpinner.setAdapter(proxyTypesAdapter);
        // The options are filled in after setAdapter and then copied into the adapter with addAll,
        // so the spinner lists them in the same order.
        proxyTypeOptions.add(noneProxyType);
        proxyTypeOptions.add(manualProxyType);
        proxyTypeOptions.add(scriptProxyType);

        proxyTypesAdapter.addAll(proxyTypeOptions);

        // Switch the shown section when the proxy type changes
        proxyTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View selectedItemView,
					int position, long id) {
				// The selected row's text is one of the option labels, so proxyType remains one of
				// None, Manual or Script. The shown section is then switched to match.
				String tokenData = ((TextView) selectedItemView).getText().toString();

				if (tokenData != null) {
					if (!proxyType.equals(tokenData)) {
						proxyType = tokenData;
					}
				}
				populateViews();
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
        
        
        ArrayAdapter<String> networkAdapter = new ArrayAdapter<String>(v.getContext(), 
                android.R.layout.simple_spinner_item, android.R.id.text1);
		
        networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        networkSpinner = (Spinner) v.findViewById(R.id.wizdardNetworkId);
        networkSpinner.setAdapter(networkAdapter);

		// Picks the network to preselect. A stored wifi network whose id matches connectionId,
		// ignoring case and surrounding spaces, wins; failing that, one that matches the current
		// network hash is chosen. Every id that is not null is listed.
		List<NetworkEntry> networks = DronyDatabase.getInstance(v.getContext()).findWifiNetworks();

		String currentHash = NetworkUtils.getCurrentNetworkHash();
		String chosenSsid= null;
		for(NetworkEntry network : networks){
			String networkId = network.networkId;
			
			if(connectionId!=null && networkId!=null && connectionId.trim().equalsIgnoreCase(networkId.trim())){
				chosenSsid = connectionId;
			}
			if(currentHash!=null && chosenSsid==null  && networkId!=null && currentHash.trim().equalsIgnoreCase(networkId.trim())){
				chosenSsid = currentHash.trim();
			}
			if(networkId!=null) {
				networkAdapter.add(networkId);
			}
		}

		if(chosenSsid!=null){
			networkSpinner.setSelection(networkAdapter.getPosition(chosenSsid));
		} else if(connectionId!=null){
			networkAdapter.add(connectionId);
			networkSpinner.setSelection(networkAdapter.getPosition(connectionId));
		}
		
        // Remember the selected network
        networkSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View selectedItemView,
					int position, long id) {
				String tokenData = ((TextView) selectedItemView).getText().toString();
				// Every selection the spinner reports replaces connectionId, so saveSettings
				// writes to the network that is shown.
				setConnectionId(tokenData);
			}
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		DronyApplication.sendScreenView(getActivity().getBaseContext(), "fragmentSettingsWizard");
        return v;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	Activity act = getActivity();
		// The section views are looked up here, once the layout is attached to the activity,
		// because populateViews uses them.
		this.manualSection = act.findViewById(R.id.wizdardProxyTypeManual);
		this.scriptSection = act.findViewById(R.id.wizdardProxyTypeScript);

    	// Selects the spinner option for the type given in the arguments; for None the first
    	// option is left selected.
    	if(proxyType.equalsIgnoreCase(DronyApplication.MANUAL_MODE)){
    		this.proxyTypeSpinner.setSelection(
    				this.proxyTypeOptions.indexOf(manualProxyType));
    	} else if(proxyType.equalsIgnoreCase(DronyApplication.SCRIPT_MODE)){
    		this.proxyTypeSpinner.setSelection(
    				this.proxyTypeOptions.indexOf(scriptProxyType));
    	}

		// With the no GUI flag, the argument values are validated and saved directly. The result,
		// OK or CANCELED, is set on the parent activity when there is one and on this activity
		// otherwise, and the activity finishes either way.
		if(this.finishOnSave){
    		boolean valid = validateSettings();
    		Intent intent = new Intent();
    		if(valid){
    			if(saveSettings()){
            		Toast.makeText(getActivity(), R.string.settings_stored, Toast.LENGTH_LONG).show();
            		if(getActivity().getParent()==null){
            			getActivity().setResult(Activity.RESULT_OK, intent);
            		} else {
            			getActivity().getParent().setResult(Activity.RESULT_OK, intent);
            		}
        			getActivity().finish();
    			} else {
            		Toast.makeText(getActivity(), R.string.settings_not_stored, Toast.LENGTH_LONG).show();
            		if(getActivity().getParent()==null){
            			getActivity().setResult(Activity.RESULT_CANCELED, intent);
            		} else {
            			getActivity().getParent().setResult(Activity.RESULT_CANCELED, intent);
            		}
        			getActivity().finish();
    			}
    		} else {
        		Toast.makeText(getActivity(), R.string.settings_not_valid, Toast.LENGTH_LONG).show();
        		if(getActivity().getParent()==null){
        			getActivity().setResult(Activity.RESULT_CANCELED, intent);
        		} else {
        			getActivity().getParent().setResult(Activity.RESULT_CANCELED, intent);
        		}
    			getActivity().finish();
    		}
    		
    	}
    }
 
    
    private String getPassword() {
		return password;
	}

	private int getPort() {
		return port;
	}

	private String getHostname() {
		return hostname;
	}

	private void setUsername(String username) {
		this.username = username;
	}

	private void setWorkstation(String workstation) {
		this.workstation = workstation;
	}

	private void setFetchInterval(String value) {
		if(value!=null){
			try {
				fetchInterval = Integer.valueOf(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setScriptUrl(String scriptUrl) {
		this.scriptUrl = scriptUrl;
	}

	/**
	 * Copies the current type's edit boxes into the fields; nothing is read for None. The number
	 * boxes go through the parsing setters, so an empty port box keeps the earlier port.
	 */
	private void readFieldViews(){
		if(proxyType!=null){
			Activity act = getActivity();
			if(proxyType.equalsIgnoreCase(DronyApplication.MANUAL_MODE)){
				EditText serverNameEdit = (EditText)act.findViewById(R.id.manualServerName);
				EditText portEdit = (EditText)act.findViewById(R.id.manualPort);
				EditText usernameEdit = (EditText)act.findViewById(R.id.manualUsername);
				EditText passwordEdit = (EditText)act.findViewById(R.id.manualPassword);
				EditText domainEdit = (EditText)act.findViewById(R.id.manualDomain);
				EditText workstationEdit = (EditText)act.findViewById(R.id.manualWorkstation);

				setHostname(serverNameEdit.getText().toString());
				setPort(portEdit.getText().toString());
				setUsername(usernameEdit.getText().toString());
				setPassword(passwordEdit.getText().toString());
				setDomain(domainEdit.getText().toString());
				setWorkstation(workstationEdit.getText().toString());
			} else if(proxyType.equalsIgnoreCase(DronyApplication.SCRIPT_MODE)){
				
				EditText url = (EditText)act.findViewById(R.id.scriptUrl);
				EditText cacheTimeout = (EditText)act.findViewById(R.id.scriptCacheTimeout);
				EditText fetchInterval = (EditText)act.findViewById(R.id.scriptFetchInterval);

				setScriptUrl(url.getText().toString());
				setCacheTimeout(cacheTimeout.getText().toString());
				setFetchInterval(fetchInterval.getText().toString());

			}
		}
	}

	private String getDomain() {
		return domain;
	}

	private void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Follows the same parse rule as the other numeric setters: "8080" sets 8080, while null or
	 * "80a" keeps the old value.
	 */
	private void setPort(String portNum) {
		if(portNum!=null){
			try {
				this.port = Integer.valueOf(portNum);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void setHostname(String hostname) {
		this.hostname = hostname;
	}

	private void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Maps the name to one of the three labels, ignoring case, so "MANUAL" becomes "Manual".
	 * Anything that is neither Manual nor Script becomes None. A null name throws, which is why
	 * onCreate checks for null first.
	 */
	private void setProxyType(String passedName) {
		if(passedName.equalsIgnoreCase(manualProxyType)){
			this.proxyType = manualProxyType;
		} else if(passedName.equalsIgnoreCase(scriptProxyType)){
			this.proxyType = scriptProxyType;
		} else {
			this.proxyType = noneProxyType;
		}
	}

	private void setConnectionId(String connectionId) {
		this.connectionId = connectionId;
	}
}
