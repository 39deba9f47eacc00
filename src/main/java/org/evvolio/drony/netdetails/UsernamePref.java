/*
 * A list row for the manual proxy username. The summary shows the stored name or a prompt. A click
 * opens a text dialog prefilled from a fresh read of the proxy, and UsernameListener saves the
 * entry and calls showUsernameSummary.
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

class UsernamePref extends ListItem {

    final NetworkDetailsFragment fragment;
    final ProxyEntry proxy;
    final DronyDatabase db;

    UsernamePref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, ProxyEntry proxy, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.proxy = proxy;
        this.db = db;
        showUsernameSummary(proxy);
    }

    /**
     * A null proxy keeps the constructor's description. A non-empty name is shown with a leading
     * space, and an empty or null one as the prompt. The row's value is never set.
     */
    void showUsernameSummary(ProxyEntry proxy) {
        if (proxy == null) {
            return;
        }
        String sUsername = proxy.username;
        if (sUsername != null && sUsername.length() > 0) {
            this.setSummary(" " + sUsername);
        } else {
            this.setSummary(fragment.getString(R.string.enter_username_for_proxy));
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_proxy_username);
        builder.setMessage(R.string.enter_proxy_username);
        // Reloading at click time prefills the most recently saved name, which may differ from the
        // proxy field passed in at construction.
        ProxyEntry proxy = db.findManualProxy(fragment.netId);
        final EditText edit_hostname = new EditText(fragment.getActivity());
        edit_hostname.setHint(R.string.enter_proxy_username);
        // Only a non-empty stored name is copied into the field; otherwise the hint stays visible.
        if (proxy != null) {
            String sUsername = proxy.username;
            if (sUsername != null && sUsername.length() > 0) {
                edit_hostname.setText(sUsername);
            }
        }
        builder.setView(edit_hostname);
        builder.setPositiveButton(R.string.ok, new UsernameListener(this, edit_hostname));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
