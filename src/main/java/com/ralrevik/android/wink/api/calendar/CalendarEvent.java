/*
 * Only groups the TimeType enum, naming whether an event time is a clock time, sunrise or sunset.
 */
package com.ralrevik.android.wink.api.calendar;

public final class CalendarEvent {
    public static enum TimeType {
        Time,
        Sunrise,
        Sunset
    }
}
