/*
 * A list row for certificate checking of the network's script source, stored as
 * psTypeHttpsTrustAll. It repaints from an entry at construction and again after each save by
 * ScriptSslCheckListener. A click offers two choices.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;

class ScriptSslCheckPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final NetworkEntry network;
    final DronyDatabase db;

    ScriptSslCheckPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, NetworkEntry network, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.network = network;
        this.db = db;
        showScriptSslCheckSummary(network);
    }

    /**
     * A null network shows the Android checking text, the same as value 0. A value other than 0 or
     * 1 is set as the row's value but leaves the summary unchanged.
     */
    void showScriptSslCheckSummary(NetworkEntry network) {
        if (network == null) {
            this.setSummary(R.string.use_android_cert_cheking);
            return;
        }
        final int ssl_check_type = network.psTypeHttpsTrustAll;
        this.setValue(Integer.valueOf(ssl_check_type));
        if (ssl_check_type == 0) {
            this.setSummary(R.string.use_android_cert_cheking);
        }
        if (ssl_check_type == 1) {
            this.setValue(Integer.valueOf(ssl_check_type));
            this.setSummary(R.string.trust_all_proxy_ssl_certificates);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.choose_proxy_ssl_cheking);
        // Position 0 makes the listener store 0, and position 1 makes it store 1.
        String[] prefTitles = new String[]{
                fragment.getString(R.string.use_android_checking),
                fragment.getString(R.string.trust_all)
        };
        builder.setItems(prefTitles, new ScriptSslCheckListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
