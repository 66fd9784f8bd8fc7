/*
 * Keeps a home-screen clock widget showing the current time and date. onUpdate starts
 * ClockUpdateService. The service's onCreate registers a receiver for minute ticks, time and
 * time-zone changes and its own update action. Each such event, and each start with that action,
 * rebuilds the views and pushes them to every instance of the provider. onDisabled stops the
 * service, and its onDestroy unregisters the receiver.
 */
package com.norrefen.widget.clock;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.RemoteViews;

import app.logging.Logger;

import com.ralrevik.android.wink.projectone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ClockWidgetProvider extends AppWidgetProvider {

    /**
     * Shared by the receiver and onStartCommand, which both run on the main thread, so these
     * formats are never used at once. At 21:05 the two time formats give 21:05, or 9:05 followed
     * by the locale's PM marker.
     */
    private static final DateFormat militaryTimeFormat = new SimpleDateFormat("H:mm", Locale.getDefault());
    private static final DateFormat twelveHourFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
    private static final DateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d", Locale.getDefault());

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Logger.info("onDisabled");

        // Called when the last widget instance is removed; stopping the service ends the minute
        // updates.
        Intent service = new Intent(context, ClockUpdateService.class);
        context.stopService(service);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Logger.info("onEnabled");
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        Logger.info("onUpdate");

        // Update the time and date for the clock
        Intent service = new Intent(ClockUpdateService.CLOCK_WIDGET_UPDATE).setPackage(context.getPackageName());
        // The package is set because newer Android versions refuse to start a service from an
        // implicit intent. The first start creates the service, and onStartCommand then draws the
        // clock at once.
        context.startService(service);
    }

    public static class ClockUpdateService extends Service {
        public static final String CLOCK_WIDGET_UPDATE = "com.norrefen.widget.CLOCK_WIDGET_UPDATE";

        /**
         * ACTION_TIME_TICK reaches only receivers registered at run time, so a running service
         * must hold this receiver to get minute updates.
         */
        private final static IntentFilter timeFilter = new IntentFilter();
        static {
            timeFilter.addAction(Intent.ACTION_TIME_TICK);
            timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            timeFilter.addAction(Intent.ACTION_TIME_CHANGED);
            timeFilter.addAction(CLOCK_WIDGET_UPDATE);
        }

        private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                Logger.info("onReceive: " + intent.getAction());

                // A fresh RemoteViews with only the two labels set; updateAppWidget with the
                // provider's ComponentName applies it to all of its instances.
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.clock_widget_layout);
                Calendar c = Calendar.getInstance();
                // The default zone is read on each update and set on the formats, so a zone change
                // shows on the next redraw.
                TimeZone tz = TimeZone.getDefault();
                String time;
                if (android.text.format.DateFormat.is24HourFormat(context)) {
                    militaryTimeFormat.setTimeZone(tz);
                    time = militaryTimeFormat.format(c.getTime());
                } else {
                    twelveHourFormat.setTimeZone(tz);
                    time = twelveHourFormat.format(c.getTime());
                }

                dateFormat.setTimeZone(tz);
                String date = dateFormat.format(c.getTime());

                Logger.info("updateTime: " + time + " -> " + date);

                rv.setTextViewText(R.id.time_label, time);
                rv.setTextViewText(R.id.date_label, date);

                ComponentName thisWidget = new ComponentName(context, ClockWidgetProvider.class);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.updateAppWidget(thisWidget, rv);
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            // Binding is not supported; the service is used only through startService.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();

            // The receiver stays registered for the service's lifetime and is removed in
            // onDestroy.
            registerReceiver(timeReceiver, timeFilter);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();

            unregisterReceiver(timeReceiver);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // After a START_STICKY restart the intent can be null; onCreate has then registered
            // the receiver again, so the next tick redraws.
            if(intent != null && intent.getAction() != null) {
                Logger.info(" - " +intent.getAction());

                // Same redraw as the receiver, run at once so a new widget need not wait for the
                // next minute tick.
                if(intent.getAction().equals(CLOCK_WIDGET_UPDATE)) {
                    RemoteViews rv = new RemoteViews(getPackageName(), R.layout.clock_widget_layout);
                    Calendar c = Calendar.getInstance();
                    TimeZone tz = TimeZone.getDefault();
                    String time;
                    if (android.text.format.DateFormat.is24HourFormat(this)) {
                        militaryTimeFormat.setTimeZone(tz);
                        time = militaryTimeFormat.format(c.getTime());
                    } else {
                        twelveHourFormat.setTimeZone(tz);
                        time = twelveHourFormat.format(c.getTime());
                    }

                    dateFormat.setTimeZone(tz);
                    String date = dateFormat.format(c.getTime());

                    Logger.info("updateTime: " + time + " -> " + date);

                    rv.setTextViewText(R.id.time_label, time);
                    rv.setTextViewText(R.id.date_label, date);

                    ComponentName thisWidget = new ComponentName(this, ClockWidgetProvider.class);
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                    appWidgetManager.updateAppWidget(thisWidget, rv);
                }
            }

            // START_STICKY asks the system to recreate the service if it is killed, which keeps
            // the minute updates going.
            return START_STICKY;
        }
    }
}
