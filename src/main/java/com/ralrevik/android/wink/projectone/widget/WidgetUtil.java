/*
 * Static helpers that recognize widget providers by comparing the provider component's full class
 * name with fixed constants. They also find the shortcut provider among the installed ones through
 * AppWidgetManager: isUberWidgetInstalled calls getUberWidgetInfo, which tests each provider with
 * isWidgetShortcut. The class also holds shared action and package name constants.
 */
package com.ralrevik.android.wink.projectone.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.List;

public class WidgetUtil {

    private static final String FITBIT_WIDGET = "com.norrefen.widget.fitbit.FitbitWidgetProvider";
    /**
     * Equal to getType() + "/" + getId() of a WidgetShortcutScene built from
     * UBER_SHORTCUT_WIDGET's provider, whose short class name is ".UberShortcutWidgetProvider".
     */
    public static final String UBER_SHORTCUT_KEY = "WidgetShortcut/.UberShortcutWidgetProvider";


    public static boolean isWidgetShortcut(AppWidgetProviderInfo info) {

        if (info != null) {
            String className = info.provider.getClassName();

            // Only an exact match on the full class name counts; the package name alone is not
            // checked.
            if (className != null && UBER_SHORTCUT_WIDGET.equals(className)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isUberWidgetInstalled(Context context) {
       return getUberWidgetInfo(context) != null;
    }

    public static AppWidgetProviderInfo getUberWidgetInfo(Context context) {

        AppWidgetManager mAppWidgetManager = AppWidgetManager.getInstance(context);
        List<AppWidgetProviderInfo> installedProviders = mAppWidgetManager.getInstalledProviders();

        // Returns the first match in the order getInstalledProviders gives. With no match it
        // returns null, so isUberWidgetInstalled returns false.
        for (AppWidgetProviderInfo info : installedProviders) {
            if (isWidgetShortcut(info)) {
                return info;
            }

        }
        return null;

    }


    public static boolean isFitbitWidget(AppWidgetProviderInfo info) {

        if (info != null) {
            String className = info.provider.getClassName();

            // Exact full class name comparison, in the same way as isWidgetShortcut.
            if (className != null && FITBIT_WIDGET.equals(className)) {
                return true;
            }
        }

        return false;
    }

    public static final String ACTION_WEATHER_UPDATE = "com.norrefen.widget.weather.update";
    public static final String LOCATION_WEATHER_UPDATED = "com.norrefen.widget.weather.location";

    public static final String UBER_PACKAGE_NAME = "com.norrefen.widget.uber";
    public static final String UBER_ACTION_REQUEST = "com.norrefen.widget.uber.action_touch";

    /**
     * The class name that isWidgetShortcut matches; as a static final String constant, it is
     * already set when isWidgetShortcut reads it, even though it is declared further down.
     */
    private static final String UBER_SHORTCUT_WIDGET = "com.norrefen.widget.uber.UberShortcutWidgetProvider";


}
