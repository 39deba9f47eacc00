/*
 * Applies the choice made in the default filter dialog. The clicked position selects one of five
 * DronyApplication rule constants, which is written to the network row and then shown as the
 * item's summary.
 */
package org.evvolio.drony.netdetails;

import android.content.DialogInterface;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.database.NetworkEntry;

class FilterDefaultListener implements DialogInterface.OnClickListener {

    final FilterDefaultPref pref;

    FilterDefaultListener(FilterDefaultPref pref) {
        this.pref = pref;
    }

    @Override
    public void onClick(DialogInterface arg0, int arg1) {
        // Reloads the network by the fragment's netId instead of using the entry cached on the
        // pref, so the update starts from the stored row rather than the copy held since the
        // screen was built.
        NetworkEntry network = pref.db.findNetworkById(pref.fragment.netId);
        boolean dirty = false;
        // Positions 0 to 4 follow the order of the titles built in FilterDefaultPref.onClick. Any
        // other position leaves dirty false, so nothing is saved.
        switch (arg1) {
            case 0: {
                network.defaultFilterRule = DronyApplication.RULE_ALLOW_ALL;
                dirty = true;
                break;
            }
            case 1: {
                network.defaultFilterRule = DronyApplication.RULE_DENY_ALL;
                dirty = true;
                break;
            }
            case 2: {
                network.defaultFilterRule = DronyApplication.RULE_DIRECT_ALL;
                dirty = true;
                break;
            }
            case 3: {
                network.defaultFilterRule = DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL;
                dirty = true;
                break;
            }
            case 4: {
                network.defaultFilterRule = DronyApplication.RULE_ONLY_ACTIVE_APP;
                dirty = true;
                break;
            }
        }
        if (dirty) {
            pref.db.updateNetwork(network);
            pref.showFilterDefaultSummary(network);
        }
    }
}
