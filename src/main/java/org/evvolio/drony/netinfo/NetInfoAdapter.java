/*
 * Fills a list view with network events, one row per NetInfoEvent showing an app or configured
 * name, hostname, method and port, a timestamp, the app icon and a status icon. The constructor
 * loads the status drawables once, setItems replaces the whole contents, and getView reuses
 * recycled rows and picks which of two method/port lines to show.
 */
package org.evvolio.drony.netinfo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.evvolio.drony.R;

public class NetInfoAdapter extends ArrayAdapter<NetInfoEvent> {
    private final LayoutInflater inflater;
    private Drawable deleteIcon;
    private Drawable checkedIcon;
    private Drawable uncheckedIcon;
    private Drawable networkIcon;

    /**
     * The resource id goes to the superclass, but getView always inflates its own row layout.
     */
    public NetInfoAdapter(Context context, int resource) {
        super(context, resource);

        inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        checkedIcon = context.getResources().getDrawable(R.drawable.btn_check_buttonless_on);
        deleteIcon = context.getResources().getDrawable(R.drawable.ic_delete);
        uncheckedIcon = context.getResources().getDrawable(R.drawable.btn_check_buttonless_off);
        networkIcon = context.getResources().getDrawable(R.drawable.perm_group_network);
    }

    /**
     * The adapter is cleared first, so a null list leaves it empty.
     */
    public void setItems(List<NetInfoEvent> items) {
        this.clear();
        if (items != null) {
            for (NetInfoEvent item : items) {
                this.add(item);
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row is reused as is; every view it holds is set again below.
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_netinfo, parent,false);
        } else {
            view = convertView;
        }
        NetInfoEvent netinfo = getItem(position);
        TextView tvAppName = (TextView) view.findViewById(R.id.text_app_name);
        TextView tvHostName = (TextView) view.findViewById(R.id.text_hostname);
        TextView tvTimeStamp = (TextView) view.findViewById(R.id.text_timestamp);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.icon);
        ImageView ivIconStatus = (ImageView) view.findViewById(R.id.icon_status);

        TextView tvMethodPort1 = (TextView) view.findViewById(R.id.text_netinfo_method_line_1);
        TextView tvMethodPort2 = (TextView) view.findViewById(R.id.text_netinfo_method_line_2);
        TextView tvPort1 = (TextView) view.findViewById(R.id.text_netinfo_port_line_1);
        TextView tvPort2 = (TextView) view.findViewById(R.id.text_netinfo_port_line_2);
	LinearLayout llMP1 = (LinearLayout) view.findViewById(R.id.llnetinfo_method_port_line_1);
	LinearLayout llMP2 = (LinearLayout) view.findViewById(R.id.llnetinfo_method_port_line_2);
        String pkg = netinfo.getPackageName();

	int appname_len = 0;
        tvHostName.setText(netinfo.getHostName());

	// Without a package, the name row shows the configured name, or stays hidden when there is
	// none; appname_len stays 0, so method and port always go on the first line.
	if (pkg == null || pkg.trim().length() == 0) {
		//if this is not an app, try the configured name
		tvAppName.setVisibility(View.GONE);
		String appname = netinfo.getConfiguredName();
		if (appname != null) {
			tvAppName.setText(appname);
			tvAppName.setVisibility(View.VISIBLE);
		}
	} else {
		// For an app event the name row is always shown, even if the app name is null.
		String appname = netinfo.getAppName();
        	tvAppName.setText(appname);
        	tvAppName.setVisibility(View.VISIBLE);
		if (appname != null) appname_len = appname.length();
	}
	if (appname_len < 16) {
		tvMethodPort1.setText(netinfo.getMethod());
		tvPort1.setText(String.valueOf(netinfo.getPort()));
		llMP1.setVisibility(View.VISIBLE);
		llMP2.setVisibility(View.GONE);
	} else {
		tvMethodPort2.setText(netinfo.getMethod());
		tvPort2.setText(String.valueOf(netinfo.getPort()));
		llMP1.setVisibility(View.GONE);
		llMP2.setVisibility(View.VISIBLE);
	}

	// Set time stamp
	long lTS = netinfo.getTime();
	// The event time is in epoch milliseconds and is formatted in the default locale's date-time
	// style.
	tvTimeStamp.setText(java.text.DateFormat.getDateTimeInstance().format(new Date(lTS)));

        // Set icon
        ivIcon.setImageDrawable(NetInfoLoader.getIcon(netinfo.getPackageName()));
	// Set status icon
        if ( netinfo.getStatus() == 0 ) {
	  	// Status 0 to 3 map to the delete, checked, unchecked and network icons; any other value
	  	// sets no status image.
	  	ivIconStatus.setImageDrawable(deleteIcon);
	} else if ( netinfo.getStatus() == 1 ) {
		ivIconStatus.setImageDrawable(checkedIcon);
	} else if ( netinfo.getStatus() == 2 ) {
		ivIconStatus.setImageDrawable(uncheckedIcon);
	} else if ( netinfo.getStatus() == 3 ) {
		ivIconStatus.setImageDrawable(networkIcon);
	}

        return view;
    }
}
