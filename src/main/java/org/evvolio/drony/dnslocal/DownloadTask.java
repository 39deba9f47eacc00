/*
 * Runs one download off the UI thread and leaves its result in the fragment. downloadedFile points
 * at the fetched file, or at the entry extracted from a zip, and parsedCount holds how many host
 * lines that file has. SaveMappingsTask later reads both. Status text goes through publishProgress
 * to the fragment's result line, and onPostExecute turns the disabled actions back on.
 */
package org.evvolio.drony.dnslocal;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Scanner;

import org.evvolio.drony.R;
import org.evvolio.drony.net.NetworkUtils;

class DownloadTask extends AsyncTask<String, String, Boolean> {

	final DownloadClickListener listener;
	final MenuItem downloadItem;

	DownloadTask(DownloadClickListener listener, MenuItem downloadItem) {
		this.listener = listener;
		this.downloadItem = downloadItem;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		String url = params[0];
		Scanner scan = null;

		try {

			publishProgress(String.format("%s%s", listener.fragment.getString(R.string.starting_download_with), url));
			
			listener.fragment.downloadedFile = NetworkUtils.downloadToTempFile(url);
			// A URL ending in .zip is taken as an archive. The entry named by the hosts string is
			// extracted, the archive itself is deleted, and the extracted file is kept in its
			// place.
			if (url.endsWith(".zip")) {
				File extracted = NetworkUtils.extractZipEntry(listener.fragment.downloadedFile, listener.fragment.getString(R.string.hosts));
				listener.fragment.downloadedFile.delete();
				listener.fragment.downloadedFile = extracted;
			}
			
			publishProgress(String.format("%s%s", listener.fragment.getString(R.string.parsing_content), url));
			
			scan = new Scanner(listener.fragment.downloadedFile);
			// The count restarts at zero so that a second download does not add to the first.
			listener.fragment.parsedCount = 0;
			int sinceProgress = 0;
			while (scan.hasNextLine()) {
				String line = scan.nextLine().trim();

				if (line == null || line.startsWith("#")) {
					continue;
				}

				String[] fields = line.split("\\s");
				if (fields == null || fields.length < 2) {
					continue;
				}

				sinceProgress++;
				listener.fragment.parsedCount++;
				
				// report progress every 200 parsed entries
				if (sinceProgress >= 200) {
					sinceProgress = 0;
					publishProgress(String.format(
							listener.fragment.getString(R.string.parsing), listener.fragment.parsedCount, url));
				}
			}

			scan.close();

			publishProgress(listener.fragment.getString(R.string.downloaded_and_parsed) + url);
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			if (scan != null) {
				scan.close();
			}
			// The failure text replaces the status line. Returning false still lets onPostExecute
			// re-enable the actions. A fragment detached meanwhile has no line to show, and its
			// getString would throw out of this task.
			Activity activity = listener.fragment.getActivity();
			if (activity != null) {
				publishProgress(activity.getString(R.string.error) + e.getMessage());
			}
			return false;
		}
	}

	@Override
	protected void onProgressUpdate(String... values) {
		Activity activity = listener.fragment.getActivity();
		if (activity != null) {
			TextView resultTextView = (TextView) activity
					.findViewById(R.id.add_dns_list_item_result_value);
			if (resultTextView != null) {
				resultTextView.setText(values[0]);
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Download is re-enabled even when the fragment has lost its activity.
		listener.fragment.setMenuItemEnabled(downloadItem, true);
		Activity activity = listener.fragment.getActivity();
		if (activity != null) {
			activity.setProgressBarIndeterminateVisibility(false);
			// On success, save, add and delete come back only when the list view is in the layout.
			// On failure they always come back.
			if (result) {
				ListView lv = (ListView) activity
						.findViewById(R.id.lv_add_dns_list_item_listview);
				if (lv != null) {
					listener.fragment.setMenuItemEnabled(listener.saveItem, true);
					listener.fragment.setMenuItemEnabled(listener.addItem, true);
					listener.fragment.setMenuItemEnabled(listener.deleteItem, true);
				}
			} else {
				listener.fragment.setMenuItemEnabled(listener.saveItem, true);
				listener.fragment.setMenuItemEnabled(listener.addItem, true);
				listener.fragment.setMenuItemEnabled(listener.deleteItem, true);
			}
		}
	}
}
