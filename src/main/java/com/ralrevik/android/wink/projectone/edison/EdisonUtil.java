/*
 * Translates devices and attributes reported by an EdisonDevice into the agent-side form used
 * elsewhere in the app, and back. attachedDeviceFromEdisonDevice picks an AttachedDevice subclass
 * by testing the model string and which properties are present, in a fixed order. The attribute
 * helpers map property names to numeric agent ids through two static maps. They also convert power
 * values between "1"/"0" and ON/OFF or TRUE/FALSE in both directions. getDeviceDetails fills a
 * DeviceDetailsMessage from a WinkDevice plus hex codes from the device-info JSON that the
 * application's Edison service returns, fetching that JSON again for each code.
 */
package com.ralrevik.android.wink.projectone.edison;

import android.util.Log;

import com.message.protocol.MessageTypes.DeviceDetailsMessage;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.ZigbeeBinarySwitch;
import com.ralrevik.android.wink.projectone.edison.api.ZigbeeIASZone;
import com.ralrevik.android.wink.projectone.edison.api.ZigbeeLightBulb;
import com.ralrevik.android.wink.projectone.edison.api.ZigbeeQuirkySmartSwitch;
import com.ralrevik.android.wink.projectone.edison.api.ZigbeeThermostat;
import com.ralrevik.android.wink.projectone.edison.api.ZigbeeUnknownDevice;
import com.ralrevik.android.wink.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds constants and static conversion helpers; the only state is the two lookup maps, filled
 * once when the class loads.
 */
public class EdisonUtil {

    static private final String TAG = "EdisonUtil";

    public static final int LOCAL_RADIO_TYPE = 4;
    public static final int ZIGBEE_RADIO_TYPE = 0;
    public static final int SWITCH_GENERIC_TYPE = 16;
    public static final int WINK_MANUFACTURER_NUMBER = 1;
    public static final int BUTTON_SPECIFIC_TYPE = 3;
    public static final int SWITCH_PRODUCT_NUMBER = 1;
    public static final int SENSORS_PRODUCT_NUMBER = 2;
    public static final int BUTTONS_PRODUCT_NUMBER = 3;
    public static final int TOP_BUTTON = 1;
    public static final int BOTTOM_BUTTON = 2;

    /**
     * Substrings matched with contains() against EdisonDevice.model, so a model holding several of
     * them is classified by whichever test in attachedDeviceFromEdisonDevice runs first.
     */
    public static final String ZIGBEE_LIGHTING = "ZigBee_Lighting";
    public static final String ZIGBEE_HVAC = "ZigBee_HVAC";
    public static final String ZIGBEE_IAS = "ZigBee_IAS";
    public static final String ZIGBEE_SENSOR = "ZigBee_Security_And_Safety";
    public static final String ZIGBEE_METER = "Smart_Energy";
    public static final String ZIGBEE_GENERAL = "ZigBee_General";

    public static final String VALUE_DELIMITER = "=>";


    /**
     * Keys read from the device-info JSON; their values are hex strings, optionally with a 0x
     * prefix, parsed in base 16.
     */
    private static final String MANUFACTURER_CODE = "ManufacturerCode";
    private static final String PRODUCT_CODE = "ProductCode";
    private static final String GANG_ID = "GangId";




