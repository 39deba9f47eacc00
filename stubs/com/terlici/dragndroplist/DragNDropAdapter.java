/*
 * Stand-in for com.terlici.dragndroplist.DragNDropAdapter (see DragNDropListView): a list adapter that hears
 * drags and drops and names the id of its rows' drag handle.
 */
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {
    int getDragHandler();
}
