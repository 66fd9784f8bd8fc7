/*
 * Maps Wink API JSON objects to the Java classes that model them. resolveClass takes the type from
 * a non-null "object_type" field or, failing that, from the first known "<type>_id" key present,
 * then looks the type up through classForType. Both lookup tables are built lazily on first use
 * under the class lock and are not modified afterwards. equivalentTypes and normalizeType treat
 * "light_bulb" and "binary_switch" as one type, with "light_bulb" as the canonical name.
 */
package com.ralrevik.android.wink.api;

import com.google.common.collect.Sets;
import com.ralrevik.android.wink.api.ac.AirConditioner;
import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.blind.Blind;
import com.ralrevik.android.wink.api.bridge.Bridge;
import com.ralrevik.android.wink.api.camera.Camera;
import com.ralrevik.android.wink.api.doorbell.Doorbell;
import com.ralrevik.android.wink.api.eggminder.Eggtray;
import com.ralrevik.android.wink.api.energymonitor.EnergyMonitor;
import com.ralrevik.android.wink.api.fan.Fan;
import com.ralrevik.android.wink.api.fridge.Fridge;
import com.ralrevik.android.wink.api.garagedoor.GarageDoor;
import com.ralrevik.android.wink.api.icon.Icon;
import com.ralrevik.android.wink.api.lightbulb.LightBulb;
import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.api.lock.Lock;
import com.ralrevik.android.wink.api.lock.UserCode;
import com.ralrevik.android.wink.api.nimbus.CloudClock;
import com.ralrevik.android.wink.api.pivotpower.Outlet;
import com.ralrevik.android.wink.api.pivotpower.PowerStrip;
import com.ralrevik.android.wink.api.porkfolio.PiggyBank;
import com.ralrevik.android.wink.api.propane.PropaneTank;
import com.ralrevik.android.wink.api.relay.Relay;
import com.ralrevik.android.wink.api.remote.Remote;
import com.ralrevik.android.wink.api.robot.Robot;
import com.ralrevik.android.wink.api.siren.Siren;
import com.ralrevik.android.wink.api.smokealarm.SmokeAlarm;
import com.ralrevik.android.wink.api.speaker.Speaker;
import com.ralrevik.android.wink.api.speaker.SpeakerHousehold;
import com.ralrevik.android.wink.api.spotter.SensorPod;
import com.ralrevik.android.wink.api.sprinkler.Routine;
import com.ralrevik.android.wink.api.sprinkler.Sprinkler;
import com.ralrevik.android.wink.api.sprinkler.Zone;
import com.ralrevik.android.wink.api.thermostat.Thermostat;
import com.ralrevik.android.wink.api.unknowndevice.UnknownDevice;
import com.ralrevik.android.wink.api.waterheater.WaterHeater;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A utility class for dealing with WinkObject types.
 */
public final class WinkObjectTypes {

    /**
     * Maps an id key to a type name; it is a LinkedHashMap so iteration follows insertion order,
     * which decides the winner when an object carries several id keys.
     */
    private static LinkedHashMap<String, String> idKeyToType;

    /**
     * Maps a type name to a model class; several names may share one class, and lookups are
     * case-sensitive.
     */
    private static HashMap<String, Class<?>> typeToClass;

