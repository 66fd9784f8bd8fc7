/*
 * Describes sensor pods, a family of devices that act only as causes and cover several
 * manufacturer models. Model and manufacturer strings decide the navigation target, UI category,
 * delay rule and battery reporting. Static helpers fetch one pod by id, or all pods, through the
 * base class using the singular type. Some model checks read manufacturer_device_model directly
 * and others go through getModel(), so isSpotterV1 and isSpotterV2 may look at different fields.
 */
package com.ralrevik.android.wink.api.spotter;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.robot.Condition;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SensorPod extends WinkDevice {

    public static final String SINGULAR_TYPE = "sensor_pod";
    /**
     * Built as sensor_pod plus s, giving sensor_pods; getPluralType returns it and ADD_EVENT
     * embeds it.
     */
    public static final String PLURAL_TYPE = SINGULAR_TYPE + "s";

    public static final String MODEL_SPOTTER_V2 = "quirky_ge_spotter_v2";
    public static final String MODEL_SPOTTER = "quirky_ge_spotter";
    public static final String MODEL_TRIPPER = "quirky_ge_tripper";
    public static final String MODEL_PARTIAL_SPOTTER = "spotter";
    public static final String MODEL_PELLA_WINDOW_SENSOR = "pella_door_sensor";
    public static final String MODEL_PELLA_DEADBOLT_SENSOR = "pella_deadbolt_sensor";
    public static final String MODEL_PELLA_GARAGE_DOOR_SENSOR = "pella_tilt_sensor";
    public static final String MODEL_LINEAR_WINDOW_DOOR_SENSOR = "linear_wadwaz_1";
    public static final String MODEL_WINDOW_DOOR = "Door / Window Sensor";
    public static final String MODEL_WINK_RELAY_SENSOR = "wink_relay_sensor";

    /**
     * A format pattern with one %s slot for a pod id; for example, id 42 gives
     * /sensor_pods/42/sensor_threshold_events.
     */
    private static final String ADD_EVENT = "/" + PLURAL_TYPE + "/%s/sensor_threshold_events";
    public static final String DISPLAY_TYPE = "Spotter";

    public static final String WINK_DW_SENSOR_NAME = "Door/Window Sensor";

    public static SensorPod retrieve(String id) {
        return (SensorPod) WinkDevice.retrieve(SINGULAR_TYPE, id);
    }

    public static List<SensorPod> retrieveList() {
        // The base class is queried with a one-element list holding sensor_pod, and the result is
        // cast without checking its elements.
        return (List<SensorPod>) WinkDevice.retrieveList(Collections.singletonList(SINGULAR_TYPE));
    }

    public String sensor_pod_id;

    @Override
    public String getNavigationType() {
        // Spotter models get their own navigation targets. The v2 check must come first, because
        // the v2 model string also contains spotter.
        if (isSpotter()) {
            if (isSpotterV2()) {
                return "quirky_ge_spotter_v2";
            }
            return "quirky_ge_spotter";
        }
        return SINGULAR_TYPE;
    }

    @Override
    protected final String getDeprecatedId() {
        return sensor_pod_id;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    public boolean hasDelay(Condition condition) {
        // Only go_control devices can lack a delay. For them, a delay applies when a condition is
        // given and it is not motion equal to the string false. For example, a go_control pod with
        // a motion condition whose value is false gives false, and a null condition also gives
        // false.
        return !"go_control".equals(getDeviceManufacturer())
                || condition != null && (!condition.observed_field.equals("motion") || !"false".equals(condition.value));
    }

    @Override
    protected final String getDeprecatedType() {
        return SINGULAR_TYPE;
    }

    @Override
    public String getPluralType() {
        return PLURAL_TYPE;
    }

    @Override
    public String getDisplayType() {
        return DISPLAY_TYPE;
    }

    @Override
    public boolean isNameable() {
        return !isEcobee();
    }

    @Override
    public List<String> getSupportedCategories(Context context) {
        String manufacturer = getDeviceManufacturer();
        // One shared list of door, window and similar categories, returned by each door/window
        // match below. Arrays.asList makes it fixed-size.
        List<String> categories = Arrays.asList("@door_sensors", "@sliding_door_sensors", "@cabinet_sensors",
                "@window_sensors", "@drawer_sensors");
        // Branches are tried in order, so an earlier manufacturer match wins. A pella device of
        // any other model matches no branch here and falls through to the inherited categories.
        if ("quirky_ge".equals(manufacturer) && "quirky_ge_tripper".equals(manufacturer_device_model)) {
            return categories;
        } else if ("pella".equals(manufacturer)) {
            if ("pella_deadbolt_sensor".equals(manufacturer_device_model)) {
                return categories;
            } else if ("pella_door_sensor".equals(manufacturer_device_model)) {
                return categories;
            }
        } else if ("linear".equalsIgnoreCase(manufacturer) && "linear_wadwaz_1".equals(manufacturer_device_model)) {
            return categories;
        } else if (capabilities != null && capabilities.hasField("opened")) {
            if ("andersen".equals(manufacturer) && capabilities.hasField("locked")) {
                return super.getSupportedCategories(context);
            }
            return categories;
        } else if ("Door / Window Sensor".equals(manufacturer_device_model)) {
            return categories;
        }
        return super.getSupportedCategories(context);
    }

    public boolean isSpotterV1() {
        // Reads manufacturer_device_model directly, unlike the v2 check, which goes through
        // getModel().
        return MODEL_SPOTTER.equals(manufacturer_device_model);
    }

    public boolean isSpotterV2() {
        return MODEL_SPOTTER_V2.equals(getModel());
    }

    public boolean isSpotter() {
        String model = getModel();
        // A substring match, so both spotter model strings and the partial model spotter qualify,
        // while the tripper model does not.
        return model != null && model.contains("spotter");
    }
    @Override
    public String getCategory(Context context) {
        // The pella tilt sensor model is placed among garage door sensors; every other model uses
        // the inherited category.
        if (MODEL_PELLA_GARAGE_DOOR_SENSOR.equals(manufacturer_device_model)) {
            return "@garage_door_sensors";
        }
        return super.getCategory(context);
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return null;
    }

    public boolean isRelay(){
        return MODEL_WINK_RELAY_SENSOR.equals(getModel());
    }

    @Override
    public boolean hasBatteryPercentagePostbacks() {
        // Every manufacturer except quirky_ge reports battery percentage, and so does a null
        // manufacturer.
        return !"quirky_ge".equals(getDeviceManufacturer());
    }

}
