/*
 * Handles the download action. It checks that the URL field holds text the URL class can parse,
 * and then either shows why it cannot or starts a DownloadTask on that text. While the task runs,
 * all four actions are disabled and the progress indicator shows. DownloadTask turns them back on
 * when it ends.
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

class DownloadClickListener implements MenuItem.OnMenuItemClickListener {

	final AddDnsLocalItemsDownloadFragment fragment;
	/**
	 * Held here so DownloadTask can re-enable save, add and delete through this listener once the
	 * download ends.
	 */
	final MenuItem saveItem;
	final MenuItem addItem;
	final MenuItem deleteItem;
	
	DownloadClickListener(AddDnsLocalItemsDownloadFragment fragment,
			MenuItem saveItem, MenuItem addItem, MenuItem deleteItem) {
		this.fragment = fragment;
		this.saveItem = saveItem;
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

		String textUrl = url.getText().toString();
		boolean isValidUrl = false;

		// Parsing only checks syntax and does not connect. Text without a known protocol, such as
		// a bare host name, fails and is reported in the result line.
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
				resultTextView.setText(String.format("%s%s",
						fragment.getString(R.string.invalid_url), textUrl));
			}

			return true;
		}

		AsyncTask<String, String, Boolean> asyncTask = 
				new DownloadTask(this, item);

		fragment.setMenuItemEnabled(item, false);
		fragment.setMenuItemEnabled(saveItem, false);
		fragment.setMenuItemEnabled(addItem, false);
		fragment.setMenuItemEnabled(deleteItem, false);
		
		asyncTask.execute(textUrl);
		fragment.getActivity().setProgressBarIndeterminateVisibility(true);
		return true;
	}
}