    /**
     * Synchronized so that concurrent first calls fill the table only once; later calls return the
     * same map.
     */
    private static synchronized LinkedHashMap<String, String> getIdKeyMap() {
        if (idKeyToType == null) {
            // Only some types have an id key, so types such as "bridge", "door_bell", "relay",
            // "geofence" or "routine" can be resolved only through an explicit "object_type".
            idKeyToType = new LinkedHashMap<String, String>();
            idKeyToType.put("activity_id", "activity");
            idKeyToType.put("air_conditioner_id", "air_conditioner");
            idKeyToType.put("binary_switch_id", "binary_switch");
            idKeyToType.put("shade_id", "shade");
            idKeyToType.put("button_id", "button");
            idKeyToType.put("camera_id", "camera");
            idKeyToType.put("cloud_clock_id", "cloud_clock");
            idKeyToType.put("eggtray_id", "eggtray");
            idKeyToType.put("energy_monitor_id", "energy_monitor");
            idKeyToType.put("refrigerator_id", "refrigerator");
            idKeyToType.put("garage_door_id", "garage_door");
            idKeyToType.put("group_id", "group");
            idKeyToType.put("light_bulb_id", "light_bulb");
            idKeyToType.put("lock_id", "lock");
            idKeyToType.put("key_id", "key");
            idKeyToType.put("piggy_bank_id", "piggy_bank");
            idKeyToType.put("powerstrip_id", "powerstrip");
            idKeyToType.put("propane_tank_id", "propane_tank");
            idKeyToType.put("robot_id", "robot");
            idKeyToType.put("scene_id", "scene");
            idKeyToType.put("sensor_pod_id", "sensor_pod");
            idKeyToType.put("smoke_detector_id", "smoke_detector");
            idKeyToType.put("sprinkler_id", "sprinkler");
            idKeyToType.put("thermostat_id", "thermostat");
            idKeyToType.put("unknown_device_id", "unknown_device");
            idKeyToType.put("user_id", "user");
            idKeyToType.put("zone_id", "zone");
            idKeyToType.put("outlet_id", "outlet");
            idKeyToType.put("remote_id", "remote");
            idKeyToType.put("water_heater_id", "water_heater");
            idKeyToType.put("siren_id", "siren");
            idKeyToType.put("fan_id", "fan");
            idKeyToType.put("speaker_id", "speaker");
            idKeyToType.put("sonos_household_id", "sonos_household");
            idKeyToType.put("gang_id", "gang");
            idKeyToType.put("hub_id", "hub");
            idKeyToType.put("upc_id", "upc");
            idKeyToType.put("linked_service_id", "linked_service");
            idKeyToType.put("icon_id", "icon");
        }
        return idKeyToType;
    }

    /**
     * Figures out what class should be used for an item with the given JSON data.
     *
     * @param jsonObject The data for the WinkObject to resolve
     * @return The class that should be used for the given WinkObject or null if no type can be found.
     */
    public static Class<?> resolveClass(com.google.gson.JsonObject jsonObject) {
        String type = null;

        // Falls back to id keys only when "object_type" is absent or JSON null; any other value is
        // taken as the type as it stands.
        if (!jsonObject.has("object_type") || jsonObject.get("object_type") instanceof com.google.gson.JsonNull) {
            // No usable object_type, search for any of the standard id keys
            LinkedHashMap<String, String> idKeyMap = getIdKeyMap();
            // The first matching key in insertion order wins: an object with both "lock_id" and
            // "key_id" resolves to "lock", as does one with "lock_id" and "user_id", because
            // "lock_id" was added earlier.
            for (String key : getIdKeyMap().keySet()) {
                if (jsonObject.has(key)) {
                    type = idKeyMap.get(key);
                    break;
                }
            }
        } else {
            // An explicit type is used as given, so a value with no entry in the class table makes
            // classForType throw rather than letting this method return null.
            type = jsonObject.get("object_type").getAsString();
        }

        Class<?> candidate = null;
        // The result is null only when neither "object_type" nor any known id key supplied a type.
        if (type != null) {
            candidate = classForType(type);
        } else {
            new StringBuilder("could not find a class to resolve JsonObject: ").append(jsonObject);
        }
        return candidate;
    }

