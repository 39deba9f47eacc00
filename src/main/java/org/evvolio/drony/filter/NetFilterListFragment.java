/*
 * Shows the filter rules of one network profile in a swipe-to-refresh list and passes every add,
 * edit, select and delete request to the host activity through NetFilterListEvents. The profile id
 * and default action arrive as fragment arguments in onCreate. A NetFilterLoader registered under
 * loader id 0 fills the list, and reload() restarts that loader so the database is read again
 * after each change. Each resume also builds an optional banner ad, which pause and destroy tear
 * down again.
 */
package org.evvolio.drony.filter;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.FilterRule;

public class NetFilterListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<List<FilterRule>>, SwipeRefreshLayout.OnRefreshListener {

	private FilterRuleAdapter adapter;

	private String profile;

	/**
	 * Default action of the profile, compared against the DronyApplication RULE_ constants; it
	 * picks the title text and is handed to the adapter.
	 */
	private int defaultRule;

	private NetFilterListEvents listener;

	/**
	 * Non-null only between an onResume with ads enabled and the next onPause or onDestroy.
	 */
	private AdView adView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Built here rather than in onCreateView because defaultRule is only read in onCreate,
		// which has already run by this point.
		adapter = new FilterRuleAdapter(getActivity(), defaultRule);
		setListAdapter(adapter);

		ListView list = getListView();

		// The retained instance keeps profile, defaultRule and the adapter across configuration
		// changes.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		registerForContextMenu(list);

		// Connects loader id 0 to this fragment; onCreateLoader then builds the profile's
		// NetFilterLoader, and the rules arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Every callback in this fragment goes through listener, so a host activity that does not
		// implement the interface fails here, at attach time, with a clear message.
		try {
			listener = (NetFilterListEvents) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement NetFilterListEvents");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e("", "bad menuInfo", e);
			return false;
		}

		// The position comes from the long-pressed row, so the item is the rule under the finger.
		FilterRule item = (FilterRule) this.getListAdapter().getItem(menuInfo.position);

