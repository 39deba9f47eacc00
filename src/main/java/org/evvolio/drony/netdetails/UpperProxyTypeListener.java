/*
 * Stores the pick from UpperProxyTypePref's dialog as the manual proxy's handshakeType, equal to
 * the clicked position 0 to 3. It then upserts the proxy record and lets the row repaint itself
 * and the SSL row.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;

import org.evvolio.drony.database.ProxyEntry;

class UpperProxyTypeListener implements DialogInterface.OnClickListener {

    final UpperProxyTypePref pref;

    UpperProxyTypeListener(UpperProxyTypePref pref) {
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        ProxyEntry proxy = pref.db.findManualProxy(pref.fragment.netId);
        if (proxy == null) {
            proxy = new ProxyEntry();
            proxy.networkId = pref.fragment.netId;
        }
        boolean dirty = false;
        // Each case stores its own position, so the dialog order plain, https, SOCKS4a, SOCKS5
        // fixes the stored numbers 0 to 3.
        switch (arg1) {
            case 0: {
                proxy.handshakeType = 0;
                dirty = true;
                break;
            }
            case 1: {
                proxy.handshakeType = 1;
                dirty = true;
                break;
            }
            case 2: {
                proxy.handshakeType = 2;
                dirty = true;
                break;
            }
            case 3: {
                proxy.handshakeType = 3;
                dirty = true;
                break;
            }
        }
        if (dirty) {
            pref.db.upsertManualProxy(pref.fragment.netId, proxy.host, proxy.handshakeType, proxy.handTypeHttpsTrustAll, proxy.port, proxy.domainRealm, proxy.username, proxy.password, proxy.workstation);
            // The boolean that syncUpperProxyType returns is ignored here, because that method
            // already enables or disables the SSL row itself for any non-null proxy.
            pref.syncUpperProxyType(proxy);
        }
    }
}