    /**
     * Property names as they appear on EdisonDevice properties and in JSON payloads; only OnOff,
     * Level and IasZoneDevice have entries in the id maps below.
     */
    public static final String ATTR_SENSOR = "IasZoneDevice";
    public static final String ATTR_SENSOR_STATUS = "ZoneStatus";
    public static final String ATTR_RUNNING_MODE = "RunningMode";
    public static final String ATTR_SYSTEM_MODE = "SystemMode";
    public static final String ATTR_HVAC_CONFIGURATION = "HvacSystemTypeConfiguration";
    public static final String ATTR_TEMPERATURE = "LocalTemperature";
    public static final String ATTR_RELATIVE_HUMIDITY = "RelativeHumidity";
    public static final String ATTR_RELATIVE_HUMIDITY_MESURED = "RelativeHumidityMeasuredValue";
    public static final String ATTR_DEADBAND = "MinSetpointDeadBand";
    public static final String ATTR_MIN_SET_POINT = "HeatingSetpoint";
    public static final String ATTR_MAX_SET_POINT = "CoolingSetpoint";
    public static final String ATTR_MIN_MIN_SET_POINT = "AbsMinHeatSetpointLimit";
    public static final String ATTR_MAX_MIN_SET_POINT = "AbsMaxHeatSetpointLimit";
    public static final String ATTR_MIN_MAX_SET_POINT = "AbsMinCoolSetpointLimit";
    public static final String ATTR_MAX_MAX_SET_POINT = "AbsMaxCoolSetpointLimit";
    public static final String ATTR_MODE = "Mode";
    public static final String ATTR_POWERED = "OnOff";
    public static final String ATTR_LEVEL = "Level";
    public static final String ATTR_COLOR = "Color";
    public static final String ATTR_COLOR_MODE = "Mode";
    public static final String ATTR_COLOR_HUE = "Hue";
    public static final String ATTR_COLOR_SAT = "Sat";
    public static final String ATTR_COLOR_X = "X";
    public static final String ATTR_COLOR_Y = "Y";
    public static final String ATTR_COLOR_TEMP = "Temp";
    public static final String ATTR_PAIRING_IDLE = "IDLE";
    public static final String ATTR_PAIRING_ZIGBEE = "ZIGBEE";
    public static final String ATTR_THERMOSTAT = "Thermostat";
    public static final String ATTR_SIMPLE_METER = "SimpleMetering";
    public static final String ATTR_CURRENT_SUMMATION_DELIVERED = "CurrentSummationDelivered";
    public static final String ATTR_DIVISOR = "Divisor";
    public static final String ATTR_MULTIPLIER = "Multiplier";
    public static final String ATTR_SUMMATION_FORMATTING = "SummationFormatting";
    public static final String ATTR_UNIT_OF_MEASURE = "UnitOfMeasure";
    public static final String ATTR_SETPOINT_INCREMENT_VALUE = "SetpointIncrementValue";
    public static final String ATTR_ACCELEROMETER_ENABLE = "AccelerometerEnable";
    public static final String ATTR_OVERRIDE_TEMPERATURE = "OverrideTemperature";
    public static final String ATTR_OVERRIDE_TEMPERATURE_TIMEOUT = "OverrideTemperatureTimeout";
    public static final String ATTR_CONTROL_SEQUENCE_OF_OPERATION = "ControlSequenceOfOperation";
    public static final String ATTR_LED_FLASH_RATE = "LedFastFlashRate";
    public static final String ATTR_ACCELEROMETER = "Accelerometer";
    public static final String ATTR_OTA_UPGRADE = "OTAUpgrade";
    public static final String ATTR_CURRENT_FILE_VERSION = "CurrentFileVersion";



    /**
     * Edison-side encodings of the OnOff property, matched exactly against the property's model
     * string.
     */
    private static final String ATTR_POWERED_ON = "1";
    private static final String ATTR_POWERED_OFF = "0";
    public static final String ATTR_SMART_SWITCH = "QuirkySmartSwitch";

    public static final int  AGENT_ATTR_POWERED = 1;
    public static final int AGENT_ATTR_LEVEL = 2;
    /**
     * Kept as an int, unlike its long neighbours, so it can serve as a case label in the int
     * switch of agentAttributeValueFromDeviceAttribute.
     */
    private static final int AGENT_ATTR_SENSOR  = 83947522;
    public static final long AGENT_ATTR_TEMPERATURE = 33681408L;
    public static final long AGENT_ATTR_MIN_MIN_SET_POINT = 33681411L;
    public static final long AGENT_ATTR_MAX_MIN_SET_POINT = 33681412L;
    public static final long AGENT_ATTR_MIN_MAX_SET_POINT = 33681413L;
    public static final long AGENT_ATTR_MAX_MAX_SET_POINT = 33681414L;
    public static final long AGENT_ATTR_MAX_SET_POINT = 33681425L;
    public static final long AGENT_ATTR_MIN_SET_POINT = 33681426L;
    public static final long AGENT_ATTR_HVAC_CONFIGURATION = 33681417L;
    public static final long AGENT_ATTR_MODE = 4230017024L;
    public static final long AGENT_ATTR_SYSTEM_MODE = 33681436L;
    public static final long AGENT_ATTR_RUNNING_MODE = 33681438L;
    public static final long AGENT_ATTR_DEADBAND = 33681433L;
    public static final long AGENT_ATTR_COLOR_HUE = 50393088L;
    public static final long AGENT_ATTR_COLOR_SAT = 50393089L;
    public static final long AGENT_ATTR_COLOR_MODE = 50393096L;
    public static final long AGENT_ATTR_COLOR_X = 50393091L;
    public static final long AGENT_ATTR_COLOR_Y = 50393092L;
    public static final long AGENT_ATTR_COLOR_TEMP = 50393095L;
    public static final long AGENT_ATTR_RELATIVE_HUMIDITY = 67497984L;

