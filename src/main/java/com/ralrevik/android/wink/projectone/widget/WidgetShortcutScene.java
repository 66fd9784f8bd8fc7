/*
 * Scene for a widget provider: getId is the provider component's short class name, and getType is
 * the constant "WidgetShortcut".
 */
package com.ralrevik.android.wink.projectone.widget;

import android.appwidget.AppWidgetProviderInfo;

import com.ralrevik.android.wink.api.Scene;

/**
 * Scene that stands for a widget shortcut.
 */
public class WidgetShortcutScene extends Scene {

    public final AppWidgetProviderInfo appWidgetProviderInfo;

    public String getId() {
        // getShortClassName gives a leading-dot form such as ".UberShortcutWidgetProvider" when
        // the class sits in the component's package.
        return appWidgetProviderInfo.provider.getShortClassName();
    }

    public WidgetShortcutScene(AppWidgetProviderInfo appWidgetProviderInfo) {
        this.appWidgetProviderInfo = appWidgetProviderInfo;
    }

    public String getType() {
        return "WidgetShortcut";
    }

}
