/*
 * Listens for a widget-removal broadcast, and when its package_name extra equals one fixed package
 * it adds a fixed entry to the hidden-shortcut list held in WinkPreferences. The entry is appended
 * and saved only if the list does not already contain it.
 */
package com.ralrevik.android.wink.projectone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrevik.android.wink.util.WinkPreferences;

import java.util.List;

public class WidgetRemovalReceiver extends BroadcastReceiver {

    private static final String TAG = "WidgetRemovalReceiver";

    private static final String KEY_SHORTCUT_PACKAGE_NAME = "package_name";

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(KEY_SHORTCUT_PACKAGE_NAME);
        Log.i(TAG, "Received com.norrefen.widget.intent.remove from " + packageName);

        if ("com.norrefen.widget.uber".equals(packageName)) {
            boolean foundIt = false;
            List<String> hiddenUberShortcuts = WinkPreferences.getHiddenShortcuts(context);
            // The loop keeps scanning after a match; the flag only decides whether to append, so
            // this receiver never adds the entry twice.
            for (String hiddenServiceName : hiddenUberShortcuts) {
                if ("WidgetShortcut/.UberShortcutWidgetProvider".equals(hiddenServiceName)) {
                    Log.i(TAG, "Found uber as hidden already");
                    foundIt = true;
                }
            }
            if (!foundIt) {
                // Modifies the list returned by getHiddenShortcuts in place before saving it, so
                // that list must accept add.
                hiddenUberShortcuts.add("WidgetShortcut/.UberShortcutWidgetProvider");
                WinkPreferences.saveHiddenShortcuts(context,hiddenUberShortcuts);
                Log.i(TAG, "Hide uber " + hiddenUberShortcuts);
            }
        }
    }
}
