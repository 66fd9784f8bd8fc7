/*
 * ItemInfo for a placed widget, identified only by appWidgetId. Its equals compares IDs, and
 * WidgetPersistence's contains, remove and indexOf lookups rely on that. getHostView and
 * setHostView both copy the ID into an attached LauncherAppWidgetHostView, so the view's equality
 * follows the same ID.
 */
package com.ralrevik.android.wink.projectone.widget;

import android.view.View;

public class LauncherAppWidgetInfo extends ItemInfo {


    @Override
    public LauncherAppWidgetHostView getHostView() {

        if (hostView != null && hostView instanceof LauncherAppWidgetHostView) {
            ((LauncherAppWidgetHostView) hostView).setAppwidgetId(appWidgetId);
        }
        return (LauncherAppWidgetHostView) hostView;
    }

    @Override
    public void setHostView(View hostView) {
        this.hostView = hostView;
        if (this.hostView != null && this.hostView instanceof LauncherAppWidgetHostView) {
            ((LauncherAppWidgetHostView) this.hostView).setAppwidgetId(appWidgetId);
        }
    }

    /**
     * provider may be null; WidgetPersistence.getWidgets passes null here and sets provider
     * afterwards.
     */
    public LauncherAppWidgetInfo(int appWidgetId, String provider) {
        this.appWidgetId = appWidgetId;
        this.provider = provider;
    }

    /**
     * Just the ID, so a logged list of these prints as, for example, "[3, 7]".
     */
    public String toString() {
        return Integer.toString(appWidgetId);
    }

    public boolean equals(Object o) {
        if (o instanceof LauncherAppWidgetInfo && ((LauncherAppWidgetInfo) o).appWidgetId == this.appWidgetId) {
            return true;
        }
        return false;
    }

}
