/*
 * Lists the stored network events and acts on one row through a long-press menu. onCreateView
 * calls reloadList, which restarts loader 0; onCreateLoader supplies a NetInfoLoader, and
 * onLoadFinished hands its list to the adapter and stops the progress indicators. Menu choices
 * that change the database run as AsyncTasks through addJob, and each task's onPostExecute calls
 * reloadList, so the list is re-read after every change. Rule writes go to ruleDatabase, which is
 * set in onAttach, followed by NetFilterManager.refresh. A banner view is built in onResume when
 * ads are enabled and torn down in onPause and onDestroy.
 */
package org.evvolio.drony.netinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import org.evvolio.drony.AddFilterRuleActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.NetFilterActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.filter.NetFilterManager;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.database.DronyDatabase;

/**
 * The fragment is passed as its own loader callback to restartLoader and as the swipe layout's
 * refresh listener, so both paths end in reloadList.
 */
public class NetInfoFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<NetInfoEvent>>, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * Built once, in onActivityCreated; onLoadFinished and onLoaderReset swap its items.
	 */
	private NetInfoAdapter adapter;
	private DronyDatabase ruleDatabase;
	/**
	 * Non-null only from onResume, when ads are enabled, until onPause sets it back to null.
	 */
	private AdView adView;

	/**
	 * Stores a permanent deny rule for the event's host on the event's network, on the background
	 * thread of the deny-host job. Any exception from building, inserting or refreshing is printed
	 * and turned into false; it is not rethrown.
	 */
	private boolean denyHost(NetInfoEvent event) {
		boolean success = true;
		try {
			FilterRule rule = new FilterRule();
			// any app, as for the temporary host rule
			rule.appUid = -1;
			rule.netId = event.getNetwork();

			rule.hostName = event.getTarget();

			rule.allow = DronyApplication.RULE_DENY_ALL;
			rule.enabled = true;
			rule.tsCreated = System.currentTimeMillis();

			// False leaves the rule without an expiry, unlike the ten-minute rules below, which
			// set it to true together with activeUntilTs.
			rule.activeUntilTsFlag = false;
			ruleDatabase.insertNetFilter(rule);
			// Runs only after the insert has returned; if the insert throws, refresh is skipped.
			NetFilterManager.refresh();

		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	/*
	 * Open rule editor and copy event data to rule
	 */
	private void openAddRuleEditor(NetInfoEvent event) {
		// Opens the rule editor pre-filled from the row: network, action, uid, host, port and
		// method.
		Intent i = new Intent(getActivity(), AddFilterRuleActivity.class);

		Bundle b = new Bundle();

		b.putString(DronyApplication.NETWORK_ID_KEY, event.getNetwork());
		// count holds the event's decision, so the editor receives that decision under the action
		// key.
		b.putInt(DronyApplication.NETFILTER_ACTION_KEY, event.getCount());
		b.putInt(DronyApplication.APP_UID_KEY, event.getUid());
		b.putString(DronyApplication.HOSTNAME_KEY, event.getTarget());
		b.putInt(DronyApplication.PORT_KEY, event.getPort());
		b.putString(DronyApplication.METHOD_KEY, event.getProtocol());

		i.putExtras(b);

		startActivityForResult(i, 0);

	}

	/**
	 * The filter id is sent as the rule item id and the filter's creation time as its timestamp
	 * key. The menu offers this only when the filter id is above zero.
	 */
	private void openRuleForEvent(NetInfoEvent event) {
		Intent i = new Intent(getActivity(), AddFilterRuleActivity.class);

		Bundle b = new Bundle();
		b.putString(DronyApplication.NETWORK_ID_KEY, event.getNetwork());
		if (event != null) {
			b.putLong(DronyApplication.NETFILTER_ITEM_ID_KEY,
					event.getFilterId());
			b.putLong(DronyApplication.NETFILTER_ITEM_ID_TS_KEY,
					event.getFilterCreatedTs());
		}

		i.putExtras(b);

		startActivityForResult(i, 0);
	}

	// OVERRIDES

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A later call reuses the existing adapter and the items it already holds.
		if (adapter == null) {
			adapter = new NetInfoAdapter(getActivity(), 0);
		}
		setListAdapter(adapter);
		// A long press on a row now calls onCreateContextMenu, and the chosen item arrives in
		// onContextItemSelected.
		registerForContextMenu(getListView());
		// Without this, onCreateOptionsMenu is never called and the refresh and delete-all items
		// do not appear.
		setHasOptionsMenu(true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every rule write and every delete below uses this instance, so the jobs depend on
		// onAttach having run.
		this.ruleDatabase = DronyDatabase.getInstance(activity);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each case reads the row at info.position from the list adapter. Cases that write the
		// database wrap the work in an AsyncTask and start it with addJob; the other cases start
		// an activity directly.
		AdapterView.AdapterContextMenuInfo info;
		// Retrieve the item that was clicked on
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("", "bad menuInfo", e);
			// A menu whose info is not an adapter row is not handled here.
			return false;
		}
		AsyncTask<String, String, Boolean> task = null;

		switch (item.getItemId()) {
		case R.id.netinfo_activate_app: {
			PackageManager pm = getActivity().getPackageManager();
			NetInfoEvent e = (NetInfoEvent) getListAdapter().getItem(
					info.position);

			String packageName = e.getPackageName();
			// A row without a package, or a package with no launch intent, does nothing. Only an
			// exception while starting the app shows a toast naming the package.
			if (packageName != null) {
				Intent intent = pm.getLaunchIntentForPackage(packageName);
				if (intent != null) {
					try {
						startActivity(intent);
					} catch (Exception e1) {
						e1.printStackTrace();
						Toast.makeText(
								getActivity(),
								getString(R.string.error_starting_app)
										+ packageName, Toast.LENGTH_LONG)
								.show();
					}
				}
			}
			break;
		}
		case R.id.netinfo_show_rule_for_event: {
			openRuleForEvent((NetInfoEvent) getListAdapter().getItem(
					info.position));
			break;
		}
		case R.id.netinfo_show_rules_all:
			// null selects no network, which matches the menu's "all networks" label.
			openRulesList(null);
			break;
		case R.id.netinfo_show_rules_network: {
			String network = ((NetInfoEvent) getListAdapter().getItem(
					info.position)).getNetwork();
			openRulesList(network);
			break;
		}
		case R.id.netinfo_deny_host: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);
			// The row's event is captured before the task starts, so a reload during the task
			// cannot change which event is used. The toast appears only on success while the
			// fragment is attached; the list reloads either way.
			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = denyHost(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result && getActivity() != null)
						Toast.makeText(getActivity(),
								R.string.rule_for_host_stored,
								Toast.LENGTH_LONG).show();
					reloadList();
				}
			};
			addJob(task);
			break;

		}
		case R.id.netinfo_allow_host_10_min: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);
			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = allowHostTemporarily(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result && getActivity() != null)
						Toast.makeText(getActivity(),
								R.string.rule_for_host_stored,
								Toast.LENGTH_LONG).show();
					reloadList();
				}
			};
			addJob(task);
			break;

		}

		case R.id.netinfo_deny_app: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);
			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = denyApp(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result && getActivity() != null)
						Toast.makeText(getActivity(),
								R.string.rule_for_app_stored, Toast.LENGTH_LONG)
								.show();
					reloadList();
				}
			};
			addJob(task);
			break;
		}
		case R.id.netinfo_allow_app_10_min: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);
			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = allowAppTemporarily(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result && getActivity() != null)
						Toast.makeText(getActivity(),
								R.string.rule_for_app_stored, Toast.LENGTH_LONG)
								.show();
					reloadList();
				}
			};
			addJob(task);
			break;

		}
		case R.id.netinfo_delete: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);

			// Delete jobs always return false; onPostExecute ignores the result, shows no toast
			// and always reloads.
			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					// Deletes by UUID; rows built by the loader carry the stored record's id here.
					deleteEvent(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {

					reloadList();
				}
			};
			addJob(task);
			break;

		}
		case R.id.netinfo_delete_denied: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);

			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					// The row only triggers the job; deleteDeniedEvents ignores it and clears
					// every denied event.
					deleteDeniedEvents(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {

					reloadList();
				}
			};
			addJob(task);
			break;

		}
		case R.id.netinfo_delete_allowed: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);

			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					// Likewise clears every allowed event, whichever row was pressed.
					deleteAllowedEvents(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {

					reloadList();
				}
			};
			addJob(task);
			break;

		}
		case R.id.netinfo_delete_for_app: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);

			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					// Removes every event with the row's uid.
					deleteEventsForApp(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {

					reloadList();
				}
			};
			addJob(task);
			break;

		}
		case R.id.netinfo_delete_older: {
			final NetInfoEvent event = (NetInfoEvent) getListAdapter().getItem(
					info.position);

			task = new AsyncTask<String, String, Boolean>() {
				@Override
				protected Boolean doInBackground(String... params) {
					boolean ret = false;
					// Uses the row's timestamp as the cut-off passed to deleteNetInfosBefore.
					deleteOlderEvents(event);
					return ret;
				}

				@Override
				protected void onPostExecute(Boolean result) {

					reloadList();
				}
			};
			addJob(task);
			break;

		}
		case R.id.netinfo_add_rules: {
			openAddRuleEditor((NetInfoEvent) getListAdapter().getItem(
					info.position));
			break;
		}

		default:
			break;
		}
		// Every path that gets past the cast, handled or not, returns the superclass's result.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		NetInfoEvent item = (NetInfoEvent) getListAdapter().getItem(
				info.position);

		// The item is added when the label is known, but its handler needs a package name; a row
		// with a label and no package shows it and does nothing when tapped.
		if (item != null) {
			if (item.getAppLabel() != null) {
				menu.add(
						0,
						R.id.netinfo_activate_app,
						Menu.NONE,
						String.format("%s %s", getString(R.string.menu_activate),
								item.getAppLabel()));
			}
		}

		// Denied rows get the ten-minute allow items and allowed rows get the permanent deny
		// items. A row whose count matches neither constant gets neither pair.
		if (item != null && item.getCount() == DronyApplication.RULE_DENY_ALL) {
			menu.add(0, R.id.netinfo_allow_host_10_min, Menu.NONE,
					R.string.allow_host_for_10_min);
			menu.add(0, R.id.netinfo_allow_app_10_min, Menu.NONE,
					R.string.allow_app_for_10_min);
		}

		if (item != null && item.getCount() == DronyApplication.RULE_ALLOW_ALL) {
			menu.add(0, R.id.netinfo_deny_host, Menu.NONE,
					R.string.menu_deny_host);
			menu.add(0, R.id.netinfo_deny_app, Menu.NONE,
					R.string.menu_deny_app);
		}
		menu.add(0, R.id.netinfo_add_rules, Menu.NONE,
				R.string.menu_add_rule);

		menu.add(0, R.id.netinfo_show_rules_all, Menu.NONE,
				R.string.menu_show_rules_for_all_networks);
		menu.add(0, R.id.netinfo_show_rules_network, Menu.NONE,
				R.string.menu_show_rules_for_event_network);

		// A zero filter id cannot identify a rule, so the rule link is offered only when it is
		// above zero.
		if (item != null && item.getFilterId() > 0) {
			menu.add(0, R.id.netinfo_show_rule_for_event, Menu.NONE,
					R.string.menu_show_rule_for_event);
		}
		menu.add(0, R.id.netinfo_delete_denied, Menu.NONE,
				R.string.menu_delete_denied);
		menu.add(0, R.id.netinfo_delete_allowed, Menu.NONE,
				R.string.menu_delete_allowed);
		menu.add(0, R.id.netinfo_delete, Menu.NONE,
				R.string.menu_delete_this_event);

		menu.add(0, R.id.netinfo_delete_for_app, Menu.NONE,
				R.string.menu_delete_events_for_this_app);
		menu.add(0, R.id.netinfo_delete_older, Menu.NONE,
				R.string.menu_delete_older_events);

	}

	@Override
	public Loader<List<NetInfoEvent>> onCreateLoader(int id, Bundle args) {

		// restartLoader calls this for a new loader each time; id and args are not used.
		return new NetInfoLoader(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(R.string.menu_refresh);
		item.setIcon(R.drawable.ic_menu_refresh);
		MenuItem.OnMenuItemClickListener clickListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				reloadList();
				return true;
			}
		};
		item.setOnMenuItemClickListener(clickListener);
		// Refresh always sits in the action bar, while delete-all is kept in the overflow.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem item2 = menu.add(R.string.menu_delete_all);
		item2.setIcon(android.R.drawable.ic_menu_delete);
		MenuItem.OnMenuItemClickListener clickListener2 = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Deletes every event off the UI thread, then reloads, which leaves an empty list.
				AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						boolean ret = false;
						deleteAllEvents();
						return ret;
					}

					@Override
					protected void onPostExecute(Boolean result) {

						reloadList();
					}
				};
				addJob(task);

				return true;
			}
		};
		item2.setOnMenuItemClickListener(clickListener2);
		item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_drony_netinfo,
				container, false);
		// get tracker
		DronyApplication.sendScreenView(getActivity().getBaseContext(), "fragmentNetInfo");

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_container_netinfo);
		// The swipe indicator is turned off again only in onLoadFinished.
		swipeLayout.setColorScheme(R.color.cyan, R.color.cyan, R.color.cyan,
				R.color.cyan);
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setRefreshing(false);

		// Starts the first load; the fragment is attached by now, so reloadList's activity check
		// passes.
		reloadList();

		return rootView;
	}

	@Override
	public void onDestroy() {
		// Same teardown as onPause, but the field stays set. It is normally null already, because
		// onPause runs first.
		if (adView!=null) {
			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout parent = (RelativeLayout) getActivity().findViewById(R.id.adViewNetInfo);
			if (parent!=null) {
				parent.removeAllViews();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<List<NetInfoEvent>> arg0) {
		// Drops the rows so the adapter holds no list from a reset loader.
		adapter.setItems(null);

	}

	@Override
	public void onPause() {
		if (adView!=null) {
			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout parent = (RelativeLayout) getActivity().findViewById(R.id.adViewNetInfo);
			if (parent!=null) {
				parent.removeAllViews();
			}
			// Cleared so that onDestroy skips a second destroy and onResume builds a fresh view.
			adView = null;
		}
		super.onPause();

	}

	@Override
	public void onRefresh() {
		reloadList();
	}

	@Override
	public void onResume() {
		// A new view on every resume, because onPause destroyed the last one. It stays GONE until
		// onAdLoaded makes it visible, so a failed load leaves no empty space.
		if (DronyApplication.adsEnabled) {
			adView = new AdView(getActivity());
			adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
			adView.setAdSize(AdSize.SMART_BANNER);
			AdListener listener = new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}};
					adView.setAdListener(listener);
					adView.setVisibility(View.GONE);
					RelativeLayout parent = (RelativeLayout) getActivity().findViewById(R.id.adViewNetInfo);
					parent.addView(adView);

					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
					DronyApplication.releaseGroupView(adView);
		}

		super.onResume();
	}

	private void deleteAllowedEvents(NetInfoEvent event) {
		this.ruleDatabase.deleteAllowedNetInfos();

	}

	private void deleteDeniedEvents(NetInfoEvent event) {
		this.ruleDatabase.deleteDeniedNetInfos();

	}

	private void deleteEventsForApp(NetInfoEvent event) {
		this.ruleDatabase.deleteNetInfosByApp(event.getUid());

	}

	private void deleteOlderEvents(NetInfoEvent event) {
		this.ruleDatabase.deleteNetInfosBefore(event.getTime());

	}

	private void deleteEvent(NetInfoEvent event) {
		this.ruleDatabase.deleteNetInfo(event.getUuid());

	}

	/**
	 * The progress indicator is switched on here and off only in onLoadFinished, which follows
	 * from the reloadList in each task's onPostExecute. execute() runs the jobs one at a time, in
	 * the order they were started.
	 */
	private void addJob(final AsyncTask<String, String, Boolean> task) {
		getActivity().setProgressBarIndeterminateVisibility(true);
		task.execute();
	}

	/**
	 * Stores a permanent deny rule for the row's app on its network; no host name is set. Failures
	 * are printed and returned as false.
	 */
	private boolean denyApp(NetInfoEvent event) {
		boolean success = true;
		try {
			FilterRule rule = new FilterRule();
			rule.appUid = event.getUid();
			rule.appName = event.getAppLabel();
			rule.appNamespace = event.getPackageName();
			rule.netId = event.getNetwork();

			rule.allow = DronyApplication.RULE_DENY_ALL;
			rule.enabled = true;
			rule.tsCreated = System.currentTimeMillis();

			rule.activeUntilTsFlag = false;
			ruleDatabase.insertNetFilter(rule);
			NetFilterManager.refresh();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * restartLoader drops any load in progress and its data, so the list shows the database's
	 * state after the last change. The activity check covers calls made after the fragment is
	 * detached, which has no loader manager and no list to reload.
	 */
	private void reloadList() {
		// Calls made after the fragment has been detached return here.
		if (getActivity() == null) {
			return;
		}
		getLoaderManager().restartLoader(0, null, this);
		getActivity().setProgressBarIndeterminateVisibility(true);

	}

	private boolean allowHostTemporarily(NetInfoEvent event) {
		boolean success = true;
		try {
			FilterRule rule = new FilterRule();
			rule.appUid = -1;
			rule.netId = event.getNetwork();
			rule.hostName = event.getTarget();
			rule.allow = DronyApplication.RULE_ALLOW_ALL;
			rule.enabled = true;
			rule.tsCreated = System.currentTimeMillis();
			rule.activeUntilTsFlag = true;
			// 1 * 10 * 60 * 1000 = 600,000 ms, so the rule expires ten minutes after tsCreated;
			// the flag set above marks activeUntilTs as in use.
			rule.activeUntilTs = rule.tsCreated + 1 * 10 * 60 * 1000;
			this.ruleDatabase.insertNetFilter(rule);
			NetFilterManager.refresh();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}
		return success;
	}

	/**
	 * Like denyApp, but the rule allows the app and carries the same ten-minute expiry as
	 * allowHostTemporarily.
	 */
	private boolean allowAppTemporarily(NetInfoEvent event) {
		boolean success = true;
		try {
			FilterRule rule = new FilterRule();
			rule.appUid = event.getUid();
			rule.appName = event.getAppLabel();
			rule.appNamespace = event.getPackageName();
			rule.netId = event.getNetwork();
			rule.allow = DronyApplication.RULE_ALLOW_ALL;
			rule.enabled = true;
			rule.tsCreated = System.currentTimeMillis();
			rule.activeUntilTsFlag = true;
			rule.activeUntilTs = rule.tsCreated + 1 * 10 * 60 * 1000;
			this.ruleDatabase.insertNetFilter(rule);
			NetFilterManager.refresh();
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		}

		return success;
	}

	private void openRulesList(String selectedNetwork) {
		Intent i = new Intent(getActivity(), NetFilterActivity.class);

		Bundle b = new Bundle();
		// null is stored under the key as it is, and the rules list receives it as the network id.
		b.putString(DronyApplication.NETWORK_ID_KEY, selectedNetwork);

		i.putExtras(b);

		startActivityForResult(i, 0);

	}

	private void deleteAllEvents() {
		this.ruleDatabase.deleteAllNetInfos();
	}

	@Override
	public void onLoadFinished(Loader<List<NetInfoEvent>> arg0,
			List<NetInfoEvent> data) {
		adapter.setItems(data);
		Activity a = getActivity();
		if (a != null) {
			a.setProgressBarIndeterminateVisibility(false);
			// Stopping the swipe spinner here ends a pull-to-refresh when the data arrives.
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView()
					.findViewById(R.id.swipe_container_netinfo);
			swipeLayout.setRefreshing(false);
		}
	}

}
