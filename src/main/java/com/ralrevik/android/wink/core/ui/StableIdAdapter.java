package com.ralrevik.android.wink.core.ui;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * An implementation of BaseAdapter that provides stable IDs for list items.
 * Makes addStableId convenience methods available for assigning static ids to list items
 */
public abstract class StableIdAdapter extends BaseAdapter implements ColumnReorderable {

    public static final int INVALID_ID = -1;
    private int nextStableId = 0;
    
    /**
     * Keyed by the item's equals and hashCode, so adding an equal item again replaces its id. Ids
     * only increase.
     */
    HashMap<Object, Integer> mIdMap = new HashMap<Object, Integer>();

    @Override
    public final boolean hasStableIds() {
        return true;
    }

    protected final void addStableId(Object item){
        mIdMap.put(item, nextStableId++);
    }

    protected final void addAllStableIds(List<?> items){
        for (Object item : items)
            addStableId(item);
    }

    @Override
    public final long getItemId(int position) {
        // Bounded by the number of registered ids, not getCount. Every item getItem returns must
        // be registered.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        Object item = getItem(position);

        return mIdMap.get(item);
    }

}
