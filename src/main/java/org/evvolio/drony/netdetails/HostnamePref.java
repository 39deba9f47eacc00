/*
 * A list row for the manual proxy hostname. It shows the stored host as its value and summary. A
 * click opens a text dialog prefilled from a fresh database read, and HostnameListener saves the
 * entry, then calls back into showHostnameSummary and into the proxy type row held here.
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

class HostnamePref extends ListItem {

    final NetworkDetailsFragment fragment;
    final ProxyEntry proxy;
    final DronyDatabase db;
    /**
     * The proxy type row, passed in so that saving a hostname together with a nonzero port can
     * show the type as manual without rebuilding the screen.
     */
    final ListItem proxyTypePref;

    HostnamePref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description,
                 ProxyEntry proxy, DronyDatabase db, ListItem proxyTypePref) {
        super(host, title, description);
        this.fragment = fragment;
        this.proxy = proxy;
        this.db = db;
        this.proxyTypePref = proxyTypePref;
        showHostnameSummary(proxy);
    }

    /**
     * A stored empty host is still set as the value, and ProxyTypeListener treats that value as no
     * hostname when the manual type is picked. A null host, or a null proxy, leaves the row
     * untouched.
     */
    void showHostnameSummary(ProxyEntry proxy) {
        if (proxy == null) {
            return;
        }
        String sHostname = proxy.host;
        if (sHostname != null) {
            this.setValue(sHostname);
            this.setSummary(" " + sHostname);
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_proxy_hostname);
        builder.setMessage(R.string.enter_proxy_hostname);
        ProxyEntry proxy = db.findManualProxy(fragment.netId);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint(R.string.enter_proxy_hostname);
        // The proxy is reread here, so the field is prefilled with the last saved host rather than
        // the one captured when the row was built.
        if (proxy != null) {
            edittext.setText(proxy.host);
        }
        builder.setView(edittext);
        builder.setPositiveButton(R.string.ok, new HostnameListener(this, edittext));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
