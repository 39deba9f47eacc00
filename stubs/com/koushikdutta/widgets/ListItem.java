// Stand-in for com.koushikdutta.widgets.ListItem (one row of the Widgets library's settings list);
// written from this app's calls only.
package com.koushikdutta.widgets;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One row: title, summary, an optional checkbox, an enabled flag and a free value slot. The
 * setters redraw the host's list. Subclasses override onClick(View) to handle clicks.
 */
public class ListItem {

    final BetterListFragment host;
    final String title;
    String summary;
    boolean checkboxVisible;
    boolean checked;
    boolean enabled = true;
    private Object value;

    public ListItem(BetterListFragment host, String title, String summary) {
        this.host = host;
        this.title = title;
        this.summary = summary;
    }

    /** Click on the row; a checkbox row has already been toggled. */
    public void onClick(View view) {
    }

    /** Sets the summary text. */
    public void setSummary(String summary) {
        this.summary = summary;
        changed();
    }

    /** Sets the summary from a string resource. */
    public void setSummary(int summaryRes) {
        setSummary(host.getString(summaryRes));
    }

    /** Stores a value with the row; null means unset. */
    public void setValue(Object value) {
        this.value = value;
    }

    /** The value stored with setValue, or null. */
    public Object getValue() {
        return value;
    }

    /** Shows or hides the checkbox. */
    public void setCheckboxVisible(boolean visible) {
        checkboxVisible = visible;
        changed();
    }

    /** Sets the checkbox state. */
    public void setChecked(boolean checked) {
        this.checked = checked;
        changed();
    }

    /** Enables or disables the row; a disabled row ignores clicks. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed();
    }

    /** The checkbox state. */
    public boolean isChecked() {
        return checked;
    }

    private void changed() {
        host.adapter.notifyDataSetChanged();
    }

    View getView(View convertView, ViewGroup parent) {
        LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
        if (row == null) {
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            row = new LinearLayout(parent.getContext());
            row.setPadding(pad, pad / 2, pad, pad / 2);
            LinearLayout texts = new LinearLayout(parent.getContext());
            texts.setOrientation(LinearLayout.VERTICAL);
            TextView titleView = new TextView(parent.getContext());
            titleView.setTextSize(18);
            texts.addView(titleView);
            texts.addView(new TextView(parent.getContext()));
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            CheckBox box = new CheckBox(parent.getContext());
            box.setClickable(false);
            box.setFocusable(false);
            row.addView(box);
        }
        ViewGroup texts = (ViewGroup) row.getChildAt(0);
        ((TextView) texts.getChildAt(0)).setText(title);
        ((TextView) texts.getChildAt(1)).setText(summary);
        CheckBox box = (CheckBox) row.getChildAt(1);
        box.setVisibility(checkboxVisible ? View.VISIBLE : View.GONE);
        box.setChecked(checked);
        row.setEnabled(enabled);
        for (int i = 0; i < 2; i++) {
            texts.getChildAt(i).setEnabled(enabled);
        }
        box.setEnabled(enabled);
        return row;
    }
}
