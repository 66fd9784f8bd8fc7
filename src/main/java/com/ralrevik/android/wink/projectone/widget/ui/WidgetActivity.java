/*
 * Base activity that owns the AppWidgetManager and a LauncherAppWidgetHost, and runs the pick,
 * bind and configure flow that adds app widgets to the current WidgetFragment. onCreate reads the
 * setting-mode flag from the launching intent and creates the manager and host, so a subclass must
 * call super.onCreate before addWidgetFragment. addWidgetFragment builds a WidgetFragment with
 * that flag, puts it in R.id.widget_container and records it as the current fragment. Results from
 * the picker, the provider's configuration activity and the system bind dialog all come back to
 * onActivityResult. It either chains to configuration, calls createWidget to build a host view and
 * attach it, or releases the widget id it was given. The fragment reaches back through
 * getAppWidgetManager and getAppWidgetHost, so the manager and host are shared between the two.
 */
package com.ralrevik.android.wink.projectone.widget.ui;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import app.logging.Logger;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.widget.LauncherAppWidgetHost;
import com.ralrevik.android.wink.projectone.widget.LauncherAppWidgetInfo;
import com.ralrevik.android.wink.projectone.widget.WidgetUtil;

abstract public class WidgetActivity extends FragmentActivity {
    /**
     * Host id passed to LauncherAppWidgetHost; widget ids allocated or deleted through
     * getAppWidgetHost all go through a host created with this id.
     */
    private static final int APPWIDGET_HOST_ID = 100;

    /**
     * Request codes matched in onActivityResult; WidgetFragment.addProvider also uses
     * REQUEST_BIND_APPWIDGET when it starts the bind dialog, so the three values must stay
     * distinct.
     */
    public static int REQUEST_BIND_APPWIDGET = 120;
    public static int REQUEST_PICK_APPWIDGET = 121;
    public static int REQUEST_CREATE_APPWIDGET = 122;

    /**
     * Intent extra key for the setting-mode flag; WidgetFragment.newInstance reuses it as its
     * argument key.
     */
    public static final String SETTING_MODE = "com.norrefen.relay.SETTING_MODE";

    /**
     * Set by addWidgetFragment or setCurrentWidgetHostFragment; while it is null, createWidget
     * deletes the new widget id and shows the already-added toast instead of attaching anything.
     */
    WidgetFragment currentWidgetHostFragment = null;
    AppWidgetManager appWidgetManager = null;
    LauncherAppWidgetHost appWidgetHost = null;

    protected boolean mSettingMode;

    public AppWidgetManager getAppWidgetManager() {
        return appWidgetManager;
    }

    public AppWidgetHost getAppWidgetHost() {
        return appWidgetHost;
    }

