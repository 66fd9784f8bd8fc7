/*
 * onCreate sets up crash reporting and the Timber tree. It then runs initialize() at once if the
 * dev.bootcomplete system property reads "1"; otherwise the boot receiver calls initialize() when
 * its broadcast arrives. initialize() runs its body once per instance: it counts quick restarts in
 * the "crash" preferences and can reboot the device, then sets up the API environment, Realm,
 * credentials, the shared service manager and receiver, the event bus and analytics. Finally it
 * registers the receiver and launches ProjectOneMainActivity. Static helpers expose the receiver
 * and service manager and keep the first-run and onboarding flags.
 */
package com.ralrevik.android.wink.projectone;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.multidex.MultiDex;

import timber.log.Timber;

import com.crashlytics.android.Crashlytics;
import com.cyteria.edisonservice.EdisonServiceManager;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.AppCredentials;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.database.APIContentProvider;
import com.ralrevik.android.wink.projectone.edison.EdisonReceiver;
import com.ralrevik.android.wink.util.CrashTracker;
import com.ralrevik.android.wink.util.SystemPropertyReader;
import com.norrefen.common.Analytics;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusBuilder;

import io.fabric.sdk.android.Fabric;
import io.realm.Realm;
import io.realm.RealmConfiguration;

import java.util.Date;

public class ProjectOneApplication extends Application {

    private static final String PRODUCTION_CLIENT_SECRET = "YOUR_PRODUCTION_CLIENT_SECRET";
    private static final String STAGING_CLIENT_SECRET = "YOUR_STAGING_CLIENT_SECRET";



    private static final String PRODUCTION_CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String STAGING_CLIENT_ID = "YOUR_CLIENT_ID";



    public static final String RELAY_CLIENT_ID = "YOUR_CLIENT_ID";

    /**
     * Static so only one instance per process is created in initialize() and reached through the
     * static getters; null until then.
     */
    private static EdisonServiceManager sEdisonService;
    private static EdisonReceiver sEdisonReceiver;

    public static String CORE_APP_PACKAGE = "com.norrefen.core.app";
    public static String CORE_APP_ACTIVITY = "com.ralrevik.android.wink.core.devices.ControlScreenActivity";

    public static final String PREF_FILE_NAME = "WinkPreferencesFile";

    private static final String ONBOARDED = "onboarding_configured";
    private static final String FIRST_RUN = "first_run";

