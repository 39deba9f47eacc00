/*
 * Handles a pick in the proxy type dialog. Position 0 sets none directly. Positions 1 and 2 first
 * check other rows on the fragment, found through findItem, and then either set manual or script
 * or show an error. Only an accepted choice saves the network and repaints the type row.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.R;
import org.evvolio.drony.database.NetworkEntry;

class ProxyTypeListener implements DialogInterface.OnClickListener {

    final ProxyTypePref pref;

    ProxyTypeListener(ProxyTypePref pref) {
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // The network is reloaded by netId so that only proxyType changes on top of what is
        // stored.
        NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
        boolean dirty = false;
        switch (arg1) {
            case 0: {
                network.proxyType = "none";
                dirty = true;
                break;
            }
            // "manual" is accepted only when getValue() is non-null on both the hostname and the
            // port items, and the hostname is not a cleared one. Otherwise an error dialog is shown
            // and nothing is saved.
            case 1: {

                // Looks up the hostname and port rows by their title resources. Their values are
                // the ones HostnamePref and PortPref set from the stored proxy.
                ListItem p_mh = pref.fragment.findItem(R.string.network_details_item_hostname_title);
                ListItem p_mp = pref.fragment.findItem(R.string.network_details_item_port_title);

                // Example: with a stored host and port 8080, both rows have a value, so manual is
                // saved. A host saved as an empty string fails the check, and the error dialog is
                // shown instead.
                if (p_mh.getValue() != null && !"".equals(p_mh.getValue()) && p_mp.getValue() != null) {
                    network.proxyType = "manual";
                    dirty = true;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(pref.fragment.getActivity());
                    builder.setTitle(R.string.title_error);
                    builder.setMessage(R.string.please_set_manual_proxy_hostname_and_port);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
                break;
            }

            // "script" is accepted only when getValue() on the script URL item is non-null.
            case 2: {
                ListItem p_script = pref.fragment.findItem(R.string.network_details_item_script_url_title);
                if (p_script.getValue() != null) {
                    network.proxyType = "script";
                    dirty = true;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(pref.fragment.getActivity());
                    builder.setTitle(R.string.title_error);
                    builder.setMessage(R.string.please_set_script_location);
                    builder.setPositiveButton(R.string.ok, null);
                    builder.show();
                }
                break;
            }
        }
        // Nothing is written when the choice was rejected or when the position is outside 0 to 2.
        if (dirty) {
            pref.db.updateNetwork(network);
            pref.showProxyTypeSummary(network);
        }
    }
}
