/*
 * A CursorAdapter that lists local DNS rules. Each row is inflated from list_item_dns_local and
 * shows the name and value of the DnsEntry that DronyDatabase.readDnsLocalRule reads from the
 * cursor's current row. Filtering is handed to whatever FilterQueryProvider is set on the adapter.
 */
package org.evvolio.drony.dnslocal;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import org.evvolio.drony.R;
import org.evvolio.drony.database.DnsEntry;
import org.evvolio.drony.database.DronyDatabase;

public class DnsLocalItemsAdapter extends CursorAdapter implements Filterable {
	/**
	 * Created once in the constructor and reused by every newView call.
	 */
	private final LayoutInflater inflater;

	public DnsLocalItemsAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        FilterQueryProvider filterQueryProvider = getFilterQueryProvider();
        if (filterQueryProvider != null) {
            return filterQueryProvider.runQuery(constraint);
        }

        return null;
	}



	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
	    // The adapter has already moved the cursor to this row, so readDnsLocalRule reads the
	    // entry being bound.
	    DnsEntry dnsEntry = DronyDatabase.getInstance(context).readDnsLocalRule(cursor);

	    
		TextView textView;

		textView = (TextView) view.findViewById(R.id.dns_local_list_item_hostname);
		textView.setText(dnsEntry.name);

		textView = (TextView) view.findViewById(R.id.dns_local_list_item_address);
		textView.setText(dnsEntry.value);

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view adds the row itself.
		View view = inflater.inflate(R.layout.list_item_dns_local, parent, false);
		return view;
	}

}