		switch (aItem.getItemId()) {
			case R.id.edit:
				listener.editRule(item);
				break;
			case R.id.delete:
				// The row is dropped from the adapter at once for immediate feedback. The listener
				// then persists the delete, and the reload replaces the list with what the
				// database now holds.
				adapter.remove(item);
				listener.deleteRule(item);
				reload();
				break;
			case R.id.delete_all:
				adapter.clear();
				listener.clearAll();
				reload();
				break;
			case R.id.add:
				// Unlike the options-menu add, which passes null, this passes the pressed rule.
				listener.addRule(item);
				break;
			default:
				return super.onContextItemSelected(aItem);
		}
		// A handled item is not passed on to other fragments.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Read before super.onCreate. getArguments() must be non-null and carry the network id;
		// otherwise this line throws.
		profile = getArguments().getString(DronyApplication.NETWORK_ID_KEY);
		defaultRule = getArguments().getInt(DronyApplication.NETFILTER_ACTION_DEFAULT_KEY);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		menu.add(0, R.id.add, 0, R.string.add);
		menu.add(0, R.id.edit, 0, R.string.edit);
		menu.add(0, R.id.delete, 0, R.string.delete);
	}

	@Override
	public Loader<List<FilterRule>> onCreateLoader(int id, Bundle bundle) {
		// The loader queries only the rules stored under this fragment's profile id.
		return new NetFilterLoader(getActivity(), profile);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		MenuItem addItem = menu.add(R.string.menu_add_filter_rule);
		addItem.setIcon(android.R.drawable.ic_menu_add);
		addItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem aItem) {
				listener.addRule(null);
				return true;
			}
		});
		addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem delete = menu.add(R.string.menu_delete_all);
		delete.setIcon(android.R.drawable.ic_menu_delete);
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem menuItem) {
				// clearAll runs off the UI thread. onPostExecute then reloads on the UI thread,
				// and the spinner shown below is hidden again in onLoadFinished.
				AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {
					@Override
					protected void onPostExecute(Boolean result) {
						reload();
					}

					@Override
					protected Boolean doInBackground(String... aParam) {
						listener.clearAll();
						return null;
					}
				};
				getActivity().setProgressBarIndeterminateVisibility(true);
				task.execute();
				return true;
			}
		});
		delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View scroller = inflater.inflate(R.layout.fragment_drony_netfilter_listview, container, false);

		TextView title = (TextView) scroller.findViewById(R.id.netfilter__default_value_text);

		// A default value matching none of these branches leaves the title with whatever text the
		// layout gives it.
		if (defaultRule == DronyApplication.RULE_ALLOW_ALL) {
			title.setText(getString(R.string.default_rule) + " " + getString(R.string.allow_all));
		} else if (defaultRule == DronyApplication.RULE_DENY_ALL) {
			title.setText(getString(R.string.default_rule) + " " + getString(R.string.deny_all));
		} else if (defaultRule == DronyApplication.RULE_DIRECT_ALL) {
			title.setText(getString(R.string.default_rule) + " " + getString(R.string.direct_all));
		} else if (defaultRule == DronyApplication.RULE_LOCAL_PROXY_CHAIN_ALL) {
			title.setText(getString(R.string.default_rule) + " " + getString(R.string.local_proxy_chain_all));
		} else if (defaultRule == DronyApplication.RULE_ONLY_ACTIVE_APP) {
			title.setText(getString(R.string.default_rule) + " " + getString(R.string.only_active_app));
		}

		SwipeRefreshLayout layout = (SwipeRefreshLayout) scroller.findViewById(R.id.swipe_container_netfilter);
		layout.setColorScheme(R.color.cyan, R.color.cyan, R.color.cyan, R.color.cyan);
		// A swipe calls onRefresh, which reloads; onLoadFinished then stops the refresh indicator.
		layout.setOnRefreshListener(this);
		layout.setRefreshing(false);
		return scroller;
	}

	@Override
	public void onDestroy() {
		if (adView != null) {
			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout layout = (RelativeLayout) this.getActivity().findViewById(R.id.adView);
			if (layout != null) {
				layout.removeAllViews();
			}
			// Clearing the field makes a later onDestroy after onPause skip the teardown.
			adView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		listener.selectRule(adapter.getItem(position));
	}

	@Override
	public void onLoaderReset(Loader<List<FilterRule>> loader) {
		// Drops the rules so the adapter holds no data from a reset loader.
		adapter.setRules(null);
	}

	@Override
	public void onPause() {
		if (adView != null) {
			DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
			RelativeLayout layout = (RelativeLayout) this.getActivity().findViewById(R.id.adView);
			if (layout != null) {
				layout.removeAllViews();
			}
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
			adView = new AdView(getActivity());
			adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
			adView.setAdSize(AdSize.SMART_BANNER);

			AdListener adListener = new AdListener() {
				@Override
				public void onAdLoaded() {
					// The ad starts GONE and is shown only once an ad has actually loaded, so an
					// empty banner takes no space.
					adView.setVisibility(View.VISIBLE);
					super.onAdLoaded();
				}
			};

			adView.setAdListener(adListener);
			adView.setVisibility(View.GONE);

			RelativeLayout layout = (RelativeLayout) this.getActivity().findViewById(R.id.adView);
			// The activity layout must contain a RelativeLayout with id adView; otherwise this
			// call throws.
			layout.addView(adView);

			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);

			DronyApplication.releaseGroupView(adView);

		}
		super.onResume();
		// Reloading on each resume picks up rules changed elsewhere while the fragment was paused.
		reload();
	}

	public void reload() {
		// restartLoader discards the loader's cached list and forces a new database query.
		getLoaderManager().restartLoader(0, null, this);
	}

	public void onLoadFinished(Loader<List<FilterRule>> objectLoader, List<FilterRule> rules) {
		adapter.setRules(rules);
		// Results can arrive after the fragment has left its activity, so the view and spinner are
		// touched only while it is attached.
		if (getActivity() != null) {
			getActivity().setProgressBarIndeterminateVisibility(false);
			SwipeRefreshLayout layout = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container_netfilter);
			layout.setRefreshing(false);
		}
	}

	/**
	 * Implemented by the host activity, which does the actual database work; the fragment only
	 * forwards user actions and reloads afterwards.
	 */
	public interface NetFilterListEvents {

		public void addRule(FilterRule rule);

		public void deleteRule(FilterRule rule);

		public void editRule(FilterRule rule);

		public void clearAll();

		public void selectRule(FilterRule rule);

	}

}