    public static final long AGENT_ATTR_DIVISOR = 117633794L;
    public static final long AGENT_ATTR_MULTIPLIER = 117633793L;
    public static final long AGENT_ATTR_SUMMATION_FORMATTING = 117633795L;
    public static final long AGENT_ATTR_UNIT_OF_MEASURE = 117633792L;
    public static final long AGENT_ATTR_CURRENT_SUMMATION_DELIVERED = 117633024L;
    public static final long AGENT_ATTR_PAIRING = 1;
    public static final long AGENT_ATTR_PAIRING_DURATION = 2;
    public static final long AGENT_ATTR_SETPOINT_INCREMENT_VALUE = 4227919873L;
    public static final long AGENT_ATTR_ACCELEROMETER_ENABLE = 4227919872L;
    public static final long AGENT_ATTR_OVERRIDE_TEMPERATURE = 33681481L;
    public static final long AGENT_ATTR_OVERRIDE_TEMPERATURE_TIMEOUT = 33681482L;
    public static final long AGENT_ATTR_CONTROL_SEQUENCE_OF_OPERATION = 33681435L;
    public static final long AGENT_ATTR_FILE_VERSION = 1699842L;
    public static final long AGENT_ATTR_CURRENT_FILE_VERSION = 1699842L;

    /**
     * Agent-side boolean spellings; EdisonAttributeValueFromAgentAttributeValue accepts these as
     * well as ON/OFF.
     */
    public static final String AGENT_ATTR_FALSE = "FALSE";
    public static final String AGENT_ATTR_TRUE = "TRUE";

    public static final double AGENT_LEVEL_SCALE= 255;

    private static final String AGENT_ATTR_POWERED_ON = "ON";
    private static final String AGENT_ATTR_POWERED_OFF = "OFF";

    /**
     * Edison property name to agent id; the only source for both lookup directions.
     */
    private static Map<String, Integer> sEdisonToAttributeIds = new HashMap<>();
    static {
        sEdisonToAttributeIds.put(ATTR_POWERED, 1);
        sEdisonToAttributeIds.put(ATTR_LEVEL, 2);
        sEdisonToAttributeIds.put(ATTR_SENSOR, AGENT_ATTR_SENSOR);
    }

