/*
 * Holds a device's state as a map from raw field names to values, plus a static table that gives
 * the expected type of each known field. Writes go through setValue, which normalizes the field
 * name to look up that type, logs and drops a value of the wrong class, and stores null as a
 * shared placeholder. copyFrom replays another state's entries through that same path. Reads go
 * through getValue and the typed getters, which turn the placeholder back into null and fall back
 * to a default when the stored value has another class. The type table is built on first use and
 * shared by all instances.
 */
package com.ralrevik.android.wink.api;

import com.ralrevik.android.wink.api.base.TemperatureUnits;
import com.ralrevik.android.wink.api.configuration.UnitConfiguration;
import com.ralrevik.android.wink.api.speaker.PlaybackActions;
import com.ralrevik.android.wink.api.speaker.PlaybackMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * Entries are keyed by the exact name passed to setValue, so reads must use that same name, e.g.
 * "desired_brightness" rather than "brightness".
 */
public class ObjectState extends ApiElement {
    public static final Double LOW_BATTERY_ALERT_THRESHOLD = 0.2;
    /**
     * These are boxed Doubles, and "buzzer_volume" is typed Double in the class map, so setValue
     * accepts these constants for that field.
     */
    public static final Double BUZZER_VOLUME_NORMAL = 1.0;
    public static final Double BUZZER_VOLUME_QUIET = 0.03;
    public static final Double BUZZER_VOLUME_OFF = 0.0;

    // the empty element is stored as a placeholder when values are set as null
    static final EmptyValue sEmptyElement = new EmptyValue();
    /**
     * Filled lazily by getClassMap and shared by every instance; maps a normalized field name to
     * the type its values must have, so reads should go through getClassMap to be sure the table
     * exists.
     */
    static android.support.v4.util.SimpleArrayMap<String, com.google.gson.reflect.TypeToken<?>> sClassMap;

    /**
     * Per-instance values, keyed by the field name as given to setValue rather than by the
     * normalized key; a field set to null holds sEmptyElement instead.
     */
    android.support.v4.util.SimpleArrayMap<String, Object> mValueHash = new android.support.v4.util.SimpleArrayMap<String, Object>();

    public ObjectState() {
        super();
    }

    /**
     * Marker type for stored nulls; its private constructor keeps instance creation inside
     * ObjectState, and readers detect it with instanceof.
     */
    final static class EmptyValue {
        private EmptyValue() {
        }
    }

    /**
     * Applies every value of the given state to this object
     *
     * @param state the changes to apply to this object
     */
    public final void copyFrom(ObjectState state) {
        // Walks the source entries by index; keys present here but absent from state keep their
        // current values, so this merges rather than replaces.
        int size = state.mValueHash.size();
        for (int i = 0; i < size; i++) {
            Object value = state.mValueHash.valueAt(i);
            // The placeholder is unwrapped to null so setValue stores a null entry again, instead
            // of type-checking the placeholder itself, which would fail for any field whose map
            // type is a concrete class.
            value = value instanceof EmptyValue ? null : value;
            // Each value passes through setValue's validation again; a rejected one is logged and
            // skipped, and the loop goes on with the next entry.
            setValue(state.mValueHash.keyAt(i), value);
        }
    };

    /**
     * Strips the four markers anywhere in the name, not only as a prefix or suffix, to get the key
     * used in the class map. For example, "desired_brightness_updated_at" becomes "brightness" and
     * "powered_true" becomes "powered". A null key throws NullPointerException, which is why
     * setValue checks for null first.
     */
    static String normalizeKey(String key) {
        return key.replace("_updated_at", "").replace("_changed_at", "").replace("desired_", "").replace("_true", "");
    }

