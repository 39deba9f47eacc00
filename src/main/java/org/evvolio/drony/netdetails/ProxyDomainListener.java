package org.evvolio.drony.netdetails;

import android.content.DialogInterface;
import android.widget.EditText;

import org.evvolio.drony.database.ProxyEntry;

class ProxyDomainListener implements DialogInterface.OnClickListener {

    final EditText text;
    final ProxyDomainPref pref;

    ProxyDomainListener(ProxyDomainPref pref, EditText text) {
        this.pref = pref;
        this.text = text;
    }

    /**
     * Stores the text as typed; empty input is stored as an empty string. When no manual proxy
     * exists, a new ProxyEntry is built, and the upsert writes every field, so the other fields
     * keep their defaults.
     */
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        String sDomain = text.getText().toString();
        ProxyEntry proxy = pref.db.findManualProxy(pref.fragment.netId);
        if (proxy == null) {
            proxy = new ProxyEntry();
            proxy.networkId = pref.fragment.netId;
        }
        proxy.domainRealm = sDomain;
        pref.db.upsertManualProxy(pref.fragment.netId, proxy.host, proxy.handshakeType, proxy.handTypeHttpsTrustAll, proxy.port, proxy.domainRealm, proxy.username, proxy.password, proxy.workstation);
        pref.showDomainSummary(proxy);
    }

}
