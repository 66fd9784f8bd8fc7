/*
 * Maps device type keys to string and drawable resource ids through two lookup tables. Each table
 * is built on the first call to its getter and reused after that. A key missing from a table
 * yields 0 instead of an exception, and the two tables hold different key sets, so a type can have
 * a label but no icon, or an icon but no label.
 */
package com.norrefen.common;

import java.util.HashMap;
import java.util.List;

public final class DeviceResources {

    public static List<String> deviceTypes;
    /**
     * Icon table keyed by device type; null until the first getIconRes call fills it.
     */
    private static HashMap<String, Integer> iconResIds;
    /**
     * Label table keyed by device type; null until the first getLabelRes call fills it.
     */
    private static HashMap<String, Integer> labelResIds;
    public static HashMap<String, Integer> typeLabels;
    static HashMap<String, Integer> typeCodes;
    public static HashMap<String, Integer> strokeIcons;

    /**
     * Returns the label string id for a type, or 0 when the type has no entry; for example,
     * "light_bulb" gives R.string.lights, while "canary_flex" gives 0 because only the icon table
     * has it.
     */
    public static int getLabelRes(String type) {
        // Fills the table only once; later calls skip straight to the lookup, so any change to
        // these entries takes effect only in a fresh process.
        if (labelResIds == null) {
            labelResIds = new HashMap<String, Integer>();
            labelResIds.put("activity", R.string.activity);
            labelResIds.put("air_conditioner", R.string.aros);
            // Several keys share one label: "binary_switch" and "light_bulb" both show as lights,
            // and "hub" and "wink_hub2" both show as hubs.
            labelResIds.put("binary_switch", R.string.lights);
            labelResIds.put("shade", R.string.blinds);
            labelResIds.put("bridge", R.string.verilock_translators);
            labelResIds.put("camera", R.string.cameras);
            labelResIds.put("cloud_clock", R.string.nimbus);
            labelResIds.put("door_bell", R.string.doorbells);
            labelResIds.put("eggtray", R.string.egg_minders);
            labelResIds.put("refrigerator", R.string.refrigerators);
            labelResIds.put("garage_door", R.string.garage_doors);
            labelResIds.put("group", R.string.groups);
            labelResIds.put("icon", R.string.icons);
            labelResIds.put("light_bulb", R.string.lights);
            labelResIds.put("lock", R.string.locks);
            labelResIds.put("key", R.string.keys);
            labelResIds.put("piggy_bank", R.string.porkfolio);
            labelResIds.put("powerstrip", R.string.pivot_power_genius);
            labelResIds.put("propane_tank", R.string.refuel);
            labelResIds.put("robot", R.string.robots);
            labelResIds.put("scene", R.string.shortcuts);
            labelResIds.put("sensor_pod", R.string.sensors);
            labelResIds.put("smoke_detector", R.string.smoke_alarms);
            labelResIds.put("sprinkler", R.string.sprinklers);
            labelResIds.put("thermostat", R.string.thermostats);
            labelResIds.put("unknown_device", R.string.unknown_device);
            labelResIds.put("user", R.string.users);
            labelResIds.put("linked_service", R.string.linkedservice_auth_label);
            labelResIds.put("zone", R.string.zones);
            labelResIds.put("outlet", R.string.outlets);
            labelResIds.put("remote", R.string.remotes);
            labelResIds.put("water_heater", R.string.water_heaters);
            labelResIds.put("hub", R.string.hubs);
            labelResIds.put("wink_hub2", R.string.hubs);
            labelResIds.put("email", R.string.email);
            labelResIds.put("push", R.string.notifications);
            labelResIds.put("geofence", R.string.my_location);
            // HashMap keys are case-sensitive, so only "Relay" with a capital R matches; "relay"
            // returns 0.
            labelResIds.put("Relay", R.string.relays);
            labelResIds.put("pella_bridge", R.string.pella_bridges);
            labelResIds.put("button", R.string.buttons);
            labelResIds.put("gang", R.string.switches);
            labelResIds.put("siren", R.string.sirens);
            labelResIds.put("quirky_ge_spotter_v2", R.string.spotters);
            labelResIds.put("quirky_ge_spotter", R.string.spotters);
            labelResIds.put("fan", R.string.fans);
            labelResIds.put("canary", R.string.canaries);
            labelResIds.put("shutoff_value", R.string.shutoff_valves);
            labelResIds.put("somfy_bridge", R.string.somfy_bridges);
            labelResIds.put("energy_monitor", R.string.energy_monitors);
            // Both media keys point to the same plural label, so callers cannot tell the two types
            // apart by label.
            labelResIds.put("speaker", R.string.media_players);
            labelResIds.put("sonos_household", R.string.media_players);
        }
        // A null or unknown type finds nothing here, and the next line turns that into 0.
        Integer labelRes = labelResIds.get(type);
        // 0 is never a valid Android resource id, so callers must check for it before passing the
        // result to getString or similar calls.
        return (labelRes != null) ? labelRes : 0;
    }


