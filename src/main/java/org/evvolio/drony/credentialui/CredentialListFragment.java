/*
 * Lists the script proxy credentials stored for one network and lets the user delete them.
 * onCreate takes the network id from the fragment arguments. onActivityCreated then sets up an
 * empty CredentialAdapter, shows a progress indicator and starts loader 0, and onCreateLoader
 * hands the id to a CredentialLoader. When loading finishes the adapter's rows are replaced and
 * the list is shown, and a loader reset empties them again. A delete from the context menu removes
 * the entry from both the database and the adapter, without starting a new load.
 */
package org.evvolio.drony.credentialui;

import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Map;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.proxy.ProxyCredential;

public class CredentialListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Map<String,ProxyCredential>>{

    private CredentialAdapter adapter;
    private String connectionId;
    
    /**
     * Called on the main thread with the loader's map. The list is shown with animation when the
     * fragment is already resumed, otherwise at once without animation.
     */
    @Override
    public void onLoadFinished(Loader<Map<String, ProxyCredential>> loader,
    		Map<String, ProxyCredential> data) {
    	adapter.replaceEntries(data);
    	System.out.println("DataListFragment.onLoadFinished");
    	
    	// The list should now be shown.
    	if(isResumed()) {
    		setListShown(true);
    	} else {
    		setListShownNoAnimation(true);
    	}
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	System.out.println("DataListFragment.onActivityCreated");
    	// Give some text to display if there is no data.
    	setEmptyText(getString(R.string.no_data_here));

    	// Create an empty adapter we will use to display the loaded data.
    	adapter = new CredentialAdapter(getActivity());
    	setListAdapter(adapter);

    	ListView list = getListView();
    	
    	// Keeps this fragment instance across configuration changes, so connectionId and the
    	// adapter survive a rotation.
    	setRetainInstance(true);
		
		// Register the ListView for context menu
		registerForContextMenu(list);
		
    	// Start out with a progress indicator.
    	setListShown(false);
    	// Prepare the loader.  Either re-connect with an existing one,
    	// or start a new one.
    	getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	AdapterView.AdapterContextMenuInfo info;
    	// Retrieve the extra menu information associated with
    	// the menu item.
    	try
    	{
    		info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	}
    	catch (ClassCastException e)
    	{
    		Log.e("", "bad menuInfo", e);
    		return false;
    	}
    	// info.position is the long-pressed row, and the adapter item at that row is the
    	// credential the chosen action works on.
    	ProxyCredential entry = (ProxyCredential) getListAdapter().getItem(info.position);

    	switch (item.getItemId()) {
    	case R.id.delete:
    	{
    		// Deletes by the credential's connection id, its name (the proxy id it was loaded
    		// under) and its auth type. It then drops the same object from the adapter so that the
    		// list updates without a reload.
    		DronyDatabase.getInstance(getActivity()).deleteProxy(entry.getConnectionId(), entry.getName(), entry.getAuthType());
    		adapter.remove(entry);
    		adapter.notifyDataSetChanged();

    		break;
    	}
    	case R.id.edit:
    	{
    		Toast.makeText(getActivity(), getString(R.string.edit)+entry.getHost(), Toast.LENGTH_SHORT).show();
    		break;
    	}
    	case R.id.add:
    	{
    		Toast.makeText(getActivity(), "Add "+entry.getHost(), Toast.LENGTH_SHORT).show();
    		break;
    	}

    	}
    	return super.onContextItemSelected(item);
    }
    
    // Optionally want to do some work when the fragment is created 
    // (around the same time as the onCreate() method of the containing 
    // activity) onCreate() is called immediately after 
    // onAttach(Activity)
    @Override 
    public void onCreate(Bundle savedInstanceState) { 
    	super.onCreate(savedInstanceState); 

    	Bundle args = getArguments(); 
    	// connectionId must be set here, before onActivityCreated starts the loader, because
    	// onCreateLoader passes it to the CredentialLoader.
    	connectionId = args.getString(DronyApplication.NETWORK_ID_KEY, null); 
    	
    } 
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, view, menuInfo);
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
    	
    	// Delete is the only item this menu offers.
    	menu.add(Menu.NONE, R.id.delete, Menu.NONE, R.string.menu_delete);
    	
    }
    
    @Override
    public Loader<Map<String, ProxyCredential>> onCreateLoader(int id, Bundle args) {
    	System.out.println("DataListFragment.onCreateLoader");
    	return new CredentialLoader(getActivity(), connectionId);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	Log.i("DataListFragment", "Item clicked: " + id);
    }

    /**
     * Runs when the loader's data is no longer valid, so the rows are dropped rather than left
     * showing stale credentials.
     */
    @Override
    public void onLoaderReset(Loader<Map<String, ProxyCredential>> loader) {
    	// Clear the data in the adapter.
    	adapter.replaceEntries(null);
    }
}
