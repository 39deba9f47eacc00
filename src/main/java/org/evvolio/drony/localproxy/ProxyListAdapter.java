/*
 * Shows local proxy rows in a drag-and-drop list and saves the new order after a drag. setItems
 * fills the adapter and builds positionOrder, so it must run before any drop. getView draws each
 * row with the app icon, the proxy type, the port and, when DNS is on, the DNS port. onItemDrop
 * shifts positionOrder, passes order numbers along the moved span and writes each changed row
 * through DronyDatabase, then reorders items and refills the adapter.
 */
package org.evvolio.drony.localproxy;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkSettings;

public class ProxyListAdapter
        extends ArrayAdapter<NetworkSettings>
        implements DragNDropAdapter {

    private final LayoutInflater inflater;
    /**
     * Static, so icons are shared by every adapter instance and kept for the life of the process.
     */
    private static Map<Integer, Drawable> iconCache = new HashMap<Integer, Drawable>();
    private static String logTag = ProxyListAdapter.class.getSimpleName();
    private PackageManager packageManager;
    private Drawable defaultIcon;
    private Drawable checkedIcon;
    private Drawable deleteIcon;
    /**
     * positionOrder[i] holds the original index of the row now at position i. Only setItems
     * rebuilds it.
     */
    private int[] positionOrder;
    private int iconViewId;
    private Context context;
    /**
     * The caller's list from setItems. The adapter keeps its own copy, filled by addAll, so this
     * list is reordered on a drop and then copied back in.
     */
    List<NetworkSettings> items;


    public ProxyListAdapter(Context context) {
        super(context, R.layout.list_item_localproxy);

        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        this.packageManager = context.getPackageManager();

        this.defaultIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
        this.checkedIcon = context.getResources().getDrawable(R.drawable.btn_check_buttonless_on);
        this.deleteIcon = context.getResources().getDrawable(R.drawable.ic_delete);

        this.iconViewId = R.id.icon;
        this.context = context;
    }

    /**
     * Refills the adapter without touching positionOrder, unlike setItems.
     */
    private void resetItems(List<NetworkSettings> items) {
        clear();
        if (items != null) {
            addAll(items);
        }
    }

    public void setItems(List<NetworkSettings> items) {
        clear();
        if (items != null) {
            addAll(items);

            positionOrder = new int[items.size()];
            // Starts as the identity order; for example, three rows give {0, 1, 2}.
            for ( int i = 0; i < items.size(); i++ ) positionOrder[i] = i;

        }
        this.items = items;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so every view below is set again for each item.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_localproxy, parent, false);
        }

        NetworkSettings item = getItem(position);

        TextView itemName = (TextView) convertView.findViewById(R.id.text_localproxy_item_name_value);
        TextView itemNamespace = (TextView) convertView.findViewById(R.id.text_localproxy_item_namespace_value);
        TextView itemType = (TextView) convertView.findViewById(R.id.text_localproxy_item_type_value);
        TextView itemPort = (TextView) convertView.findViewById(R.id.text_localproxy_item_port_value);
        TextView itemDnsPortText = (TextView) convertView.findViewById(R.id.text_localproxy_item_dns_port_text);
        TextView itemDnsPort = (TextView) convertView.findViewById(R.id.text_localproxy_item_dns_port_value);
        ImageView itemIcon = (ImageView) convertView.findViewById(R.id.icon);
        ImageView actionIcon = (ImageView) convertView.findViewById(R.id.icon_action);

        itemName.setText(item.appName);
        itemNamespace.setText(item.packageName);
        if(item.proxyType == 0) itemType.setText("HTTP");
        if(item.proxyType == 1) itemType.setText("SOCKS4");
        if(item.proxyType == 2) itemType.setText("SOCKS4A");
        itemPort.setText(String.valueOf(item.proxyPort));

        // The DNS port is shown only when the DNS switch is on.
        if(item.useDns) {
            itemDnsPort.setVisibility(View.VISIBLE);
            itemDnsPortText.setVisibility(View.VISIBLE);
            itemDnsPort.setText(String.valueOf(item.dnsPort));
        } else {
            itemDnsPort.setVisibility(View.GONE);
            itemDnsPortText.setVisibility(View.GONE);
        }

        itemIcon.setImageDrawable(getAppIcon(item.appUid));
        // Active rows show the check mark, and inactive rows show the delete icon.
        if(item.active) actionIcon.setImageDrawable(checkedIcon);
        else actionIcon.setImageDrawable(deleteIcon);

        return convertView;
    }

    /**
     * Same lookup as LocalProxyFragment.getAppIcon, but with this class's own static cache. A
     * negative uid or a uid with no package gives the default icon. A failed package lookup caches
     * the default icon.
     */
    private Drawable getAppIcon(int uid) {
        if (uid < 0) {
            return defaultIcon;
        }
        if (iconCache.containsKey(uid)) {
            return iconCache.get(uid);
        }
        try {
            String[] packages = packageManager.getPackagesForUid(uid);
            if (packages != null) {
                String packageName = packages[0];
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
                if (appInfo != null) {
                    Drawable appIcon = appInfo.loadIcon(packageManager);
                    if (appIcon != null) {
                        iconCache.put(uid, appIcon);
                        return appIcon;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "error retrieving namespace app info: " + uid);
            e.printStackTrace();
            iconCache.put(uid, defaultIcon);
        }
        return defaultIcon;
    }

    @Override
    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
        Log.d(logTag, String.format(
                "onItemDrop startpos:%d, endpos:%d, id:",
                startPosition,
                endPosition,
                id
        ));

        // Example: start 1 and end 3 on {0,1,2,3}. itemMoved is 1, positions 1 and 2 take the next
        // values to give {0,2,3,3}, and the final step gives {0,2,3,1}.
        int itemMoved = positionOrder[startPosition];

        if ( startPosition < endPosition ) {
            // it moved down

            for ( int i = startPosition ; i < endPosition ; i++ )
                positionOrder[i] = positionOrder[i + 1];

        } else if (endPosition < startPosition) {
            // it moved up

            for ( int i = startPosition ; i > endPosition ; i-- )
                positionOrder[i] = positionOrder[i - 1];

        }

        positionOrder[endPosition] = itemMoved;

        // The dragged row takes the order number of the end position. Each row in between moves
        // one place towards the start position and takes the order number of that place.
        NetworkSettings itemA = this.getItem(startPosition);
        NetworkSettings itemB = this.getItem(endPosition);

        // Read before the loop, because the loop overwrites the order number at endPosition.
        int orderNrA = itemB.orderNr;
        // Example: start 1 and end 3 with order numbers 10, 20, 30, 40. orderNrA is 40, the loop
        // sets position 3 to 30 and position 2 to 20, and the dragged row gets 40. After the list
        // move the rows read 10, 20, 30, 40 in order.
        int step = startPosition < endPosition ? 1 : -1;

        DronyDatabase database = DronyDatabase.getInstance(context);
        // Every moved row is saved so that the stored order matches the list.
        for ( int i = endPosition ; i != startPosition ; i -= step ) {
            this.getItem(i).orderNr = this.getItem(i - step).orderNr;
            database.updateLocalProxy(this.getItem(i));
        }
        // itemA is written last because the loop first copies its old number to its neighbour.
        itemA.orderNr = orderNrA;
        database.updateLocalProxy(itemA);

        if(items != null) {
            // Moves the dragged row in the caller's list to match. If setItems was given null,
            // nothing is reordered or refilled.
            items.add(endPosition, items.remove(startPosition));
            // The list is changed before the refill, so the adapter shows the new order.
            resetItems(items);
        }
    }

    @Override
    public void onItemDrag(DragNDropListView parent, View view, int position, long id) {
    }

    @Override
    public int getDragHandler() {
        // The view with id R.id.icon, which shows the app icon, serves as each row's drag handle.
        return iconViewId;
    }
}
