/*
 * Shows proxy credentials as list rows. Each ProxyCredential fills one row with eight text fields:
 * host, port, user name, password, domain, workstation, auth type name and connection id. The
 * whole set of rows is replaced at once from the map that the credential loader produces.
 */
package org.evvolio.drony.credentialui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Map;

import org.evvolio.drony.R;
import org.evvolio.drony.proxy.ProxyCredential;

public class CredentialAdapter extends ArrayAdapter<ProxyCredential> {

    private final LayoutInflater inflater;

    public CredentialAdapter(Context context) {
    	super(context, R.layout.list_item_proxy_credentials);
    	// Keeps the inflater so that getView can build new rows without fetching the service again
    	// for each row.
    	inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }    
    
    /**
     * Clears first, then adds every map value, so a null map leaves the list empty. Row order
     * follows the map's value iteration order, which for a HashMap is not sorted by proxy name.
     */
    public void replaceEntries(Map<String, ProxyCredential> entries) {
    	clear();
    	if (entries != null) {
    		for (ProxyCredential entry : entries.values()) {
    			add(entry);
    		}
    	}
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	// A recycled row is reused as it is; only a missing row is inflated, with attachToRoot
    	// false because the list view attaches the row itself.
    	if (convertView == null) {
    		convertView = inflater.inflate(R.layout.list_item_proxy_credentials, parent, false);
    	}

    	// Populate the list item view with the data from the data item for this
    	// position in the list.
    	ProxyCredential item = getItem(position);
    	// The port is turned into a string below because setText with an int would be read as a
    	// string resource id.
    	if (item != null && convertView != null) {
			((TextView) convertView.findViewById(R.id.proxy_credential_host_value)).setText( item.getHost());
			((TextView) convertView.findViewById(R.id.proxy_credential_port_value)).setText(String.valueOf(item.getPort()));
			((TextView) convertView.findViewById(R.id.proxy_credential_username_value)).setText(item.getUsername());
			((TextView) convertView.findViewById(R.id.proxy_credential_password_value)).setText(item.getPassword());
			((TextView) convertView.findViewById(R.id.proxy_credential_domainrealm_value)).setText(item.getDomain());
			((TextView) convertView.findViewById(R.id.proxy_credential_workstation_value)).setText(item.getWorkstation());
			((TextView) convertView.findViewById(R.id.proxy_credential_authtype_value)).setText( item.getAuthTypeName());
			((TextView) convertView.findViewById(R.id.proxy_credential_connection_id_value)).setText(item.getConnectionId());
    	}
    	return convertView;
    }
}
