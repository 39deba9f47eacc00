/*
 * Builds the form for creating or editing a network filter rule and stores the result. onCreate
 * fetches the rule database, the package manager, the default icon and the localized "all" labels.
 * onCreateView fills the form either from a stored rule, found by id plus timestamp, or from
 * prefilled arguments, and it fills the network and app spinners while recording which position
 * each network id and uid occupies. The Save menu action reads the widgets back, maps the selected
 * labels to a network id and a uid, and stores a new rule, replacing the edited one. It then
 * refreshes NetFilterManager and finishes the activity. onResume and onPause attach and tear down
 * a banner ad when ads are enabled.
 */
package org.evvolio.drony.filter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.database.NetworkEntry;

public class AddFilterRuleFragment extends Fragment {

	/**
	 * Static, so it is shared by every instance of this fragment for the life of the process and
	 * keyed by uid; entries are only ever added.
	 */
	private static Map<Integer, Drawable> iconCache = new HashMap<Integer, Drawable>();
	/**
	 * Keyed by the uid string shown in the app spinner, holding the display text built by
	 * buildItemView, so each uid is resolved through PackageManager once per process.
	 */
	private static Map<String, String> labelCache = new HashMap<String, String>();
	private static String TAG = AddFilterRuleFragment.class.getSimpleName();
	private PackageManager packageManager;
	private DronyDatabase ruleStore;
	private Drawable defaultIcon;
	/**
	 * Both labels are replaced with localized strings in onCreate; allAppsLabel is also the first
	 * app spinner row and is compared against to recognise the "all applications" choice.
	 */
	private String allNetworksLabel = "All networks";
	private String allAppsLabel = "All applications";

	/**
	 * Maps uid to app spinner position: UNSET_VALUE is 0 (the all-applications row) and the sorted
	 * uids take positions 1 and up.
	 */
	private Map<Integer, Integer> appIndexes;
	/**
	 * networkIndexes maps a network id to its spinner position, for preselection; networkNames
	 * maps the shown network name back to its id, for saving.
	 */
	private Map<String, Integer> networkIndexes;
	private Map<String, String> networkNames;

	private AdView adView;

