/*
 * Vertical LinearLayout that holds app widget host views and keeps a table from widget id to
 * ItemInfo next to its child views. Each host view is tagged with its widget id and a position.
 * addItemInfo and removeItemInfo update WidgetPersistence one item at a time. After a drag,
 * reIndexWidgets rewrites the whole stored list in the current child order. Duplicate providers
 * are found through the table, not through the child views.
 */
package com.ralrevik.android.wink.projectone.widget.ui;

import android.appwidget.AppWidgetHost;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import app.logging.Logger;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.widget.ItemInfo;
import com.ralrevik.android.wink.projectone.widget.WidgetPersistence;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class WidgetContainer extends LinearLayout {
    /**
     * Keyed by appWidgetId; reIndexWidgets and removeItemInfo read the id back from the
     * R.id.widget_id view tag to find the entry.
     */
    private Hashtable<Integer, ItemInfo> mWidgetHash = new Hashtable<Integer, ItemInfo>();
    /**
     * Next position tag to hand out; it goes up by one for each added view and down by one for
     * each removal.
     */
    private int mPosition = 0;

    public WidgetContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public WidgetContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public WidgetContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
    }

    /**
     * Returning FOCUS_BLOCK_DESCENDANTS keeps focus from reaching the hosted widgets.
     */
    @Override
    public int getDescendantFocusability() {
        // Keep focus from reaching the hosted widgets
        return FOCUS_BLOCK_DESCENDANTS;
    }

    public void addItemInfo(ItemInfo info) {

        // A host view that is already a child is skipped, so adding the same view twice neither
        // stores nor persists it again.
        if (indexOfChild(info.getHostView()) == -1) {
            mWidgetHash.put(info.appWidgetId, info);

            final LayoutParams lp = new LayoutParams(info.width, info.height);
            lp.setMargins(0, 0, 0, 0);

            View hostView = info.getHostView();

            hostView.setTag(R.id.widget_id, info.appWidgetId);
            // Post-increment: the first view added gets position 0, the next gets 1.
            hostView.setTag(R.id.widget_position, mPosition++);

            Logger.debug("addItemInfo id: " + info.appWidgetId + " type: " + info.provider);

            // Stored before the view is added to the layout.
            WidgetPersistence.addDesktopAppWidget(getContext(), info);
            addView(hostView, lp);
        }
    }

    public void reIndexWidgets() {
        Logger.debug("reIndexItemInfo");

        // The store is cleared and then rebuilt from child order. For example, children tagged
        // with ids 7 then 3 give the list [info 7, info 3] and position tags 0 and 1.
        WidgetPersistence.clearWidgets(getContext());

        List<ItemInfo> list = new ArrayList<ItemInfo>();

        // Re-index
        for (int i = 0; i < getChildCount(); i++) {
            int id = Integer.valueOf(getChildAt(i).getTag(R.id.widget_id).toString());
            Logger.debug(i + " -> " + id);
            list.add(mWidgetHash.get(id));
            getChildAt(i).setTag(R.id.widget_position, i);
        }
        Logger.debug("new oder: " + list.toString());

        WidgetPersistence.setWidgets(getContext(), list);
    }

    public boolean isWidgetAlreadyAdded(String provider) {
        if (provider != null) {
            for (ItemInfo itemInfo : mWidgetHash.values()) {
                if (provider.equals(itemInfo.provider)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The caller detaches the view from its parent first. This method only updates the store,
     * deletes the id on the host and drops the table entry. A null view or host does nothing.
     */
    public void removeItemInfo(View v, AppWidgetHost host) {
        if (v != null && host != null) {
            int id = Integer.valueOf(v.getTag(R.id.widget_id).toString());
            Logger.debug("removeItemInfo id: " + id);

            WidgetPersistence.removeDesktopAppWidget(getContext(), mWidgetHash.get(id));
            host.deleteAppWidgetId(id);
            mWidgetHash.remove(id);
            mPosition--;
        }
    }
}
