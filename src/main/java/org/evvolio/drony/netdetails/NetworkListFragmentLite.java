/*
 * Lists the same saved networks with the same loader, adapter, refresh task, connectivity receiver
 * and refresh and help menu items as NetworkListFragment. The host activity only has to implement
 * NetworkItemListener, which receives the entry of a clicked row. A context menu is registered,
 * but onCreateContextMenu adds no items to it.
 */
package org.evvolio.drony.netdetails;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.HelpActivity;
import org.evvolio.drony.R;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.net.NetworkUtils;

public class NetworkListFragmentLite extends ListFragment implements LoaderManager.LoaderCallbacks<List<NetworkEntry>> {

    /**
     * Created in onActivityCreated; used by the loader callbacks and onListItemClick without a
     * null check.
     */
    private NetworkListAdapter adapter;
    /**
     * The host activity, cast in onAttach; only row clicks reach it.
     */
    private NetworkItemListener listener;
    /**
     * Non-null only while registered; set up once in onResume and cleared in onDestroy.
     */
    private BroadcastReceiver networkReceiver;

    /**
     * The host must implement this, or onAttach throws.
     */
    public static interface NetworkItemListener {

        /**
         * Callback that allows the listener to handle a selected network from the list.
         *
         * @param selected The selected network.
         */
        void onNetworkSelected(NetworkEntry selected);

    }

    /**
     * Call only while attached: getActivity is used before the task runs. The network state is
     * updated off the main thread, then loader 0 is restarted and the progress indicator hidden.
     */
    public void refreshNetworks() {

        AsyncTask<String, String, Boolean> asyncTask = new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {

                NetworkUtils.updateNetworkState();
                // The result is never read by onPostExecute.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // The screen can be left before the update ends: a detached fragment has no
                // activity and no loader manager, and nothing is shown to reload.
                if (getActivity() == null) return;
                // A restart forces a fresh database read instead of the cached result.
                getLoaderManager().restartLoader(0, null, NetworkListFragmentLite.this);
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        };

        getActivity().setProgressBarIndeterminateVisibility(true);
        asyncTask.execute();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.no_data_here));

        adapter = new NetworkListAdapter(getActivity());
        setListAdapter(adapter);

        ListView listView = getListView();

        // Retaining the instance keeps the adapter and receiver across activity recreation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        registerForContextMenu(listView);

        // Hidden until the first onLoadFinished shows the list.
        setListShown(false);
        // The same id 0 that the refresh and the receiver restart.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Failing here makes a host without the interface fail at attach time.
            listener = (NetworkItemListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NetworkListEvents");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;

        try {
            // Another menu info type is logged and false is returned.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("", "bad menuInfo", e);
            return false;
        }

        NetworkEntry selected = (NetworkEntry) getListAdapter().getItem(info.position);

        switch (item.getItemId()) {

        }

        // The superclass result decides whether the event is consumed.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // No items are added, so this menu shows nothing of its own.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

    }

    @Override
    public Loader<List<NetworkEntry>> onCreateLoader(int arg0, Bundle arg1) {
        // A new loader whenever id 0 has to be created.
        return new NetworkListLoader(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem mi = menu.add(R.string.menu_refresh);
        mi.setIcon(R.drawable.ic_menu_refresh);
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                refreshNetworks();
                return true;
            }
        });

        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        MenuItem helpMenu = menu.add(R.string.menu_help);
        helpMenu.setIcon(android.R.drawable.ic_menu_help);
        helpMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        helpMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                Intent k = new Intent(getActivity(), HelpActivity.class);

                startActivity(k);
                // Returning false lets normal menu handling continue after the help screen starts.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        if (networkReceiver != null) {
            // Unregistered on the application context it was registered on.
            getActivity().getApplicationContext().unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        listener.onNetworkSelected(adapter.getItem(position));
    }

    @Override
    public void onLoaderReset(Loader<List<NetworkEntry>> arg0) {
        // Emptying the adapter drops its reference to the reset loader's list.
        adapter.setNetworks(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guards against a second registration on later resumes.
        if (networkReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DronyApplication.CONNECTIVITY_CHANGE_ACTION);

            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Any connectivity broadcast reloads the list, moving the current network to
                    // the top.
                    getLoaderManager().restartLoader(0, null, NetworkListFragmentLite.this);
                }
            };
            // On the application context: the retained fragment outlives a rotated activity, and
            // onDestroy unregisters it there whichever activity it is attached to by then.
            getActivity().getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        }
    }

    public void onLoadFinished(Loader<List<NetworkEntry>> loader, List<NetworkEntry> data) {
        adapter.setNetworks(data);

        // Animated only when resumed; otherwise the list appears without animation.
        if (isResumed()) setListShown(true);
        else setListShownNoAnimation(true);
    }
}
