/*
 * Widget host that returns a LauncherAppWidgetHostView from onCreateView for every hosted widget,
 * so each hosted widget gets that class's error view, focus blocking and ID-based equality.
 */
package com.ralrevik.android.wink.projectone.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

public class LauncherAppWidgetHost extends AppWidgetHost {
    public LauncherAppWidgetHost(Context context, int hostId) {
        super(context, hostId);
    }



    @Override
    protected AppWidgetHostView onCreateView(Context context, int appWidgetId, AppWidgetProviderInfo appWidget) {
        LauncherAppWidgetHostView hostView = new LauncherAppWidgetHostView(context);

        return hostView;
    }
}
