/*
 * Full-screen widget page that closes on a tap or, in setting mode, offers a button to pick an app
 * widget and a close button. While resumed it listens on the EventBus for element updates and for
 * the "com.norrefen.ACTION_CLOSE" broadcast. A change to the user element refreshes unit
 * preferences and the indoor and weather widgets, and the close broadcast finishes the activity.
 */
package com.ralrevik.android.wink.projectone;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.ralrevik.android.wink.api.cache.ElementHolder;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.widget.ui.WidgetActivity;
import com.ralrevik.android.wink.util.AppHelper;

import de.greenrobot.event.EventBus;

import app.logging.Logger;

public class SleepActivity extends WidgetActivity implements View.OnClickListener {

    /**
     * One instance is registered in onResume and unregistered in onPause, so both calls act on the
     * same object.
     */
    private ActivityCloseReceiver mCloseReceiver = new ActivityCloseReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sleep_layout);
        ColorableImageView setting = (ColorableImageView) findViewById(R.id.settings);
        // The settings and close buttons appear only in setting mode.
        setting.setVisibility(mSettingMode?View.VISIBLE:View.GONE);
        ColorableImageView close = (ColorableImageView) findViewById(R.id.close);
        close.setVisibility(mSettingMode?View.VISIBLE:View.GONE);
        if (mSettingMode) {
            setting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.debug("setting clicked");
                    // Allocate a new widget id
                    int appWidgetId = getAppWidgetHost().allocateAppWidgetId();
                    // The pick request carries the newly allocated id and reports back under
                    // REQUEST_PICK_APPWIDGET.
                    Intent res = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
                    res.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    startActivityForResult(res, REQUEST_PICK_APPWIDGET);
                }
            });
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            // Outside setting mode a tap anywhere on the container reaches onClick, which closes
            // the activity.
            View container = findViewById(R.id.container);
            container.setOnClickListener(this);
        }
        addWidgetFragment();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("onResume");
        // Registering here and removing in onPause keeps the bus and receiver active only in the
        // foreground; unregistering a receiver that is not registered throws, so the pair must
        // stay balanced.
        EventBus.getDefault().register(this);
        registerReceiver(mCloseReceiver, new IntentFilter("com.norrefen.ACTION_CLOSE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fades the screen out as it leaves.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        Logger.debug("onPause");
        EventBus.getDefault().unregister(this);
        unregisterReceiver(mCloseReceiver);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    /**
     * By greenrobot EventBus's naming rule this runs on the main thread; elements other than
     * "user" are ignored.
     */
    public void onEventMainThread(ElementHolder event){

        // Refresh the widgets when the user changes
        if ("user".equals(event.element.getType())) {
            Logger.debug("User update");
            // Units are updated first so the widget refreshes below use the new units.
            AppHelper.updatePreferenceUnit(this);

            // Update the indoor and weather widgets
            AppHelper.sendIndoorWidgetUpdate(this);
            AppHelper.sendWeatherWidgetUpdate(this,false);
        }

    }

    class ActivityCloseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("ACTION_CLOSE");
            // The action is checked again, though the filter already admits only this one.
            if (intent.getAction().equals("com.norrefen.ACTION_CLOSE")) {
                finish();
            }
        }
    }

}
