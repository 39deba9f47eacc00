/*
 * A list adapter over ConnectionStats. setItems replaces the rows. Each row shows the app icon
 * from ConnectionsLoader's cache (else the system default icon), the app label or client address,
 * the protocol with host and port, and the raw byte counts with the state.
 */
package org.evvolio.drony.connections;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.evvolio.drony.R;

/**
 * One row per stored connection: the app (or the client address), the target and the traffic.
 */
public class ConnectionDetailsAdapter extends ArrayAdapter<ConnectionStats> {

	private final LayoutInflater inflater;
	/**
	 * Loaded once in the constructor and shared by every row whose app icon is not cached.
	 */
	private final Drawable defaultIcon;

	public ConnectionDetailsAdapter(Context context, int resource) {
		// The resource argument is not used; rows always use list_item_connection_details.
		super(context, R.layout.list_item_connection_details);
		inflater = LayoutInflater.from(context);
		defaultIcon = context.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
	}

	/**
	 * Replaces the rows; null leaves the list empty.
	 */
	public void setItems(List<ConnectionStats> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.list_item_connection_details, parent, false);
		ConnectionStats stats = getItem(position);

		// Connections without a package, and packages not in the cache yet, get the default icon.
		Drawable icon = stats.getPackageName() != null ? ConnectionsLoader.iconCache.get(stats.getPackageName()) : null;
		((ImageView) view.findViewById(R.id.connection_details_icon)).setImageDrawable(icon != null ? icon : defaultIcon);
		((TextView) view.findViewById(R.id.connection_details_name)).setText(stats.getLabel() != null ? stats.getLabel() : stats.getClientIp());
		((TextView) view.findViewById(R.id.connection_details_host)).setText(
				(stats.getProtocol() != null ? stats.getProtocol() + " " : "") + stats.getHostname() + ":" + stats.getPort());
		((TextView) view.findViewById(R.id.connection_details_data)).setText(getContext().getString(R.string.connection_details_data,
				stats.getDownloaded(), stats.getUploaded(),
				getContext().getString(stats.isActive() ? R.string.connection_active : R.string.connection_closed)));
		return view;
	}
}
