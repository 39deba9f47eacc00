/*
 * A list row for the manual proxy domain or realm. The summary shows the stored value, or a prompt
 * when it is empty. A click opens a text dialog, and ProxyDomainListener writes the text into the
 * manual proxy record and calls showDomainSummary to refresh the row.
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

class ProxyDomainPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final ProxyEntry proxy;
    final DronyDatabase db;

    ProxyDomainPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, ProxyEntry proxy, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.proxy = proxy;
        this.db = db;
        showDomainSummary(proxy);
    }

    /**
     * Only the summary is set here, never the value. A null proxy keeps the description passed to
     * the constructor.
     */
    void showDomainSummary(ProxyEntry proxy) {
        if (proxy == null) {
            return;
        }
        String sDomain = proxy.domainRealm;
        if (sDomain != null && sDomain.length() > 0) {
            this.setSummary(" " + sDomain);
        } else {
            this.setSummary(R.string.enter_domain_or_realm_for_proxy);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_domain_or_realm);
        builder.setMessage(R.string.enter_domain_or_realm);
        ProxyEntry proxy = db.findManualProxy(fragment.netId);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint(R.string.enter_domain_or_realm);
        // Only a non-empty stored value is copied into the field, so an empty one leaves the hint
        // visible.
        if (proxy != null) {
            String sDomain = proxy.domainRealm;
            if (sDomain != null && sDomain.length() > 0) {
                edittext.setText(sDomain);
            }
        }
        builder.setView(edittext);
        // The listener reads the EditText when OK is pressed, so the dialog itself keeps no copy
        // of the text.
        builder.setPositiveButton(R.string.ok, new ProxyDomainListener(this, edittext));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
