/*
 * Edits, fetches and tests a proxy auto-config script for one network entry, keeping the script
 * text, its URL and a script helper built from that text as fragment state. onCreate reads the id,
 * URL and domain from the arguments and the stored script from the database, and the first
 * onResume of each view copies them into the text fields. The options menu adds Save, Test and
 * Load items. Load fetches a script on a background task, either from the URL field or from the
 * domain's WPAD address. Test runs the edited script against a test URL, and only a successful
 * test enables Save, which writes the text and URL back to the database.
 */
package org.evvolio.drony.autoproxy;

import android.app.Activity;
import android.os.AsyncTask;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.net.MalformedURLException;
import java.net.URL;

import org.evvolio.drony.DronyApplication;
import org.evvolio.drony.R;
import org.evvolio.drony.database.DronyDatabase;
import org.evvolio.drony.net.NetworkUtils;
import org.evvolio.drony.net.auth.PacUrl;
import org.evvolio.drony.script.DuktapeScriptHelper;
import org.zennorel.vpn.lib.ConnectionInfo;

public class ProxyScriptFragment extends Fragment {

    private String scriptId;
    /**
     * Current script text. It is assigned only inside setScriptContent, so scriptHelper always
     * matches it.
     */
    String scriptContent;
    String scriptUrl;
    /**
     * Evaluator built from scriptContent by setScriptContent and rebuilt whenever the text
     * changes. Test calls getProxyFromUrl on it.
     */
    DuktapeScriptHelper scriptHelper;
    private AdView adView;
    private String domainName;
    /**
     * Reset to false by onCreateView for each new view, and set true once onResume has copied the
     * fragment state into the fields.
     */
    private boolean fieldsFilled;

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
        // The arguments bundle must be present. The id it carries selects the stored script read
        // two lines below.
        this.setScriptId(this.getArguments().getString(DronyApplication.NETWORK_ID_KEY, null));
        this.setScriptUrl((this.getArguments().getString(DronyApplication.NETWORK_SCRIPT_URL_KEY, null)));
        // The first call always builds scriptHelper, because scriptContent is still null here,
        // even when the database has no content for the id.
        this.setScriptContent(DronyDatabase.getInstance(getActivity()).findPsContent(this.scriptId));
        this.setDomainName((this.getArguments().getString(DronyApplication.NETWORK_DOMAIN_KEY)));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }


    /**
     * Handler for the Test item. It reads the test URL and the edited script from the fields and
     * evaluates them on an AsyncTask. saveItem is kept so the result can enable or disable Save.
     */
    class TestClickListener implements MenuItem.OnMenuItemClickListener {
    	final ProxyScriptFragment fragment;
    	final MenuItem saveItem;
    	
    	TestClickListener(ProxyScriptFragment fragment, MenuItem saveItem){
    		super();
    		this.fragment = fragment;
    		this.saveItem = saveItem;
    	}
    	
		class TestTask extends AsyncTask<String, String, String>{
			final TestClickListener listener;
			final MenuItem testItem;
	    	
	    	TestTask(TestClickListener listener, MenuItem testItem){
	    		super();
	    		this.listener = listener;
	    		this.testItem = testItem;
	    	}
	    	
			@Override
			protected String doInBackground(String... params) {
				try{
					// The parameter order is fixed by onMenuItemClick: test URL first, then script
					// text.
					String urlToCheck = params[0];
					String script = params[1];
			        // Storing the edited text rebuilds scriptHelper when it differs from the
			        // current content, so the evaluation below runs what is on screen rather than
			        // what was last saved.
			        listener.fragment.setScriptContent(script);
			        PacUrl pacUrl = new PacUrl(urlToCheck);
			        // sample connection used only to evaluate the script
			        ConnectionInfo testConnection = new ConnectionInfo(new String[]{"org.evvolio.drony"},
			                new String[]{"Drony"}, new String[0], "", 1, "", 1, "", 2, "", 1);
					// Returns the proxy string the script yields for the URL. Any exception is
					// turned into a message with an "ERROR:" prefix, which onPostExecute checks.
					return listener.fragment.scriptHelper.getProxyFromUrl(pacUrl, testConnection);
				}catch(Exception e){
					e.printStackTrace();
					return "ERROR:" + e.getMessage();
				}
			}
			
			@Override
	    	protected void onPostExecute(String result) {
	            // Test is re-enabled before the activity check, so the item does not stay disabled
	            // when the fragment has been detached.
	            listener.fragment.setMenuItemEnabled(testItem, true);
	    		Activity activty = listener.fragment.getActivity();
	    		if(activty != null){
	    			activty.setProgressBarIndeterminateVisibility(false);
	    			TextView result_data = (TextView) listener.fragment.getActivity().findViewById(R.id.textViewResult); 
					result_data.setText(result);
					// Save becomes enabled only after a test returns a result without the error
					// prefix. A script that returns nothing for the URL gives null, which fails too.
					if(result == null || result.startsWith("ERROR")){
						listener.fragment.setMenuItemEnabled(listener.saveItem, false);
						Toast.makeText(listener.fragment.getActivity(), "Error parsing url " + result, Toast.LENGTH_LONG).show();
					}else if(result != null){
						listener.fragment.setMenuItemEnabled(listener.saveItem, true);
					}
		            listener.fragment.setMenuItemEnabled(testItem, true);
	    		}
	    	}
		}
    	
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Both fields are read on the UI thread and passed to the task as parameters in the
			// order doInBackground expects.
			EditText script_test_url_field = (EditText) fragment.getActivity().findViewById(R.id.editTextScriptTestUrl);      
			EditText script_data_field = (EditText) fragment.getActivity().findViewById(R.id.script_content); 
			String scriptToTest = script_data_field.getText().toString();
			String urlToCheck = script_test_url_field.getText().toString();
	    	AsyncTask<String, String, String> testTask = new TestTask(this, item);
            // Test stays disabled until onPostExecute, so a second test cannot start while one is
            // running.
            fragment.setMenuItemEnabled(item, false);
			fragment.getActivity().setProgressBarIndeterminateVisibility(true);
			testTask.execute(urlToCheck, scriptToTest);
			return true;
		}
    }

    /**
     * Handler for the Load item. It holds the Test and Save items so it can disable both while
     * fetching and re-enable Test afterwards.
     */
    class LoadClickListener implements MenuItem.OnMenuItemClickListener {
    	final ProxyScriptFragment fragment;
		final MenuItem testItem;
		final MenuItem saveItem;
    	
    	LoadClickListener(ProxyScriptFragment fragment, MenuItem testItem, MenuItem saveItem){
    		super();
    		this.fragment = fragment;
    		this.testItem = testItem;
    		this.saveItem = saveItem;
    	}
    	
		class LoadTask extends AsyncTask<String, String, Boolean>{
			final LoadClickListener listener;
			final MenuItem loadItem;
	    	
	    	LoadTask(LoadClickListener listener, MenuItem loadItem){
	    		super();
	    		this.listener = listener;
	    		this.loadItem = loadItem;
	    	}
	    	
			@Override
			protected Boolean doInBackground(String... params) {
				// A detached fragment has no fields to read, so the load ends with false and
				// onPostExecute only re-enables the items.
				Activity activity = listener.fragment.getActivity();
				if(activity == null){
					return false;
				}
				EditText urlField = (EditText) activity.findViewById(R.id.editTextScriptUrl);
				String urlToCheck = urlField.getText().toString();
				EditText domainNameField = (EditText) activity.findViewById(R.id.editTextDomainName);
				String domainName = domainNameField.getText().toString();
				// Only the first entry of a comma-separated list is used: "corp.example,
				// lab.example" gives "corp.example".
				if(domainName != null && domainName.contains(",")){
					domainName = domainName.split(",")[0].trim();
				}		
				boolean findScript = false;
				String content = null;
				boolean isValidUrl = false;
				boolean isValidDomain = false;
				// Validity is judged on the field text. An empty or malformed URL leaves
				// isValidUrl false, which skips the direct fetch.
				if(urlToCheck != null && urlToCheck.length() > 0){
					try {
						new URL(urlToCheck);
						isValidUrl = true;
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
						isValidUrl = false;
					}
				}
				// Any non-empty domain text counts as valid. It is used only to build the WPAD
				// address below.
				if(domainName != null && domainName.length() > 0){
					isValidDomain = true;
				}
				
				// A non-blank task parameter replaces the URL to fetch. onMenuItemClick passes the
				// same field text that was validated above.
				if(params != null && params[0] != null && params[0].trim().length() > 0){
					urlToCheck = params[0]; 
				}
				// Progress lines are appended to the script field by onProgressUpdate.
				// onMenuItemClick clears that field first, so the messages start on an empty
				// field.
				publishProgress("starting scan with: " + urlToCheck);
				try{
					if(isValidUrl){
				    	try{
							// A fetch error is reported as progress and leaves content null, which
							// counts as not found.
							content = NetworkUtils.readFileOrFetch(urlToCheck);
						} catch (Exception e) {
							publishProgress("error scaning: " + e.getMessage());
						}
						if(content != null && content.length() > 0){
							findScript = true;
						}else{
							findScript = false;						
						}
					}
					// fall back to the WPAD location of the domain
					if(!findScript && isValidDomain){
						try{
							urlToCheck = "http://wpad." + domainName + "/wpad.dat";
							content = NetworkUtils.readFileOrFetch(urlToCheck);
						} catch (Exception e) {
							publishProgress("error scaning: " + e.getMessage());
						}
						if(content != null && content.length() > 0){
							findScript = true;
						}else{
							findScript = false;						
						}
					}			
				}catch(Exception e){
					publishProgress("error scaning: " + e.getMessage());
					// The 2.5 s pause keeps the error text on screen, because onPostExecute then
					// overwrites the field with the unchanged scriptContent.
					try {
					    Thread.sleep(2500);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}	
					return false;
				}
				// Reached when neither source produced non-empty text. Fragment state is left
				// untouched.
				if(!findScript){
					publishProgress("error scaning");
					try {
					    Thread.sleep(2500);
					} catch (InterruptedException ie) {
						ie.printStackTrace();
					}	
		    		return false;
	    		}
			    // The fetched script is echoed as progress. onPostExecute then replaces the whole
			    // field with scriptContent.
			    publishProgress("having new data: " + content);
				publishProgress("ending scan for: " + urlToCheck);
				try {
				    Thread.sleep(1500);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}	
				// State changes only on success, and it records the URL that actually produced the
				// script, which may be the WPAD address rather than the typed one.
				listener.fragment.setScriptUrl(urlToCheck);
				// Goes through setScriptContent, so scriptHelper is rebuilt for the fetched text
				// before any later test.
				listener.fragment.setScriptContent(content);
				return true;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				
                listener.fragment.setMenuItemEnabled(loadItem, true);

                Activity activty = listener.fragment.getActivity();
	    		if(activty != null){
	    			activty.setProgressBarIndeterminateVisibility(false);
	    			// On failure the URL field keeps what the user typed. The script field below
	    			// is still reset, which restores the previous script text.
	    			if(result.booleanValue()){
		    			TextView script_url = (TextView) activty.findViewById(R.id.editTextScriptUrl);
		    			script_url.setText(listener.fragment.scriptUrl);
	    			}
	    			TextView script_data = (EditText) activty.findViewById(R.id.script_content);
	                script_data.setText(listener.fragment.scriptContent);
	    		}
	    		// Test is re-enabled whatever the outcome. Save stays disabled until a test
	    		// succeeds.
	    		listener.fragment.setMenuItemEnabled(listener.testItem, true);
			}

			@Override
			protected void onProgressUpdate(String... values) {
				Activity activty = listener.fragment.getActivity();
	    		if(activty == null){
	    			return;
	    		}
				EditText scriptData = (EditText) activty.findViewById(R.id.script_content);
				String content = scriptData.getText().toString();
				// Each message becomes a new line after the current field text.
				content = content + "\n" + values[0];
				scriptData.setText(content);
			}
		}		
    	
		@Override
		public boolean onMenuItemClick(MenuItem item) {
	        // Load, Test and Save are all disabled until LoadTask.onPostExecute re-enables Load
	        // and Test.
	        fragment.setMenuItemEnabled(item, false);
	    	AsyncTask<String, String, Boolean> loadTask = new LoadTask(this, item);
			EditText script_url_field = (EditText) fragment.getActivity().findViewById(R.id.editTextScriptUrl);
			String urlToCheck = script_url_field.getText().toString();
			TextView script_data_field = (TextView) fragment.getActivity().findViewById(R.id.script_content); 
			script_data_field.setText("");
			fragment.setMenuItemEnabled(testItem, false);
            fragment.setMenuItemEnabled(saveItem, false);

			fragment.getActivity().setProgressBarIndeterminateVisibility(true);
			loadTask.execute(urlToCheck);
			return true;
		}
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	final ProxyScriptFragment fragment = this;

    	MenuItem saveItem = menu.add(R.string.menu_save);
    	saveItem.setIcon(android.R.drawable.ic_menu_save);
 		saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
 			public boolean onMenuItemClick(MenuItem item) {
 				DronyDatabase database  = DronyDatabase.getInstance(fragment.getActivity());
 				EditText script_data_field = (EditText) fragment.getActivity().findViewById(R.id.script_content); 
 				// setScriptContent rebuilds the script helper for changed text, so a later test runs
 				// the saved script.
 				fragment.setScriptContent(script_data_field.getText().toString());
 				TextView scriptUrlTextField = (TextView) fragment.getActivity().findViewById(R.id.editTextScriptUrl);
 				// The URL is taken as typed, without validation, and saved with the script text
 				// under scriptId.
 				fragment.scriptUrl = scriptUrlTextField.getText().toString();
 				database.updatePsContent(fragment.scriptId, fragment.scriptContent, fragment.scriptUrl);
 				Toast.makeText(fragment.getActivity(), R.string.script_data_saved, Toast.LENGTH_LONG).show();
 				 return true;
 			}
 		});
 		saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
 		// Save starts disabled on every menu creation. Only a successful test enables it.
 		setMenuItemEnabled(saveItem, false);

    	// Test is created before Load because LoadClickListener needs the item. Its icon and
    	// listener are set after Load is added, which keeps the order Save, Test, Load.
    	MenuItem testItem = menu.add(R.string.menu_test);

    	
		MenuItem loadFromServer = menu.add(R.string.menu_load);
		loadFromServer.setIcon(R.drawable.ic_menu_download);
		loadFromServer.setOnMenuItemClickListener(new LoadClickListener(this, testItem, saveItem));
		loadFromServer.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    	

		testItem.setIcon(android.R.drawable.ic_menu_compass);
		testItem.setOnMenuItemClickListener(new TestClickListener(this, saveItem));
		testItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        
		  
    	super.onCreateOptionsMenu(menu, inflater);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drony_autoproxy_script, container, false);
        // A new view has empty fields, so onResume must fill it again.
        fieldsFilled = false;
        
        DronyApplication.sendScreenView(this.getActivity().getBaseContext(), "fragmentAutoProxyScript");
        
        return view;
    }

	@Override
	public void onDestroy() {
		if(adView != null){
            DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
            adView.destroy();
            RelativeLayout adRLayout = (RelativeLayout) getActivity().findViewById(R.id.adView);
            if(adRLayout != null){ 
            	adRLayout.removeAllViews();
            }
            adView = null;
        }
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		// The banner is torn down on every pause and rebuilt by the next onResume, so adView is
		// non-null only between those calls when ads are enabled.
		if(adView != null){
            DronyApplication.prepareGroupView(adView);
			adView.removeAllViews();
			adView.destroy();
            RelativeLayout adRLayout = (RelativeLayout) getActivity().findViewById(R.id.adView);
            if(adRLayout != null){ 
            	adRLayout.removeAllViews();
            }            
            adView = null;
        }
		super.onPause();
	}

	@Override
    public void onResume() {
        // A new banner is created on each resume. It is added hidden and made visible by the
        // listener once an ad has loaded.
        if(DronyApplication.adsEnabled){
            adView = new AdView(getActivity());
            adView.setAdUnitId(DronyApplication.AD_UNIT_ID_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);
            AdListener adListener = new AdListener(){
                @Override
                public void onAdLoaded() {
                    adView.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

            };
            adView.setAdListener(adListener);
            adView.setVisibility(View.GONE);
            RelativeLayout adRLayout = (RelativeLayout) getActivity().findViewById(R.id.adView);
            adRLayout.addView(adView);
            
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            DronyApplication.releaseGroupView(adView);
        }
        //SHOW SCRIPT
        TextView script_content = (TextView) this.getActivity().findViewById(R.id.script_content);      
        // The first resume of a view fills the fields from the fragment state, with the test URL
        // at its default; later resumes keep what the user has typed since.
        if(!fieldsFilled){
            script_content.setText(scriptContent);
            TextView scriptTestUrlTextField = (TextView) this.getActivity().findViewById(R.id.editTextScriptTestUrl);
            // The test URL field is set to a fixed string resource rather than restored from
            // state.
            scriptTestUrlTextField.setText(R.string.www_google_com);
            TextView scriptUrlTextField = (TextView) this.getActivity().findViewById(R.id.editTextScriptUrl);
            scriptUrlTextField.setText(scriptUrl);
            TextView scriptDomainNameTextField = (TextView) this.getActivity().findViewById(R.id.editTextDomainName);
            scriptDomainNameTextField.setText(domainName);
            fieldsFilled = true;
        }
        super.onResume();
    }

    private void setScriptId(String str) {
        this.scriptId = str;
    }

    final void setScriptContent(String content) {
    	// The helper is rebuilt when scriptContent is null or the text differs. Passing identical
    	// text keeps the current helper and the work it holds.
    	if(this.scriptContent == null || !this.scriptContent.equals(content)){
    		this.scriptContent = content;
            this.scriptHelper  = new DuktapeScriptHelper(this.scriptContent, -1L);
    	}
    }
    final void setScriptUrl(String url) {
    	this.scriptUrl = url;
    }
    
    /**
     * Null items are ignored. A disabled item's icon is dimmed to alpha 64 out of 255, so every
     * item passed here needs an icon.
     */
    final void setMenuItemEnabled(MenuItem item, boolean enabled){
    	if(item != null){
	    	item.setEnabled(enabled);
	        item.getIcon().setAlpha(enabled ? 255 : 64);
    	}
    }
    
    private void setDomainName(String str) {
        this.domainName = str;
    }

}