    /**
     * Inverse of the map above. This static block must stay after the one that fills
     * sEdisonToAttributeIds, because static initializers run in text order and an earlier loop
     * would copy an empty map.
     */
    private static Map<Integer, String> sAttributeIdsToEdison = new HashMap<>();
    static {
        for (Map.Entry<String, Integer> entry : sEdisonToAttributeIds.entrySet()) {
            sAttributeIdsToEdison.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Tests run top to bottom and the first match wins, so their order decides overlaps. For
     * example, a ZigBee_Lighting model with both OnOff and Level properties becomes a
     * ZigbeeLightBulb and never reaches the smart-switch test. One with OnOff and
     * QuirkySmartSwitch but no Level becomes a ZigbeeQuirkySmartSwitch, and one with only OnOff
     * becomes a ZigbeeBinarySwitch. The result is never null.
     */
    public static AttachedDevice attachedDeviceFromEdisonDevice(EdisonDevice device) {
        AttachedDevice attachedDevice;

        // A null device or model still yields a ZigbeeUnknownDevice, built from whatever was
        // passed in, possibly null.
        if (device == null || device.model == null) {
            Log.e(TAG, "null device");
            attachedDevice = new ZigbeeUnknownDevice(device);
        }
        else if (device.model.contains(ZIGBEE_HVAC)) {
            attachedDevice = new ZigbeeThermostat(device);
        }
        else if (device.model.contains(ZIGBEE_IAS) || device.model.contains(ZIGBEE_SENSOR)) {
            attachedDevice = new ZigbeeIASZone(device);
        }
        else if (device.model.contains(ZIGBEE_METER)
                || ((device.model.contains(ZIGBEE_GENERAL) && (device.findProperty(EdisonUtil.ATTR_SIMPLE_METER) != null)))) {
            attachedDevice = new ZigbeeBinarySwitch(device);
        }
        else if ((device.findProperty(EdisonUtil.ATTR_POWERED) != null)
                    && (device.findProperty(EdisonUtil.ATTR_LEVEL) != null) ) {
            attachedDevice = new ZigbeeLightBulb(device);
        }
        else if (device.model.contains(ZIGBEE_LIGHTING)
                && (device.findProperty(EdisonUtil.ATTR_SMART_SWITCH) != null)) {
            attachedDevice = new ZigbeeQuirkySmartSwitch(device);
        }
        else if (device.findProperty(EdisonUtil.ATTR_POWERED) != null) {
            attachedDevice = new ZigbeeBinarySwitch(device);
        }
        else if (device.model.contains(ZIGBEE_LIGHTING)) {
            attachedDevice = new ZigbeeLightBulb(device);
        }
        else {
            attachedDevice = new ZigbeeUnknownDevice(device);
        }

        return attachedDevice;
    }

    /**
     * Returns -1 for a null property or for a name not in sEdisonToAttributeIds; for example, a
     * property named "Level" gives 2 and one named "Mode" gives -1.
     */
    public static int agentAttributeIDFromDeviceAttribute(EdisonDevice.Property attr) {
        if (attr == null) {
            return -1;
        }

        Integer value = sEdisonToAttributeIds.get(attr.name);
        if (value == null) {
            return -1;
        }

        return value;
    }

    /**
     * Converts a property's model string to the agent value according to its mapped id. For OnOff,
     * "1" gives ON, "0" gives OFF and anything else gives an empty string. For IasZoneDevice the
     * model is parsed as JSON and its ZoneStatus member is returned, or null if parsing fails or
     * the key is missing. Level and unmapped properties pass the model through unchanged.
     */
    public static String agentAttributeValueFromDeviceAttribute(EdisonDevice.Property attr) {
        if (attr == null) {
            return null;
        }

        String value;

        switch (agentAttributeIDFromDeviceAttribute(attr)) {
            case AGENT_ATTR_POWERED:
                if (ATTR_POWERED_ON.equals(attr.model)) {
                    value = AGENT_ATTR_POWERED_ON;
                }
                else if (ATTR_POWERED_OFF.equals(attr.model)) {
                    value = AGENT_ATTR_POWERED_OFF;
                }
                else {
                    value = "";
                }
                break;

            case AGENT_ATTR_LEVEL:
                value = attr.model;
                break;

            case AGENT_ATTR_SENSOR:
                value = agentAttributeFromJson(attr.model, ATTR_SENSOR_STATUS);
                break;

            default:
                value = attr.model;
        }

        return value;
    }

    /**
     * Unlike the method above, this maps "1" to TRUE and "0" to FALSE; any other string, such as
     * "ON" or "42", comes back unchanged, and null stays null.
     */
    public static String agentAttributeValueFromEdisonAttributeValue(String value) {

        if (value == null) {
            return null;
        }

        if (ATTR_POWERED_ON.equals(value)) {
            value = AGENT_ATTR_TRUE;
        }
        else if (ATTR_POWERED_OFF.equals(value)) {
            value = AGENT_ATTR_FALSE;
        }

        return value;
    }

    /**
     * Returns null when either argument is null, when the value is not a JSON object, or when the
     * key is absent, because JSONObject.getString throws JSONException for a missing key and that
     * exception is swallowed here. Example: value {"ZoneStatus":"33"} with key ZoneStatus gives
     * "33".
     */
    public static String agentAttributeFromJson(String value, String key) {
        String result = null;

        if (value != null && key != null) {
        try {
            JSONObject json = new JSONObject(value);
            result = json.getString(key);

        } catch (JSONException e) {
            // do nothing
        }
        }

        return result;
    }

    /**
     * Narrows the id with intValue before the lookup because the reverse map is keyed by Integer,
     * so a Long key would never match. Ids not in the map give null; 1 gives OnOff and 2 gives
     * Level. A null id throws NullPointerException at intValue.
     */
    public static String EdisonAttributeNameFromAgentAttribute(Long id) {
        return sAttributeIdsToEdison.get(id.intValue());
    }

    /**
     * Accepts both ON/OFF and TRUE/FALSE, so it reverses either forward conversion: ON or TRUE
     * gives "1", and OFF or FALSE gives "0". Other values, including null and level numbers, pass
     * through unchanged; calling equals on the constants keeps a null value from throwing.
     */
    public static String EdisonAttributeValueFromAgentAttributeValue(String value) {
        if (AGENT_ATTR_POWERED_ON.equals(value) || AGENT_ATTR_TRUE.equals(value)) {
            value = ATTR_POWERED_ON;
        }
        else if (AGENT_ATTR_POWERED_OFF.equals(value) || AGENT_ATTR_FALSE.equals(value)) {
            value = ATTR_POWERED_OFF;
        }

        return value;
    }



    /**
     * Builds the message field by field, and either argument may be null. deviceId parses the Wink
     * manufacturer id as a decimal long; a non-numeric id throws NumberFormatException out of this
     * method, and a missing device or id gives 0. model falls back to an empty string so it is
     * never null. The level, value and updated fields carry the manufacturer number, product
     * number and gang id read from the device-info JSON.
     */
    public static DeviceDetailsMessage getDeviceDetails(WinkDevice winkDevice, EdisonDevice ed1Device) {

        DeviceDetailsMessage details = new DeviceDetailsMessage();
        if (winkDevice != null && winkDevice.getManufacturerId() != null) {
            details.deviceId = Long.valueOf(winkDevice.getManufacturerId());
        }
        else {
            details.deviceId = 0L;
        }
        if (winkDevice != null) {
            details.model = winkDevice.getName();
        }
        if (details.model == null) {
            details.model = "";
        }
        // Fixed values, the same for every device.
        details.flags = 1L;
        details.zone = 1L;
        details.mode =  1L;
        details.type = 0L;
        details.level = getManufacturerNumber(ed1Device);
        details.value = getProductNumber(ed1Device);
        details.updated = getGangId(ed1Device);

        return details;
    }


    /**
     * Returns 0 for a null device. Otherwise it starts from WINK_MANUFACTURER_NUMBER and keeps
     * that value when the service is missing, the info is blank or not JSON, ManufacturerCode is
     * absent, or the code is not hex. Example: ManufacturerCode "0x10F2" is stripped to "10F2" and
     * parsed as 4338.
     */
    public static long getManufacturerNumber(EdisonDevice device) {

        long result = 0;

        if (device != null) {
            result = WINK_MANUFACTURER_NUMBER;
        }
        else {
            return result; // short circuit
        }

        JSONObject deviceJson = getDeviceJson(device);

        if (deviceJson != null) {
            try {
                result = Long.parseLong(stripHexPrefix(deviceJson.getString(MANUFACTURER_CODE)), 16);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Follows the same steps and fallbacks as getManufacturerNumber, but reads the ProductCode
     * key; for example, "0x0003" gives 3.
     */
    public static long getProductNumber(EdisonDevice device) {

        long result = 0;

        if (device != null) {
            result = WINK_MANUFACTURER_NUMBER;
        }
        else {
            return result; // short circuit
        }

        JSONObject deviceJson = getDeviceJson(device);

        if (deviceJson != null) {
            try {
                result = Long.parseLong(stripHexPrefix(deviceJson.getString(PRODUCT_CODE)), 16);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Unlike the two getters above, there is no non-zero starting value: a null device or any
     * failure gives 0. Example: GangId "0x02" gives 2.
     */
    public static long getGangId(EdisonDevice device) {

        long result = 0;

        if (device != null) {
            JSONObject deviceJson = getDeviceJson(device);

            if (deviceJson != null) {
                try {
                    result = Long.parseLong(stripHexPrefix(deviceJson.getString(GANG_ID)), 16);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Removes every "0x" occurrence, not only a leading one. An uppercase "0X" stays in place, so
     * Long.parseLong rejects it and the caller's NumberFormatException handler keeps its current
     * result.
     */
    private static String stripHexPrefix(String value)  {
        return value.replace("0x","");
    }


    /**
     * Fetches the JSON again from the application's Edison service on each call, keyed by
     * device.id. Returns null when the service is unavailable, the string is blank, or the string
     * does not parse as an object; callers treat null as a reason to keep their default.
     */
    private static JSONObject getDeviceJson(EdisonDevice device) {
        JSONObject result = null;
        if (device != null && ProjectOneApplication.getEdisonService() != null) {
            String json = ProjectOneApplication.getEdisonService().getDeviceInfo(device.id);
            if (!StringUtils.isBlank(json)) {
                try {
                    result = new JSONObject(json);
                } catch (JSONException e) {
                    // do nothing
                }

            }
        }
        return result;
    }

}
