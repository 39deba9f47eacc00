/*
 * Stores the choice from SslCheckPref's dialog as the manual proxy's handTypeHttpsTrustAll, 0 or 1
 * by position. It then upserts the whole proxy record and repaints the row.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;

import org.evvolio.drony.database.ProxyEntry;

class SslCheckListener implements DialogInterface.OnClickListener {

    final SslCheckPref pref;

    SslCheckListener(SslCheckPref pref) {
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        ProxyEntry proxy = pref.db.findManualProxy(pref.fragment.netId);
        // With no stored proxy, picking an option still creates the record through the upsert. The
        // other fields take whatever a new ProxyEntry holds.
        if (proxy == null) {
            proxy = new ProxyEntry();
            proxy.networkId = pref.fragment.netId;
        }
        boolean dirty = false;
        switch (arg1) {
            case 0: {
                proxy.handTypeHttpsTrustAll = 0;
                dirty = true;
                break;
            }
            case 1: {
                proxy.handTypeHttpsTrustAll = 1;
                dirty = true;
                break;
            }
        }
        if (dirty) {
            pref.db.upsertManualProxy(pref.fragment.netId, proxy.host, proxy.handshakeType, proxy.handTypeHttpsTrustAll, proxy.port, proxy.domainRealm, proxy.username, proxy.password, proxy.workstation);
            pref.showSslCheckSummary(proxy);
        }
    }
}
