/*
 * A list row for the network's psFetchCache value, titled as the script fetch interval. The
 * summary shows the stored number in seconds. A click opens a numeric dialog prefilled from the
 * database, and ScriptFetchIntervalListener saves the parsed value and calls
 * showFetchIntervalSummary.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;

class ScriptFetchIntervalPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final NetworkEntry network;
    final DronyDatabase db;

    ScriptFetchIntervalPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description,
                            NetworkEntry network, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.network = network;
        this.db = db;
        showFetchIntervalSummary(network);
    }

    void showFetchIntervalSummary(NetworkEntry network) {
        if (network == null) {
            return;
        }
        int interval = network.psFetchCache;
        // Same rule as the cache timeout row: -1 leaves the summary alone, and anything else is
        // shown in seconds; for example, 3600 becomes " 3600 s".
        if (interval != -1) {
            this.setSummary(" " + String.valueOf(interval) + " s");
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_script_fetch_interval);
        builder.setMessage(R.string.enter_script_fetch_interval);
        // Rereads the network at click time so the prefill reflects the last save.
        NetworkEntry network = db.findNetworkById(fragment.netId);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint(R.string.enter_script_fetch_interval);
        // The digit keyboard narrows the input, but empty text can still reach the listener's
        // parse.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (network != null) {
            edittext.setText(String.valueOf(network.psFetchCache));
        }
        builder.setView(edittext);
        builder.setPositiveButton(R.string.ok, new ScriptFetchIntervalListener(this, edittext));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