    /**
     * Returns the drawable id for a type, or 0 when the type has no icon entry; for example,
     * "button" gives 0 because only the label table has it.
     */
    public static int getIconRes(String type) {
        // Filled on the first call and then reused; it is separate from the label table, so
        // filling one does not fill the other.
        if (iconResIds == null) {
            iconResIds = new HashMap<String, Integer>();
            iconResIds.put("air_conditioner", R.drawable.ic_device_ac_fill);
            iconResIds.put("binary_switch", R.drawable.ic_device_lights_fill);
            iconResIds.put("shade", R.drawable.ic_device_blinds_fill);
            iconResIds.put("bridge", R.drawable.ic_device_translator_fill);
            iconResIds.put("camera", R.drawable.ic_device_camera_fill);
            iconResIds.put("cloud_clock", R.drawable.ic_device_nimbus_fill);
            iconResIds.put("door_bell", R.drawable.ic_device_ring_fill);
            iconResIds.put("eggtray", R.drawable.ic_device_eggminder_fill);
            iconResIds.put("energy_monitor", R.drawable.ic_device_flex_living_fill);
            iconResIds.put("refrigerator", R.drawable.ic_device_fridge_fill);
            iconResIds.put("garage_door", R.drawable.ic_device_garagedoor_fill);
            iconResIds.put("group", R.drawable.ic_group);
            iconResIds.put("light_bulb", R.drawable.ic_device_lights_fill);
            iconResIds.put("lock", R.drawable.ic_device_locks_fill);
            iconResIds.put("key", R.drawable.ic_device_locks_fill);
            iconResIds.put("piggy_bank", R.drawable.ic_device_porkfolio_fill);
            iconResIds.put("powerstrip", R.drawable.ic_device_pivotpower_fill);
            iconResIds.put("propane_tank", R.drawable.ic_device_refuel_fill);
            iconResIds.put("robot", R.drawable.ic_robot);
            iconResIds.put("scene", R.drawable.ic_shortcut);
            iconResIds.put("sensor_pod", R.drawable.ic_device_sensors_fill);
            iconResIds.put("smoke_detector", R.drawable.ic_device_smokealarm_fill);
            iconResIds.put("sprinkler", R.drawable.ic_device_sprinkler_fill);
            iconResIds.put("thermostat", R.drawable.ic_device_thermostat_fill);
            iconResIds.put("user", R.drawable.ic_user);
            // Three keys, "sprinkler", "zone" and "routine", reuse the same sprinkler drawable.
            iconResIds.put("zone", R.drawable.ic_device_sprinkler_fill);
            iconResIds.put("outlet", R.drawable.ic_device_pivotpower_fill);
            iconResIds.put("remote", R.drawable.ic_device_pico_fill);
            iconResIds.put("water_heater", R.drawable.ic_device_waterheater_fill);
            iconResIds.put("hub", R.drawable.ic_device_hub_fill);
            // Unlike in the label table, the two hub keys get different icons here.
            iconResIds.put("wink_hub2", R.drawable.ic_device_wink_hub2_fill);
            iconResIds.put("email", R.drawable.ic_email);
            iconResIds.put("push", R.drawable.ic_notification);
            iconResIds.put("geofence", R.drawable.ic_location_current);
            iconResIds.put("Relay", R.drawable.ic_device_projectone_fill);
            iconResIds.put("pella_bridge", R.drawable.ic_device_pella_bridge_fill);
            iconResIds.put("gang", R.drawable.ic_device_tapt_fill);
            iconResIds.put("siren", R.drawable.ic_device_siren_fill);
            iconResIds.put("quirky_ge_spotter_v2", R.drawable.ic_device_spotteruniq_fill);
            iconResIds.put("quirky_ge_spotter", R.drawable.ic_device_spotter_fill);
            iconResIds.put("fan", R.drawable.ic_device_fan_fill);
            // This key and "canary_flex", "routine" exist only in this table, so their getLabelRes
            // calls return 0.
            iconResIds.put("quirky_ge_gateway", R.drawable.ic_device_ge_link_hub_fill);
            iconResIds.put("canary", R.drawable.ic_device_canary_fill);
            iconResIds.put("canary_flex", R.drawable.ic_device_canary_flex_fill);
            iconResIds.put("shutoff_value", R.drawable.ic_device_waterplumbng_fill);
            iconResIds.put("routine", R.drawable.ic_device_sprinkler_fill);
            iconResIds.put("somfy_bridge", R.drawable.ic_device_translator_fill);
            iconResIds.put("speaker", R.drawable.ic_device_sonos_fill);
            iconResIds.put("sonos_household", R.drawable.ic_device_sonos_fill);
        }
        // Unboxing a missing value would throw, which is why the next line tests for null first.
        Integer iconRes = iconResIds.get(type);
        return (iconRes != null) ? iconRes : 0;
    }
}
