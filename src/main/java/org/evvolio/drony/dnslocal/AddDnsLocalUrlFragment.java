/*
 * Lets the user enter a name and URL for one network's local DNS list and stores them through
 * DronyDatabase when the Save menu item is tapped. onCreateView reads the network id from the
 * fragment arguments and gets the database instance, and the save listener uses both, so saving
 * depends on the view having been created first. A save makes sure the network's DnsLocalEntry
 * exists, then either updates the entry that already has the same name or inserts a new HostEntry,
 * shows a toast and closes the activity. When ads are enabled, onResume builds a banner ad, and
 * onPause and onDestroy tear it down.
 */
package org.evvolio.drony.dnslocal;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.HostEntry;
import org.evvolio.drony.database.DnsLocalEntry;

public class AddDnsLocalUrlFragment extends Fragment {

	/**
	 * Network whose list is edited. It is read from the fragment arguments in onCreateView and
	 * used for every lookup and insert in the save listener.
	 */
	private String networkId;
	private DronyDatabase store;
	/**
	 * Banner for the current resumed period. It is null whenever no banner is attached, and the
	 * teardown checks in onPause and onDestroy rely on that.
	 */
	private AdView adView;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu is never called, so the Save item would
		// not appear.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem menuItem;
		
		menuItem = menu.add(R.string.menu_save);
		menuItem.setIcon(android.R.drawable.ic_menu_save);
		menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Activity activity = getActivity();
				EditText textName = (EditText) activity.findViewById(R.id.add_dns_list_items_url_name_value);
				EditText textUrl = (EditText) activity.findViewById(R.id.add_dns_list_items_url_value_value);
				String dnsName = textName.getText().toString();
				String dnsUrl = textUrl.getText().toString();
				// If the name or the URL is blank or only whitespace, nothing is stored and the
				// activity stays open. The click is still consumed by returning true.
				if( dnsName != null && dnsName.trim().length() > 0 && dnsUrl != null && dnsUrl.trim().length() > 0  ){
					// The network's local DNS list is created on the first save. It is then read
					// back so dnsLocal holds the stored row's id, which the new entry keeps as
					// its list id.
					DnsLocalEntry dnsLocal = store.findDnsLocal(networkId);
					if (dnsLocal == null){
						dnsLocal = new DnsLocalEntry();
						dnsLocal.networkId = networkId;
						dnsLocal.createdTs = System.currentTimeMillis();
						store.insertDnsLocal(dnsLocal);
						dnsLocal = store.findDnsLocal(networkId);
					}
					// A name is kept once per network, so an existing entry with the same name is
					// overwritten rather than duplicated. For example, saving "router" twice with
					// different URLs leaves one row holding the second URL.
					HostEntry hostEntry = store.findDnsLocalUrl(networkId, dnsName);
					if (hostEntry != null){
						hostEntry.url = dnsUrl;
						hostEntry.modifiedTs = System.currentTimeMillis();
						store.updateDnsLocalUrl(hostEntry);
						Toast.makeText(activity, R.string.dns_url_item_with_same_name_updated, Toast.LENGTH_SHORT).show();
					}else{
						hostEntry = new HostEntry();
						hostEntry.uniqueId = networkId;
						hostEntry.dnsLocalId = dnsLocal.id;
						hostEntry.name = dnsName;
						hostEntry.url = dnsUrl;
						hostEntry.createdTs = System.currentTimeMillis();						
						store.insertDnsLocalUrl(hostEntry);
						Toast.makeText(activity, R.string.dns_url_item_inserted, Toast.LENGTH_SHORT).show();
					}
					// The screen closes only after a successful save, not after rejected input.
					getActivity().finish();
				}
				return true;
			}
		});
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_drony_add_dns_local_items_url,
				container, false);
		// Turns off the host activity's indeterminate progress indicator while this form is shown.
		getActivity().setProgressBarIndeterminateVisibility(false);
		
		DronyApplication.sendScreenView(getActivity().getBaseContext(), "AddDnsLocalItemsDownloadUrlFragment");
		
		Bundle args = getArguments();
		networkId = args.getString(DronyApplication.NETWORK_ID_KEY, "");
		store = DronyDatabase.getInstance(getContext());
		
		return rootView;
	}

	@Override
	public void onDestroy() {
        // Runs the same teardown as onPause. After onPause has run, adView is already null and
        // this block is skipped.
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
    		adView.removeAllViews();
    		adView.destroy();
            // The container in the activity layout is emptied as well, so the next onResume adds
            // its new AdView into an empty layout.
            RelativeLayout adViewLayout = (RelativeLayout)getActivity().findViewById(R.id.adView);
            if( adViewLayout != null ){
                adViewLayout.removeAllViews();
            }
            adView = null;
        }
		super.onDestroy();
	}

	@Override
	public void onPause() {
        if (adView != null) {
            DronyApplication.prepareGroupView(adView);
    		adView.removeAllViews();
    		adView.destroy();
            RelativeLayout adViewLayout = (RelativeLayout)getActivity().findViewById(R.id.adView);
            if( adViewLayout != null ){
            	adViewLayout.removeAllViews();
            }
            adView = null;
        }
        super.onPause();
	}

	@Override
	public void onResume() {
		if(DronyApplication.adsEnabled) {

            // A new AdView is built on every resume because onPause destroyed the previous one.
            adView = new AdView(getActivity());
            adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }
            };
            adView.setAdListener(adListener);
            // The banner stays hidden until onAdLoaded makes it visible, so an ad that never loads
            // takes no space.
            adView.setVisibility(View.GONE);            
			// Add the AdView to the view hierarchy. The view will have no size
			// until the ad is loaded.
            RelativeLayout adViewLayout = (RelativeLayout)getActivity().findViewById(R.id.adView);
            // The container belongs to the activity layout, so that layout must contain
            // R.id.adView.
            adViewLayout.addView(adView);
			AdRequest adRequest;
            adRequest = new AdRequest.Builder().build();
			// Start loading the ad in the background.
            adView.loadAd(adRequest);
            // Paired with prepareGroupView in onPause and onDestroy.
            DronyApplication.releaseGroupView(adView);
        }

		super.onResume();
	}
}