    /**
     * Process-wide flag held only in memory, so it reads false again after a process restart.
     */
    private static boolean mWidgetCleaned = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load; the content provider receives the base context because this runs before onCreate.
        MultiDex.install(this);
        APIContentProvider.init(base);
    }

    /**
     * Makes initialize() run its body only once; onCreate and the boot receiver's onReceive both
     * call it on the main thread.
     */
    private boolean mInitialized = false;

    public static boolean isWidgetCleaned() {
        return mWidgetCleaned;
    }

    public static void setWidgetCleaned(boolean widgetCleaned) {
        mWidgetCleaned = widgetCleaned;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        Timber.plant(new WinkTree());
        Timber.v("start application");

        final com.squareup.leakcanary.RefWatcher refWatcher = com.squareup.leakcanary.RefWatcher.DISABLED;

        // Comparing from the literal side also copes with a null property value.
        if ("1".equals(SystemPropertyReader.readSystemProperty("dev.bootcomplete"))){
            Timber.v("boot completed so initialize right away");
            initialize();
        }
        else {
            Timber.v("still booting... waiting for BOOT_COMPLETED");
        }
    }

    public void initialize(){
        Timber.v("initialize");
        if (!mInitialized) {

            mInitialized = true;

            Context context = getApplicationContext();
            SharedPreferences crashManager = context.getSharedPreferences("crash", MODE_PRIVATE);
            SharedPreferences.Editor crashPrefsEditor = crashManager.edit();
            long timestamp = new Date(System.currentTimeMillis()).getTime();
            long lastTimestamp = crashManager.getLong("timestamp", 0);
            int crashCount = crashManager.getInt("crash_count", 0);
            boolean crashReboot = crashManager.getBoolean("crash_reboot", false);

            // With no stored timestamp, no earlier start is on record and the count is reset.
            // Otherwise starts under 30 s apart count as a quick restart: with crash_count 6 and
            // crash_reboot false, the crashed flag is set and the device is rebooted. If
            // crash_reboot is already true, the device is not rebooted again and the count just
            // grows to 7.
            if (lastTimestamp > 0) {
                // Math.abs stops a clock that was set backwards from producing a negative gap.
                long diff = Math.abs(timestamp - lastTimestamp);
                Timber.d("Crash count=" + crashCount + " rebooted=" + crashReboot + " delta=" + diff);
                if (diff < 30000) {
                    if (crashCount > 5) {
                        Timber.d("is Crashing");
                        CrashTracker.crashed=true;
                        if (!crashReboot) {
                            PowerManager powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                            if (powerManager != null) {
                                Timber.d("Reboot relay");
                                crashCount = 0;
                                crashPrefsEditor.putBoolean("crash_reboot", true);
                                crashPrefsEditor.putInt("crash_count", 0);
                                // commit instead of apply so the flags are written before the
                                // reboot call.
                                crashPrefsEditor.commit();
                                powerManager.reboot(null);
                            }
                        }
                    }
                    crashPrefsEditor.putLong("timestamp", timestamp);
                    crashPrefsEditor.putInt("crash_count", crashCount + 1);
                    crashPrefsEditor.apply();
                } else {
                    // 72 hours in milliseconds (259,200,000); only after a quiet gap this long is
                    // a crash loop allowed to trigger another reboot.
                    if (diff>1000*60*60*72) {
                        Timber.d("reset reboot");
                        crashPrefsEditor.putBoolean("crash_reboot", false);
                        crashPrefsEditor.apply();
                    }
                    CrashTracker.resetCrashCount(context);
                }
            } else {
                CrashTracker.resetCrashCount(context);
            }


            // Runs a fixed shell command and waits for it to exit; any failure is only logged as a
            // warning, so setup carries on.
            try {
                String command = "/system/bin/service call activity 42 s16 com.android.systemui";
                Runtime.getRuntime().exec(command).waitFor();
            } catch (Exception e) {
                Timber.w("hideStatusBar:" + e.getMessage());
            }


            ApiEnvironment.init(getApplicationContext());

            ApiEnvironment.enableDebug();

            Realm.init(this);
            RealmConfiguration.Builder configuration = new RealmConfiguration.Builder();
            // On a schema change the local Realm file is deleted and recreated instead of
            // migrated, so stored data is lost.
            configuration.deleteRealmIfMigrationNeeded();
            Realm.setDefaultConfiguration(configuration.build());

            User.persistOAuthToken();

            // The secret follows ApiEnvironment.isStagingBuild(), which is read after
            // ApiEnvironment.init above.
            new AppCredentials(RELAY_CLIENT_ID, ApiEnvironment.isStagingBuild() ? STAGING_CLIENT_SECRET : PRODUCTION_CLIENT_SECRET);

            if (sEdisonService == null) {
                sEdisonService = new EdisonServiceManager(getApplicationContext());
            }

            if (sEdisonReceiver == null) {
                sEdisonReceiver = new EdisonReceiver(getApplicationContext());
            }

            // installDefaultEventBus makes this configuration the one EventBus.getDefault()
            // returns, so it has to run before any code fetches the default bus; subscriber
            // exceptions are not logged.
            EventBusBuilder eventBus = EventBus.builder();
            eventBus.logSubscriberExceptions(false);
            eventBus.installDefaultEventBus();

            Analytics.tracker = MixpanelAPI.getInstance(this, Analytics.getToken(getApplicationContext()));

            IntentFilter filter = new IntentFilter("com.cyteria.edisonservice.DATA_CHANGE_NOTIFY");
            // Registered on the application so the receiver gets DATA_CHANGE_NOTIFY broadcasts for
            // the life of the process; sEdisonReceiver is non-null here because of the step above.
            registerReceiver(sEdisonReceiver, filter);


            Intent intent = new Intent(getApplicationContext(), ProjectOneMainActivity.class);
            // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);


            // If the process lasts 30 s, the same span as the quick-restart window above, the
            // crash count is reset so later starts are not treated as a loop.
            final Handler handler = new Handler(getApplicationContext().getMainLooper());
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Timber.d("Relay is stable !");
                    CrashTracker.resetCrashCount(getApplicationContext());
                }
            };
            handler.postDelayed(runnable, 30000);


        }
    }


    private ServiceConnection mserviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Timber.v("Service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Timber.v("Service disconnected");
        }
    };


    public static EdisonServiceManager getEdisonService(){
        return sEdisonService;
    }

    public static EdisonReceiver getEdisonReceiver(){
        return sEdisonReceiver;
    }

    /**
     * This and enableProximity do nothing until initialize() has created the receiver.
     */
    public static void setEdisonListener(EdisonReceiver.EventListener listener) {
        if (sEdisonReceiver != null) {
            sEdisonReceiver.setEventListener(listener);
        }
    }

    public static void enableProximity(boolean flag) {
        if (sEdisonReceiver != null) {
            sEdisonReceiver.enableProximity(flag);
        }
    }

    /**
     * The first-run and onboarding flags each live in their own preferences file named like their
     * key; first run defaults to true and onboarding to false until written.
     */
    public static void setFirstRun(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences(FIRST_RUN, Context.MODE_PRIVATE);
        preferences.edit()
                .putBoolean(FIRST_RUN, flag)
                .apply();
    }

    public static boolean isFirstRun(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(FIRST_RUN, Context.MODE_PRIVATE);
        return preferences.getBoolean(FIRST_RUN, true);
    }

    public static void setOnboardingConfigured(Context context, boolean flag) {
        SharedPreferences preferences = context.getSharedPreferences(ONBOARDED, Context.MODE_PRIVATE);
        preferences.edit()
                .putBoolean(ONBOARDED, flag)
                .apply();
    }

    public static boolean getOnboardingConfigured(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(ONBOARDED, Context.MODE_PRIVATE);
        return preferences.getBoolean(ONBOARDED, false);
    }

    /**
     * Prefixes the default class-name tag with "WINK" and appends the calling line number, giving
     * tags of the form "WINK:LockScreenActivity:<line>".
     */
    private class WinkTree extends Timber.DebugTree {

        @Override
        protected final String createStackElementTag(StackTraceElement element) {
            return "WINK" + ":" + super.createStackElementTag(element) + ":" + element.getLineNumber();
        }
    }
}
