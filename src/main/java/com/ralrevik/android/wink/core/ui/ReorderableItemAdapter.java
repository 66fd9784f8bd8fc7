/*
 * Holds the items of a grid adapter in display order and keeps the base class's stable-id map in
 * step with them. Each change registers or drops the ids and then calls notifyDataSetChanged so
 * the grid redraws. The column count and reorderItems let the grid move items by position.
 */
package com.ralrevik.android.wink.core.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class ReorderableItemAdapter extends StableIdAdapter {

    /**
     * Position in this list is the display position that getItem and reorderItems use.
     */
    private ArrayList<Object> mItems = new ArrayList<Object>();
    protected Context mContext;
    private int mColumnCount;

    public ReorderableItemAdapter(Context context, List<?> o, int columns) {
        super();
        mContext = context;
        mColumnCount = columns;

        addItems(o);
    }

    private void addItems(List<?> o) {
        addAllStableIds(o);
        mItems.addAll(o);
    }

    public void set(List<?> o) {
         // clear already notifies, so set notifies twice: once empty, once filled.
         clear();
         addItems(o);
         notifyDataSetChanged();
    }

    public void clear() {
         mIdMap.clear();
         mItems.clear();
         notifyDataSetChanged();
    }

    public void add(Object o) {
         addStableId(o);
         mItems.add(o);
         notifyDataSetChanged();
    }

    public void add(int position, Object o) {
         addStableId(o);
         mItems.add(position, o);
         notifyDataSetChanged();
    }

    public void add(List<?> o) {
         addAllStableIds(o);
         mItems.addAll(o);
         notifyDataSetChanged();
    }

    public void remove(Object o) {
         // Removes only the first equal item and does nothing if it is absent.
         mItems.remove(o);
         mIdMap.remove(o);
         notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getColumnCount() {
        return mColumnCount;
    }

    public void setColumnCount(int columns) {
        mColumnCount = columns;
        notifyDataSetChanged();
    }

    @Override
    public void reorderItems(int originalPosition, int newPosition) {

        // Moves by removing and then inserting, so [A,B,C,D] moved from 0 to 2 gives [B,C,A,D]. A
        // destination at or past the count is ignored; an out-of-range originalPosition throws
        // from remove.
        if (newPosition < getCount()) {
            mItems.add(newPosition, mItems.remove(originalPosition));
            notifyDataSetChanged();
        }
    }

    public List<Object> getItems() {
        // This is the backing list itself, so edits made through it skip the id map and the
        // notification.
        return mItems;
    }
}
