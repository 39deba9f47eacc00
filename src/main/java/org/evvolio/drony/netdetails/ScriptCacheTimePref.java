/*
 * A list row for the network's script result cache timeout. The constructor shows the stored
 * number in seconds. A click opens a numeric dialog prefilled from a fresh read, and
 * ScriptCacheTimeListener parses and saves the entry and then calls showCacheTimeSummary.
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

class ScriptCacheTimePref extends ListItem {

    final NetworkDetailsFragment fragment;
    final NetworkEntry network;
    final DronyDatabase db;

    ScriptCacheTimePref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description,
                        NetworkEntry network, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.network = network;
        this.db = db;
        showCacheTimeSummary(network);
    }

    void showCacheTimeSummary(NetworkEntry network) {
        if (network == null) {
            return;
        }
        int interval = network.psResultCacheTimeout;
        // The value -1 leaves the summary untouched. Any other number is shown with a leading
        // space and an s suffix; for example, 300 becomes " 300 s".
        if (interval != -1) {
            this.setSummary(" " + String.valueOf(interval) + " s");
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(R.string.enter_script_result_cache));
        builder.setMessage(fragment.getString(R.string.enter_script_result_cache));
        // Reads the network again so the prefill matches the last saved timeout rather than the
        // copy passed to the constructor.
        NetworkEntry network = db.findNetworkById(fragment.netId);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint(fragment.getString(R.string.enter_script_result_cache));
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (network != null) {
            // The stored number is prefilled as it is, -1 included.
            edittext.setText(String.valueOf(network.psResultCacheTimeout));
        }
        builder.setView(edittext);
        builder.setPositiveButton(R.string.ok, new ScriptCacheTimeListener(this, edittext));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