    public WidgetFragment getCurrentWidgetFragment() {
        if (currentWidgetHostFragment != null) {
            return currentWidgetHostFragment;
        } else {
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Defaults to false, so a launch without the extra shows the widgets without drag, reorder
        // or remove.
        mSettingMode = intent.getBooleanExtra(SETTING_MODE, false);
        Logger.debug("settingMode=" + mSettingMode);

        appWidgetManager = AppWidgetManager.getInstance(this);
        // The host is only created here; startListening is called after each attach in
        // createWidget and in WidgetFragment.addWidget.
        appWidgetHost = new LauncherAppWidgetHost(this, APPWIDGET_HOST_ID);
    }

    /**
     * Results without data are ignored altogether. -1 marks an id missing from the result; the
     * flow then branches first on resultCode and then on requestCode.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (data != null) {
            int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            Logger.verbose("onActivityResult requestCode: " + requestCode + " resultCode " + resultCode + " appWidgetId " + appWidgetId);

            if (resultCode == FragmentActivity.RESULT_OK) {
                Logger.verbose("RESULT_OK");
                // Picker path: a provider class already shown by the fragment gets its newly
                // picked id deleted and a toast. Otherwise a provider with a configuration
                // activity is started with ACTION_APPWIDGET_CONFIGURE and the same id, and its
                // result returns as REQUEST_CREATE_APPWIDGET. A provider without one is created at
                // once.
                if (requestCode == REQUEST_PICK_APPWIDGET) {
                    Logger.verbose("REQUEST_PICK_APPWIDGET");
                    if (data != null) {
                        int pickedWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

                        AppWidgetProviderInfo appWidgetInfo = getAppWidgetManager().getAppWidgetInfo(pickedWidgetId);
                        Logger.debug("configureWidget id: " + pickedWidgetId + " " + appWidgetInfo.provider.getClassName());

                        WidgetFragment widgetFrgment = getCurrentWidgetFragment();
                        if (widgetFrgment != null && widgetFrgment.isWidgetPresent(appWidgetInfo.provider.getClassName())) {
                            Logger.debug("Widget already added");

                            // Releases the id the picker allocated, because no view will be built
                            // for it.
                            getAppWidgetHost().deleteAppWidgetId(pickedWidgetId);
                            Toast.makeText(this, getString(R.string.widget_already_added), Toast.LENGTH_SHORT).show();
                        } else {
                            if (appWidgetInfo.configure != null) {
                                Logger.verbose("configureWidget launch configuration activity");
                                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
                                intent.setComponent(appWidgetInfo.configure);
                                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pickedWidgetId);

                                startActivityForResult(intent, REQUEST_CREATE_APPWIDGET);
                            } else {
                                Logger.verbose("configureWidget nothing to do");
                                createWidget(data);
                            }
                        }
                    }
                } else if (requestCode == REQUEST_CREATE_APPWIDGET) {
                    Logger.verbose("REQUEST_CREATE_APPWIDGET");
                    createWidget(data);
                } else if (requestCode == REQUEST_BIND_APPWIDGET) {
                    Logger.verbose("REQUEST_BIND_APPWIDGET");
                    createWidget(data);
                }
            } else if (resultCode == FragmentActivity.RESULT_CANCELED) {
                Logger.verbose("RESULT_CANCELED");
                // A cancel of any request releases the id reported in the result, if there is one.
                if (appWidgetId != -1) {
                    getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                }
            } else {
                Logger.verbose("onActivityResult something else " + requestCode);
            }
        }
    }

    /**
     * Creates a widget item from the result intent and attaches it to the current fragment.
     *
     * @param data intent carrying the app widget id
     */
    public void createWidget(Intent data) {
        if (data == null) {
            // Something is wrong. We have no data. Abort.
            Logger.debug("Widget createWidget no data, abort");
            return;
        }

        int appWidgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);

        AppWidgetProviderInfo appWidgetInfo = getAppWidgetManager().getAppWidgetInfo(appWidgetId);
        Logger.debug("createWidget: " + appWidgetId + " " + appWidgetInfo.provider.getClassName());

        // Shortcut providers, as decided by WidgetUtil.isWidgetShortcut, are neither attached nor
        // deleted here.
        if (WidgetUtil.isWidgetShortcut(appWidgetInfo)) {
            // Shortcuts are not added as widgets
            Logger.debug("Don't add Uber shortcut ");
        } else {
            LauncherAppWidgetInfo launcherInfo = new LauncherAppWidgetInfo(appWidgetId, appWidgetInfo.provider.getClassName());
            launcherInfo.setHostView(getAppWidgetHost().createView(this, appWidgetId, appWidgetInfo));
            launcherInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);
            // The duplicate check runs again because bind and configure results reach this method
            // without the pick-time check. A null current fragment also lands in the else branch,
            // which deletes the id.
            if (getCurrentWidgetFragment() != null && !getCurrentWidgetFragment().isWidgetPresent(appWidgetInfo.provider.getClassName())) {
                getCurrentWidgetFragment().attachWidget(launcherInfo);
                // Starts host updates once at least one view is attached; it runs after every
                // successful attach.
                getAppWidgetHost().startListening();
            } else {
                Logger.debug("Widget already added. deleting " + appWidgetId);
                getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                Toast.makeText(this, getString(R.string.widget_already_added), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void setCurrentWidgetHostFragment(WidgetFragment currentWidgetHostFragment) {
        this.currentWidgetHostFragment = currentWidgetHostFragment;
    }

    /**
     * commitAllowingStateLoss lets the replace go through even after state was saved. The fragment
     * is recorded as current right away, but its container exists only after onViewCreated; until
     * then attachWidget just logs.
     */
    protected final void addWidgetFragment() {
        WidgetFragment fragment = WidgetFragment.newInstance(mSettingMode);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.widget_container, fragment);
        transaction.commitAllowingStateLoss();

        setCurrentWidgetHostFragment(fragment);
    }
}