    /**
     * Return a class for the given type.
     *
     * @param type A Wink object type
     * @return The WinkObject subclass that can be used for the given type
     * @throws java.lang.IllegalStateException if there is no class for the given type
     */
    public static synchronized Class<?> classForType(String type) {
        // Several type names share one class: "camera" and "canary" both give Camera, and
        // "unknown_device", "pella_bridge" and "somfy_bridge" all give UnknownDevice.
        if (typeToClass == null) {
            typeToClass = new HashMap<String, Class<?>>();
            typeToClass.put("activity", ActivityElement.class);
            typeToClass.put("air_conditioner", AirConditioner.class);
            typeToClass.put("binary_switch", BinarySwitch.class);
            typeToClass.put("shutoff_value", BinarySwitch.class);
            typeToClass.put("shade", Blind.class);
            typeToClass.put("bridge", Bridge.class);
            // Classes used here without an import, such as Button, Group, Scene and User, come
            // from this package.
            typeToClass.put("button", Button.class);
            typeToClass.put("camera", Camera.class);
            typeToClass.put("canary", Camera.class);
            typeToClass.put("cloud_clock", CloudClock.class);
            typeToClass.put("door_bell", Doorbell.class);
            typeToClass.put("eggtray", Eggtray.class);
            typeToClass.put("energy_monitor", EnergyMonitor.class);
            typeToClass.put("refrigerator", Fridge.class);
            typeToClass.put("garage_door", GarageDoor.class);
            typeToClass.put("group", Group.class);
            typeToClass.put("icon", Icon.class);
            typeToClass.put("light_bulb", LightBulb.class);
            typeToClass.put("lock", Lock.class);
            typeToClass.put("key", UserCode.class);
            typeToClass.put("piggy_bank", PiggyBank.class);
            typeToClass.put("powerstrip", PowerStrip.class);
            typeToClass.put("propane_tank", PropaneTank.class);
            typeToClass.put("robot", Robot.class);
            typeToClass.put("scene", Scene.class);
            typeToClass.put("sensor_pod", SensorPod.class);
            typeToClass.put("smoke_detector", SmokeAlarm.class);
            typeToClass.put("sprinkler", Sprinkler.class);
            typeToClass.put("thermostat", Thermostat.class);
            typeToClass.put("unknown_device", UnknownDevice.class);
            typeToClass.put("pella_bridge", UnknownDevice.class);
            typeToClass.put("user", User.class);
            typeToClass.put("linked_service", LinkedService.class);
            typeToClass.put("zone", Zone.class);
            typeToClass.put("outlet", Outlet.class);
            typeToClass.put("remote", Remote.class);
            typeToClass.put("water_heater", WaterHeater.class);
            typeToClass.put("gang", Gang.class);
            typeToClass.put("hub", Hub.class);
            typeToClass.put("upc", Upc.class);
            // Both spellings are listed because the HashMap lookup is case-sensitive; "RELAY"
            // would still find nothing.
            typeToClass.put("Relay", Relay.class);
            typeToClass.put("relay", Relay.class);
            typeToClass.put("siren", Siren.class);
            typeToClass.put("geofence", WinkGeofence.class);
            typeToClass.put("provisioning_flow", ProvisioningFlow.class);
            typeToClass.put("fan",  Fan.class);
            typeToClass.put("quirky_ge_spotter_v2", SensorPod.class);
            typeToClass.put("quirky_ge_spotter", SensorPod.class);
            typeToClass.put("hub_device", HubDevice.class);
            typeToClass.put("local_hub", LocalWinkHub.class);
            typeToClass.put("tcp_gateway", TCPGateway.class);
            typeToClass.put("version", Version.class);
            typeToClass.put("routine", Routine.class);
            typeToClass.put("speaker", Speaker.class);
            typeToClass.put("sonos_household", SpeakerHousehold.class);
            typeToClass.put("somfy_bridge", UnknownDevice.class);
        }

        // A null type also finds nothing here and therefore throws below.
        Class<?> cls = typeToClass.get(type);
        if (cls == null) {
            // An unknown type is an error here rather than a null result, so callers of
            // classForType must handle IllegalStateException.
            throw new IllegalStateException("No class for type " + type);
        }
        return cls;
    }

    /**
     * Returns a new mutable set on each call: "light_bulb" or "binary_switch" gives the pair, any
     * other string gives a one-element set, and null gives a set holding null.
     */
    public static Set<String> equivalentTypes(String type) {
        if (type != null && (type.equals("light_bulb") || type.equals("binary_switch"))) {
            return Sets.newHashSet(new String[]{"light_bulb", "binary_switch"});
        } else {
            return Sets.newHashSet(new String[]{type});
        }
    }

    /**
     * Collapses the pair from equivalentTypes to one name: "binary_switch" becomes "light_bulb",
     * and every other value, including null, is returned unchanged.
     */
    public static String normalizeType(String type) {
        return "binary_switch".equals(type) ? "light_bulb" : type;
    }

}
