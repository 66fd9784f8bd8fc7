package com.ralrevik.android.wink.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.ralrevik.android.wink.api.GsonProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WinkPreferences.
 */
public final class WinkPreferences {

    /**
     * Every key here lives in WinkPreferencesFile except the hub id, which getHubId reads from the
     * default shared preferences.
     */
    public static boolean isOnTapEnabled(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("ontap", false);
    }

    /** Save the location key */
    public static void saveLocationKey(Context content, String locationKey) {
        SharedPreferences prefs = content.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("location_key", locationKey);
        // commit writes synchronously and blocks the calling thread until the file is written.
        // setLocked uses apply instead, which returns at once.
        editor.commit();
    }

    /** Read and return the location key */
    public static String getLocationKey(Context content) {
        SharedPreferences prefs = content.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        return prefs.getString("location_key", null);
    }

    /** Set locked state */
    public static void setLocked(Context context, boolean state) {
        SharedPreferences preferences = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("locked_key", state);
        editor.apply();
    }

    /** Determine lock state of app */
    public static boolean isLocked(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("locked_key", false);
    }

    /**
     * Reads the saved location coordinates; both are null when none are saved
     */
    public static Double[] getSavedCoordinates(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        // Coordinates are stored as the raw bits of the double, so they read back exactly. A
        // missing key gives bits 0, which is 0.0.
        Double latitude = Double.longBitsToDouble(prefs.getLong("latitude_key", 0));
        Double longitude = Double.longBitsToDouble(prefs.getLong("longitude_key", 0));
        // A saved point of exactly 0,0 is therefore reported as no saved location.
        if (latitude == 0 && longitude == 0) {
            latitude = null;
            longitude = null;
        }
        return new Double[]{latitude, longitude};
    }

    /** Saves location coordinates */
    public static void saveCoordinates(Context context, Double latitude, Double longitude) {
        SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Both arguments must be non-null; unboxing a null Double throws NullPointerException.
        editor.putLong("latitude_key", Double.doubleToLongBits(latitude));
        editor.putLong("longitude_key", Double.doubleToLongBits(longitude));
        editor.commit();
    }

    /**
     * Gets the selected hub id
     *
     * @param context   a context
     * @return          the selected hub id
     */
    public static String getHubId(Context context) {
        String id = null;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        id = prefs.getString("myHub", null);
        return id;
    }

    /** Save case if user uses Celsius */
    public static void saveUseCelsius(Context context, boolean isCelsius) {
        SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isCelsius", isCelsius);
        editor.commit();
    }


    /**
     * Save the hidden shortcuts
     * @param context Context object in which to access the shared prefs
     * @param shortcutsList shortcut list to which to save
     */
    public static void saveHiddenShortcuts(final Context context, final List<String> shortcutsList) {
        final String key = "hidden_shortcut_key";
        final Runnable callback = null;
        // The list is serialized on a background thread, so changes the caller makes to
        // shortcutsList before the task runs end up in what is saved.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            @SuppressLint("NewApi")
            protected Void doInBackground(Void... params) {
                SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    final Gson gson = GsonProvider.getDefaultGson();
                    String json = gson.toJson(shortcutsList);
                    editor.putString(key, json);
                    editor.apply();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (callback != null) {
                    callback.run();
                }
            }
        };

        // On Honeycomb and later the task runs on the serial executor explicitly,
        // so saves issued close together are applied in the order they were issued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Get the hidden shortcut list
     * @param context context object in which to access the shared prefs
     * @return hidden shortcuts
     */
    public static List<String> getHiddenShortcuts(Context context) {
        List<String> shortcuts;
        SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        if (prefs != null) {
            Gson gson = GsonProvider.getDefaultGson();
            // A missing key reads as "[]", giving an empty list.
            String json = prefs.getString("hidden_shortcut_key", "[]");
            String[] ids = gson.fromJson(json, String[].class);
            // Gson returns null for the JSON literal null or an empty string.
            ids = ids == null ? new String[]{} : ids;
            // The ids are copied into an ArrayList because Arrays.asList is fixed-size, and
            // callers may add or remove entries.
            shortcuts = new ArrayList<>(Arrays.asList(ids));
        } else {
            shortcuts = new ArrayList<>();
        }
        return shortcuts;
    }
}
