/*
 * Shows individual connection rows for one filter, which is a client address, an app uid, or
 * everything when uid is UNSET_VALUE and there is no address. onCreateView reads the filter from
 * the fragment arguments before the first reload(), and onCreateLoader passes it to
 * ConnectionsLoader. The delete helpers apply the same filter, so deleting affects only what the
 * list shows. Deletes run on AsyncTask workers and then reload on the UI thread; onLoadFinished
 * fills the adapter and stops the spinners. This fragment uses the framework ListFragment and
 * LoaderManager, and it manages its banner ad across onResume and onPause.
 */
package org.evvolio.drony.connections;

import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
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

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;

public class ConnectionDetailsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<ConnectionStats>>, SwipeRefreshLayout.OnRefreshListener {

	/**
	 * This interface has no methods. onAttach only checks that the host activity implements it.
	 */
	public interface ConnectionDetailsListEvents {

	};

	private DronyDatabase store;

	private ConnectionDetailsAdapter adapter;

	private AdView adView;
	
	/**
	 * When non-null, this filter takes precedence over uid, both for loading and for deleting.
	 */
	private String clientIp;
	/**
	 * UNSET_VALUE means no app filter.
	 */
	private int uid;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Created once, so a recreated view binds the same adapter instance again.
		if (adapter == null)
			adapter = new ConnectionDetailsAdapter(getActivity(), 0);
		setListAdapter(adapter);
		registerForContextMenu(getListView());
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		// Fails fast with a descriptive ClassCastException if the host does not implement
		// ConnectionDetailsListEvents.
		super.onAttach(activity);
		try {
			@SuppressWarnings("unused")
			ConnectionDetailsListEvents dummy = (ConnectionDetailsListEvents) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ConnectionDetailsListEvents");
		}
		// Must be set before any delete task can reach deleteAll or deleteClosed.
		store = DronyDatabase.getInstance(activity);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("", "bad menuInfo", e);
			// Without adapter info the row is unknown, so the selection is reported as not
			// handled.
			return false;
		}
		switch (item.getItemId()) {
		case R.id.conn_activate_app:
			PackageManager pm = getActivity().getPackageManager();
			ConnectionStats stats = (ConnectionStats) getListAdapter().getItem(info.position);
			String packageName = stats.getPackageName();
			if (packageName != null) {
				// This is null when the package has no launcher activity, and then no action is
				// taken.
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				if (launchIntent != null) {
					try {
						startActivity(launchIntent);
					} catch (Exception e) {
						e.printStackTrace();
						// A launch failure becomes a long toast with the package name appended; it
						// is not rethrown.
						Toast.makeText(getActivity(), "Error starting app " + packageName, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case R.id.conn_delete_closed:
			// The delete runs off the UI thread and onPostExecute reloads on the UI thread; the
			// Boolean result is ignored.
			AsyncTask<String, String, Boolean> task1 = new AsyncTask<String, String, Boolean>() {
				@Override
				protected void onPostExecute(Boolean result) {
					reload();
				}

				@Override
				protected Boolean doInBackground(String... params) {
					deleteClosed();
					return null;
				}
			};
			// The spinner set here is cleared by onLoadFinished once the follow-up reload
			// completes.
			getActivity().setProgressBarIndeterminateVisibility(true);
			task1.execute();
			break;
		case R.id.conn_delete_all:
			AsyncTask<String, String, Boolean> task2 = new AsyncTask<String, String, Boolean>() {
				@Override
				protected void onPostExecute(Boolean result) {
					reload();
				}

				@Override
				protected Boolean doInBackground(String... params) {
					deleteAll();
					return null;
				}
			};
			getActivity().setProgressBarIndeterminateVisibility(true);
			task2.execute();
			break;
		}
		// The return value is super's, regardless of the case handled.
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// This relies on the menu coming from the list view registered in onActivityCreated.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		ConnectionStats stats = (ConnectionStats) getListAdapter().getItem(info.position);
		if (stats != null) {
			// The activate entry is offered only when the label is non-null. The delete entries
			// are always offered.
			if (stats.getLabel() != null) {
				menu.add(Menu.NONE, R.id.conn_activate_app, Menu.NONE, 
						getString(R.string.activate) + " " + stats.getLabel());
			}
		}
		menu.add(0, R.id.conn_delete_closed, 0, 
				getString(R.string.delete_closed));
		menu.add(0, R.id.conn_delete_all, 0, 
				getString(R.string.delete_all));
	}

	@Override
	public Loader<List<ConnectionStats>> onCreateLoader(int id, Bundle args) {
		// uid and clientIp must already be read from the arguments. onCreateView reads them
		// before calling reload().
		return new ConnectionsLoader(getActivity(), uid, clientIp);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Each options item carries its own click listener instead of going through
		// onOptionsItemSelected.
		MenuItem item = menu.add(R.string.menu_refresh);
		item.setIcon(R.drawable.ic_menu_refresh);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				reload();
				return true;
			}
		});

		item = menu.add(R.string.menu_delete_closed);
		item.setIcon(android.R.drawable.ic_menu_delete);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AsyncTask<String, String, Boolean> task1 = new AsyncTask<String, String, Boolean>() {
					@Override
					protected void onPostExecute(Boolean result) {
						reload();
					}

					@Override
					protected Boolean doInBackground(String... params) {
						deleteClosed();
						return null;
					}
				};
				getActivity().setProgressBarIndeterminateVisibility(true);
				task1.execute();
				return true;
			}
		});

		// This keeps the delete-closed item in the overflow menu; the refresh item gets no such
		// call.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		item = menu.add(R.string.menu_delete_all_1);
		item.setIcon(android.R.drawable.ic_menu_delete);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AsyncTask<String, String, Boolean> task1 = new AsyncTask<String, String, Boolean>() {
					@Override
					protected void onPostExecute(Boolean result) {
						reload();
					}

					@Override
					protected Boolean doInBackground(String... params) {
						deleteAll();
						return null;
					}
				};
				getActivity().setProgressBarIndeterminateVisibility(true);
				task1.execute();
				return true;
			}
		});
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drony_connections, container, false);
		// Reports this screen as "fragmentConnectionsDetails".
		DronyApplication.sendScreenView(getActivity().getBaseContext(), "fragmentConnectionsDetails");

		// uid and client address from fragment arguments
		uid = getArguments().getInt(DronyApplication.APP_UID_KEY,
				DronyApplication.UNSET_VALUE);
		clientIp = getArguments().getString(DronyApplication.CLIENT_IP_KEY,
				null);

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_connections);
		swipeLayout.setColorScheme(R.color.cyan,
				R.color.cyan,
				R.color.cyan,
				R.color.cyan);
		// A swipe calls onRefresh, which reloads with the same filter.
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setRefreshing(false);

		// This comes after the arguments are read, because onCreateLoader builds the loader from
		// uid and clientIp.
		reload();

		return view;
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// prepareGroupView undoes the releaseGroupView called in onResume.
			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout parentLayout = (RelativeLayout) getActivity()
					.findViewById(R.id.adViewConnections);
			// The container may no longer be in the activity, hence the null check.
			if (parentLayout != null)
				parentLayout.removeAllViews();
		}
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<List<ConnectionStats>> loader) {
		// Clears rows from the discarded loader so no stale rows remain.
		adapter.setItems(null);
	}

	@Override
	public void onPause() {
		if (adView != null) {
			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout parentLayout = (RelativeLayout) getActivity()
					.findViewById(R.id.adViewConnections);
			if (parentLayout != null)
				parentLayout.removeAllViews();
			// Cleared so that onDestroy skips an AdView that has already been destroyed.
			adView = null;
		}
		super.onPause();
	}

	@Override
	public void onRefresh() {
		reload();		
	}

	@Override
	public void onResume() {
		if (DronyApplication.adsEnabled) {
			// A new AdView is created each resume. It stays GONE until onAdLoaded, so no empty
			// banner space is shown. releaseGroupView pairs with prepareGroupView in onPause.
			adView = new AdView(getActivity());
			adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
			adView.setAdSize(AdSize.SMART_BANNER);
			// AdListener for ajusting adview visibility
			AdListener listener = new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			};
			adView.setAdListener(listener);
			adView.setVisibility(View.GONE);
			// The ad container is found in the activity's layout, not in the fragment's view.
			RelativeLayout parentLayout = (RelativeLayout) getActivity()
					.findViewById(R.id.adViewConnections);
			parentLayout.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			DronyApplication.releaseGroupView(adView);
		}
		super.onResume();
	}

	private void deleteAll() {
		// Deletion scope follows the list's filter: a client address removes only that client's
		// connections without an app, otherwise UNSET_VALUE removes every connection and any other
		// uid just that app's.
		if (clientIp != null)
			store.deleteConnectionsByClientIp(clientIp);
		else if (uid == DronyApplication.UNSET_VALUE)
			store.deleteAllConnections();
		else
			store.deleteConnectionsByApp(uid);
	}

	/**
	 * Uses the same precedence as deleteAll but removes only inactive connections: client address,
	 * then all when uid is UNSET_VALUE, otherwise that app.
	 */
	private void deleteClosed() {
		if (clientIp != null)
			store.deleteInactiveConnectionsByClientIp(clientIp);
		else if (uid == DronyApplication.UNSET_VALUE)
			store.deleteInactiveConnections();
		else
			store.deleteInactiveConnectionsByApp(uid);
	}

	private void reload() {
		// restartLoader discards the previous loader, so rows written since the last load show up.
		// The activity can be gone when this runs from a finished delete task; a detached
		// fragment has no loader manager and no list to reload, hence the null check first.
		if (getActivity() == null)
			return;
		getLoaderManager().restartLoader(0, null, this);
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	@Override
	public void onLoadFinished(Loader<List<ConnectionStats>> loader, List<ConnectionStats> data) {
		// Rows are set even without an activity; only the spinner and swipe indicator need one.
		adapter.setItems(data);
		Activity activity = getActivity();
		if (activity != null) {
			activity.setProgressBarIndeterminateVisibility(false);
			// This assumes the fragment view still exists while the activity does.
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container_connections);
			swipeLayout.setRefreshing(false);
		}
	}

}
