/*
 * List adapter showing stored filter rules, one row per rule, with the app icon, method, hostname,
 * port and an icon for the rule's action. setRules replaces the whole content, and getView fills
 * recycled or newly inflated rows, showing the localized "all values" text for fields a rule
 * leaves unset. App icons are resolved through a static uid-keyed cache shared by all instances of
 * this adapter.
 */
package org.evvolio.drony.filter;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.FilterRule;

public class FilterRuleAdapter extends ArrayAdapter<FilterRule> {

	/**
	 * Static and separate from the fragment's cache; entries live for the process and are only
	 * added.
	 */
	private static Map<Integer, Drawable> iconCache = new HashMap<Integer, Drawable>();
	private static String TAG = FilterRuleAdapter.class.getSimpleName();
	
	private Drawable defaultIcon;
	private Drawable enabledIcon;
	private Drawable deleteIcon;
	private Drawable disabledIcon;
	private Drawable networkIcon;

	private final LayoutInflater inflater;
	private PackageManager packageManager;

	public FilterRuleAdapter(final Context aContext, final int defaultRule) {
		super(aContext, R.layout.list_item_netfilter);

		inflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.packageManager = aContext.getPackageManager();

		// Drawables are loaded once per adapter instead of once per row.
		defaultIcon = aContext.getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		enabledIcon = aContext.getResources().getDrawable(R.drawable.btn_check_buttonless_on);
		deleteIcon = aContext.getResources().getDrawable(R.drawable.ic_delete);
		disabledIcon = aContext.getResources().getDrawable(R.drawable.btn_check_buttonless_off);
		networkIcon = aContext.getResources().getDrawable(R.drawable.perm_group_network);
	}

	/**
	 * Replaces the shown rules with the given ones.
	 * 
	 * @param aValues
	 */
	public void setRules(final List<FilterRule> aValues) {
		// Clearing first makes repeated calls replace the list instead of appending to it.
		clear();

		if (aValues != null) {
			for (FilterRule tEntry : aValues) {
				add(tEntry);
			}
		}
	}

	/**
	 * @return {@link View}
	 */
	@Override
	public View getView(int aPosition, View aConvertView, ViewGroup aParent) {

		// A recycled row is reused; every text field and the app icon are set on each call, so
		// values from the row's previous rule do not remain.
		View result = aConvertView;
		if (result == null) {
			result = inflater.inflate(R.layout.list_item_netfilter, aParent, false);
		}

		// Context
		Context context = result.getContext();
		String allValues = context.getString(R.string.all_values);

		// Entry
		FilterRule netFilter = getItem(aPosition);

		// Views
		TextView appNameView = (TextView) result.findViewById(R.id.text_app_value);
		TextView methodView = (TextView) result.findViewById(R.id.text_method_value);
		TextView hostnameView = (TextView) result.findViewById(R.id.text_hostname_value);
		TextView portView = (TextView) result.findViewById(R.id.text_port_value);
		ImageView appImageView = (ImageView) result.findViewById(R.id.icon);
		ImageView enabledImageView = (ImageView) result.findViewById(R.id.icon_action);

		// Body
		String method = netFilter.method;
		if (method != null) {
			methodView.setText(method);
		} else {
			methodView.setText(allValues);
		}
		
		String hostname = netFilter.hostName;
		if (hostname != null) {
			hostnameView.setText(hostname);
		} else {
			hostnameView.setText(allValues);
		}

		int port = netFilter.port;
		if (port > 0) {
			portView.setText(String.valueOf(port));
		} else {
			portView.setText(allValues);
		}

		String appName = netFilter.appName;
		if (appName != null) {
			appNameView.setText(appName);
		} else {
			appNameView.setText(allValues);
		}

		Drawable icon = getAppIcon(netFilter.appUid);
		appImageView.setImageDrawable(icon);

		// Last Action Side
		int action = netFilter.allow;
		if (action == DronyApplication.RULE_DENY_ALL) {
			enabledImageView.setImageDrawable(deleteIcon);
		} else if (action == DronyApplication.RULE_ALLOW_ALL) {
			enabledImageView.setImageDrawable(enabledIcon);
		} else if (action == DronyApplication.RULE_DIRECT_ALL) {
			enabledImageView.setImageDrawable(disabledIcon);
		} else if (action == DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL) {
			enabledImageView.setImageDrawable(networkIcon);
		}

		return result;
	}

	/**
	 * Same lookup as the fragment's: negative uids use the default icon, icons are cached by uid,
	 * and a missing package caches the default so it is not looked up again.
	 */
	private Drawable getAppIcon(int uid) {
		Drawable result = null;
		if (uid < 0) {
			result = defaultIcon;
		} else {

			if (iconCache.containsKey(uid)) {
				result = iconCache.get(uid);
			} else {
				try {
					String[] uidPackages = packageManager.getPackagesForUid(uid);
					if (uidPackages != null) {
						String firstPackageName = uidPackages[0];
						ApplicationInfo info = packageManager.getApplicationInfo(firstPackageName, 0);
						if (info != null) {
							result = info.loadIcon(packageManager);
							if (result != null) {
								iconCache.put(uid, result);
							}
						}
					}
					if (result == null) {
						result = defaultIcon;
					}

				} catch (PackageManager.NameNotFoundException e) {

					Log.e(FilterRuleAdapter.TAG, "error retrieving namespace app info: " + uid);

					e.printStackTrace();
					result = defaultIcon;
					iconCache.put(uid, result);
				}

			}

		}
		return result;
	}
}
