// Stand-in for com.koushikdutta.widgets.BetterListFragment (the sectioned settings-list fragment of
// the "Widgets" library); written from this app's calls only.
package com.koushikdutta.widgets;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment holding a ListView of items (ListItem) grouped under section headers, in the order they
 * were added. A row click toggles a visible checkbox, then hands the click to the item.
 */
public class BetterListFragment extends Fragment {

    private final Map<String, List<ListItem>> sections = new LinkedHashMap<String, List<ListItem>>();
    private final List<Object> rows = new ArrayList<Object>();

    final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return rows.get(position) instanceof ListItem ? 1 : 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Object row = rows.get(position);
            return row instanceof ListItem && ((ListItem) row).enabled;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object row = rows.get(position);
            if (row instanceof ListItem) {
                return ((ListItem) row).getView(convertView, parent);
            }
            TextView header = convertView instanceof TextView ? (TextView) convertView : new TextView(parent.getContext());
            int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
            header.setPadding(pad, pad, pad, pad / 2);
            header.setTypeface(Typeface.DEFAULT_BOLD);
            header.setText((String) row);
            return header;
        }
    };

    /** Layout holding the list (a ListView with id android.R.id.list); 0 makes a bare ListView. */
    protected int getListFragmentResource() {
        return 0;
    }

    /** Called once the list and its adapter exist; subclasses add their items here. */
    protected void onCreate(Bundle savedInstanceState, View view) {
    }

    /** Appends the item to the named section, which is created (with its header) on first use. */
    public ListItem addItem(String sectionName, ListItem item) {
        List<ListItem> items = sections.get(sectionName);
        if (items == null) {
            items = new ArrayList<ListItem>();
            sections.put(sectionName, items);
        }
        items.add(item);
        rows.clear();
        for (Map.Entry<String, List<ListItem>> section : sections.entrySet()) {
            rows.add(section.getKey());
            rows.addAll(section.getValue());
        }
        adapter.notifyDataSetChanged();
        return item;
    }

    /** The first item whose title is the given string resource, or null. */
    public ListItem findItem(int titleRes) {
        String title = getString(titleRes);
        for (List<ListItem> items : sections.values()) {
            for (ListItem item : items) {
                if (title.equals(item.title)) {
                    return item;
                }
            }
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        ListView list;
        if (getListFragmentResource() != 0) {
            view = inflater.inflate(getListFragmentResource(), container, false);
            list = (ListView) view.findViewById(android.R.id.list);
        } else {
            view = list = new ListView(inflater.getContext());
        }
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                ListItem item = (ListItem) rows.get(position);
                if (item.checkboxVisible) {
                    item.setChecked(!item.checked);
                }
                item.onClick(row);
            }
        });
        onCreate(savedInstanceState, view);
        return view;
    }
}
