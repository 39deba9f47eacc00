package org.evvolio.drony.dnslocal;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.TextView;

import java.util.Locale;
import java.util.Scanner;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DnsLocalEntry;

/**
 * Turns each host line of the downloaded file into a DNS rule under networkId, creating the list
 * entry first if needed. All rule writes share one transaction.
 */
class SaveMappingsTask extends AsyncTask<String, String, Boolean> {

	final SaveClickListener listener;
	final MenuItem saveItem;
	
	SaveMappingsTask(SaveClickListener listener, MenuItem saveItem) {
		this.listener = listener;
		this.saveItem = saveItem;
	}
	
	@Override
	protected Boolean doInBackground(String... params) {

		boolean success = false;

		String url = params[0];
		try {

			publishProgress("Storing mappings: " + listener.fragment.parsedCount);

			DnsEntry mapping = null;
			DnsLocalEntry list = listener.fragment.store.findDnsLocal(listener.fragment.networkId);

			// A new list is stored and then read back, so its id comes from the stored row
			// before rules refer to it.
			if (list == null) {
				list = new DnsLocalEntry();
				list.networkId = listener.fragment.networkId;
				list.createdTs = System.currentTimeMillis();
				listener.fragment.store.insertDnsLocal(list);
				list = listener.fragment.store
						.findDnsLocal(listener.fragment.networkId);
			}

			// success becomes true only after every line is handled and the file is removed. Any
			// exception therefore ends the transaction with false.
			listener.fragment.store.beginTransaction();

			try {
				Scanner scan = new Scanner(listener.fragment.downloadedFile);

				int sinceProgress = 0, handledCount = 0;

				while (scan.hasNextLine()) {

					String line = scan.nextLine().trim();

					if (line == null || line.startsWith("#")) {
						continue;
					}

					String[] fields = line.split("\\s");
					if (fields == null || fields.length < 2) {
						continue;
					}

					// the host name is the last non-empty field before a trailing comment
					int endIndex = fields.length - 1;
					for (int j = 1; j < fields.length; j += 1) {
						if (fields[j].contains("#")) {
							break;
						}

						if (fields[j].trim().length() > 0) {
							endIndex = j;
						}
					}

					// Both domain and address are lowercased, so lookups by domain see one
					// spelling.
					String domain = fields[endIndex].trim().toLowerCase(
							Locale.getDefault());
					String address = fields[0].trim().toLowerCase(
							Locale.getDefault());

					if (address != null
							&& address.equalsIgnoreCase("127.0.0.1")) {
						address = "0.0.0.0";
					}

					mapping = listener.fragment.store.findDnsLocalRuleByName(
							listener.fragment.networkId, domain);
					
					// An existing rule for the domain is rewritten only when its address differs.
					// Otherwise it is left as it is.
					if (mapping != null) {
						if (address != null
								&& !address
										.equalsIgnoreCase(mapping.value)) {
							mapping.dnsLocalId = list.id;
							mapping.value = address;
							mapping.tsModified = System.currentTimeMillis();
							listener.fragment.store
									.updateDnsLocalRule(mapping);
						}
					} else {
						
						mapping = new DnsEntry();
						mapping.uniqueId = listener.fragment.networkId;
						mapping.dnsLocalId = list.id;
						mapping.name = domain;
						mapping.value = address;
						mapping.tsCreated = System.currentTimeMillis();
						listener.fragment.store.insertDnsLocalRule(mapping);
					}
					
					// Progress is posted once every 101 lines: sinceProgress climbs from 0 to 100 and
					// resets on the next line. handledCount counts every handled line.
					if (sinceProgress >= 100) {
						sinceProgress = 0;
						publishProgress(String.format("Storing mappings %d/%d", handledCount, listener.fragment.parsedCount));
					} else {
						sinceProgress += 1;
					}
					handledCount += 1;
				}

				scan.close();

				// The temp file is removed after use, so another save needs a fresh download.
				listener.fragment.downloadedFile.delete();
				listener.fragment.downloadedFile = null;

				success = true;
				publishProgress(String.format("Storing mappings %d/%d", handledCount, listener.fragment.parsedCount));
			} finally {
				listener.fragment.store.endTransaction(success);
			}

			publishProgress("Mappings stored: " + url);
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
			publishProgress("Error: " + e.getMessage());
		}

		return false;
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
		listener.fragment.setMenuItemEnabled(saveItem, true);
		listener.fragment.setMenuItemEnabled(listener.downloadItem, true);
		listener.fragment.setMenuItemEnabled(listener.addItem, true);
		listener.fragment.setMenuItemEnabled(listener.deleteItem, true);
		Activity activity = listener.fragment.getActivity();
		// SaveClickListener showed the progress indicator; it goes whether the save worked or not.
		if (activity != null) {
			activity.setProgressBarIndeterminateVisibility(false);
		}
	}
}