	/**
	 * ruleId and ruleTime together identify a stored rule; -1 means a new rule is being created.
	 * ruleId is only set once onCreateView has actually found the rule.
	 */
	private long ruleId = -1;
	private long ruleTime = -1;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so the fragment's onCreateOptionsMenu is called and the Save/Delete items appear.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem aItem) {
		return super.onContextItemSelected(aItem);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		this.ruleStore = DronyDatabase.getInstance(getActivity());
		this.packageManager = getActivity().getPackageManager();
		this.defaultIcon = getActivity().getResources().getDrawable(android.R.drawable.sym_def_app_icon);
		this.allNetworksLabel = getString(R.string.all_networks);
		this.allAppsLabel = getString(R.string.all_applications);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu aContextMenu, final View aView, final ContextMenu.ContextMenuInfo aMenuInfo) {
		super.onCreateContextMenu(aContextMenu, aView, aMenuInfo);
	}

	@Override
	public void onCreateOptionsMenu(final Menu aMenu, final MenuInflater aMenuInflater) {

		// Delete is offered only when both parts of the key are known, which depends on
		// onCreateView having loaded an existing rule.
		if (ruleId > -1 && ruleTime > -1) {
			MenuItem menuItem = null;

			// DELETE
			menuItem = aMenu.add(R.string.menu_delete);
			menuItem.setIcon(android.R.drawable.ic_menu_delete);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Activity activity = getActivity();
					// Rules are addressed by id plus timestamp; the refresh makes NetFilterManager
					// reload rules so the deletion takes effect, and finish closes the screen.
					ruleStore.deleteNetFilter(ruleId, ruleTime);
					NetFilterManager.refresh();
					Toast.makeText(activity, R.string.rule_deleted, Toast.LENGTH_SHORT).show();
					activity.finish();
					return true;
				}
			});

			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		// SAVE
		MenuItem menuItem;
		menuItem = aMenu.add(R.string.menu_save);
		menuItem.setIcon(android.R.drawable.ic_menu_save);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Activity activity = getActivity();
				// Widgets are looked up through the activity rather than the fragment's own root
				// view.
				EditText hostnameValue = (EditText) activity.findViewById(R.id.add_filter_rule_hostname_value);
				EditText portValue = (EditText) activity.findViewById(R.id.add_filter_rule_port_value);
				EditText methodValue = (EditText) activity.findViewById(R.id.add_filter_rule_method_value);
				CheckBox onlyActiveValue = (CheckBox) activity.findViewById(R.id.add_filter_rule_only_active_session_value);

				String hostname = hostnameValue.getText().toString();
				String portString = portValue.getText().toString();
				String method = methodValue.getText().toString();

				boolean onlyActiveSession = onlyActiveValue.isChecked();

				// NETWORK
				Spinner networkView = (Spinner) activity.findViewById(R.id.add_filter_rule_network_id_spinner);
				Spinner appNameView = (Spinner) activity.findViewById(R.id.add_filter_rule_app_spinner);
				Spinner actionView = (Spinner) activity.findViewById(R.id.add_filter_rule_action_spinner);

				// The spinner shows network names, so networkNames turns the name back into an id;
				// any name not in the map falls back to "ALL".
				String networkName = (String) networkView.getSelectedItem();
				String networkId = "ALL";
				if (networkNames.containsKey(networkName)) {
					networkId = networkNames.get(networkName);
				}

				// APP NAME AND PACKAGE
				String appItem = (String) appNameView.getSelectedItem();
				// Rows other than the all-applications row hold the uid as a decimal string, so
				// the first whitespace-separated token is parsed: "10123" gives uid 10123, while
				// the all-applications label gives UNSET_VALUE.
				String uidString = appItem.split("\\s")[0];
				int uid = (uidString != null && appItem.equals(allAppsLabel)) ? DronyApplication.UNSET_VALUE : Integer.valueOf(uidString);
				String appPackage = null;
				String appName = null;
				if (uid != DronyApplication.UNSET_VALUE) {

					try {
						// For a uid shared by several packages only the first package is recorded
						// as name and namespace; if the lookup throws, both stay null and the rule
						// is still saved with the uid.
						String[] packages = packageManager.getPackagesForUid(uid);
						if (packages != null) {
							appPackage = packages[0];

							PackageInfo pInfo = packageManager.getPackageInfo(appPackage, 0);
							appName = pInfo.applicationInfo.loadLabel(packageManager).toString();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// ACTION
				String actionSelectedItem = (String) actionView.getSelectedItem();
				// The selected position itself is stored as the rule's allow value and restored
				// later with setSelection, so the order of the action entries defines the stored
				// codes.
				int action = (actionSelectedItem != null) ? actionView.getSelectedItemPosition() : 0;

				// PORT
				int port = 0;
				// An empty port field means 0, any port; text that is not a number, such as "80x",
				// shows a toast and returns without saving, leaving the screen open.
				if (portString != null && portString.trim().length() > 0) {
					try {
						port = Integer.parseInt(portString);
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(activity, R.string.port_is_not_a_valid_number, Toast.LENGTH_SHORT).show();
						return true;
					}
				}

				// Blank text is stored as null, which the rule list shows as "all values".
				hostname = (hostname != null && hostname.trim().length() == 0) ? null : hostname;
				method = (method != null && method.trim().length() == 0) ? null : method;
				
				// Network and the active-session flag do not count as conditions; at least one of
				// hostname, method, app or port must be set.
				if (hostname == null && method == null && uid == DronyApplication.UNSET_VALUE && port == 0) {
					Toast.makeText(activity, R.string.please_specify_at_least_one_condition, Toast.LENGTH_SHORT).show();
					return true;
				} else {
					FilterRule filterRule = new FilterRule();
					filterRule.appUid = uid;
					filterRule.appName = appName;
					filterRule.appNamespace = appPackage;
					filterRule.netId = networkId;
					filterRule.hostName = hostname;
					filterRule.port = port;
					filterRule.method = method;
					filterRule.allow = action;
					filterRule.activeUntilNetworkUp = onlyActiveSession;
					// The creation time becomes part of the rule's key together with its id.
					filterRule.tsCreated = System.currentTimeMillis();

					// Editing replaces rather than updates: the old row is deleted and the new one
					// inserted with a fresh timestamp.
					if (ruleId > -1) {
						ruleStore.deleteNetFilter(ruleId, ruleTime);
					}
					ruleStore.insertNetFilter(filterRule);
					NetFilterManager.refresh();
					Toast.makeText(activity, R.string.rule_stored, Toast.LENGTH_SHORT).show();
					activity.finish();
					return true;
				}
			}
		});

		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		// Enables the Save item and draws its icon at full opacity.
		setItemEnabled(menuItem, true);

		super.onCreateOptionsMenu(aMenu, aMenuInflater);
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle savedInstanceState) {

		View result = aInflater.inflate(R.layout.fragment_drony_add_filter_rule, aContainer, false);

		getActivity().setProgressBarIndeterminateVisibility(false);

		DronyApplication.sendScreenView(getActivity().getBaseContext(), "fragmentAddFilterRule");

		String network = null;
		String hostname = null;
		int port = 0;
		String method = null;
		int action = 0;
		boolean onlyActiveSession = false;

		int uid = DronyApplication.UNSET_VALUE;

		Bundle arguments = getArguments();
		// Two sources: an existing rule loaded by id and timestamp, or individual values passed by
		// the caller, where missing strings default to "" and therefore give blank fields.
		long filterRuleId = arguments.getLong(DronyApplication.NETFILTER_ITEM_ID_KEY, -1);
		if (filterRuleId > -1) {
			ruleTime = arguments.getLong(DronyApplication.NETFILTER_ITEM_ID_TS_KEY, -1);
			FilterRule filterRule = ruleStore.findNetFilter(filterRuleId, ruleTime);
			if (filterRule != null) {
				network = filterRule.netId;
				hostname = filterRule.hostName;
				port = filterRule.port;
				method = filterRule.method;
				action = filterRule.allow;
				uid = filterRule.appUid;
				onlyActiveSession = filterRule.activeUntilNetworkUp;
				ruleId = filterRuleId;
			} else {
				// The rule is gone: ruleId stays -1, so Save creates a new rule and Delete is not
				// offered.
				Toast.makeText(getActivity(), R.string.no_rule_exist_probably_deleted, Toast.LENGTH_LONG).show();
				uid = -1;
			}
		} else {
			network = arguments.getString(DronyApplication.NETWORK_ID_KEY, "");
			hostname = arguments.getString(DronyApplication.HOSTNAME_KEY, "");
			port = arguments.getInt(DronyApplication.PORT_KEY, 0);
			method = arguments.getString(DronyApplication.METHOD_KEY, "");
			action = arguments.getInt(DronyApplication.NETFILTER_ACTION_KEY, 0);
			uid = arguments.getInt(DronyApplication.APP_UID_KEY, DronyApplication.UNSET_VALUE);
		}

		setNetwork(network);
		setHostname(hostname);
		setPort(port);
		setMethod(method);

		// APPLY VALUES
		EditText hostnameValue = (EditText) result.findViewById(R.id.add_filter_rule_hostname_value);
		hostnameValue.setText(hostname);
		EditText portValue = (EditText) result.findViewById(R.id.add_filter_rule_port_value);
		// Port 0 means any port, so the field is left empty instead of showing "0".
		if (port > 0) {
			portValue.setText(String.valueOf(port));
		}
		EditText methodValue = (EditText) result.findViewById(R.id.add_filter_rule_method_value);
		methodValue.setText(method);
		CheckBox onlyActiveValue = (CheckBox) result.findViewById(R.id.add_filter_rule_only_active_session_value);
		onlyActiveValue.setChecked(onlyActiveSession);

		// NETWORK
		List<NetworkEntry> trustedNetworks = ruleStore.findWifiNetworks();
		List<NetworkEntry> nonTrustedNetworks = ruleStore.findUnlistedNetworks();

		List<String> networkNamesList = new ArrayList<String>();
		networkNamesList.add(allNetworksLabel);
		networkIndexes = new HashMap<String, Integer>();
		networkNames = new HashMap<String, String>();

		networkIndexes.put(DronyApplication.ALL_NETWORKS_KEY, 0);
		networkNames.put(DronyApplication.ALL_NETWORKS_KEY, "ALL");

		int counter = 0;
		for (NetworkEntry tNetwork : trustedNetworks) {
			networkIndexes.put(tNetwork.networkId, counter + 1);
			networkNames.put(tNetwork.networkName, tNetwork.networkId);
			networkNamesList.add(tNetwork.networkName);
			counter++;
		}
		for (NetworkEntry tNetwork : nonTrustedNetworks) {
			networkIndexes.put(tNetwork.networkId, counter + 1);
			networkNames.put(tNetwork.networkName, tNetwork.networkId);
			networkNamesList.add(tNetwork.networkName);
			counter++;
		}

		ArrayAdapter<String> networkAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, networkNamesList);
		networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner networkSpinner = (Spinner) result.findViewById(R.id.add_filter_rule_network_id_spinner);
		networkSpinner.setAdapter(networkAdapter);

		// A network id not in the lists leaves the spinner on position 0, all networks.
		if (network != null && networkIndexes.containsKey(network)) {
			int networkIndex = networkIndexes.get(network);
			networkSpinner.setSelection(networkIndex);
		}

		// APPLICATIONS
		Map<Integer, Map<String, ApplicationInfo>> packages = new HashMap<Integer, Map<String, ApplicationInfo>>();
		try {
			// Collects apps holding the INTERNET permission, excluding this app itself, grouped by
			// uid because several packages can share one uid; afterwards only the uid keys are
			// used.
			List<ApplicationInfo> installedPackages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
			for (int i = 0; i < installedPackages.size(); i++) {

				ApplicationInfo appInfo = installedPackages.get(i);
				if (packageManager.checkPermission(Manifest.permission.INTERNET, appInfo.packageName) == PackageManager.PERMISSION_GRANTED && !appInfo.packageName.equalsIgnoreCase(DronyApplication.PACKAGE_NAME)) {

					if (packages.containsKey(appInfo.uid)) {
						Map<String, ApplicationInfo> appPackages = packages.get(appInfo.uid);
						appPackages.put(appInfo.packageName, appInfo);
					} else {
						Map<String, ApplicationInfo> appPackages = new HashMap<String, ApplicationInfo>();
						appPackages.put(appInfo.packageName, appInfo);
						packages.put(appInfo.uid, appPackages);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<String> appItems = new ArrayList<String>();
		Map<Integer, String> namesCache = new HashMap<Integer, String>();

		appIndexes = new HashMap<Integer, Integer>();
		appIndexes.put(DronyApplication.UNSET_VALUE, 0);

		// One row per uid; labels are computed up front so the comparator can sort by them.
		for (Integer uidEntry : packages.keySet()) {
			appItems.add(String.valueOf(uidEntry));
			String uidLabel = getUidLabel(uidEntry);
			namesCache.put(uidEntry, uidLabel);
		}
		// Sorting by label happens before positions are assigned, which start at 1 because the
		// all-applications row is inserted at 0 afterwards, e.g. sorted ["10050", "10020"] gives
		// 10050→1 and 10020→2.
		Collections.sort(appItems, new UidNameComparator(namesCache));

		int packageCounter = 0;
		for (String enumEntry : appItems) {
			appIndexes.put(Integer.valueOf(enumEntry), packageCounter + 1);
			packageCounter++;
		}

		appItems.add(0, allAppsLabel);

		AppSpinnerAdapter appAdapter = new AppSpinnerAdapter(getActivity(), R.layout.spinner_image_text_item, appItems);

		Spinner appSpinner = (Spinner) result.findViewById(R.id.add_filter_rule_app_spinner);
		appSpinner.setAdapter(appAdapter);

		// An uninstalled or filtered-out uid is not in appIndexes, so the spinner stays on all
		// applications.
		if (uid != DronyApplication.UNSET_VALUE && appIndexes.containsKey(uid)) {
			int appIndex = appIndexes.get(uid);
			appSpinner.setSelection(appIndex);
		}

		Spinner actionSpinner = (Spinner) result.findViewById(R.id.add_filter_rule_action_spinner);
		actionSpinner.setSelection(action);

		return result;
	}

	@Override
	public void onDestroy() {
		// Same teardown as onPause; setting adView to null makes a later call skip it.
		if (adView != null) {

			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.adView);
			if (layout != null) {
				layout.removeAllViews();
			}
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (adView != null) {

			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.adView);
			if (layout != null) {
				layout.removeAllViews();
			}
			adView = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// A new AdView is created on every resume; it is kept GONE until onAdLoaded makes it
		// visible, and it is placed into the activity's RelativeLayout with id adView.
		if (DronyApplication.adsEnabled) {

			// Create the adView.
			adView = new AdView(getActivity());
			adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
			adView.setAdSize(AdSize.SMART_BANNER);

			// Set an AdListener.
			AdListener listener = new AdListener() {
				@Override
				public void onAdLoaded() {

					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			};

			adView.setAdListener(listener);
			adView.setVisibility(View.GONE);
			RelativeLayout layout = (RelativeLayout) getActivity().findViewById(R.id.adView);
			layout.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();

			// Start loading the ad in the background.
			adView.loadAd(adRequest);

			DronyApplication.releaseGroupView(adView);
		}
		super.onResume();
	}

	private void setHostname(String hostname) {
	}

	private void setMethod(String method) {
	}

	private void setPort(int port) {
	}

	private void setNetwork(String network) {
	}

	/**
	 * Orders uid strings by their labels from the supplied map using the default locale's
	 * Collator; both uids must be numeric and are looked up in the map as Integers.
	 */
	public static class UidNameComparator implements Comparator<String> {

		private final Collator collator = Collator.getInstance();

		private Map<Integer, String> labelsById;

		public UidNameComparator(Map<Integer, String> labelsById) {
			this.labelsById = labelsById;

		}

		@Override
		public final int compare(String lhsUid, String rhsUid) {
			int lhsId = Integer.valueOf(lhsUid);
			int rhsId = Integer.valueOf(rhsUid);
			String lhsUidLabel = labelsById.get(lhsId);
			String rhsUidLabel = labelsById.get(rhsId);

			return collator.compare(lhsUidLabel, rhsUidLabel);
		}
	}

	/**
	 * Renders each app row as icon plus label, using the same view for the closed spinner and its
	 * drop-down; a new row is inflated on every call.
	 */
	private class AppSpinnerAdapter extends ArrayAdapter<String> {

		public AppSpinnerAdapter(Context context, int resource, List<String> objects) {
			super(context, resource, objects);

		}

		public View buildItemView(int aPosition, View aConvertView, ViewGroup aParent) {

			LayoutInflater inflater = AddFilterRuleFragment.this.getActivity().getLayoutInflater();

			String uid = getItem(aPosition);
			String appName = "No name";

			Drawable appIcon = null;

			// The all-applications row shows its label with no icon.
			if (uid != null && uid.equalsIgnoreCase(allAppsLabel)) {
				appName = allAppsLabel;
			} else {
				// A cached "No name" label means the uid had no packages, so the default icon is
				// used without another lookup.
				if (labelCache.containsKey(uid)) {
					appName = labelCache.get(uid);

					if (appName.equalsIgnoreCase("No name")) {
						appIcon = defaultIcon;
					} else {
						appIcon = getAppIcon(Integer.valueOf(uid));
					}
				} else {
					// Labels are formatted like getUidLabel: one package gives "Label (uid)", a
					// shared uid gives "pkgA|pkgB|uid"; an unknown uid keeps "No name" and the
					// default icon, and a failed lookup leaves an empty label.
					String[] uidPackages = packageManager.getPackagesForUid(Integer.valueOf(uid));
					if (uidPackages != null) {
						appName = "";
						if (uidPackages.length == 1) {
							try {
								PackageInfo packageInfo = packageManager.getPackageInfo(uidPackages[0], 0);
								String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
								appName = String.format("%s (%s)", label, uid);
							} catch (Exception e) {
								Log.e(TAG, "error retrieving name for app info: " + uid);
							}
						} else {
							for (String pkg : uidPackages) {
								appName += pkg + "|";
							}
							appName += uid;
						}
						appIcon = getAppIcon(Integer.valueOf(uid));
					} else {
						appIcon = defaultIcon;
					}

					// Cached whatever the outcome, so later renders of this uid skip
					// PackageManager.
					labelCache.put(uid, appName);
				}
			}

			View view = inflater.inflate(R.layout.spinner_image_text_item, aParent, false);
			TextView label = (TextView) view.findViewById(R.id.app_name);
			label.setText(appName);

			ImageView icon = (ImageView) view.findViewById(R.id.app_image);
			icon.setImageDrawable(appIcon);
			return view;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return buildItemView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return buildItemView(position, convertView, parent);
		}

	}

	/**
	 * Builds the sort label for a uid, e.g. uid 10050 whose single package is labelled "Browser"
	 * gives "Browser (10050)"; returns "No name" for an unknown uid and "" if the package lookup
	 * throws.
	 */
	private String getUidLabel(int uid) {
		String result = "";
		String[] uidPackages = packageManager.getPackagesForUid(uid);
		if (uidPackages != null) {
			if (uidPackages.length == 1) {
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(uidPackages[0], 0);
					String label = packageInfo.applicationInfo.loadLabel(packageManager).toString();
					result = String.format("%s (%s)", label, uid);
				} catch (Exception e) {
					Log.e(TAG, "error retrieving name for app info: " + uid);
				}
			} else {
				for (String pkg : uidPackages) {
					result += pkg + "|";
				}
				result += uid;
			}
		} else {
			result = "No name";
		}

		return result;
	}

	private void setItemEnabled(MenuItem aItem, boolean isEnabled) {
		if (aItem != null) {
			aItem.setEnabled(isEnabled);
			// Full opacity (255) when enabled and 64, about a quarter, when disabled.
			aItem.getIcon().setAlpha(isEnabled ? 255 : 64);
		}
	}

	// Private
	private Drawable getAppIcon(int uid) {
		// Negative uids get the default icon; otherwise the first package's icon is loaded and
		// cached. A missing package caches the default so it is not retried, while a null icon is
		// not cached and is looked up again next time.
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
					Log.e(TAG, "error retrieving namespace app info: " + uid);
					e.printStackTrace();

					result = defaultIcon;
					iconCache.put(uid, result);
				}
			}
		}
		return result;
	}
}
