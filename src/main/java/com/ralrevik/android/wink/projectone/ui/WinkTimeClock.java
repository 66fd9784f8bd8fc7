/*
 * Displays the current time in separate hour, minute, AM/PM and colon text views, inflated into
 * this layout. It picks 24-hour or 12-hour output from the system preference each time it updates.
 * While the view is attached, it listens for time tick, time change and time zone broadcasts and
 * for changes to system settings; each of these refreshes the display, and a settings change also
 * re-selects the active format. A single Calendar is reused for every update and is rebuilt when
 * the time zone source changes. The first display happens in onAttachedToWindow, not at
 * construction.
 */
package com.ralrevik.android.wink.projectone.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewDebug;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Digital clock view showing hours and minutes, with an AM/PM marker in 12-hour mode.
 */
@RemoteViews.RemoteView
public class WinkTimeClock extends RelativeLayout {

    /**
     * The format currently in effect, chosen by updateFormat from the 12-hour and 24-hour formats.
     */
    @ViewDebug.ExportedProperty
    private CharSequence mFormat;
    /**
     * A null value means the device default zone. This also decides whether a time zone broadcast
     * replaces the calendar.
     */
    private String mTimeZone;

    /**
     * Reused on each update; only its instant is reset.
     */
    private Calendar mTime;
    private TextView mHourView;
    private TextView mMinuteView;
    private TextView mAmPmView;
    private TextView mColon;

    /**
     * Set to true while the view is attached to the window.
     */
    private boolean mAttached;
    /**
     * Fallback used by initViews when no 12-hour format was given in XML.
     */
    public static final String timeFormat12 = "hh:mm a";
    /**
     * Fallback used by initViews when no 24-hour format was given in XML.
     */
    public static final String timeFormat24 = "HH:mm";
    public static final CharSequence DEFAULT_FORMAT_12_HOUR = "h:mm a";
    public static final CharSequence DEFAULT_FORMAT_24_HOUR = "H:mm";
    private CharSequence mFormat12;
    private CharSequence mFormat24;

    public WinkTimeClock(Context context) {
        super(context);
        initViews();
    }

