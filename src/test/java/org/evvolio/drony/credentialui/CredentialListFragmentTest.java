/*
 * Checks the credential list for one network: a proxy stored for the network through upsertProxy
 * with the script type appears as one row showing its username, and the context-menu delete
 * removes it from the list and from the database. The delete is driven by calling
 * onContextItemSelected with a menu item whose getMenuInfo reports list position 0.
 */
package org.evvolio.drony.credentialui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.ProxyListActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.ScreenSupport;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** The credentials that a network's script proxies asked for: listed, and deleted from the list. */
@RunWith(RobolectricTestRunner.class)
public class CredentialListFragmentTest {

    @Test
    public void scriptProxyCredentialsAreListedAndDeleted() throws Exception {
        // A fresh database is needed because the network and its script proxy must be stored in
        // this test's application files.
        DronyDatabase db = ScreenSupport.freshDatabase();
        NetworkEntry network = new NetworkEntry();
        network.networkId = "office";
        network.networkName = "office";
        db.insertNetwork(network);
        // The proxy is stored with the script type, which is what findScriptProxies reads back at
        // the end.
        db.upsertProxy("office", "127.0.0.1:3128", "script", 1, "127.0.0.1", "lab", 3128, "erin", "pw", null);

        ProxyListActivity activity = Robolectric.buildActivity(ProxyListActivity.class,
                new Intent().putExtra(DronyApplication.NETWORK_ID_KEY, "office")).setup().get();
        CredentialListFragment fragment = (CredentialListFragment) activity.getSupportFragmentManager()
                .findFragmentById(android.R.id.content);
        ListView list = fragment.getListView();
        // The list loads in the background, so the test waits until the adapter holds exactly one
        // row.
        ScreenSupport.waitUntil(() -> list.getAdapter().getCount() == 1);
        // The row view is built straight from the adapter, which gives the username TextView
        // without laying the list out.
        TextView user = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.proxy_credential_username_value);
        assertEquals("erin", user.getText().toString());

        fragment.onContextItemSelected(new RoboMenuItem(R.id.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                // The delete handler reads the row from the menu info, so this item reports
                // position 0, the only row.
                return new AdapterView.AdapterContextMenuInfo(list, 0, 0);
            }
        });
        // No wait follows the delete, so the list is already empty when onContextItemSelected
        // returns.
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(db.findScriptProxies("office").isEmpty());
    }
}
