package com.ralrevik.android.wink.api.base;

import com.ralrevik.android.wink.api.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Small date, time and number helpers shared by the api and ui layers.
 */
public final class BaseUtils {

    /**
     * The unit a relative time ("5 minutes ago") is expressed in.
     */
    public enum TimeState {
        NOW,
        SECOND,
        MINUTE,
        HOUR,
        DAY,
        YEAR
    }

    private BaseUtils() {
    }

    /**
     * NOW gives a string id; every other state gives a plurals id whose items take one %d.
     */
    public static int getRelativeTimeResId(TimeState timeState) {
        switch (timeState) {
            case SECOND:
                return R.plurals.relative_time_seconds;
            case MINUTE:
                return R.plurals.relative_time_minutes;
            case HOUR:
                return R.plurals.relative_time_hours;
            case DAY:
                return R.plurals.relative_time_days;
            case YEAR:
                return R.plurals.relative_time_years;
            case NOW:
            default:
                return R.string.relative_time_now;
        }
    }

    /**
     * Midnight at the start of the local day of date.
     */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The last millisecond of the local day of date.
     */
    public static Date endOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static boolean isSameMonth(Calendar first, Calendar second) {
        return first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH);
    }

    /**
     * Time of day in the device locale and time zone, e.g. "3:45 PM".
     */
    public static String formatTime(Date date) {
        return new SimpleDateFormat("h:mm a", Locale.getDefault()).format(date);
    }

    /**
     * value limited to min..max; when max is below min, min wins.
     */
    public static int clamp(int min, int value, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Despite the name, callers pass (value, min, max) and get value limited to min..max.
     */
    public static int minOfThree(int value, int min, int max) {
        return clamp(min, value, max);
    }
}
