/*
 * Stores the text from UsernamePref's dialog as the manual proxy username, creating a ProxyEntry
 * for the network if none is stored. It writes every proxy field with upsertManualProxy and
 * repaints the username row.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;
import android.widget.EditText;

import org.evvolio.drony.database.ProxyEntry;

class UsernameListener implements DialogInterface.OnClickListener {

    final EditText text;
    final UsernamePref pref;

    UsernameListener(UsernamePref pref, EditText text) {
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
        // Empty input is saved as an empty string, and the row then shows the username prompt
        // again.
        proxy.username = value;
        pref.db.upsertManualProxy(pref.fragment.netId, proxy.host, proxy.handshakeType, proxy.handTypeHttpsTrustAll, proxy.port, proxy.domainRealm, proxy.username, proxy.password, proxy.workstation);
        pref.showUsernameSummary(proxy);
    }
}
