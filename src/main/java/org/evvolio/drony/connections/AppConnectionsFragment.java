/*
 * Lists per-app connection summaries from AppConnectionsLoader and lets the user delete, refresh
 * or drill into them. Every change of data goes through reload(), which restarts loader 0 and
 * turns on the activity's progress spinner. onLoadFinished then hands the rows to the adapter and
 * clears both the spinner and the swipe indicator. The delete actions come from the context menu
 * or the options menu, run the database call on an AsyncTask worker, and reload on the UI thread
 * afterwards. A banner ad is built in each onResume when ads are enabled, and torn down in onPause
 * or onDestroy.
 */
package org.evvolio.drony.connections;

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

import org.evvolio.drony.ConnectionsDetailsActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;

public class AppConnectionsFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<AppConnectionItem>>, SwipeRefreshLayout.OnRefreshListener {
	/**
	 * Set in onAttach; the delete helpers call it from AsyncTask worker threads.
	 */
	private DronyDatabase store;

	/**
	 * Created once and kept, so a recreated activity or view binds the same adapter instance
	 * again.
	 */
	private AppConnectionsAdapter adapter;

	/**
	 * Non-null only between an onResume with ads enabled and the next onPause.
	 */
	private AdView adView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (adapter == null)
			adapter = new AppConnectionsAdapter(getActivity(), 0);
		setListAdapter(adapter);
		// Long presses on list rows then build their menu in onCreateContextMenu.
		registerForContextMenu(getListView());
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		store = DronyDatabase.getInstance(activity);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("", "bad menuInfo", e);
			return false;
		}
		switch (item.getItemId()) {
		case R.id.conn_activate_app:
			PackageManager pm = getActivity().getPackageManager();
			// appItem is declared in this case and assigned again in the details cases, since all
			// cases share one scope.
			AppConnectionItem appItem = (AppConnectionItem) getListAdapter()
					.getItem(info.position);
			String packageName = appItem.getPackageName();
			if (packageName != null) {
				// This is null for a package with no launcher activity, and then nothing happens.
				Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
				if (launchIntent != null) {
					try {
						startActivity(launchIntent);
					} catch (Exception e) {
						// A launch failure is shown to the user with the package name appended to
						// the message, and is not rethrown.
						e.printStackTrace();
						Toast.makeText(
								getActivity(),
								getString(R.string.error_starting_app) + packageName,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		case R.id.conn_delete_closed:
			// The delete runs off the UI thread; onPostExecute runs on the UI thread and reloads,
			// and the Boolean result is ignored.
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
			// The spinner is switched on here and switched off only by onLoadFinished after the
			// follow-up reload.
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
		case R.id.conn_show_details_all:
			appItem = (AppConnectionItem) getListAdapter().getItem(info.position);
			showAllDetails(appItem);
			break;
		case R.id.conn_show_details_app:
			appItem = (AppConnectionItem) getListAdapter().getItem(info.position);
			showAppDetails(appItem);
			break;
		}
		// The value returned is super's, whichever case ran.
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
		// The cast relies on the menu coming from the list view registered in onActivityCreated.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AppConnectionItem item = (AppConnectionItem) getListAdapter().getItem(
				info.position);
		if (item != null) {
			if (item.getLabel() != null) {
				// The activate entry depends on item.getLabel(). The details and delete entries are added
				// even when the row is null.
				menu.add(Menu.NONE, R.id.conn_activate_app, Menu.NONE, getString(R.string.menu_activate) + " " + item.getLabel());
			}
		}
		// These ids must match the cases in onContextItemSelected, which is where they are
		// handled.
		menu.add(0, R.id.conn_show_details_all, 0,
				R.string.menu_show_all_details);
		menu.add(0, R.id.conn_show_details_app, 0,
				R.string.menu_show_app_details);
		menu.add(0, R.id.conn_delete_closed, 0,
				R.string.menu_delete_closed);
		menu.add(0, R.id.conn_delete_all, 0,
				R.string.menu_delete_all_1);
	}

	@Override
	public Loader<List<AppConnectionItem>> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored, because the summary loader takes no filter.
		return new AppConnectionsLoader(getActivity());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Each options item handles its own click through a listener rather than through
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

		// This applies to the delete-closed item and keeps it in the overflow menu; the refresh
		// item gets no such call.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drony_app_connections,
				container, false);
		// Reports this screen under the name "fragmentConnections".
		DronyApplication.sendScreenView(getActivity().getBaseContext(),
				"fragmentConnections");

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container_connections);
		swipeLayout.setColorScheme(R.color.cyan,
				R.color.cyan,
				R.color.cyan,
				R.color.cyan);
		// A swipe gesture lands in onRefresh, which reloads the list.
		swipeLayout.setOnRefreshListener(this);
		swipeLayout.setRefreshing(false);

		// The load starts each time the view is created, so a list returns to the screen with
		// fresh data.
		reload();

		return view;
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			// prepareGroupView pairs with releaseGroupView, which onResume calls after adding the
			// view.
			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout parentLayout = (RelativeLayout) getActivity()
					.findViewById(R.id.adViewConnections);
			// The container may already be gone from the activity at this point, hence the check.
			if (parentLayout != null)
				parentLayout.removeAllViews();
		}
		super.onDestroy();
	}

	@Override
	public void onLoaderReset(Loader<List<AppConnectionItem>> loader) {
		// Drops rows that came from the discarded loader so the adapter holds nothing stale.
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
			// Cleared so that onDestroy does not tear down the same AdView a second time.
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
			// A new AdView is created each resume. It stays GONE until onAdLoaded. releaseGroupView
			// pairs with prepareGroupView in onPause.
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
			// The ad container is looked up in the activity's layout, not in this fragment's view.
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
		// Called only on an AsyncTask worker thread.
		store.deleteAllConnections();
	}

	private void deleteClosed() {
		store.deleteInactiveConnections();
	}

	private void reload() {
		// The activity can be gone when this runs from a finished delete task; a detached
		// fragment has no loader manager and no list to reload.
		if (getActivity() == null)
			return;
		// Loader id 0 is the only loader this fragment uses; restarting it replaces any load in
		// progress.
		getLoaderManager().restartLoader(0, null, this);
		getActivity().setProgressBarIndeterminateVisibility(true);
	}

	private void showAllDetails(AppConnectionItem item) {
		Intent intent = new Intent(getActivity(),
				ConnectionsDetailsActivity.class);
		Bundle bundle = new Bundle();
		// With UNSET_VALUE and a null client address, ConnectionsLoader returns every connection,
		// whatever the row.
		bundle.putInt(DronyApplication.APP_UID_KEY, DronyApplication.UNSET_VALUE);
		bundle.putString(DronyApplication.CLIENT_IP_KEY, null);
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	private void showAppDetails(AppConnectionItem item) {
		Intent intent = new Intent(getActivity(),
				ConnectionsDetailsActivity.class);
		Bundle bundle = new Bundle();
		// The uid selects the app's connections when the key passed as client address is null.
		bundle.putInt(DronyApplication.APP_UID_KEY, item.getUid());
		// A non-null item.getKey() makes the detail loader filter by it instead of by item.getUid().
		bundle.putString(DronyApplication.CLIENT_IP_KEY, item.getKey());
		intent.putExtras(bundle);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onLoadFinished(Loader<List<AppConnectionItem>> loader,
			List<AppConnectionItem> data) {
		// The list is refreshed even when the fragment has lost its activity; only the UI
		// indicators need one.
		adapter.setItems(data);
		Activity activity = getActivity();
		if (activity != null) {
			activity.setProgressBarIndeterminateVisibility(false);
			// This assumes the view still exists whenever the activity does.
			SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container_connections);
			swipeLayout.setRefreshing(false);
		}
	}

}
