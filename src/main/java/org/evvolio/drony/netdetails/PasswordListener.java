/*
 * Stores the text from PasswordPref's dialog as the manual proxy password, building a new
 * ProxyEntry for the network if none is stored. It writes all proxy fields back with
 * upsertManualProxy and refreshes the password row.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;
import android.widget.EditText;

import org.evvolio.drony.database.ProxyEntry;

class PasswordListener implements DialogInterface.OnClickListener {

    final EditText text;
    final PasswordPref pref;

    PasswordListener(PasswordPref pref, EditText text) {
        this.pref = pref;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        String value = text.getText().toString();
        ProxyEntry proxy = pref.db.findManualProxy(pref.fragment.netId);
        if (proxy == null) {
            proxy = new ProxyEntry();
            proxy.networkId = pref.fragment.netId;
        }
        // Empty input is saved as an empty string, and the row then shows the prompt instead of
        // the set message.
        proxy.password = value;
        pref.db.upsertManualProxy(pref.fragment.netId, proxy.host, proxy.handshakeType, proxy.handTypeHttpsTrustAll, proxy.port, proxy.domainRealm, proxy.username, proxy.password, proxy.workstation);
        pref.showPasswordSummary(proxy);
    }
}
