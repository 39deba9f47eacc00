/*
 * Stand-in for com.terlici.dragndroplist.DragNDropListView (a small drag-and-drop list library that no
 * registry here serves), written from the app's use of it: a ListView whose rows are dragged by their handle
 * view (the adapter's getDragHandler() id); when the finger is lifted over another row, the adapter hears
 * onItemDrop(start, end). The dragged row is only dimmed while it moves; no floating copy is drawn.
 */
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter dragAdapter;
    private int handler;
    private int startPosition = INVALID_POSITION;
    private View dragView;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        dragAdapter = adapter;
        handler = adapter.getDragHandler();
        setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                View handle = row == null ? null : row.findViewById(handler);
                if (handle != null && dragAdapter != null && isInside(handle, row, x, y)) {
                    startPosition = position;
                    dragView = row;
                    row.setAlpha(0.5f);
                    dragAdapter.onItemDrag(this, row, position, getItemIdAtPosition(position));
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPosition != INVALID_POSITION) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startPosition != INVALID_POSITION) {
                    int start = startPosition;
                    int end = pointToPosition(x, y);
                    if (end == INVALID_POSITION) {
                        end = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    View view = dragView;
                    view.setAlpha(1f);
                    startPosition = INVALID_POSITION;
                    dragView = null;
                    if (ev.getAction() == MotionEvent.ACTION_UP && end != INVALID_POSITION) {
                        dragAdapter.onItemDrop(this, view, start, end, getItemIdAtPosition(start));
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(ev);
    }

    /** Whether the list point (x, y) falls on the handle view inside the row. */
    private static boolean isInside(View handle, View row, int x, int y) {
        Rect r = new Rect();
        handle.getHitRect(r);
        for (View p = (View) handle.getParent(); p != row && p != null; p = (View) p.getParent()) {
            r.offset(p.getLeft(), p.getTop());
        }
        r.offset(row.getLeft(), row.getTop());
        return r.contains(x, y);
    }
}
