/*
 * A list row for the manual proxy's handshake type that also controls whether the SSL checking row
 * can be used. syncUpperProxyType paints the summary and toggles that row. The constructor runs it
 * once, and UpperProxyTypeListener runs it again after each save.
 */
package org.evvolio.drony.netdetails;

import android.app.AlertDialog;

import com.koushikdutta.widgets.BetterListFragment;
import com.koushikdutta.widgets.ListItem;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.ProxyEntry;

class UpperProxyTypePref extends ListItem {

    final NetworkDetailsFragment fragment;
    /**
     * The SSL checking row, enabled only while handshakeType is 1.
     */
    final ListItem sslPref;
    final ProxyEntry proxy;
    final DronyDatabase db;

    UpperProxyTypePref(NetworkDetailsFragment fragment, BetterListFragment host, String title, String description, ListItem sslPref, ProxyEntry proxy, DronyDatabase db) {
        super(host, title, description);
        this.fragment = fragment;
        this.sslPref = sslPref;
        this.proxy = proxy;
        this.db = db;
        // For a null proxy the method returns false without touching sslPref, so in that case this
        // outer setEnabled is what disables the SSL row.
        sslPref.setEnabled(syncUpperProxyType(proxy));
    }


    /**
     * Returns true only for type 1. For example, 1 sets the https summary, enables sslPref and
     * returns true. 3 sets the SOCKS5 summary, disables sslPref and returns false. An unknown
     * value such as 5 sets the value but changes neither the summary nor sslPref.
     */
    boolean syncUpperProxyType(ProxyEntry proxy) {
        if (proxy == null) {
            setSummary(R.string.plain_http_proxy);
            return false;
        }
        final int upper_proxy = proxy.handshakeType;
        this.setValue(Integer.valueOf(upper_proxy));
        if (upper_proxy == 0) {
            sslPref.setEnabled(false);
            setSummary(R.string.plain_http_proxy);
            return false;
        }
        if (upper_proxy == 1) {
            this.setValue(Integer.valueOf(upper_proxy));
            sslPref.setEnabled(true);
            setSummary(R.string.https_connection);
            return true;
        }
        if (upper_proxy == 2) {
            this.setValue(Integer.valueOf(upper_proxy));
            sslPref.setEnabled(false);
            setSummary(R.string.SOCKS4a_proxy);
        }
        if (upper_proxy == 3) {
            this.setValue(Integer.valueOf(upper_proxy));
            sslPref.setEnabled(false);
            setSummary(R.string.SOCKS5_proxy);
        }
        return false;
    }

    @Override
    public void onClick(android.view.View view) {
        super.onClick(view);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(R.string.select_upper_proxy_type);
        String[] prefTitles = new String[]{fragment.getString(R.string.plain),
                fragment.getString(R.string.https),
                fragment.getString(R.string.SOCKS4a),
                fragment.getString(R.string.SOCKS5),
        };
        builder.setItems(prefTitles, new UpperProxyTypeListener(this));
        final AlertDialog dialog = builder.create();
        dialog.show();
    }
}
