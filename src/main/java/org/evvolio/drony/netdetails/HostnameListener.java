/*
 * Saves the hostname typed in HostnamePref's dialog into the network's manual proxy record,
 * building that record in memory if none is stored. It then refreshes the hostname row and may
 * switch the network to the manual proxy type.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;
import android.widget.EditText;

import org.evvolio.drony.R;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.ProxyEntry;

class HostnameListener implements DialogInterface.OnClickListener {

    final EditText text;
    final HostnamePref pref;

    HostnameListener(HostnamePref pref, EditText text) {
        this.pref = pref;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        String sHostname = text.getText().toString();
        ProxyEntry proxy = pref.db.findManualProxy(pref.fragment.netId);
        // With no stored proxy, a fresh ProxyEntry supplies every other field, so the upsert
        // writes whatever that new entry holds for port, credentials and the rest.
        if (proxy == null) {
            proxy = new ProxyEntry();
            proxy.networkId = pref.fragment.netId;
        }
        proxy.host = sHostname;
        // The upsert takes every proxy field, so all of them are rewritten from this entry, not
        // only host.
        pref.db.upsertManualProxy(pref.fragment.netId, proxy.host, proxy.handshakeType, proxy.handTypeHttpsTrustAll, proxy.port, proxy.domainRealm, 
        		proxy.username, proxy.password, proxy.workstation);
        pref.showHostnameSummary(proxy);
        // With a hostname and a nonzero port the type is set to "manual" and the proxy type item
        // updated. A cleared hostname leaves the type as it is.
        if (proxy.host != null && proxy.host.length() > 0 && proxy.port != 0) {
            NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
            network.proxyType = "manual";
            pref.db.updateNetwork(network);
            pref.proxyTypePref.setValue(pref.fragment.getString(R.string.manual));
            pref.proxyTypePref.setSummary(pref.fragment.getString(R.string.manual));
        }
    }
}
