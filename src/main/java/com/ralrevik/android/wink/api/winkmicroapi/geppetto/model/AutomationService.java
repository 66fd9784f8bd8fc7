/*
 * Models an automation service record with its enabled state, members and recurrence, and controls
 * how it is written to JSON. The serializer drops the member list for the doorman service.
 * Recurrence options pair a display label with a time type and an hour.
 */
package com.ralrevik.android.wink.api.winkmicroapi.geppetto.model;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Member;
import com.ralrevik.android.wink.api.calendar.CalendarEvent;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AutomationService extends CacheableApiElement {
  /**
   * Holds all three options in declared order, in a modifiable list.
   */
  public static final List<RecurrenceOption> MOONLIGHT_RECURRENCES = new ArrayList<>(
    Arrays.asList(RecurrenceOption.MIDNIGHT, RecurrenceOption.TWO_AM, RecurrenceOption.SUNRISE)
  );

  public Boolean enabled;
  public List<Member> members;
  public String recurrence;

  @Override
  public String getId() {
    // A record without object_id reports the id vacation_lights, and otherwise the parent's id is
    // used.
    return object_id == null ? "vacation_lights" : super.getId();
  }

  @Override
  public String getPluralType() {
    // Appends s to the type, so a type of service gives services.
    return getType() + "s";
  }

  public enum RecurrenceOption {
    MIDNIGHT("Midnight", CalendarEvent.TimeType.Time, 0),
    TWO_AM("2:00 AM", CalendarEvent.TimeType.Time, 2),
    /**
     * Sunrise has no fixed hour, so hourOfDay is null and timeType carries the timing.
     */
    SUNRISE("Sunrise", CalendarEvent.TimeType.Sunrise, null);

    public final String displayString;
    public final CalendarEvent.TimeType timeType;
    public final Integer hourOfDay;

    RecurrenceOption(String displayString, CalendarEvent.TimeType timeType, Integer hourOfDay) {
      this.displayString = displayString;
      this.timeType = timeType;
      this.hourOfDay = hourOfDay;
    }
  }

  public static class AutomationServiceSerializer implements JsonSerializer<AutomationService> {
    @Override
    public final JsonElement serialize(AutomationService src, Type typeOfSrc, JsonSerializationContext context) {
      AutomationService service = (AutomationService) src;
      // A fresh default Gson is used, so this serializer is not called again on the same object,
      // and that default leaves null fields out.
      JsonObject json = (JsonObject) new Gson().toJsonTree(service);

      if ("doorman".equals(service.getId())) {
        json.remove("members");
      }

      return json;
    }
  }
}
