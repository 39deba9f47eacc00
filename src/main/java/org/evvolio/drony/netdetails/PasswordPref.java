/*
 * A list row for the manual proxy password. Its summary never shows the password itself, only
 * whether one is set. A click opens a masked text dialog prefilled with the stored password, and
 * PasswordListener saves it and calls showPasswordSummary.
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
import org.evvolio.drony.database.ProxyEntry;

class PasswordPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final ProxyEntry proxy;
    final DronyDatabase db;

    PasswordPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, ProxyEntry proxy, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.proxy = proxy;
        this.db = db;
        showPasswordSummary(proxy);
    }

    /**
     * A null proxy leaves the initial description. Otherwise, a non-empty password shows the set
     * message, and an empty or null one shows the prompt. No value is ever set on this row.
     */
    void showPasswordSummary(ProxyEntry proxy) {
        if (proxy == null) {
            return;
        }
        String sPassword = proxy.password;
        if (sPassword != null && sPassword.length() > 0) {
            this.setSummary(R.string.proxy_password_is_set);
        } else {
            this.setSummary(fragment.getString(R.string.enter_password_for_proxy));
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_proxy_password);
        builder.setMessage(R.string.enter_proxy_password);
        // The proxy is reread at click time, so the dialog is prefilled with the last saved
        // password, not the one captured at construction.
        ProxyEntry proxy = db.findManualProxy(fragment.netId);
        final EditText edit_hostname = new EditText(fragment.getActivity());
        edit_hostname.setHint(R.string.enter_proxy_password);
        if (proxy != null) {
            edit_hostname.setText(proxy.password);
        }
        // flip the password variation bit so the typed text is masked
        edit_hostname.setInputType(edit_hostname.getInputType() ^ InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(edit_hostname);
        // OK hands the EditText to PasswordListener, which reads its text at click time. Cancel
        // does nothing.
        builder.setPositiveButton(R.string.ok, new PasswordListener(this, edit_hostname));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
