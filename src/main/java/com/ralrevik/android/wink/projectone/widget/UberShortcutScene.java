/*
 * WidgetShortcutScene whose getName returns a localized string resource, using the Context kept
 * from construction. Its ID and type come from the parent class.
 */
package com.ralrevik.android.wink.projectone.widget;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import com.ralrevik.android.wink.projectone.R;

public class UberShortcutScene extends WidgetShortcutScene {

    Context mContext;

    public UberShortcutScene(AppWidgetProviderInfo appWidgetProviderInfo, Context context) {
        super(appWidgetProviderInfo);
        mContext = context;
    }

    public String getName() {
        return mContext.getString(R.string.uber);
    }
}
