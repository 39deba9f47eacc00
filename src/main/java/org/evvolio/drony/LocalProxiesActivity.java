/*
 * Shows the local proxies of one network, or of all networks under the id "ALL", in
 * LocalProxyListFragment and carries out the list's actions. The id arrives in the "net_id" extra
 * and is passed to the fragment, to AddLocalProxyActivity and to the clear-all deletion. Edit and
 * add open AddLocalProxyActivity for a result, while enable, disable and delete change the stored
 * rows directly in DronyDatabase; none of these handlers reloads the list itself.
 */
package org.evvolio.drony;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.database.NetworkSettings;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.localproxy.LocalProxyListFragment;

public class LocalProxiesActivity extends AppCompatActivity implements LocalProxyListFragment.LocalProxyActions {
	/**
	 * Set in onCreate, falling back to "ALL" when the extra is missing or blank.
	 */
	private String netId;
	
    @Override
    public void onItemClick(NetworkSettings item) { }
    
	@Override
	public void onClearAll() {
		// netId is non-null once onCreate has run, so the check only matters for calls made before
		// that.
		if(netId!=null) {
			DronyDatabase db = DronyDatabase.getInstance(LocalProxiesActivity.this);
			db.deleteLocalProxies(netId);
		}
	}
	
	@Override
	public void onDisable(NetworkSettings item)
	{
		// Replace the stored entry with the disabled one
		try {
			DronyDatabase db = DronyDatabase.getInstance(LocalProxiesActivity.this);
    		// The row is deleted before the flag changes and re-inserted with active false; both
    		// steps share one try, so an exception from either is only printed.
    		db.deleteLocalProxy(item.id);
			item.active = false;
			db = DronyDatabase.getInstance(LocalProxiesActivity.this);
			db.insertLocalProxy(item);
		 } catch(Exception ex) {
		 	ex.printStackTrace();
		 }
	}

	@Override
	public void onDelete(NetworkSettings item) {
		 if(item!=null) {
		 	try {
		 		DronyDatabase db = DronyDatabase.getInstance(LocalProxiesActivity.this);
		 		db.deleteLocalProxy(item.id);
		 	} catch(Exception ex) {
		 		ex.printStackTrace();
		 	}
		 } 
	}

	@Override
	public void onActivate(NetworkSettings item) {
		PackageManager pm = this.getPackageManager();
		String packageName = item.packageName;
		// Launches the proxy app itself; nothing happens when the package has no launch intent,
		// and a failing start shows a toast with the package name.
		if(packageName!=null) {
			Intent appIntent = pm.getLaunchIntentForPackage(packageName);
			if(appIntent!=null) {	
				try {
					startActivity(appIntent);
				} catch(Exception ex) {
					ex.printStackTrace();
					Toast.makeText(this, getString(R.string.error_starting_app) + packageName, Toast.LENGTH_LONG).show();		
				}
			}
		}
	}
	
	@Override
	public void onInstall(NetworkSettings item) {	
    	// Opens the package's store page through the market scheme; with no app to handle that
    	// scheme startActivity throws.
    	startActivity(new Intent(Intent.ACTION_VIEW,
    		  Uri.parse(String.format("market://details?id=%s", item.packageName))
    		  ));
	}

	@Override
	public void onEdit(NetworkSettings item) {
		
   		if(item!=null) {
   			
   			try {
   				// Passing the row id along with the network id makes the add screen open the
   				// existing entry; request code 0 is the same as in onAdd.
   				Intent intent = new Intent(LocalProxiesActivity.this, AddLocalProxyActivity.class);
   				Bundle b = new Bundle();
   				b.putString("net_id", netId);
   				b.putLong("_id", item.id);
   				intent.putExtras(b);
   				startActivityForResult(intent, 0);
			 } catch(Exception ex) {
			 	ex.printStackTrace();
			 }
		 }
	}
	
	@Override
	public void onEnable(NetworkSettings item)
	{
		// Replace the stored entry with the enabled one
		try {
			DronyDatabase db = DronyDatabase.getInstance(LocalProxiesActivity.this);
    		// Same delete-then-insert as onDisable, with active set to true.
    		db.deleteLocalProxy(item.id);
			item.active = true;
			db = DronyDatabase.getInstance(LocalProxiesActivity.this);
			db.insertLocalProxy(item);
		 } catch(Exception ex) {
		 	ex.printStackTrace();
		 }
	}

	@Override
	public void onAdd(){
		Intent intent = new Intent(LocalProxiesActivity.this, AddLocalProxyActivity.class);
		Bundle b = new Bundle();
		b.putString("net_id", netId);
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Only forwards to the superclass, so returning from AddLocalProxyActivity triggers no
		// work here.
		super.onActivityResult(requestCode, resultCode, data);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);            
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); 
        getSupportActionBar().setHomeButtonEnabled(true); 
		 
        FragmentManager fm = getSupportFragmentManager();
        
        // Recupera l'id del network
        Intent intent = getIntent();
        netId = intent.getStringExtra("net_id");
        
    	if(netId==null || netId.trim().length()==0) {
    		netId = "ALL";
    		getSupportActionBar().setTitle(getString(R.string.activity_title_local_proxies_title) + " " +getString(R.string.all_networks));
    	} else {
        	// Title used when the id has no stored network entry.
        	String netName = "NOT LISTED";
        	
        	// Recupera il nome della rete cercandola nel database delle reti
        	NetworkEntry entry = NetworkUtils.getStoredEntry(netId);
        	if(entry!=null) {
        		netName = entry.networkName;
        	}
        	
    	    getSupportActionBar().setTitle(getString(R.string.activity_title_local_proxies_title) + " " +netName);
    	}
        
        // Verifica se va creato il fragment principale
        // Additionally, we can only use the fragment manager to find fragments 
        // with ID's if they were added in code in the initial onCreate of the 
        // activity, or if they were created from XML during a layout inflation 
        // when the activity is recreated (such as during a rotation change).
        if (fm.findFragmentById(android.R.id.content) == null) {
        
            // Added only on first creation; after recreation the manager restores the fragment
            // with its original arguments, so adding again would stack two lists.
            Bundle b = new Bundle();
    		b.putString("net_id", netId);
		    
            Fragment fragment = new LocalProxyListFragment();  
            fragment.setArguments(b); 
        	fm.beginTransaction().add(android.R.id.content, fragment).commit();
        }
        
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		 switch (item.getItemId()) {
		  case android.R.id.home:
			  // The up button behaves like back and returns to whatever screen opened this one.
			  onBackPressed();
			  return true;
			  
		  default: return super.onOptionsItemSelected(item);
		 }
		}
	
}
