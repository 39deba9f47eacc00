/*
 * Handles the save action with the same URL check as the download action. It then runs a
 * SaveMappingsTask that stores the lines of the file the last download left in the fragment. The
 * URL text goes to the task only for its final status line. All four actions stay disabled and the
 * progress indicator shows until the task's onPostExecute.
 */
package org.evvolio.drony.dnslocal;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;

import org.evvolio.drony.R;

class SaveClickListener implements MenuItem.OnMenuItemClickListener {

	final AddDnsLocalItemsDownloadFragment fragment;
	final MenuItem downloadItem;
	final MenuItem addItem;
	final MenuItem deleteItem;
	
	SaveClickListener(AddDnsLocalItemsDownloadFragment fragment,
			MenuItem downloadItem, MenuItem addItem, MenuItem deleteItem) {
		this.fragment = fragment;
		this.downloadItem = downloadItem;
		this.addItem = addItem;
		this.deleteItem = deleteItem;
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) {

		Activity activity = fragment.getActivity();
		final EditText url = (EditText) activity
				.findViewById(R.id.add_dns_list_items_url_value);
		final TextView resultTextView = (TextView) activity
				.findViewById(R.id.add_dns_list_item_result_value);

		// toString gives a String here, so only the empty case needs the length test.
		String textUrl = url.getText().toString();
		boolean isValidUrl = false;

		if (textUrl != null && textUrl.length() > 0) {
			try {
				new URL(textUrl);
				isValidUrl = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}

		if (!isValidUrl) {
			if (resultTextView != null) {
				resultTextView.setText(fragment.getString(R.string.invalid_url)
						+ textUrl);
			}
			return true;
		}

		AsyncTask<String, String, Boolean> asyncTask = 
				new SaveMappingsTask(this, item);

		// Disabling save itself keeps a second tap from starting another task over the same file.
		fragment.setMenuItemEnabled(item, false);
		fragment.setMenuItemEnabled(downloadItem, false);
		fragment.setMenuItemEnabled(addItem, false);
		fragment.setMenuItemEnabled(deleteItem, false);
		
		asyncTask.execute(textUrl);
		fragment.getActivity().setProgressBarIndeterminateVisibility(true);
		return true;
	}
}
