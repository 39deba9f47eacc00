/*
 * Writes the text from LocalDomainsPref's dialog, as typed and possibly empty, into the network's
 * domainName and refreshes that row's summary.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;
import android.widget.EditText;

import org.evvolio.drony.database.NetworkEntry;

class LocalDomainsListener implements DialogInterface.OnClickListener {

    final EditText text;
    final LocalDomainsPref pref;

    LocalDomainsListener(LocalDomainsPref pref, EditText text) {
        this.pref = pref;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        String sDomains = text.getText().toString();
        // The network is reread by netId so the write starts from the stored row.
        NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
        network.domainName = sDomains;
        pref.db.updateNetwork(network);
        pref.showLocalDomainsSummary(network);
    }

}
