/*
 * A list row for the manual proxy port. The stored port becomes the row's value and summary. A
 * click opens a numeric dialog prefilled from a fresh read, and PortListener validates the input,
 * saves it and may switch the network to the manual type through proxyTypePref.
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

class PortPref extends ListItem {

    final NetworkDetailsFragment fragment;
    final ProxyEntry proxy;
    final DronyDatabase db;
    final ListItem proxyTypePref;

    PortPref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description,
             ProxyEntry proxy, DronyDatabase db, ListItem proxyTypePref) {
        super(host, title, description);
        this.fragment = fragment;
        this.proxy = proxy;
        this.db = db;
        this.proxyTypePref = proxyTypePref;
        showPortSummary(proxy);
    }

    void showPortSummary(ProxyEntry proxy) {
        if (proxy == null) {
            return;
        }
        final int port = proxy.port;
        // Only -1 is treated as unset. Any other number, 0 included, is set as the value, and
        // ProxyTypeListener counts a set value as a port being present.
        if (port != -1) {
            this.setValue(Integer.valueOf(port));
            this.setSummary(" " + String.valueOf(port));
        }
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.enter_proxy_port);
        builder.setMessage(R.string.enter_proxy_port);
        ProxyEntry proxy = db.findManualProxy(fragment.netId);
        final EditText edittext = new EditText(fragment.getActivity());
        edittext.setHint(R.string.enter_proxy_port);
        // TYPE_CLASS_NUMBER brings up a digit keyboard. PortListener still parses and range-checks
        // the text.
        edittext.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (proxy != null) {
            // An existing proxy's port is prefilled as its decimal text, whatever its value.
            edittext.setText(String.valueOf(proxy.port));
        }
        builder.setView(edittext);
        builder.setPositiveButton(R.string.ok, new PortListener(this, edittext));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.show();
    }
}
