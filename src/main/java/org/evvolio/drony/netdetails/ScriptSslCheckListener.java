/*
 * Stores the choice from ScriptSslCheckPref's dialog in the network's psTypeHttpsTrustAll field, 0
 * for the first option and 1 for the second, then saves the network and repaints the row.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;

import org.evvolio.drony.database.NetworkEntry;

class ScriptSslCheckListener implements DialogInterface.OnClickListener {

    final ScriptSslCheckPref pref;

    ScriptSslCheckListener(ScriptSslCheckPref pref) {
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
        boolean dirty = false;
        // Positions other than 0 and 1 leave dirty false, so nothing is written.
        switch (arg1) {
            case 0: {
                network.psTypeHttpsTrustAll = 0;
                dirty = true;
                break;
            }
            case 1: {
                network.psTypeHttpsTrustAll = 1;
                dirty = true;
                break;
            }
        }
        if (dirty) {
            pref.db.updateNetwork(network);
            pref.showScriptSslCheckSummary(network);
        }
    }
}
