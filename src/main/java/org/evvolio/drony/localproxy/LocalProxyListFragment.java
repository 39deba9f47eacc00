/*
 * Shows the local proxy entries of one network in a drag-and-drop list that LocalProxyLoader
 * fills, and reloads it on resume, through onRefresh, from the refresh action and after the
 * context menu actions that change stored entries. Every user action is handed to the hosting
 * activity, which must implement LocalProxyActions. The fragment itself only removes adapter items
 * before handing them on, then restarts loader 0. The network id read from the arguments in
 * onCreate goes to every loader it creates. When ads are enabled, a banner is added to the
 * activity's ad container in onResume and torn down in onPause and onDestroy.
 */
package org.evvolio.drony.localproxy;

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

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.NetworkSettings;

public class LocalProxyListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<NetworkSettings>>, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Set only in onResume when ads are enabled, and null whenever no banner is shown, which the
     * teardown in onPause and onDestroy checks.
     */
    private AdView adView;

    /**
     * The host activity, cast in onAttach; all list and menu events are delegated to it.
     */
    private LocalProxyActions actions;

    /**
     * Network id from the "net_id" argument, passed to each LocalProxyLoader this fragment
     * creates.
     */
    private String netId;

    /**
     * Callbacks the host activity must implement; all but onAdd and onClearAll receive the entry
     * the user acted on.
     */
    public static interface LocalProxyActions {

        public void onEnable(NetworkSettings app);
        public void onDisable(NetworkSettings app);
        public void onInstall(NetworkSettings app);
        public void onActivate(NetworkSettings app);
        public void onEdit(NetworkSettings app);
        public void onAdd();
        public void onClearAll();
        public void onItemClick(NetworkSettings app);
        public void onDelete(NetworkSettings app);

    }

    /**
     * Also the drag-and-drop adapter of the list view; its items are replaced wholesale on each
     * finished load.
     */
    private ProxyListAdapter adapter;

    /**
     * The adapter is assigned before loader 0 starts, so onLoadFinished always has an adapter to
     * fill.
     */
    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
        adapter = new ProxyListAdapter(getActivity());
        setListAdapter(adapter);
        ListView v = getListView();
        ((DragNDropListView) v).setDragNDropAdapter(adapter);
        setRetainInstance(true);
        setHasOptionsMenu(true);
        registerForContextMenu(v);
        // Loader id 0 is the only id used; refresh restarts this same id.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Fails at attach time when the host does not implement LocalProxyActions, so later calls
     * through actions need no check.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actions = (LocalProxyActions) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString()
                            + " must implement NetFilterListEvents");
        }
    }

    /**
     * Maps the chosen context menu entry to a LocalProxyActions call for the long-pressed row.
     * Enable, disable, install and the delete actions reload the list at once. Activate, add and
     * edit do not, and their changes show on the next onResume.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info;

        try {
            // Menu info of another type did not come from a list row; returning false leaves the
            // item unhandled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("", "bad menuInfo", e);
            return false;
        }

        NetworkSettings app = (NetworkSettings) getListAdapter().getItem(info.position);
        switch (item.getItemId()) {
            case R.id.enable_app:
                actions.onEnable(app);
                refresh();
                break;
            case R.id.disable_app:
                actions.onDisable(app);
                refresh();
                break;
            case R.id.activate_app:
                actions.onActivate(app);
                break;
            case R.id.install_app:
                actions.onInstall(app);
                refresh();
                break;
            case R.id.add:
                actions.onAdd();
                break;
            case R.id.delete_all:
                // The adapter is emptied before the host clears its data, so the rows vanish at
                // once; the restarted loader then shows what is still stored.
                adapter.clear();
                actions.onClearAll();
                refresh();
                break;
            case R.id.delete:
                // Same order as delete all: the row goes from the adapter first, then the host
                // deletes the entry and the reload follows.
                adapter.remove(app);
                actions.onDelete(app);
                refresh();
                break;
            case R.id.edit:
                actions.onEdit(app);
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // A handled item is not passed on to other fragments.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Needs an arguments bundle; without the "net_id" key netId is null and is passed to the
        // loader as such.
        this.netId = getArguments().getString("net_id");
        super.onCreate(savedState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        NetworkSettings app = (NetworkSettings) getListAdapter().getItem(info.position);
        if (app != null) {
            // An appUid above -1 means the loader found an installed package and stored its uid here.
            // Otherwise only install is offered.
            if (app.appUid > -1) {
                menu.add(Menu.NONE, R.id.activate_app, Menu.NONE, getString(R.string.activate) + " " + app.appName);
                // The active flag decides whether disable or enable is shown.
                if (app.active) {
                    menu.add(Menu.NONE, R.id.disable_app, Menu.NONE, getString(R.string.disable) + " " + app.appName);
                } else {
                    menu.add(Menu.NONE, R.id.enable_app, Menu.NONE, getString(R.string.enable) + " " + app.appName);
                }
            } else {
                menu.add(Menu.NONE, R.id.install_app, Menu.NONE, getString(R.string.install) + " " + app.appName);
            }
        }

        menu.add(Menu.NONE, R.id.add, Menu.NONE, R.string.menu_add);
        menu.add(Menu.NONE, R.id.edit, Menu.NONE, R.string.menu_edit);
        menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.menu_delete);
    }

    @Override
    public Loader<List<NetworkSettings>> onCreateLoader(int id, Bundle args) {
        // Each restart creates a fresh loader for netId, so every refresh queries the database
        // again.
        return new LocalProxyLoader(getActivity(), netId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item = menu.add(R.string.menu_refresh);
        item.setIcon(R.drawable.ic_menu_refresh);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                refresh();
                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(R.string.menu_add_local_proxy);
        item.setIcon(android.R.drawable.ic_menu_add);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                actions.onAdd();
                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(R.string.menu_delete_all);
        item.setIcon(android.R.drawable.ic_menu_delete);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                AsyncTask<String, String, Boolean> task = new AsyncTask<String, String, Boolean>() {

                    @Override
                    protected void onPostExecute(Boolean result) {
                        refresh();
                    }

                    @Override
                    protected Boolean doInBackground(String... params) {
                        // onClearAll runs on a background thread, so the host's implementation
                        // must not touch views.
                        actions.onClearAll();
                        // The result is ignored; onPostExecute only starts the reload.
                        return null;
                    }

                };

                // Hidden again by onLoadFinished once the reload delivers.
                getActivity().setProgressBarIndeterminateVisibility(true);
                task.execute();
                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain the list view ListFragment looks up, as a DragNDropListView.
        return inflater.inflate(R.layout.fragment_drony_localproxy_listview, container, false);
    }

    @Override
    public void onDestroy() {

        // Mirrors onPause; since onPause sets adView to null, this block runs only if a banner
        // still exists.
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
            adView.removeAllViews();
            adView.destroy();
            // The container is emptied so the next onResume adds its banner to an empty container.
            RelativeLayout adViewWrap = (RelativeLayout) getActivity().findViewById(R.id.adView);
            if (adViewWrap != null) {
                adViewWrap.removeAllViews();
            }
            adView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Hands the adapter item at the clicked position to the host.
        actions.onItemClick(adapter.getItem(position));
    }

    @Override
    public void onLoaderReset(Loader<List<NetworkSettings>> loader) {
        // Drops the adapter's reference to data the reset loader no longer holds.
        adapter.setItems(null);
    }

    @Override
    public void onPause() {

        // The banner is destroyed on every pause and rebuilt on every resume, so none outlives the
        // visible fragment.
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
            adView.removeAllViews();
            adView.destroy();
            RelativeLayout adViewWrap = (RelativeLayout) getActivity().findViewById(R.id.adView);
            if (adViewWrap != null) {
                adViewWrap.removeAllViews();
            }
            adView = null;
        }

        super.onPause();
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    @Override
    public void onResume() {

        // Requires the activity layout to contain the adView container whenever ads are enabled.
        // The banner stays GONE until onAdLoaded shows it, so no space is taken before an ad
        // arrives.
        if (DronyApplication.adsEnabled) {
            adView = new AdView(getActivity());
            adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            };
            adView.setAdListener(adListener);
            adView.setVisibility(View.GONE);
            RelativeLayout adViewWrap = (RelativeLayout) getActivity().findViewById(R.id.adView);
            adViewWrap.addView(adView);
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
            DronyApplication.releaseGroupView(adView);
        }

        super.onResume();
        // Runs on every resume, which picks up changes made through activate, add or edit.
        refresh();
    }

    /**
     * restartLoader discards any running load of id 0 and starts a new LocalProxyLoader, whose
     * list arrives in onLoadFinished.
     */
    public void refresh() {
        LoaderManager loaderManager = getLoaderManager();
        loaderManager.restartLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<List<NetworkSettings>> loader, List<NetworkSettings> data) {
        adapter.setItems(data);
        // The activity may already be detached when a load finishes, so the spinner is hidden only
        // while attached.
        if (getActivity() != null) {
            getActivity().setProgressBarIndeterminateVisibility(false);
        }
    }
}
