/*
 * A list row that shows the network's proxyType and changes it through a three-choice dialog.
 * ProxyTypeListener checks the prerequisites, saves the choice and calls showProxyTypeSummary.
 * HostnamePref and PortPref also hold this row and set its value and summary to manual directly.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;

class ProxyTypePref extends ListItem {

    final NetworkDetailsFragment fragment;
    final NetworkEntry network;
    final DronyDatabase db;

    ProxyTypePref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, NetworkEntry network, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.network = network;
        this.db = db;
        showProxyTypeSummary(network);
    }

    /**
     * Maps the stored strings none, manual and script to their labels. Null or any other string
     * leaves the summary unchanged. No value is set here.
     */
    void showProxyTypeSummary(NetworkEntry network) {
        if (network == null) {
            return;
        }
        String proxy_type = network.proxyType;
        if (proxy_type != null) {
            if (proxy_type.equals("none")) {
                this.setSummary(R.string.none);
            }
            if (proxy_type.equals("manual")) {
                this.setSummary(R.string.manual);
            }
            if (proxy_type.equals("script")) {
                this.setSummary(R.string.script);
            }
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.select_proxy_type);
        // Positions 0, 1 and 2 correspond to none, manual and script in ProxyTypeListener's
        // switch.
        String[] prefTitles = new String[]{fragment.getString(R.string.option_none),
                fragment.getString(R.string.option_manual),
                fragment.getString(R.string.option_script),
        };
        builder.setItems(prefTitles, new ProxyTypeListener(this));
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
