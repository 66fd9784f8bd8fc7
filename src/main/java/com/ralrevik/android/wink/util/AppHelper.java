/*
 * Static helpers whose only shared state is one lazily built Picasso instance. They cover density
 * conversion, view tinting and text-selection blocking, input checks and Wi-Fi scan deduplication.
 * They also send broadcasts that make the indoor and weather widgets refresh, and set system
 * volume and time zone. launchUpgradeApp reads the two upgrade files through readStringFromFile
 * and hands their contents to the software update screen. File helpers report failure through a
 * return value and a log line rather than an exception.
 */
package com.ralrevik.android.wink.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.android.wink.api.PicassoHeaderDownloader;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.projectone.settings.SoftwareUpdateFragment;
import com.ralrevik.android.wink.projectone.widget.WidgetUtil;
import com.ralrevik.android.wink.projectone.widget.ui.WidgetFragment;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers shared by the app's views, settings and services.
 */
public final class AppHelper {

    private static final String TAG = "AppHelper";

    /** Files the hub agent writes before launchUpgradeApp runs (HubAgentDispatcher.onUpdateFirmware). */
    private static final String UPGRADE_URL_FILE = "/data/upgradeUrl";
    private static final String UPGRADE_MD5_FILE = "/data/upgradeMd5";

    private static final String INDOOR_WIDGET_PACKAGE = "com.norrefen.widget.indoor";

    private static Picasso picasso;

    /**
     * Multiplies by the display density and rounds to the nearest pixel, e.g. 10 dp at density 1.5
     * gives 15 px and 3 dp gives round(4.5) = 5.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * No long-press selection and no copy/paste action mode on this text.
     */
    public static void disableTextSelection(TextView textView) {
        textView.setLongClickable(false);
        textView.setTextIsSelectable(false);
        // Returning false from onCreateActionMode stops the selection action mode from starting,
        // so no copy or paste menu appears.
        textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        });
    }

    public static void setBackgroundCompat(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * One Picasso for the app; its downloader adds the API auth headers to every image request.
     */
    public static synchronized Picasso getPicasso(Context context) {
        // Built on the first call and reused afterwards; synchronized so two threads cannot each
        // build one. The builder gets the application context rather than the caller's.
        if (picasso == null) {
            picasso = new Picasso.Builder(context.getApplicationContext())
                    .downloader(new PicassoHeaderDownloader(context))
                    .build();
        }
        return picasso;
    }

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * The music stream carries the intercom and the volume preview; a muted stream is raised to
     * half its range so the panel is audible.
     */
    public static void initVolume(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only a stream at 0 is changed, e.g. with a maximum of 15 it becomes 15 / 2 = 7 by
        // integer division; flag 0 shows no volume UI.
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
        }
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The password is only checked for being non-empty.
     */
    public static boolean isValidEmailAndNotEmpty(String email, String password) {
        return isValidEmail(email) && !TextUtils.isEmpty(password);
    }

    /**
     * Opens SoftwareUpdateFragment in auto mode with the url and checksum written to /data, so it
     * downloads, unzips and reboots into recovery.
     */
    public static void launchUpgradeApp(Context context) {
        Bundle args = new Bundle();
        // A missing or unreadable file yields null, and that null goes into the arguments as is.
        args.putString(SoftwareUpdateFragment.DOWNLOAD_URL, readStringFromFile(UPGRADE_URL_FILE));
        args.putString(SoftwareUpdateFragment.DOWNLOAD_CHECKSUM, readStringFromFile(UPGRADE_MD5_FILE));
        args.putBoolean(SoftwareUpdateFragment.AUTO_MODE, true);
        P1FragmentWrapperActivity.clearLaunched();
        P1FragmentWrapperActivity.launch(context, SoftwareUpdateFragment.class, args);
    }

    /**
     * Keeps one result per SSID, the one with the strongest signal, in first-seen order.
     */
    public static List<ScanResult> removeDuplicateSsids(List<ScanResult> scanResults) {
        // Null in gives null out; an empty list gives an empty list.
        if (scanResults == null) {
            return null;
        }
        // LinkedHashMap keeps each SSID at its first position even when a later, stronger result
        // replaces it, e.g. [A -70, B -60, A -50] gives [A -50, B -60].
        Map<String, ScanResult> bySsid = new LinkedHashMap<>();
        for (ScanResult result : scanResults) {
            ScanResult kept = bySsid.get(result.SSID);
            if (kept == null || result.level > kept.level) {
                bySsid.put(result.SSID, result);
            }
        }
        return new ArrayList<>(bySsid.values());
    }

    public static void sendIndoorWidgetUpdate(Context context) {
        ComponentName provider = new ComponentName(INDOOR_WIDGET_PACKAGE, WidgetFragment.INDOOR_WIDGET);
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.setComponent(provider);
        // Carries every id currently bound to that provider so each instance refreshes; the set
        // component limits the broadcast to that receiver.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(provider));
        context.sendBroadcast(intent);
    }

    public static void sendWeatherWidgetUpdate(Context context, boolean locationUpdated) {
        Intent intent = new Intent(WidgetUtil.ACTION_WEATHER_UPDATE);
        intent.putExtra(WidgetUtil.LOCATION_WEATHER_UPDATED, locationUpdated);
        context.sendBroadcast(intent);
    }

    /**
     * A null or unchanged zone is left alone.
     */
    public static void setSystemTimeZone(Context context, String timezone) {
        // The check compares ID strings, so an equivalent zone under another ID still triggers a
        // change.
        if (timezone != null && !timezone.equals(TimeZone.getDefault().getID())) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.setTimeZone(timezone);
        }
    }

    public static void tintDrawable(Drawable drawable, int color) {
        // SRC_IN keeps the drawable's alpha and replaces its colors, so the shape stays and only
        // the color changes.
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintImageView(ImageView imageView, int color) {
        imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Copies the signed-in user's temperature unit into the local Celsius preference.
     */
    public static void updatePreferenceUnit(Context context) {
        // Any value other than exactly "c", including null, saves Fahrenheit.
        WinkPreferences.saveUseCelsius(context, "c".equals(User.getUnitConfiguration().getTemperature()));
    }

    public static boolean writeStringToFile(String path, String content) {
        try {
            // The inner finally closes the writer even when write throws; an IOException from
            // opening, writing or closing returns false.
            FileWriter writer = new FileWriter(path);
            try {
                writer.write(content);
            } finally {
                writer.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeStringToFile " + path + ": " + e.getMessage());
            return false;
        }
    }

    private static String readStringFromFile(String path) {
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            try {
                // Only the first line is returned, without its terminator; an empty file gives
                // null.
                return reader.readLine();
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "readStringFromFile " + path + ": " + e.getMessage());
            return null;
        }
    }
}
