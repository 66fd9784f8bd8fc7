package com.ralrevik.android.wink.projectone.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * The placement of one hosted app widget on the desktop, as WidgetPersistence stores it: the app
 * widget id, its size and position, the rows it takes, whether it can be resized and its provider
 * class name. The host view is kept only while the widget is shown and is not persisted.
 */
public abstract class ItemInfo {

    public int appWidgetId = -1;
    /**
     * Layout size of the host view; a new widget takes the full width and its own height.
     */
    public int width = ViewGroup.LayoutParams.MATCH_PARENT;
    public int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    public int x = -1;
    public int y = -1;
    public int rowsused = 1;
    public boolean resizeable;
    public boolean resizeableHorizontal;
    /**
     * Class name of the widget's provider.
     */
    public String provider;

    protected View hostView;

    public ItemInfo() {
    }

    public View getHostView() {
        return hostView;
    }

    public void setHostView(View hostView) {
        this.hostView = hostView;
    }
}
