/*
 * Shows the filter rules of one network, or of all networks under the id "ALL", in
 * NetFilterListFragment and turns its events into database changes or AddFilterRuleActivity
 * launches. The network id and default filter policy are resolved in onCreate and handed to the
 * fragment. Deletions go straight to DronyDatabase and are followed by NetFilterManager.refresh;
 * editing passes a rule's id and creation time, while adding can pre-fill a new rule from an
 * existing one.
 */
package org.evvolio.drony;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.FilterRule;
import org.evvolio.drony.database.NetworkEntry;
import org.evvolio.drony.filter.NetFilterListFragment;
import org.evvolio.drony.filter.NetFilterManager;
import org.evvolio.drony.net.NetworkUtils;

public class NetFilterActivity extends AppCompatActivity implements NetFilterListFragment.NetFilterListEvents {
	private String netId;
	/**
	 * Global filterDefaultRule for all networks, the stored network's defaultFilterRule otherwise,
	 * and 0 when the network has no stored entry.
	 */
	private int defaultPolicy;

	@Override
	public void selectRule(FilterRule item) {
		// Not needed
	}
	
	@Override
	public void editRule(FilterRule item) {
		Intent intent = new Intent(NetFilterActivity.this, AddFilterRuleActivity.class);
		Bundle b = new Bundle();
		b.putString(DronyApplication.NETWORK_ID_KEY, netId);
		
		// A rule is identified by its id together with tsCreated, the same pair deleteNetFilter
		// uses; with a null item the screen gets only the network id.
		if(item!=null) {
			b.putLong(DronyApplication.NETFILTER_ITEM_ID_KEY, item.id);
			b.putLong(DronyApplication.NETFILTER_ITEM_ID_TS_KEY, item.tsCreated);
		}
		
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}
	
	@Override
	public void clearAll() {
		try {
    		if(netId!=null) {
    			DronyDatabase db = DronyDatabase.getInstance(NetFilterActivity.this);
    			db.deleteNetFilters(netId);
    		}
    		// refresh is called after the deletion, and also when netId is null and nothing was
    		// deleted.
    		NetFilterManager.refresh();
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
	}

	
	@Override
	public void addRule(FilterRule item){

		Intent intent = new Intent(NetFilterActivity.this, AddFilterRuleActivity.class);
		Bundle b = new Bundle();
		b.putString(DronyApplication.NETWORK_ID_KEY, netId);
			
		// Copies the rule's host, port, method, action and app uid but not its id, so the form
		// creates a new rule prefilled from this one.
		if(item!=null) {
			b.putString(DronyApplication.HOSTNAME_KEY, item.hostName);
			b.putInt(DronyApplication.PORT_KEY, item.port);
			b.putString(DronyApplication.METHOD_KEY, item.method);
			b.putInt(DronyApplication.NETFILTER_ACTION_KEY, item.allow);
			b.putInt(DronyApplication.APP_UID_KEY, item.appUid);
		}
		
		intent.putExtras(b);
		startActivityForResult(intent, 0);
	}

	@Override
	public void deleteRule(FilterRule item){
		try
		 {
		 	DronyDatabase db = DronyDatabase.getInstance(NetFilterActivity.this);
		 	// A null item throws here and, like any database error, is only printed, so refresh is
		 	// then skipped.
		 	db.deleteNetFilter(item.id, item.tsCreated);
		 	
		 	NetFilterManager.refresh();
		 }
		 catch(Exception ex)
		 {
		 	ex.printStackTrace();
		 }
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		// Only forwards to the superclass, so a finished AddFilterRuleActivity causes no work
		// here.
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
        netId = intent.getStringExtra(DronyApplication.NETWORK_ID_KEY);
        
    	// A missing or blank id switches to the all-networks view with the global default policy.
    	if(netId==null || netId.trim().length()==0)
    	{
    		netId = "ALL";
    		defaultPolicy = DronyApplication.filterDefaultRule;
    		getSupportActionBar().setTitle(getString(R.string.activity_title_rules_title) + " " +getString(R.string.all_networks));
    	}
    	else
    	{
        	// Title used when the id has no stored network entry; defaultPolicy then stays at 0.
        	String netName = "NOT LISTED";
        	
        	// Recupera il nome della rete cercandola nel database delle reti
        	NetworkEntry entry = NetworkUtils.getStoredEntry(netId);
        	if(entry!=null)
        	{
        		netName = entry.networkName;
        		defaultPolicy = entry.defaultFilterRule;
        	}
        	
    	    getSupportActionBar().setTitle(getString(R.string.activity_title_rules_title) + " " +netName);
    	}
        
        // Verifica se va creato il fragment principale
        // Additionally, we can only use the fragment manager to find fragments 
        // with ID's if they were added in code in the initial onCreate of the 
        // activity, or if they were created from XML during a layout inflation 
        // when the activity is recreated (such as during a rotation change).
        if (fm.findFragmentById(android.R.id.content) == null) {
        
            // Added only on first creation; after recreation the restored fragment keeps the
            // arguments it was first given.
            Bundle b = new Bundle();
    		b.putString(DronyApplication.NETWORK_ID_KEY, netId);
    		b.putInt(DronyApplication.NETFILTER_ACTION_DEFAULT_KEY, defaultPolicy);
		    
            Fragment fragment = new NetFilterListFragment();  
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
