package org.evvolio.drony.netdetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.evvolio.drony.R;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.ProxyEntry;

class PortListener implements DialogInterface.OnClickListener {

    final EditText text;
    final PortPref pref;

    PortListener(PortPref pref, EditText text) {
        this.pref = pref;
        this.text = text;
    }

    /**
     * A missing proxy is created with defaults for netId before parsing.
     */
    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        String sPort = text.getText().toString();
        ProxyEntry proxy = pref.db.findManualProxy(pref.fragment.netId);
        if (proxy == null) {
            proxy = new ProxyEntry();
            proxy.networkId = pref.fragment.netId;
        }
        try {
            // Empty or non-numeric text, or a number outside int range, throws. Nothing is saved
            // and the same error as for a port out of range is shown.
            int iPort = Integer.valueOf(sPort);
            // Accepts 1..65535. For example, 0 or 70000 shows the error dialog and saves nothing.
            if (iPort <= 0 || iPort > 65535) {
                showPortError();
            } else {
                proxy.port = iPort;
                pref.db.upsertManualProxy(pref.fragment.netId, proxy.host, proxy.handshakeType, proxy.handTypeHttpsTrustAll, proxy.port, 
                		proxy.domainRealm, proxy.username, proxy.password, proxy.workstation);
                pref.showPortSummary(proxy);
                // Hostname is non-empty only if one was saved before. Then the network is switched
                // to "manual" and the proxy type item is updated.
                if (proxy.host != null && proxy.host.length() > 0 && proxy.port != 0) {
                    NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
                    network.proxyType = "manual";
                    pref.db.updateNetwork(network);
                    pref.proxyTypePref.setValue(pref.fragment.getString(R.string.manual));
                    pref.proxyTypePref.setSummary(pref.fragment.getString(R.string.manual));

                }
            }
        } catch (NumberFormatException e) {
            showPortError();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPortError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(pref.fragment.getActivity());
        builder.setTitle(R.string.title_error);
        builder.setMessage(R.string.port_must_be_between_0_and_65536);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }
}
