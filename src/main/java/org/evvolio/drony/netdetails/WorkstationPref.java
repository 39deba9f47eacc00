/*
 * A list row for the workstation name stored on the manual proxy record. The summary shows that
 * name or a prompt. A click opens a text dialog prefilled from a fresh read, and
 * WorkstationListener saves the text and calls showWorkstationSummary.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.ProxyEntry;

class WorkstationPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final ProxyEntry proxy;
    final DronyDatabase db;

    WorkstationPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, ProxyEntry proxy, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.proxy = proxy;
        this.db = db;
        showWorkstationSummary(proxy);
    }

    /**
     * A null proxy leaves the description from the constructor. A non-empty name is shown with a
     * leading space, and an empty or null one shows the prompt. Only the summary changes.
     */
    void showWorkstationSummary(ProxyEntry proxy) {
        if (proxy == null) {
            return;
        }
        String sDevice = proxy.workstation;
        if (sDevice != null && sDevice.length() > 0) {
            this.setSummary(" " + sDevice);
        } else {
            this.setSummary(R.string.enter_workstation_device_network_name);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_workstation_device_network_name);
        builder.setMessage(R.string.enter_workstation_device_network_name);
        // Reread so the dialog starts from the last saved workstation, not the constructor's copy.
        ProxyEntry proxy = db.findManualProxy(fragment.netId);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint(R.string.enter_workstation_device_network_name);
        if (proxy != null) {
            String sWorkstation = proxy.workstation;
            if (sWorkstation != null && sWorkstation.length() > 0) {
                edittext.setText(sWorkstation);
            }
        }
        builder.setView(edittext);
        // OK passes the EditText to the listener, which reads it at that point. Cancel's empty
        // handler adds no action, so pressing it only closes the dialog.
        builder.setPositiveButton(R.string.ok, new WorkstationListener(this, edittext));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
