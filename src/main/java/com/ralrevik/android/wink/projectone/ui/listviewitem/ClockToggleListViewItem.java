package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;

import com.norrefen.widget.clock.ClockWidgetProvider;
import com.ralrevik.android.wink.projectone.R;

import app.logging.Logger;

/**
 * Switch row for the time display: on means 24-hour time. The choice is the system 12/24-hour
 * setting, which the main screen clock watches; the clock widget is told to redraw.
 */
public class ClockToggleListViewItem extends BaseToggleListviewItem {

    public ClockToggleListViewItem(Context context) {
        super(context);
        initViews();
        setInitState(DateFormat.is24HourFormat(getContext()));
    }

    public ClockToggleListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        setInitState(DateFormat.is24HourFormat(getContext()));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.listview_item_switch_large_circle;
    }

    @Override
    protected final void onToggleChanged(boolean checked) {
        Logger.log("24-hour time " + checked);
        Settings.System.putString(getContext().getContentResolver(), Settings.System.TIME_12_24, checked ? "24" : "12");
        getContext().startService(new Intent(ClockWidgetProvider.ClockUpdateService.CLOCK_WIDGET_UPDATE).setPackage(getContext().getPackageName()));
    }
}
