/*
 * A list row that shows a network's default filter rule and edits it through a single-choice
 * dialog. The constructor paints the summary from the given entry. A click opens the dialog, and
 * FilterDefaultListener, which holds this item, saves the picked rule and calls
 * showFilterDefaultSummary again to refresh the row.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;

class FilterDefaultPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final NetworkEntry network;
    final DronyDatabase db;

    FilterDefaultPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, NetworkEntry network, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.network = network;
        this.db = db;
        showFilterDefaultSummary(network);
    }

    /**
     * Sets the summary by comparing defaultFilterRule against each of the five rule constants. A
     * value that matches none leaves the previous summary in place, which at first is the
     * description. A null entry is ignored.
     */
    void showFilterDefaultSummary(NetworkEntry network) {
        if (network == null) {
            return;
        }
        int filter_mode = network.defaultFilterRule;
        if (filter_mode == DronyApplication.RULE_ALLOW_ALL) {
            this.setSummary(R.string.option_allow_all);
        }
        if (filter_mode == DronyApplication.RULE_DENY_ALL) {
            this.setSummary(R.string.option_deny_all);
        }
        if (filter_mode == DronyApplication.RULE_DIRECT_ALL) {
            this.setSummary(R.string.option_direct_all);
        }
        if (filter_mode == DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL) {
            this.setSummary(R.string.option_local_proxy_chain_all);
        }
        if (filter_mode == DronyApplication.RULE_ONLY_ACTIVE_APP) {
            this.setSummary(R.string.option_only_active_app);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.select_filter_default_value);
        // The order of these five titles is what FilterDefaultListener's switch relies on:
        // position 0 stores allow-all, and so on through position 4, which stores only-active-app.
        // Reordering them here without changing the listener would save the wrong rule.
        String[] prefTitles = new String[]{
                fragment.getString(R.string.option_allow_all),
                fragment.getString(R.string.option_deny_all),
                fragment.getString(R.string.option_direct_all),
                fragment.getString(R.string.option_local_chain_all),
                fragment.getString(R.string.option_only_active_app)
        };
        builder.setItems(prefTitles, new FilterDefaultListener(this));
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
