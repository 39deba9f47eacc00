/*
 * A list adapter over AppConnectionItem rows. setItems swaps in the whole list. getView reuses
 * recycled rows and fills the icon from AppConnectionsLoader, the name, and a summary of counts
 * and formatted byte totals.
 */
package org.evvolio.drony.connections;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.evvolio.drony.R;

/**
 * Rows of the connections tab: app icon, app label (or the host for connections of no app) and
 * the totals.
 */
public class AppConnectionsAdapter extends ArrayAdapter<AppConnectionItem> {
    private final LayoutInflater inflater;

    /**
     * The resource goes to ArrayAdapter, but getView always inflates list_item_app_connection.
     */
    public AppConnectionsAdapter(Context context, int resource) {
        super(context, resource);
        inflater = LayoutInflater.from(context);
    }

    /**
     * Replaces all items. A null list just clears the adapter.
     */
    public void setItems(List<AppConnectionItem> items) {
        // clear and addAll each notify the list, so the old rows are gone even when items is null.
        clear();
        if (items != null) {
            addAll(items);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row has the same layout, so only its contents are overwritten below.
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.list_item_app_connection, parent, false);
        AppConnectionItem item = getItem(position);
        Context context = getContext();

        ((ImageView) view.findViewById(R.id.icon)).setImageDrawable(AppConnectionsLoader.getIcon(item.getPackageName()));
        ((TextView) view.findViewById(R.id.text_app_name)).setText(item.getLabel() != null ? item.getLabel() : item.getKey());
        ((TextView) view.findViewById(R.id.text_connections_summary)).setText(context.getString(R.string.connections_summary,
                item.getCount(), item.getActiveCount(),
                Formatter.formatShortFileSize(context, item.getBytesIn()),
                Formatter.formatShortFileSize(context, item.getBytesOut())));
        return view;
    }
}
