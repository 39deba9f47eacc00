package org.evvolio.drony.dnslocal;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.evvolio.drony.AddDnsLocalItemsDownloadUrlActivity;
import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.database.HostEntry;

/**
 * Screen for one network's DNS list: pick a stored download URL, download and count its
 * host lines, then save them as rules. DownloadTask and SaveMappingsTask read and write the
 * package-private fields below.
 */
public class AddDnsLocalItemsDownloadFragment extends Fragment {
    
    /**
     * Both maps are keyed by spinner position, 0 to n-1, in the order findDnsLocalUrls returns.
     * urlValues holds the URL shown in the edit field, and urlKeys holds the name used to find
     * the stored entry for delete.
     */
    private Map<Integer, String> urlValues = new HashMap<Integer, String>();
    private Map<Integer, String> urlKeys = new HashMap<Integer, String>();

    /**
     * DownloadTask sets parsedCount and downloadedFile. SaveMappingsTask reads both, then deletes
     * the file and sets downloadedFile back to null after a successful save.
     */
    int parsedCount = 0;
	File downloadedFile = null;
	String networkId;
	DronyDatabase store;
	/**
	 * -1 means nothing is picked in the spinner, before it reports a selection or while the list
	 * is empty, so delete does nothing.
	 */
	private int selectedPosition = -1;
	
	private AdView adView;
    
	public AddDnsLocalItemsDownloadFragment() {}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

