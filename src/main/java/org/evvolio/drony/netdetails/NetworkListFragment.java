/*
 * Lists saved networks through a NetworkListLoader and a NetworkListAdapter, and passes user
 * actions to the host activity, which must implement NetworkListEvents. onActivityCreated builds
 * the adapter and starts loader 0, and every finished load reaches the adapter through
 * onLoadFinished. Loader 0 is restarted in three cases: when the refresh item finishes
 * NetworkUtils.updateNetworkState on a background task, after a context-menu delete, and when the
 * connectivity broadcast registered in onResume arrives. Row clicks and the edit, copy and delete
 * context items call the listener with the entry at that position.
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

public class NetworkListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<NetworkEntry>> {

    /**
     * Created in onActivityCreated; the loader callbacks and click handlers use it without a null
     * check.
     */
    private NetworkListAdapter adapter;
    /**
     * The attached activity, cast in onAttach.
     */
    private NetworkListEvents listener;
    /**
     * Non-null only while registered: onResume registers it once, and onDestroy unregisters it and
     * sets it back to null.
     */
    private BroadcastReceiver networkReceiver;

    /**
     * onAttach throws when the host activity does not implement this.
     */
    public static interface NetworkListEvents {

        /**
         * Callback that allows the listener to handle a selected network from the list.
         *
         * @param selected The selected network.
         */
        void onNetworkSelected(NetworkEntry selected);

        /**
         * Callback that allows the listener to handle a selected network for
         * editing.
         *
         * @param selected The selected network.
         */
        void onNetworkEdit(NetworkEntry selected);

        /**
         * Callback that allows the listener to handle a selected network for
         * delete.
         *
         * @param selected The selected network.
         */
        void onNetworkDelete(NetworkEntry selected);

        /**
         * Callback that allows the listener to handle a selected network for
         * copy.
         *
         * @param selected The selected network.
         */
        void onNetworkCopy(NetworkEntry selected);
    }

    /**
     * Must be called while attached, since getActivity is used before the task starts. It shows
     * the indeterminate progress, updates the network state off the main thread, then restarts
     * loader 0 so the list is read again, and hides the progress.
     */
    public void refreshNetworks() {

        AsyncTask<String, String, Boolean> asyncTask = new AsyncTask<String, String, Boolean>() {
            @Override
            protected Boolean doInBackground(String... strings) {

                NetworkUtils.updateNetworkState();
                // onPostExecute does not read the result, so null is enough.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {

                // The screen can be left before the update ends: a detached fragment has no
                // activity and no loader manager, and nothing is shown to reload.
                if (getActivity() == null) return;
                // restartLoader drops the current data and runs a fresh load, while initLoader
                // would hand back the existing result.
                getLoaderManager().restartLoader(0, null, NetworkListFragment.this);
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

        // The retained instance keeps this adapter and receiver across activity recreation, so
        // onDestroy only runs when the fragment is finally removed.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        registerForContextMenu(listView);

        // The list stays hidden behind the progress indicator until onLoadFinished shows it.
        setListShown(false);
        // Loader id 0 is the same id that refreshNetworks and the receiver restart.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host without the interface fails here, at attach time, with a message naming the
            // activity, rather than later on the first click.
            listener = (NetworkListEvents) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NetworkListEvents");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info;

        try {
            // If the menu info is of another type, the error is logged and false returned, so the
            // event is not consumed here.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("", "bad menuInfo", e);
            return false;
        }

        // info.position indexes straight into the adapter, the same list the rows were built from.
        NetworkEntry selected = (NetworkEntry) getListAdapter().getItem(info.position);

        switch (item.getItemId()) {
            case R.id.edit:
                listener.onNetworkEdit(selected);
                break;
            case R.id.copy:
                listener.onNetworkCopy(selected);
                break;
            case R.id.delete:
                // The row is removed locally first so it disappears at once; the listener then
                // deletes it, and the refresh reloads from storage.
                adapter.remove(selected);
                listener.onNetworkDelete(selected);
                refreshNetworks();
        }

        // The superclass result is returned even when a case handled the item.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // These ids are the cases that onContextItemSelected switches on.
        menu.add(0, R.id.edit, 0, R.string.menu_edit);
        menu.add(0, R.id.delete, 0, R.string.menu_delete);
        menu.add(0, R.id.copy, 0, R.string.menu_copy_from_other_wifi);

    }

    @Override
    public Loader<List<NetworkEntry>> onCreateLoader(int arg0, Bundle arg1) {
        // A new loader is built whenever the loader manager asks for id 0.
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
                // Returns false after starting the help screen, so the menu's normal handling
                // still runs.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        if (networkReceiver != null) {
            // Unregistered on the application context, the same context it was registered on.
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
        // On reset the adapter is emptied, so it no longer holds the loader's list.
        adapter.setNetworks(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The guard keeps repeated resumes from registering a second receiver; it stays registered
        // while paused, until onDestroy.
        if (networkReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(DronyApplication.CONNECTIVITY_CHANGE_ACTION);

            networkReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Every matching broadcast reloads the list, so the order and highlight follow
                    // the current network.
                    getLoaderManager().restartLoader(0, null, NetworkListFragment.this);
                }
            };
            // On the application context: the retained fragment outlives a rotated activity, and
            // onDestroy unregisters it there whichever activity it is attached to by then.
            getActivity().getApplicationContext().registerReceiver(networkReceiver, intentFilter);
        }
    }

    public void onLoadFinished(Loader<List<NetworkEntry>> loader, List<NetworkEntry> data) {
        adapter.setNetworks(data);

        // Animated when the fragment is resumed and on screen; otherwise shown without animation.
        if (isResumed()) setListShown(true);
        else setListShownNoAnimation(true);
    }
}
