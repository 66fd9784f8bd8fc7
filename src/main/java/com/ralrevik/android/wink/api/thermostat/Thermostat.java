/*
 * Models a thermostat for the shared device base class: it supplies type keys, capability flags,
 * mode choices and automatable fields, and builds requests and alert rules specific to
 * thermostats. Static helpers pass the singular or plural type key to the base lookups. Instance
 * methods read the display and desired state that the base class holds. The smart-schedule calls
 * post to paths built from thermostat_id, and three helpers find or create alert robots tied to
 * conditions on this device.
 */
package com.ralrevik.android.wink.api.thermostat;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.R;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.ac.SmartSchedule;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Robot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Thermostat extends WinkDevice {
    public static final String COOL_STAGE_1 = "cool_stage_1";
    public static final String COOL_STAGE_2 = "cool_stage_2";
    public static final String COOL_STAGE_3 = "cool_stage_3";
    public static final String DISPLAY_TYPE = "Thermostat";
    public static final String HEAT_FUEL_ELECTRIC = "electric";
    public static final String HEAT_FUEL_GAS = "gas";
    public static final String HEAT_STAGE_1 = "heat_stage_1";
    public static final String HEAT_STAGE_2 = "heat_stage_2";
    public static final String HEAT_STAGE_3 = "heat_stage_3";
    public static final String HEAT_TYPE_CONVENTIONAL = "conventional";
    public static final String HEAT_TYPE_HEAT_PUMP = "heat_pump";
    private static final long NEST_DEBOUNCE_INTERVAL = 1000;
    public static final String PLURAL_TYPE = "thermostats";
    public static final String SINGULAR_TYPE = "thermostat";
    /**
     * Each path template has one %s that receives thermostat_id; the reset path is the enable path
     * with /reset appended.
     */
    private static final String SMART_SCHEDULE_ENABLE = "/thermostats/%s/robots/smart_schedule";
    private static final String SMART_SCHEDULE_RESET = "/thermostats/%s/robots/smart_schedule/reset";
    public boolean smart_schedule_enabled;
    public String thermostat_id;

    @Override
    protected final String getDeprecatedId() {
        return this.thermostat_id;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return true;
    }

    public static Thermostat retrieve(String thermostatId) {
        return (Thermostat) retrieve(SINGULAR_TYPE, thermostatId);
    }

    public static void retrieveDevices() {
        retrieveList(SINGULAR_TYPE);
    }

    @Override
    public boolean canCauseSelf() {
        return true;
    }

    public boolean supportsFanTimer() {
        // Both the vendor check and the has_fan display flag must hold, and has_fan is read with
        // true as the fallback argument.
        return isNest() && getDisplayBooleanValue("has_fan", true);
    }

    @Override
    protected final String getDeprecatedType() {
        return SINGULAR_TYPE;
    }

    @Override
    public String getDisplayType() {
        return DISPLAY_TYPE;
    }

    @Override
    public String getPluralType() {
        return PLURAL_TYPE;
    }

    @Override
    public List<String> getStringChoicesForField(String field) {
        List list = super.getStringChoicesForField(field);
        // Only the mode field is reshaped; any other field returns the base choices unchanged,
        // null included.
        if (!"mode".equals(field)) {
            return list;
        }
        // When the base supplies no mode choices, the three basic modes are assumed.
        if (list == null) {
            list = Arrays.asList(new String[]{"cool_only", "auto", "heat_only"});
        }
        // The list is rebuilt in a fixed order and keeps only the five known modes, dropping
        // anything else; for example, a base list of [eco, heat_only, off] yields [heat_only,
        // eco].
        List<String> arrayList = new ArrayList();
        if (list.contains("cool_only")) {
            arrayList.add("cool_only");
        }
        if (list.contains("auto")) {
            arrayList.add("auto");
        }
        if (list.contains("heat_only")) {
            arrayList.add("heat_only");
        }
        if (list.contains("aux")) {
            arrayList.add("aux");
        }
        if (list.contains("eco")) {
            arrayList.add("eco");
        }
        return arrayList;
    }

    public long getFanTimerSecondsRemaining() {
        // Remaining seconds are fan_duration plus fan_duration_updated_at, in epoch seconds, minus
        // now converted from milliseconds to seconds; for example, 900 + 1000 - 1600 = 300. The
        // result is 0 whenever fan_timer_active is false.
        return getDisplayBooleanValue("fan_timer_active") ? getDisplayLongValue("fan_duration") + getDisplayLongValue("fan_duration_updated_at") - (new Date().getTime() / 1000) : 0;
    }

    @Override
    public long getDebounceInterval() {
        // Only the vendor check also used by supportsFanTimer swaps in the fixed constant; every
        // other thermostat keeps the base interval.
        return isNest() ? NEST_DEBOUNCE_INTERVAL : super.getDebounceInterval();
    }

    @Override
    public boolean isNameable() {
        // Renaming is refused when any one of the four vendor checks matches.
        return (isNest() || isSensi() || isEcobee() || isHoneyWellWifi()) ? false : true;
    }

    /**
     * This delegates with the plural type key, while retrieve and retrieveDevices use the singular
     * key.
     */
    public static void fetch(final String thermostatId, final Context context, final DeviceCallback callback) {
        WinkDevice.fetch(PLURAL_TYPE, thermostatId, context, callback);
    }

    /**
     * Both smart-schedule calls format thermostat_id into the path, so it must be set before
     * either is called.
     */
    public void enableSmartSchedule(Context context, boolean enable, BaseResponseHandler handler) {
        // Enabling or disabling posts with a new nonce, while reset posts an empty JSON object.
        WinkRequests.postElementNewNonce(context, String.format(SMART_SCHEDULE_ENABLE, this.thermostat_id), new SmartSchedule(enable), handler);
    }

    public void resetSmartSchedule(Context context, BaseResponseHandler handler) {
        WinkRequests.postWithAuthHeaders(context, String.format(SMART_SCHEDULE_RESET, this.thermostat_id), new JsonObject(), handler);
    }

    public Robot retrieveOrCreateAboveTemperatureAlertNotificationRobot(Context context, String temperature) {
        // String.valueOf on a String returns the same text, or "null" for a null argument. The
        // same operator is also passed to the robot lookup.
        Condition c = Condition.create(this, "temperature", ">", String.valueOf(temperature));
        Robot r = Robot.findOrCreateForDeviceOperator(c, ">", this);
        // A robot without a robot_id has not been saved yet, so only a new robot gets the default
        // localized name. An existing robot keeps its name, but automation_mode is overwritten
        // every time.
        if (r.robot_id == null) {
            r.name = context.getString(R.string.temperature_alerts_above);
        }
        r.automation_mode = "temperature_warning_notification";
        return r;
    }

    public Robot retrieveOrCreateBelowTemperatureAlertNotificationRobot(Context context, String temperature) {
        Condition c = Condition.create(this, "temperature", "<", String.valueOf(temperature));
        Robot r = Robot.findOrCreateForDeviceOperator(c, "<", this);
        if (r.robot_id == null) {
            r.name = context.getString(R.string.temperature_alerts_below);
        }
        r.automation_mode = "temperature_warning_notification";
        return r;
    }

    public Robot retrieveOrCreateAuxActiveAlertNotificationRobot(Context context) {
        // The condition is on aux_active being true, and unlike the temperature alerts the lookup
        // takes no operator.
        Condition c = Condition.createTrue(this, "aux_active");
        Robot r = Robot.findOrCreateForDevice(c, this);
        if (r.robot_id == null) {
            r.name = context.getString(R.string.aux_active_alert);
        }
        r.automation_mode = "aux_active_notification";
        return r;
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return Arrays.asList(new String[]{"powered", "mode", "min_set_point", "max_set_point", "users_away", "fan_mode", "profile"});
    }

    public boolean isFanStarting() {
        // True only when the desired state holds fan_timer_active and that value is true.
        return (getDesiredState().getValue("fan_timer_active") == null || !getDesiredState().getBooleanOrDefault("fan_timer_active", false)) ? false : true;
    }

    public boolean isFanStopping() {
        // This mirrors isFanStarting: fan_timer_active is present and false. When the value is
        // absent, both methods return false.
        return (getDesiredState().getValue("fan_timer_active") == null || getDesiredState().getBooleanOrDefault("fan_timer_active", false)) ? false : true;
    }

    @Override
    public List<String> automatedPoweredOnlyFields(Context context) {
        // This is the same list as automatedDesiredStateFields without powered, users_away and
        // fan_mode.
        return Arrays.asList(new String[]{"mode", "min_set_point", "max_set_point", "profile"});
    }
}
