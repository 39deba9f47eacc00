/*
 * Shows stored network entries in a list, one row each with the network name, an optional manual
 * proxy ID and a proxy host:port. setNetworks replaces the contents, reading the current network
 * hash from NetworkUtils and sorting the matching entry to the front before adding them. getView
 * uses that same stored hash to give the current network's row a different background colour. The
 * hash is only refreshed when setNetworks gets a non-empty list, so highlighting follows the last
 * such call.
 */
package org.evvolio.drony.netdetails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import org.evvolio.drony.R;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.net.NetworkUtils;

public class NetworkListAdapter extends ArrayAdapter<NetworkEntry> {
    private final LayoutInflater inflater;
    /**
     * Hash of the network the device is on, as of the last non-empty setNetworks; while null, no
     * row is highlighted and the sort leaves the order unchanged.
     */
    private String currentNetworkId = null;

    public NetworkListAdapter(Context context) {
        super(context, R.layout.list_item_network);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setNetworks(List<NetworkEntry> networks) {
        // Clearing comes first, so a null or empty list leaves the adapter empty; onLoaderReset
        // relies on this to wipe the list.
        clear();

        if (networks != null && networks.size() > 0) {

            currentNetworkId = NetworkUtils.getCurrentNetworkHash();

            try {
                // Move the current network to the front
                Collections.sort(networks, (a, b) -> {
                    // Returns -1 when a is current and 1 when only b is, and 0 for every other
                    // pair; Collections.sort is stable, so the rest keep their order, e.g. [A, B,
                    // C] with B current becomes [B, A, C].
                    if (currentNetworkId != null && a != null && b != null) {
                        if (currentNetworkId.equals(a.networkId)) {
                            return -1;
                        }
                        return currentNetworkId.equals(b.networkId) ? 1 : 0;
                    }
                    return 0;
                });
            }catch (Exception e){
                // keep the list as it is if sorting fails
            }

            for (NetworkEntry network : networks) {
                add(network);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the returned row itself.
            convertView = inflater.inflate(R.layout.list_item_network, parent, false);
        }

        NetworkEntry entry = getItem(position);

        if (entry != null && convertView != null) {

            // Lookup view for data population
            TextView tvName = convertView.findViewById(R.id.network_list_item_id_name_value);
            tvName.setText(entry.networkName);

            TextView tvProxyId = convertView.findViewById(R.id.network_list_item_proxy_uniqueid_value);
            // A blank or whitespace-only ID hides the field, so a recycled row never keeps another
            // entry's ID visible.
            if (entry.proxyManualId != null && entry.proxyManualId.trim().length() > 0) {
                tvProxyId.setText(entry.proxyManualId);
                tvProxyId.setVisibility(View.VISIBLE);
            }else{
                tvProxyId.setVisibility(View.GONE);
            }

            if(entry.settingsProxyType != null && !entry.settingsProxyType.equalsIgnoreCase("none")
                    && entry.settingsProxyHost != null
                    && entry.settingsProxyPort > 0){
                String concatHost = entry.settingsProxyHost + ":" + String.valueOf(entry.settingsProxyPort);
                tvName = convertView.findViewById(R.id.network_list_item_proxy_name_value);
                tvName.setText(concatHost);
            } else {
                ((TextView) convertView.findViewById(R.id.network_list_item_proxy_name_value)).setText("");
            }
        }

        // Both branches set the colour for the same recycling reason, matching the entry's
        // networkId against the hash stored by setNetworks.
        if(currentNetworkId != null && currentNetworkId.equals(entry.networkId)) {
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.colorPrimary));
        }else {
            convertView.setBackgroundColor(convertView.getResources().getColor(R.color.colorPrimaryDark));
        }

        // Return the completed view to render on screen
        return convertView;
    }
}