    /**
     * Validates the value against the field's expected type and then stores it. On a null name or
     * a wrong class the exception is caught and logged, so the call returns normally and any
     * previous value stays in place. Null values skip validation and are always stored. Example:
     * "brightness" with Double 0.5 is stored, while Integer 1 is logged and dropped.
     */
    public final void setValue(String fieldName, Object value) {
        try {
            // Cannot store a null key
            if (fieldName == null) {
                // Thrown and caught within this method, so callers never see it; the check must
                // come before any call to normalizeKey, which cannot take a null name.
                throw new NullFieldException();
            }

            // The result of this lookup is not used; validation below runs for every field
            getClassMap().containsKey(normalizeKey(fieldName));

            // The normalized name is used only to find the expected type; the store below uses the
            // original fieldName.
            String key = normalizeKey(fieldName);

            // Skip null values
            if (value != null) {
                // --------------- Start validation ---------------- //

                // Updates and change times should be long values, regardless
                // of what the dict says
                if (fieldName.contains("_updated_at") || fieldName.contains("_changed_at")) {
                    // Timestamp fields must be exactly Long, whatever the map says for the
                    // normalized key. For example, "brightness_updated_at" with a Long is accepted
                    // even though "brightness" is typed Double, while an Integer there is
                    // rejected.
                    if (!value.getClass().equals(Long.class)) {
                        throw new IllegalClassException(fieldName, value.getClass());
                    }
                }
                // Fields containing "_true" must hold booleans
                else if (fieldName.contains("_true")) {
                    // Checked only when the name has no timestamp marker, so a name containing
                    // both "_true" and "_updated_at" needs a Long, not a Boolean.
                    if (!value.getClass().equals(Boolean.class)) {
                        throw new IllegalClassException(fieldName, value.getClass());
                    }
                    // If the types in the class map are objects, then we
                    // really can't do any type checking,
                    // they could be anything. If not, then make sure the
                    // field's value is the right class
                } else if (getClassMap().get(key) != null
                        && !getClassMap().get(key).getRawType().equals(Object.class)
                        && !getClassMap().get(key).getRawType().equals(value.getClass())) {
                    // Reached only when the key is in the map with a type other than Object and
                    // the value's class is not exactly that raw type. Because equals is used, a
                    // subclass fails: a LinkedList for "feature_flags" (raw type ArrayList) is
                    // rejected. Fields missing from the map accept any class.
                    throw new IllegalClassException(fieldName, value.getClass());
                }

            }
            // --------------- End validation ---------------- //

            // Don't directly put null in the element array; put the
            // EmptyValue placeholder, which getValue reports as null
            mValueHash.put(fieldName, value == null ? sEmptyElement : value);
        } catch (NullFieldException e) {
            // Logged at debug level only; nothing is stored for this call.
            timber.log.Timber.d(e.getMessage());
        } catch (IllegalClassException e) {
            timber.log.Timber.d(e.getMessage());
        }
    }

    /**
     * Inner, non-static exception classes, so each instance is bound to the ObjectState that
     * created it; both are thrown and caught only inside setValue.
     */
    public class NullFieldException extends Exception {
        public NullFieldException() {
            super("Cannot have null field name");
        }
    }

    /**
     * The message names the field and the rejected class, e.g. "Cannot set brightness as
     * java.lang.Integer".
     */
    public class IllegalClassException extends Exception {
        public IllegalClassException(String fieldName, Class C) {
            super("Cannot set " + fieldName + " as " + C.getName());
        }
    }

    /**
     * Also true for a field set to null, because that field holds the placeholder; only remove
     * makes it false. This separates "set to null" from "never set", which getValue cannot do.
     */
    public final boolean hasValue(String key) {
        return mValueHash.containsKey(key);
    }

    public final Object getValue(String key) {
        Object value = mValueHash.get(key);
        // Returns null both for an absent key and for a key explicitly set to null.
        value = value instanceof EmptyValue ? null : value;
        return value;
    }

