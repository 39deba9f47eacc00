/*
 * Shows a profile's local DNS rules in a filterable list, with edit and delete on each row's
 * context menu and add, download, delete-all and delete-filtered in the options menu. Rows come
 * from DronyDatabase in three ways: a first cursor queried in onActivityCreated, cursors from
 * DnsLocalCursorLoader delivered to onLoadFinished, and filtered cursors from the adapter's
 * FilterQueryProvider as the user types in the filter field. reloadList restarts loader 0 on
 * resume, after each edit or delete and after a bulk delete, so the list follows the database.
 * Single edits and deletes are handed to the hosting activity through DnsLocalListEvents, while
 * the bulk deletes run in AsyncTask workers. profileId is read from the arguments in onCreate,
 * before any callback that queries with it.
 */
package org.evvolio.drony.dnslocal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.evvolio.drony.AddDnsLocalItemActivity;
import org.evvolio.drony.AddDnsLocalItemsDownloadActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;

public class DnsLocalListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Stays null until onActivityCreated runs, which is why the text watcher and the
     * delete-filtered task check it first.
     */
    private DnsLocalItemsAdapter cursorAdapter = null;
    private String profileId = null;
    /**
     * Holds the last text seen by the filter watcher and is null until the user types. It is
     * reapplied after each load and chooses the rows that delete-filtered removes.
     */
    private String filterText = null;
    private EditText filterInput;
    /**
     * Set in onAttach from the hosting activity and used only by the context menu actions.
     */
    private DnsLocalListEvents listener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Queried directly so the list has rows before the loader's first result arrives. Later
        // results replace this cursor through changeCursor, which closes it.
        Cursor cursor = DronyDatabase.getInstance(getContext()).getDnsLocalRulesCursor(profileId);
        cursorAdapter = new DnsLocalItemsAdapter(getActivity(), cursor, 0);
        // The adapter's Filter calls runQuery off the UI thread. The cursor it returns becomes the
        // adapter's cursor, so typing narrows the list by querying the database again rather than
        // by filtering rows in memory.
        cursorAdapter.setFilterQueryProvider(new FilterQueryProvider() {

            @Override
            public Cursor runQuery(CharSequence constraint) {
                String filterString = constraint.toString();
                return DronyDatabase.getInstance(getActivity()).searchDnsLocalRules(profileId, filterString);
            }
        });
        setListAdapter(cursorAdapter);

        ListView list = getListView();
        setHasOptionsMenu(true);
        registerForContextMenu(list);
        list.setTextFilterEnabled(true);

        // The filter field is looked up in the activity's layout, not the fragment's view, so the
        // host activity must contain it, or the next line throws a NullPointerException.
        filterInput = (EditText) getActivity().findViewById(R.id.et_dns_settings_list_filter);
        filterInput.addTextChangedListener(filterWatcher);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement DnsLocalListEvents fails at attach time, with a
            // message naming the activity, instead of failing later at the first edit or delete.
            listener = (DnsLocalListEvents) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement DnsLocalListEvents");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // Only menus built for adapter rows carry AdapterContextMenuInfo. Any other kind is
            // logged and the selection is reported as not handled.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e("", "bad menuInfo", e);
            return false;
        }

        // A CursorAdapter's getItem returns its own cursor moved to that row, so readDnsLocalRule
        // reads the entry under the long-pressed row.
        Cursor cursor = (Cursor) getListAdapter().getItem(menuInfo.position);

        DnsEntry record = DronyDatabase.getInstance(getContext()).readDnsLocalRule(cursor);

        switch (item.getItemId()) {
            case R.id.edit:
                listener.onEdit(record);
                reloadList();
                break;
            case R.id.delete:
                listener.onDelete(record);
                reloadList();
                break;
            default:
        }

        // Handled and unhandled items alike return the superclass result.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This runs before super.onCreate. The fragment must be created with arguments, because
        // getArguments returning null would throw here.
        this.profileId = getArguments().getString(DronyApplication.NETWORK_ID_KEY, null);

        DronyDatabase.getInstance(getActivity()).findNetworkById(this.profileId);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // These two ids are the only ones the switch in onContextItemSelected acts on.
        menu.add(0, R.id.edit, 0, R.string.menu_edit);
        menu.add(0, R.id.delete, 0, R.string.menu_delete);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The id and args are ignored. Each restart builds a new loader bound to the current
        // profileId.
        return new DnsLocalCursorLoader(getContext(), profileId);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem item;

        // Add new item
        item = menu.add(R.string.menu_add);
        item.setIcon(android.R.drawable.ic_menu_add);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(getActivity(), AddDnsLocalItemActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, profileId);
                startActivity(intent);

                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Add download item
        item = menu.add(R.string.menu_download);
        item.setIcon(R.drawable.ic_menu_download);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                Intent intent = new Intent(getActivity(), AddDnsLocalItemsDownloadActivity.class);
                intent.putExtra(DronyApplication.NETWORK_ID_KEY, profileId);
                startActivity(intent);

                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

        // Delete all item
        item = menu.add(R.string.menu_delete_all);
        item.setIcon(android.R.drawable.ic_menu_delete);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {


            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The bulk delete runs off the UI thread. Any exception is printed and turned into
                // a false result instead of propagating.
                new AsyncTask<String, String, Boolean>() {

                    @Override
                    protected Boolean doInBackground(String... params) {
                        try {
                            DronyDatabase.getInstance(getActivity()).deleteDnsLocalRuleByUniqueId(profileId);
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        // getActivity is null once the fragment is detached, so the toast and the
                        // reload are skipped for a task that outlives its screen.
                        FragmentActivity activity = DnsLocalListFragment.this.getActivity();
                        if (success && activity != null) {
                            Toast.makeText(activity, R.string.all_deleted, Toast.LENGTH_SHORT).show();
                        }
                        // The reload happens even when the delete failed, so the list shows what
                        // is actually stored. A fragment already detached has no list to reload.
                        if (activity != null) {
                            reloadList();
                        }
                    }
                }.execute();

                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        // Delete filtered item
        item = menu.add(R.string.menu_delete_filtered);
        item.setIcon(android.R.drawable.ic_menu_delete);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                new AsyncTask<String, String, Boolean>() {

                    @Override
                    protected Boolean doInBackground(String... params) {
                        try {
                            // Deletes exactly the rows the filter's search gives for the current
                            // filter text, all of them while no text is set. Other rules of the
                            // profile stay. The search has a cursor of its own, as the adapter's
                            // cursor is read by the list on the UI thread meanwhile.
                            if (cursorAdapter != null) {
                                Cursor cursor = DronyDatabase.getInstance(getActivity()).searchDnsLocalRules(profileId, filterText == null ? "" : filterText);
                                if (cursor != null) {
                                    DronyDatabase db = DronyDatabase.getInstance(getActivity());
                                    try {
                                        cursor.moveToFirst();
                                        boolean hasNext = true;
                                        do {
                                            // Each pass reads the row under the cursor into a
                                            // DnsEntry and deletes that entry. The loop ends when
                                            // moveToNext finds no further row.
                                            DnsEntry record = DronyDatabase.getInstance(getContext()).readDnsLocalRule(cursor);
                                            db.deleteDnsLocalRule(record);
                                            hasNext = cursor.moveToNext();
                                        } while (hasNext);
                                    } finally {
                                        cursor.close();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }

                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        FragmentActivity activity = DnsLocalListFragment.this.getActivity();
                        // Unlike delete-all, this reloads only on success, so after a failure the
                        // list keeps showing the previous rows.
                        if (success && activity != null) {
                            Toast.makeText(activity, R.string.filtered_items_deleted, Toast.LENGTH_SHORT).show();
                            reloadList();
                        }
                    }
                }.execute();

                return true;
            }
        });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drony_dns_local_settings_listview, container, false);

        DronyApplication.sendScreenView(this.getActivity().getBaseContext(), "dnsLocalListSettingsFragment");

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // filterInput stays null if onActivityCreated never ran. Removing the watcher stops later
        // text changes from reaching a destroyed fragment's adapter.
        if (filterInput != null) {
            filterInput.removeTextChangedListener(filterWatcher);
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        super.onListItemClick(list, view, position, id);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume picks up rules added by the add and download activities once
        // the user returns from them.
        reloadList();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (cursorAdapter != null) {
            // changeCursor closes the cursor being replaced, including the first one queried in
            // onActivityCreated.
            cursorAdapter.changeCursor(data);
        }
        // The loader's cursor holds every rule of the profile, so a non-empty filter is applied
        // again to keep the list narrowed to what the field shows.
        if (filterText != null && filterText.length() > 0) {
            Filter filter = cursorAdapter.getFilter();
            if (filter != null) {
                filter.filter(filterText);
            }
        }
    }

    private TextWatcher filterWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (cursorAdapter != null) {
                Filter filter = cursorAdapter.getFilter();
                if (filter != null) {
                    // Filtering runs asynchronously, and its result reaches the adapter later
                    // through changeCursor.
                    filter.filter(s);
                    cursorAdapter.notifyDataSetChanged();
                }
                // The text is stored only when an adapter exists, so typing before
                // onActivityCreated leaves filterText unchanged.
                filterText = s.toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private void reloadList() {
        // restartLoader with id 0 drops any earlier loader and builds a new one through
        // onCreateLoader. Its result arrives in onLoadFinished.
        getLoaderManager().restartLoader(0, null, DnsLocalListFragment.this);
    }

    public interface DnsLocalListEvents {
        void onEdit(DnsEntry record);
        void onDelete(DnsEntry record);
    }
}
