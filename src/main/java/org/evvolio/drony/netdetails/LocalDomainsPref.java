/*
 * A list row for the network's local domain names. The constructor fills the summary from the
 * given entry. A click opens a text dialog prefilled from a fresh read of the network, and
 * LocalDomainsListener saves the text and calls showLocalDomainsSummary to refresh the row.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;

class LocalDomainsPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final NetworkEntry network;
    final DronyDatabase db;

    LocalDomainsPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, NetworkEntry network, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.network = network;
        this.db = db;
        showLocalDomainsSummary(network);
    }

    void showLocalDomainsSummary(NetworkEntry network) {
        if (network == null) {
            return;
        }
        String sDomain = network.domainName;
        // Only a non-empty list is set as the value. The script URL and filter rule rows in
        // NetworkDetailsFragment read that value and send it on as the domain extra. When the list
        // is empty, the summary falls back to the hint text.
        if (sDomain != null && sDomain.length() > 0) {
            this.setValue(sDomain);
            this.setSummary(" " + sDomain);
        } else {
            this.setSummary(fragment.getString(R.string.enter_domain_names_to_use_to_resolve_local_network));
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_domain_names);
        builder.setMessage(R.string.enter_domain_names);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint(R.string.enter_domain_names_eg_localdomain1_com_localdomain2_com);
        // Reads the network again instead of using the field, so the dialog shows what was last
        // saved, including edits made after construction.
        NetworkEntry network = db.findNetworkById(fragment.netId);
        if (network != null) {
            edittext.setText(network.domainName);
        }
        builder.setView(edittext);
        builder.setPositiveButton(R.string.ok, new LocalDomainsListener(this, edittext));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
