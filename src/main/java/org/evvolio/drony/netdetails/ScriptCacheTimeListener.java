/*
 * Parses the number typed in ScriptCacheTimePref's dialog into the network's psResultCacheTimeout,
 * saves the network and refreshes the summary.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;
import android.widget.EditText;

import org.evvolio.drony.database.NetworkEntry;

class ScriptCacheTimeListener implements DialogInterface.OnClickListener {

    final EditText text;
    final ScriptCacheTimePref pref;

    ScriptCacheTimeListener(ScriptCacheTimePref pref, EditText text) {
        this.pref = pref;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        String sTime = text.getText().toString();
        NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
        if (network == null) {
            network = new NetworkEntry();
            network.networkId = pref.fragment.netId;
        }
        // Integer.valueOf throws on empty or non-numeric text, or on a value beyond int range. The
        // catch then only prints the trace, so nothing is saved and no message is shown.
        try {
            network.psResultCacheTimeout = Integer.valueOf(sTime);
            pref.db.updateNetwork(network);
            pref.showCacheTimeSummary(network);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
