/*
 * Host view for a single widget. It shows a plain text view when the widget can't be rendered, and
 * it keeps focus from reaching the widget's own views. It compares equal to another instance with
 * the same stored widget ID, which LauncherAppWidgetInfo sets through setAppwidgetId.
 */
package com.ralrevik.android.wink.projectone.widget;

import android.appwidget.AppWidgetHostView;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;

public class LauncherAppWidgetHostView extends AppWidgetHostView {

    private static final String TAG = "LauncherAppWidgetHostVi";

    /**
     * Stays -1 until setAppwidgetId is called, so two views that never received an ID compare
     * equal.
     */
    private int appWidgetId = -1;

    public LauncherAppWidgetHostView(Context context) {
        super(context);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof LauncherAppWidgetHostView && ((LauncherAppWidgetHostView) o).appWidgetId == this.appWidgetId) {
            return true;
        } else {
            return false;
        }
    }

    public void setAppwidgetId(int id) {

        this.appWidgetId = id;
    }

    @Override
    protected View getErrorView() {
        // Built on demand in this view's context and filled from a string resource.
        Log.i(TAG, "Weather widget rendering error view instead of actual view");
        TextView tv = new TextView(getContext());
        tv.setText(getResources().getString(R.string.widget_error_inflating));
        return tv;
    }

    /*
    Keeps the hosted widget's views from taking focus
     */
    @Override
    public int getDescendantFocusability() {
        return ViewGroup.FOCUS_BLOCK_DESCENDANTS;
    }
}
