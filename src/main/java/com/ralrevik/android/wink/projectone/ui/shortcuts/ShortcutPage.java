/*
 * Holds the ordered list of scenes shown on one grid page, with index-based swap, remove and
 * delete for rearranging.
 */
package com.ralrevik.android.wink.projectone.ui.shortcuts;

import com.ralrevik.android.wink.api.Scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShortcutPage {
    private List<Scene> items = new ArrayList<Scene>();

    public ShortcutPage() {
    }

    public List<Scene> getItems() {
        return items;
    }

    public void setItems(final List<Scene> itemList) {
        // The given list is kept by reference, so later changes made by either side are seen by
        // both.
        items = itemList;
    }

    public void addItem(final Scene scene) {
        items.add(scene);
    }

    public void swapItems(int itemIndex1, int itemIndex2) {
        // With zero or one item nothing is swapped; otherwise out-of-range indexes throw from
        // Collections.swap.
        if (items.size() > 1) {
            Collections.swap(items, itemIndex1, itemIndex2);
        }
    }

    public Scene removeItem(int itemIndex) {
        Scene previousItem = items.get(itemIndex);
        // A null entry at the index is left in place and null is returned, whereas deleteItem
        // removes whatever is there.
        if (previousItem != null) {
            items.remove(itemIndex);
            return previousItem;
        }
        return null;
    }

    public void deleteItem(int itemIndex) {
        items.remove(itemIndex);
    }
}