    /**
     * Returns false when the key is absent, set to null, or holds a non-Boolean.
     */
    public final boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    public final boolean getBooleanOrDefault(String key, boolean defaultValue) {
        Object value = getValue(key);
        // Any other class, such as the String "true", yields defaultValue rather than being
        // parsed.
        return value != null && value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

    /**
     * Returns null when the key is absent, null or not a Boolean, so callers can tell an unknown
     * state from false.
     */
    public final Boolean getBooleanObject(String key) {
        Object value = getValue(key);
        return value != null && value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * There is no numeric widening: an Integer or Long stored under the key returns 0, not its
     * value.
     */
    public final double getDouble(String key) {
        Object value = getValue(key);
        return value != null && value instanceof Double ? ((Double) value).doubleValue() : 0;
    }

    public final Double getDoubleObject(String key) {
        Object value = getValue(key);
        return value != null && value instanceof Double ? (Double) value : null;
    }

    /**
     * Accepts only Long; a Double such as 3.0 stored under the key returns 0.
     */
    public final long getLong(String key) {
        Object value = getValue(key);
        return value != null && value instanceof Long ? ((Long) value).longValue() : 0;
    }

    public final Long getLongObject(String key) {
        Object value = getValue(key);
        return value != null && value instanceof Long ? (Long) value : null;
    }

    /**
     * Accepts only Integer; for Integer-typed fields such as "color_temperature", setValue already
     * rejects Long values on write.
     */
    public final int getInt(String key) {
        Object value = getValue(key);
        return value != null && value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    public final Integer getIntegerObject(String key) {
        Object value = getValue(key);
        return value != null && value instanceof Integer ? (Integer) value : null;
    }

    /**
     * Returns null rather than calling toString on a value of another class.
     */
    public final String getString(String key) {
        Object value = getValue(key);
        return value != null && value instanceof String ? (String) value : null;
    }

    /**
     * Passes the stored Double, or null when the key is absent or holds another class, to
     * TemperatureUnits.convertForUser and returns that result.
     */
    public final Double getDoubleOrNull(String key) {
        return TemperatureUnits.convertForUser(getDoubleObject(key));
    }

    public final <T> List<T> getList(String key) {
        Object value = getValue(key);
        // Only the List type is checked; T is an unchecked cast, so a wrong element type shows up
        // as a ClassCastException when an element is used.
        return value != null && value instanceof List ? (List<T>) value : null;
    }

    /**
     * Synchronized so that concurrent first calls build the table only once; every later call
     * returns the same map.
     */
    static synchronized android.support.v4.util.SimpleArrayMap<String, com.google.gson.reflect.TypeToken<?>> getClassMap() {
        // Fast path after the first build; the code below runs only on the first call.
        if (sClassMap != null) {
            return sClassMap;
        }

        // Types to be used in declaring map
        com.google.gson.reflect.TypeToken<ArrayList<Long>> longArrayT = new com.google.gson.reflect.TypeToken<ArrayList<Long>>() {
        };
        com.google.gson.reflect.TypeToken<ArrayList<Integer>> integerArrayT = new com.google.gson.reflect.TypeToken<ArrayList<Integer>>() {
        };
        com.google.gson.reflect.TypeToken<ArrayList<String>> stringArrayT = new com.google.gson.reflect.TypeToken<ArrayList<String>>() {
        };

        // Types for use in filling map
        com.google.gson.reflect.TypeToken<Double> doubleT = com.google.gson.reflect.TypeToken.get(Double.class);
        com.google.gson.reflect.TypeToken<Boolean> booleanT = com.google.gson.reflect.TypeToken.get(Boolean.class);
        com.google.gson.reflect.TypeToken<String> stringT = com.google.gson.reflect.TypeToken.get(String.class);
        com.google.gson.reflect.TypeToken<Long> longT = com.google.gson.reflect.TypeToken.get(Long.class);
        com.google.gson.reflect.TypeToken<Integer> integerT = com.google.gson.reflect.TypeToken.get(Integer.class);
        com.google.gson.reflect.TypeToken<Object> objectT = com.google.gson.reflect.TypeToken.get(Object.class);

        // A concrete support-library ArrayMap sits behind the SimpleArrayMap-typed field.
        sClassMap = new android.support.v4.util.ArrayMap<String, com.google.gson.reflect.TypeToken<?>>();
        sClassMap.put("brightness", doubleT);
        sClassMap.put("hue", doubleT);
        sClassMap.put("saturation", doubleT);
        sClassMap.put("color_x", doubleT);
        sClassMap.put("color_y", doubleT);
        sClassMap.put("color_model", stringT);

        // Typed Integer, so setValue accepts only Integer here; a Long or Double for this field is
        // logged and dropped.
        sClassMap.put("color_temperature", integerT);

        sClassMap.put("fan_speed", doubleT);
        // The Object type turns off the class check for this field, so a value of any class is
        // stored.
        sClassMap.put("powered", objectT);
        sClassMap.put("away", booleanT);
        sClassMap.put("min_set_point", doubleT);
        sClassMap.put("max_set_point", doubleT);
        sClassMap.put("eco_min_set_point", doubleT);
        sClassMap.put("eco_max_set_point", doubleT);
        sClassMap.put("automation_mode", stringT);
        sClassMap.put("color", stringT);
        sClassMap.put("locked", booleanT);
        sClassMap.put("position", doubleT);
        sClassMap.put("schedule_enabled", booleanT);
        sClassMap.put("connection", booleanT);
        sClassMap.put("identify_mode", booleanT);
        sClassMap.put("pairing_mode", stringT);

        // Long fields need a boxed Long exactly; an Integer with the same number fails the equals
        // check.
        sClassMap.put("pairing_mode_duration", longT);

        sClassMap.put("capturing_audio", booleanT);
        sClassMap.put("capturing_video", booleanT);
        sClassMap.put("mode", stringT);
        sClassMap.put("remote_pairable", booleanT);
        sClassMap.put("refrigerator_set_point", doubleT);
        sClassMap.put("freezer_set_point", doubleT);
        sClassMap.put("refrigerator_ice_maker_enabled", booleanT);
        sClassMap.put("freezer_ice_maker_enabled", booleanT);
        sClassMap.put("refrigerator_left_door_ajar", booleanT);
        sClassMap.put("refrigerator_right_door_ajar", booleanT);
        sClassMap.put("refrigerator_door_ajar", booleanT);
        sClassMap.put("freezer_door_ajar", booleanT);
        sClassMap.put("unknown_device", booleanT);
        sClassMap.put("sabbath_mode_enabled", booleanT);
        sClassMap.put("min_refrigerator_set_point_allowed", doubleT);
        sClassMap.put("max_refrigerator_set_point_allowed", doubleT);
        sClassMap.put("min_freezer_set_point_allowed", doubleT);
        sClassMap.put("max_freezer_set_point_allowed", doubleT);
        sClassMap.put("freezer_temperature", doubleT);
        sClassMap.put("refrigerator_temperature", doubleT);
        sClassMap.put("water_filter_remaining", doubleT);
        sClassMap.put("set_point", doubleT);
        sClassMap.put("vacation_mode", booleanT);
        sClassMap.put("fan_timer_active", booleanT);
        sClassMap.put("users_away", booleanT);
        sClassMap.put("pressed", booleanT);
        sClassMap.put("long_pressed", booleanT);
        sClassMap.put("powering_mode", stringT);
        sClassMap.put("laser", booleanT);
        sClassMap.put("calibration_enabled", booleanT);
        sClassMap.put("calibrated", booleanT);
        sClassMap.put("cooling_system_stage", stringT);
        sClassMap.put("heating_system_type", stringT);
        sClassMap.put("heating_system_stage", stringT);
        sClassMap.put("heating_fuel_source", stringT);
        sClassMap.put("modes_allowed", objectT);

        sClassMap.put("auto_shutoff", longT);

        sClassMap.put("override_temperature_group_enabled", booleanT);
        sClassMap.put("override_temperature_group_id", stringT);
        sClassMap.put("accelerometer_enable", booleanT);

        sClassMap.put("setpoint_increment_value", longT);

        sClassMap.put("alarm_mode", stringT);
        sClassMap.put("alarm_sensitivity", doubleT);
        sClassMap.put("auto_lock_enabled", booleanT);
        sClassMap.put("beeper_enabled", booleanT);
        sClassMap.put("enabled", booleanT);
        sClassMap.put("vacation_mode_enabled", booleanT);
        sClassMap.put("alarm_activated", booleanT);

        sClassMap.put("key_code_length", longT);

        sClassMap.put("motion_enabled", booleanT);
        sClassMap.put("brightness_enabled", booleanT);
        sClassMap.put("vibration_enabled", booleanT);
        sClassMap.put("loudness_enabled", booleanT);
        sClassMap.put("temperature_enabled", booleanT);
        sClassMap.put("humidity_enabled", booleanT);

        sClassMap.put("timer", integerT);

        sClassMap.put("direction", stringT);
        // Custom class tokens: the value must be exactly that class, not a subclass.
        sClassMap.put("units", com.google.gson.reflect.TypeToken.get(UnitConfiguration.class));
        sClassMap.put("kidde_radio_code", integerT);
        sClassMap.put("co_detected", booleanT);
        sClassMap.put("smoke_detected", booleanT);
        sClassMap.put("battery", doubleT);
        sClassMap.put("test_activated", booleanT);
        sClassMap.put("remaining", doubleT);
        sClassMap.put("temperature", doubleT);
        sClassMap.put("external_temperature", doubleT);
        sClassMap.put("humidity", doubleT);
        sClassMap.put("fault", booleanT);
        sClassMap.put("control_enabled", booleanT);
        sClassMap.put("max_set_point_allowed", doubleT);
        sClassMap.put("min_set_point_allowed", doubleT);
        sClassMap.put("scald_message", stringT);
        sClassMap.put("updating_firmware", booleanT);
        sClassMap.put("update_needed", booleanT);
        sClassMap.put("firmware_version", stringT);
        sClassMap.put("motion", booleanT);
        sClassMap.put("loudness", booleanT);
        sClassMap.put("vibration", booleanT);
        sClassMap.put("orientation", stringT);
        sClassMap.put("inventory", integerT);

        sClassMap.put("freshness_remaining", longT);

        sClassMap.put("opened", booleanT);
        sClassMap.put("liquid_detected", booleanT);
        sClassMap.put("has_recording_plan", booleanT);
        sClassMap.put("last_error", stringT);
        sClassMap.put("symbiote_updating_firmware", booleanT);
        sClassMap.put("symbiote_update_needed", booleanT);
        sClassMap.put("symbiote_firmware_version", stringT);
        sClassMap.put("min_min_set_point", doubleT);
        sClassMap.put("max_min_set_point", doubleT);
        sClassMap.put("min_max_set_point", doubleT);
        sClassMap.put("max_max_set_point", doubleT);
        sClassMap.put("deadband", doubleT);
        sClassMap.put("SW_pressed", booleanT);
        sClassMap.put("NW_pressed", booleanT);
        sClassMap.put("SE_pressed", booleanT);
        sClassMap.put("NE_pressed", booleanT);
        // The raw type is ArrayList, so the check accepts any ArrayList whatever its element types
        // are.
        sClassMap.put("feature_flags", stringArrayT);
        sClassMap.put("fan_mode", stringT);
        sClassMap.put("aux_active", booleanT);
        sClassMap.put("assignment_mode", stringT);
        sClassMap.put("controller_error", stringT);
        sClassMap.put("tilt_sensor_error", stringT);
        sClassMap.put("alarm_message", stringT);
        sClassMap.put("group_id", stringT);
        sClassMap.put("button_on_pressed", booleanT);
        sClassMap.put("button_up_pressed", booleanT);
        sClassMap.put("button_down_pressed", booleanT);
        sClassMap.put("button_off_pressed", booleanT);
        sClassMap.put("outlet_0_powered", booleanT);
        sClassMap.put("outlet_1_powered", booleanT);
        sClassMap.put("activity_detected", stringT);
        sClassMap.put("co_severity", doubleT);
        sClassMap.put("eco_target", booleanT);
        sClassMap.put("external_power", booleanT);

        sClassMap.put("fan_duration", longT);

        sClassMap.put("freezer_ice_maker_full", booleanT);
        sClassMap.put("has_fan", booleanT);
        sClassMap.put("override_temperature", doubleT);
        sClassMap.put("refrigerator_ice_maker_full", booleanT);
        sClassMap.put("rheem_type", stringT);
        sClassMap.put("smoke_severity", doubleT);
        sClassMap.put("tamper_detected", booleanT);
        sClassMap.put("humidifier_mode", stringT);
        sClassMap.put("humidifier_set_point", doubleT);
        sClassMap.put("dehumidifier_mode", stringT);
        sClassMap.put("dehumidify_overcool_offset", doubleT);
        sClassMap.put("dehumidifier_set_point", doubleT);
        sClassMap.put("fan_run_time", integerT);
        sClassMap.put("technician_name", stringT);
        sClassMap.put("technician_phone", stringT);
        sClassMap.put("profile", stringT);

        sClassMap.put("button_pressed", booleanT);
        com.google.gson.reflect.TypeToken<ArrayList<WinkObjectReference>> objectReferenceArrayT = new com.google.gson.reflect.TypeToken<ArrayList<WinkObjectReference>>() {
        };
        sClassMap.put("locally_activated_objects", objectReferenceArrayT);
        // A put for a key already present replaces its entry with the same type, so the map still
        // holds one type per key.
        sClassMap.put("outlet_0_powered", booleanT);
        sClassMap.put("outlet_1_powered", booleanT);
        sClassMap.put("activity_detected", stringT);
        sClassMap.put("co_severity", doubleT);
        sClassMap.put("eco_target", booleanT);
        sClassMap.put("external_power", booleanT);

        sClassMap.put("fan_duration", longT);

        sClassMap.put("freezer_ice_maker_full", booleanT);
        sClassMap.put("has_fan", booleanT);
        sClassMap.put("override_temperature", doubleT);
        sClassMap.put("refrigerator_ice_maker_full", booleanT);
        sClassMap.put("rheem_type", stringT);
        sClassMap.put("smoke_severity", doubleT);
        sClassMap.put("tamper_detected", booleanT);

        sClassMap.put("buzzer_volume", doubleT);

        sClassMap.put("sleep_mode", booleanT);
        sClassMap.put("discovery_mode", booleanT);
        sClassMap.put("local_control_id", stringT);
        sClassMap.put("local_control_public_key_hash", stringT);
        sClassMap.put("fired", booleanT);

        sClassMap.put("fired_limit", integerT);

        sClassMap.put("ready", booleanT);
        sClassMap.put("location_name", stringT);
        sClassMap.put("occupied", booleanT);
        sClassMap.put("smart_temperature", doubleT);
        sClassMap.put("last_event", stringT);
        sClassMap.put("home_geofence_id", stringT);
        sClassMap.put("robot_subscription", booleanT);
        sClassMap.put("active", booleanT);
        sClassMap.put("summary", stringT);

        sClassMap.put("duration", longT);

        // The anonymous token subclass keeps the generic type, but only its raw type, ArrayList,
        // takes part in the check.
        sClassMap.put("zones", new com.google.gson.reflect.TypeToken<ArrayList<Object>>() {
        });
        sClassMap.put("sort_order", integerT);
        sClassMap.put("ip_address", stringT);
        sClassMap.put("private", booleanT);
        sClassMap.put("current_location", stringT);
        sClassMap.put("transfer_mode", stringT);
        sClassMap.put("needs_repair", booleanT);
        sClassMap.put("mac_address", stringT);

        sClassMap.put("metering_mode", stringT);
        sClassMap.put("energy_ratio", doubleT);
        sClassMap.put("energy", doubleT);
        sClassMap.put("net_power_export", doubleT);
        sClassMap.put("net_power_import", doubleT);
        sClassMap.put("sum_energy_today", doubleT);

        sClassMap.put("inverted", booleanT);

        sClassMap.put("pairing_state", stringT);
        sClassMap.put("pairing_device_type_selector", stringT);

        sClassMap.put("realtime_active", booleanT);
        sClassMap.put("realtime_channel", stringT);

        sClassMap.put("base_consumption", doubleT);

        sClassMap.put("technician_image_url", stringT);
        sClassMap.put("technician_name", stringT);
        sClassMap.put("technician_website", stringT);
        sClassMap.put("technician_email", stringT);
        sClassMap.put("technician_phone", stringT);
        sClassMap.put("technician_address_line1", stringT);
        sClassMap.put("technician_address_line2", stringT);

        sClassMap.put("pending_action", stringT);
        // Typed Long, so an Integer value for "dismissed" is rejected.
        sClassMap.put("dismissed", longT);

        sClassMap.put("motion_sensitivity", doubleT);
        sClassMap.put("siren_volume", stringT);
        sClassMap.put("siren_sound", stringT);
        sClassMap.put("chime_volume", stringT);
        sClassMap.put("activate_chime", stringT);
        sClassMap.put("strobe_enabled", booleanT);
        sClassMap.put("chime_strobe_enabled", booleanT);
        sClassMap.put("ota_enabled", booleanT);
        sClassMap.put("ota_window_start", integerT);
        sClassMap.put("ota_window_end", integerT);

        // Sonos
        sClassMap.put("muted", booleanT);
        sClassMap.put("playback_state", stringT);
        sClassMap.put("sonos_household_id", stringT);
        sClassMap.put("group_volume", integerT);
        sClassMap.put("favorite_id", stringT);

        sClassMap.put("playback_metadata", com.google.gson.reflect.TypeToken.get(PlaybackMetadata.class));
        sClassMap.put("allowed_playback_actions", com.google.gson.reflect.TypeToken.get(PlaybackActions.class));
        sClassMap.put("enabled_http_modules", stringArrayT);
        sClassMap.put("present_devices", stringArrayT);
        sClassMap.put("is_group_coordinator", booleanT);
        sClassMap.put("skip_to_next_track", booleanT);
        sClassMap.put("skip_to_previous_track", booleanT);
        sClassMap.put("player_name", stringT);

        // The same instance is returned on every later call, so changes to it affect every
        // ObjectState.
        return sClassMap;
    }

    /**
     * Deletes the entry outright, unlike setValue(key, null), which keeps a placeholder so that
     * hasValue stays true; the key must match the raw field name.
     */
    public final void remove(String key) { mValueHash.remove(key); }
}
