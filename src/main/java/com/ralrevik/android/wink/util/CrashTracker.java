/*
 * Clears the persisted crash count in the private "crash" preferences, stamps the reset time, and
 * clears the in-memory crashed flag.
 */
package com.ralrevik.android.wink.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public final class CrashTracker {

    public static boolean crashed = false;

    public static void resetCrashCount(final Context context) {

        final SharedPreferences prefs = context.getSharedPreferences("crash", Context.MODE_PRIVATE);
        final SharedPreferences.Editor latestCrashEditor = prefs.edit();
        final Date date = new Date(System.currentTimeMillis());
        latestCrashEditor.putLong("timestamp", date.getTime());
        latestCrashEditor.putInt("crash_count", 0);
        // apply writes to disk in the background, so the stored values may land after this method
        // returns.
        latestCrashEditor.apply();

        crashed = false;
    }
}