    /**
     * Reads the XML attributes before initViews, so the fallbacks fill only the values the XML
     * left out. The single-argument constructor skips this step and starts with the default zone
     * and both fallback formats.
     */
    public WinkTimeClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a =
                context.obtainStyledAttributes(attrs, R.styleable.WinkTimeClock, defStyle, 0);
        try {
            // attribute indices: 12-hour format, 24-hour format, time zone
            mFormat12 = a.getText(0);
            mFormat24 = a.getText(1);
            mTimeZone = a.getString(2);
        } finally {
            // Recycled in finally so the TypedArray is returned even if a read throws.
            a.recycle();
        }
        initViews();
    }

    public WinkTimeClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initViews() {
        // Each missing format is filled on its own, so one XML value can be kept while the other
        // falls back.
        if (mFormat12 == null || mFormat24 == null) {
            if (mFormat12 == null) {
                mFormat12 = timeFormat12;
            }
            if (mFormat24 == null) {
                mFormat24 = timeFormat24;
            }
        }
        // The calendar and format are set up before inflation. The child views are looked up only
        // after inflate, so setTextColor and updateTime depend on initViews having run.
        createCalendar(mTimeZone);
        updateFormat();
        inflate(getContext(), R.layout.wink_time_clock, this);
        mHourView = (TextView) findViewById(R.id.hour);
        mMinuteView = (TextView) findViewById(R.id.minute);
        mAmPmView = (TextView) findViewById(R.id.am_pm);
        mColon = (TextView) findViewById(R.id.colon);
        // Called after inflation so the inflated children are in the view tree passed to it.
        FontHelper.applyFonts(this, getContext().getAssets());
    }

    private void createCalendar(String tz) {
        if (tz != null) {
            // TimeZone.getTimeZone falls back to GMT for an unknown ID instead of failing.
            mTime = Calendar.getInstance(TimeZone.getTimeZone(tz));
        } else {
            mTime = Calendar.getInstance();
        }
    }

    /**
     * Returns the format used in 12-hour mode.
     */
    @ViewDebug.ExportedProperty
    public CharSequence getFormat12Hour() {
        return mFormat12;
    }

    /**
     * Sets the format used in 12-hour mode and refreshes the clock.
     */
    public void setFormat12Hour(CharSequence format) {
        mFormat12 = format;

        updateFormat();
        // Refreshes the display at once, using the child views created in initViews.
        updateTime();
    }

    /**
     * Returns the format used in 24-hour mode.
     */
    @ViewDebug.ExportedProperty
    public CharSequence getFormat24Hour() {
        return mFormat24;
    }

    /**
     * Sets the format used in 24-hour mode and refreshes the clock.
     */
    public void setFormat24Hour(CharSequence format) {
        mFormat24 = format;

        updateFormat();
        updateTime();
    }

    public boolean is24HourModeEnabled() {
        // Reads the user's 12/24-hour system setting, or the locale default when that setting is
        // unset.
        return android.text.format.DateFormat.is24HourFormat(this.getContext());
    }

    /**
     * Returns the timezone to display times in. If NULL, the default timezone is used.
     */
    public String getTimeZone() {
        return mTimeZone;
    }

    /**
     * Sets the timezone to display times in. Passing NULL sets the default timezone.
     */
    public void setTimeZone(String timeZone) {
        mTimeZone = timeZone;
        // Passing null rebuilds the calendar in the device default zone.
        createCalendar(timeZone);
        updateTime();
    }

    public CharSequence getFormat() {
        return mFormat;
    }

    /**
     * Update the time format based on the user's 12/24 hour format preference.
     */
    private void updateFormat() {
        final boolean format24Requested = is24HourModeEnabled();

        if (format24Requested) {
            // Uses the other format when the preferred one is null. For example,
            // setFormat24Hour(null) in 24-hour mode makes the 12-hour format active.
            mFormat = mFormat24 != null ? mFormat24 : mFormat12;
        } else {
            mFormat = mFormat12 != null ? mFormat12 : mFormat24;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The guard keeps the receiver and observer from being registered twice.
        if (!mAttached) {
            mAttached = true;

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            // Passing the view's handler delivers the broadcasts on the UI thread, where the text
            // views can be updated.
            getContext().registerReceiver(mIntentReceiver, filter, null, getHandler());

            // With notifyForDescendants set to true, a change to any system setting, including the
            // 12/24-hour toggle, calls the observer.
            getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                    true, mFormatChangeObserver);

            // Rebuilt so that a default zone change made while the view was detached is picked up.
            createCalendar(mTimeZone);
            updateTime();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAttached) {
            getContext().unregisterReceiver(mIntentReceiver);
            getContext().getContentResolver().unregisterContentObserver(mFormatChangeObserver);
            // Removes any pending tick callback before the handler is released along with the
            // window.
            getHandler().removeCallbacks(mTicker);
            mAttached = false;
        }
    }

    /**
     * The Handler is created during field initialisation, so it binds to the Looper of the thread
     * that constructs the view.
     */
    private final ContentObserver mFormatChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateFormat();
            updateTime();
        }

		// The two-argument callback does the same work as the one-argument form, so either
		// delivery path refreshes the display.
		@Override
		public void onChange(boolean selfChange, Uri uri) {
            updateFormat();
            updateTime();
		}
    };

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The calendar follows the new zone only when no explicit zone was set. The
            // "time-zone" extra carries the new zone ID.
            if (mTimeZone == null && Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
                String tz = intent.getStringExtra("time-zone");
                createCalendar(tz);
            }
            // ACTION_TIME_TICK arrives once per minute, so this call keeps the minutes current.
            updateTime();
        }
    };

    private final Runnable mTicker = new Runnable() {
        @Override
        public void run() {
            updateTime();
            long now = SystemClock.uptimeMillis();
            // Schedules the next run on the next whole second of uptime. For example, with now at
            // 12345, 12345 % 1000 = 345, so next = 12345 + 655 = 13000.
            long next = now + (1000 - now % 1000);
            getHandler().postAtTime(mTicker, next);
        }
    };

    private void updateTime() {
        // Sets the reused calendar to the current wall-clock instant before formatting.
        mTime.setTimeInMillis(System.currentTimeMillis());
        if(is24HourModeEnabled()){
            // Fixed patterns are used here, not mFormat. For example, at 21:05 "k" gives 21 and
            // "mm" gives 05.
            CharSequence hour =  DateFormat.format("k", mTime);
            CharSequence min =  DateFormat.format("mm", mTime);
            mHourView.setText(hour);
            mMinuteView.setText(min);
            // GONE also removes the marker's space from the layout in 24-hour mode.
            mAmPmView.setVisibility(View.GONE);
        }else{

            // At 21:05 this shows hour 9, minute 05 and the PM marker from "A".
            CharSequence hour =  DateFormat.format("h", mTime);
            CharSequence min =  DateFormat.format("mm", mTime);
            CharSequence amPm =  DateFormat.format("A", mTime);
            mHourView.setText(hour);
            mMinuteView.setText(min);
            mAmPmView.setText(amPm);
            mAmPmView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies one color to all four child views, including the colon, so the clock stays uniform.
     */
    public void setTextColor(int color) {
        mHourView.setTextColor(color);
        mMinuteView.setTextColor(color);
        mAmPmView.setTextColor(color);
        mColon.setTextColor(color);
    }
}