	    super.onActivityCreated(savedInstanceState);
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
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Delete finds the stored URL by the name at selectedPosition and removes it off the UI
		// thread. The spinner is reloaded only if the fragment still has an activity when the task
		// ends.
		final MenuItem delete = menu.add(R.string.delete);
		delete.setIcon(android.R.drawable.ic_menu_delete);
		delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				if (selectedPosition >= 0) {
					AsyncTask<String, String, Boolean> at = new AsyncTask<String, String, Boolean>() {
						@Override
						protected Boolean doInBackground(String... params) {
							try {
								DronyDatabase store = DronyDatabase.getInstance(getActivity());
								String urlName = urlKeys.get(selectedPosition);
								HostEntry e = store.findDnsLocalUrl(networkId, urlName);
								store.deleteDnsLocalUrl(e);
							} catch (Exception e) {
								e.printStackTrace();
								return false;
							}
							return true;
						}
						
						@Override
						protected void onPostExecute(Boolean result) {
							FragmentActivity activity = getActivity();
							if (result) {
								if (activity != null) {
									Toast.makeText(activity, R.string.deleted_stored_url, Toast.LENGTH_SHORT).show();
									populateUrlList();
								}
							} else if (activity != null) {
								// A failed delete, as of a URL no longer stored, is shown, and the
								// list is rebuilt from what is stored.
								Toast.makeText(activity, getString(R.string.error) + urlKeys.get(selectedPosition), Toast.LENGTH_SHORT).show();
								populateUrlList();
							}
						}
					};
					at.execute();
				}
				return true;
			}
		});		
		delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);		

		MenuItem item = null ;
		
		item = menu.add(R.string.menu_add);
		item.setIcon(android.R.drawable.ic_menu_add);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Intent intent = new Intent(getActivity(),
						AddDnsLocalItemsDownloadUrlActivity.class);
				intent.putExtra(DronyApplication.NETWORK_ID_KEY, networkId);
				startActivity(intent);
				return true;
			}
		});		
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	
		// Download and save are built together so each listener can disable the other, plus add
		// and delete, while its task runs.
		final MenuItem download = menu.add(R.string.download);
		final MenuItem save = menu.add(R.string.menu_save);

		download.setIcon(R.drawable.ic_menu_download);
		download.setOnMenuItemClickListener(
				new DownloadClickListener(this, save, item, delete));
		download.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		save.setIcon(android.R.drawable.ic_menu_save);
		save.setOnMenuItemClickListener(
				new SaveClickListener(this, download, item, delete));
		save.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Save stays dimmed until DownloadTask finishes and re-enables it.
		setMenuItemEnabled(save, false);
		super.onCreateOptionsMenu(menu, inflater);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				R.layout.fragment_drony_add_dns_local_items_pull, container,
				false);


		getActivity().setProgressBarIndeterminateVisibility(false);
		DronyApplication.sendScreenView(getActivity().getBaseContext(), "AddDnsLocalItemsDownloadFragment");

		// networkId falls back to an empty string when the argument is absent.
		this.networkId = this.getArguments().getString(DronyApplication.NETWORK_ID_KEY, "");
		this.store = DronyDatabase.getInstance(this.getContext());
		
		return rootView;
	}

	@Override
	public void onDestroy() {
		// This is the same teardown as in onPause. Setting adView to null makes a second pass skip
		// it.
		if (adView != null) {
    		DronyApplication.prepareGroupView(adView);
    		adView.removeAllViews();
    		adView.destroy();
    		RelativeLayout ll = ((RelativeLayout)getActivity().findViewById(R.id.adView));
    		if (ll != null) {
    			ll.removeAllViews();
    		}
    		adView = null;
    	}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// The banner is destroyed on every pause and rebuilt in onResume, so at most one AdView
		// exists while the fragment is resumed.
		if (adView != null) {
    		DronyApplication.prepareGroupView(adView);
    		adView.removeAllViews();
    		adView.destroy();
    		RelativeLayout ll = ((RelativeLayout)getActivity().findViewById(R.id.adView));
    		if (ll != null) {
    			ll.removeAllViews();
    		}
    		adView = null;
    	}
		super.onPause();
	}

	@Override
	public void onResume() {

		// The list is rebuilt on each resume so URLs added through
		// AddDnsLocalItemsDownloadUrlActivity show up on return.
		populateUrlList();

    	if (DronyApplication.adsEnabled) {
        	adView = new AdView(getActivity());
        	adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
        	adView.setAdSize(AdSize.SMART_BANNER);
        	
        	AdListener listener = new AdListener() {
        		@Override
        		public void onAdLoaded() {
        			adView.setVisibility(View.VISIBLE);
        			super.onAdLoaded();
        		}
        	};
        	adView.setAdListener(listener);
    		// The banner stays hidden until a banner loads; onAdLoaded then makes it visible.
    		adView.setVisibility(View.GONE);
    		
        	RelativeLayout ll = ((RelativeLayout)getActivity().findViewById(R.id.adView));
    		ll.addView(adView);
        	
    		AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);

			DronyApplication.releaseGroupView(adView);
    	}    		  
		super.onResume();
	}

	/**
	 * Alpha 64 of 255 dims the icon to about a quarter. The item must have an icon, and all four
	 * items here set one.
	 */
	final void setMenuItemEnabled(MenuItem item, boolean enabled) {
		if (item != null) {
			item.setEnabled(enabled);
			item.getIcon().setAlpha(enabled ? 255 : 64);
		}
	}

	private void populateUrlList() {
		final EditText urlEditText;

		List<String> lst = new ArrayList<String>();
		urlValues.clear();
		urlKeys.clear();
		// The spinner reports its new selection once laid out; none is picked in an empty list.
		selectedPosition = -1;

		List<HostEntry> urlEntries = store.findDnsLocalUrls(networkId);
		if (urlEntries != null) {
			int i = 0;
			for (HostEntry e : urlEntries) {
				lst.add(e.name);
				urlValues.put(i, e.url);
				urlKeys.put(i, e.name);
				i++;
			}
		}

		Spinner s = (Spinner) getActivity()
				.findViewById(R.id.add_dns_list_items_urls_values);
		
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, lst);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(adapter);

		urlEditText = (EditText) this.getActivity().findViewById(
				R.id.add_dns_list_items_url_value);
		// The field starts with the URL of the first entry, matching the spinner's initial
		// position 0.
		urlEditText.setText(urlValues.get(0));

		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				String value =  urlValues.get(position);
				urlEditText.setText(value);
				// The chosen position is remembered for the delete action.
				selectedPosition = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
}
