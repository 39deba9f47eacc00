package org.evvolio.drony.netdetails;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.koushikdutta.widgets.b_2;

import org.evvolio.drony.R;
import org.evvolio.drony.database.NetworkEntry;

/**
 * Applies the choice made in the proxy type dialog. The network row is read fresh by netId and is
 * expected to exist.
 */
class ProxyTypeListener implements DialogInterface.OnClickListener {

    final ProxyTypePref pref;

    ProxyTypeListener(ProxyTypePref pref) {
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
        boolean dirty = false;
        switch (arg1) {
            case 0: {
                network.proxyType = "none";
                dirty = true;
                break;
            }
            // "manual" is accepted only when d() is non-null on both the hostname and the port
            // items, and the hostname is not a cleared one. Otherwise an error dialog is shown and
            // nothing is saved.
            case 1: {

                b_2 p_mh = pref.fragment.a(R.string.network_details_item_hostname_title);
                b_2 p_mp = pref.fragment.a(R.string.network_details_item_port_title);

                if (p_mh.d() != null && !"".equals(p_mh.d()) && p_mp.d() != null) {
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

            // "script" is accepted only when d() on the script URL item is non-null.
            case 2: {
                b_2 p_script = pref.fragment.a(R.string.network_details_item_script_url_title);
                if (p_script.d() != null) {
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
        // Set only by an accepted choice. A rejected choice or any other index writes nothing and
        // leaves the summary as it was.
        if (dirty) {
            pref.db.updateNetwork(network);
            pref.showProxyTypeSummary(network);
        }
    }
}
