/*
 * Adapts a zigbee thermostat from the Edison service to the agent's Thermostat model. The device
 * has three JSON-valued properties, Thermostat, Accelerometer and RelativeHumidity, and each has
 * its own static table from JSON key to agent attribute id. onStateChanged caches the three
 * property handles. getAgentAttributes reports every key found in any of the three models.
 * setState routes incoming ids through the thermostat and accelerometer tables only, builds one
 * JSON per property, and writes both back; humidity is reported but never written. Setpoint values
 * are normalized to at most two decimals before being sent.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.message.protocol.MessageTypes;
import com.cyteria.edisonservice.EdisonDevice;
import com.ralrevik.android.wink.api.thermostat.Thermostat;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ZigbeeThermostat extends Thermostat implements AttachedDevice {
    private static final String TAG = "ZigbeeThermostat";
    private static final String AGENT_NAME = "Thermostat";

    /**
     * Key/id tables, one pair per property; each reverse map is built from its forward map in the
     * static block.
     */
    private static Map<String, Long> sEdisonThermostatToAttributeIds;
    private static Map<Long, String> sAttributeIdsToEdisonThermostat;
    private static Map<String, Long> sEdisonHumidityToAttributeIds;
    private static Map<Long, String> sAttributeIdsToEdisonHumidity;
    private static Map<String, Long> sEdisonAccelerometerToAttributeIds;
    private static Map<Long, String> sAttributeIdsToEdisonAccelerometer;
    /**
     * Thermostat keys whose values are parsed as numbers and reformatted in setState; the static
     * block replaces this list with a fixed one.
     */
    private static List<String> sDecimalKeys = new ArrayList<>();

    static {
        sEdisonThermostatToAttributeIds = new HashMap<String, Long>();
        sEdisonThermostatToAttributeIds.put("LocalTemperature", 33681408L);
        sEdisonThermostatToAttributeIds.put("SystemMode", 33681436L);
        sEdisonThermostatToAttributeIds.put("HeatingSetpoint", 33681426L);
        sEdisonThermostatToAttributeIds.put("CoolingSetpoint", 33681425L);
        sEdisonThermostatToAttributeIds.put("MinSetpointDeadBand", 33681433L);
        sEdisonThermostatToAttributeIds.put("HvacSystemTypeConfiguration", 33681417L);
        sEdisonThermostatToAttributeIds.put("AbsMinCoolSetpointLimit", 33681413L);
        sEdisonThermostatToAttributeIds.put("AbsMaxCoolSetpointLimit", 33681414L);
        sEdisonThermostatToAttributeIds.put("AbsMinHeatSetpointLimit", 33681411L);
        sEdisonThermostatToAttributeIds.put("AbsMaxHeatSetpointLimit", 33681412L);
        sEdisonThermostatToAttributeIds.put("OverrideTemperature", 33681481L);
        sEdisonThermostatToAttributeIds.put("RunningMode", 33681438L);
        sEdisonThermostatToAttributeIds.put("OverrideTemperatureTimeout", 33681482L);
        sEdisonThermostatToAttributeIds.put("ControlSequenceOfOperation", 33681435L);
        sAttributeIdsToEdisonThermostat = new HashMap<Long, String>();
        for (Map.Entry<String, Long> entry : sEdisonThermostatToAttributeIds.entrySet()) {
            sAttributeIdsToEdisonThermostat.put(entry.getValue(), entry.getKey());
        }
        sEdisonAccelerometerToAttributeIds = new HashMap<>();
        sEdisonAccelerometerToAttributeIds.put("AccelerometerEnable", 4227919872L);
        sEdisonAccelerometerToAttributeIds.put("SetpointIncrementValue", 4227919873L);
        sAttributeIdsToEdisonAccelerometer = new HashMap<>();
        for (Map.Entry<String, Long> entry : sEdisonAccelerometerToAttributeIds.entrySet()) {
            sAttributeIdsToEdisonAccelerometer.put(entry.getValue(), entry.getKey());
        }
        sEdisonHumidityToAttributeIds = new HashMap<>();
        sEdisonHumidityToAttributeIds.put("RelativeHumidityMeasuredValue", 67497984L);
        sAttributeIdsToEdisonHumidity = new HashMap<Long, String>();
        for (Map.Entry<String, Long> entry : sEdisonHumidityToAttributeIds.entrySet()) {
            sAttributeIdsToEdisonHumidity.put(entry.getValue(), entry.getKey());
        }

        sDecimalKeys = Arrays.asList("HeatingSetpoint", "CoolingSetpoint", "OverrideTemperature");
    }

    private EdisonDevice mEdisonDevice;
    /**
     * Handles cached by onStateChanged, one per property; a null handle means that property is
     * neither written nor read.
     */
    private EdisonDevice.Property mThermostatAttributes;
    private EdisonDevice.Property mAccelerometerAttributes;
    private EdisonDevice.Property mHumidityAttributess;

    public ZigbeeThermostat(EdisonDevice device) {
        super();
        mEdisonDevice = device;
        name = AGENT_NAME;
        setDeviceManufacturer(device.address);

        radio_type = "zigbee";
        manufacturer_device_id = Long.toString(device.id);
        thermostat_id = manufacturer_device_id;

        onStateChanged(device);
    }

    @Override
    public EdisonDevice getEdisonDevice() {
        return mEdisonDevice;
    }

    @Override
    public void setState(Context context, MessageTypes.DeviceStateMessage deviceStateMessage) {

        MessageTypes.DeviceAttributeMessage[] deviceAttributeMessages = deviceStateMessage.attributes;
        JSONObject thermostatModelJson = new JSONObject();
        JSONObject accelerometerModelJson = new JSONObject();

        // Locale.US keeps the decimal point a '.' whatever the phone locale; the pattern keeps at
        // most two fraction digits and drops trailing zeros, so "21.50" becomes "21.5", "20.0"
        // becomes "20" and "72.126" becomes "72.13".
        DecimalFormat df = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.US));
        df.setRoundingMode(RoundingMode.HALF_EVEN);

        for (MessageTypes.DeviceAttributeMessage attributeMessage : deviceAttributeMessages) {

            // The thermostat table is tried first and the accelerometer table only on a miss; ids
            // found in neither, humidity ids included, are ignored.
            String thermostatAttributeStr = sAttributeIdsToEdisonThermostat.get(attributeMessage.sequence);
            String accelerometerAttributeStr = null;

            if (thermostatAttributeStr == null) {
                accelerometerAttributeStr = sAttributeIdsToEdisonAccelerometer.get(attributeMessage.sequence);
            }

            String updatedValue = attributeMessage.name;
            try {
                if (updatedValue != null && (accelerometerAttributeStr != null || thermostatAttributeStr != null)) {
                    if (accelerometerAttributeStr != null) {
                        // Only AccelerometerEnable goes through EdisonUtil conversion;
                        // SetpointIncrementValue is passed on as sent.
                        if ("AccelerometerEnable".equals(accelerometerAttributeStr)) {
                            updatedValue = EdisonUtil.EdisonAttributeValueFromAgentAttributeValue(updatedValue);
                        }
                        accelerometerModelJson.put(accelerometerAttributeStr, updatedValue);
                    } else {

                        // Update heating, cooling or override fixed point numeric values
                        if (sDecimalKeys.contains(thermostatAttributeStr)) {
                            try {
                                updatedValue =  df.format(Double.parseDouble(updatedValue));
                            } catch (final NumberFormatException err) {
                                // A non-numeric setpoint skips just this attribute; the loop goes
                                // on with the rest.
                                continue;
                            }
                        }
                        thermostatModelJson.put(thermostatAttributeStr, updatedValue);
                    }
                }
            } catch (JSONException e) {
                ;
            }
        }

        // Each JSON is sent whenever its property exists, so a message touching only thermostat
        // keys still writes "{}" to the accelerometer.
        String thermostatFinalValue = thermostatModelJson.toString();
        String accelerometerFinalValue = accelerometerModelJson.toString();

        if (mThermostatAttributes != null) {
            ProjectOneApplication.getEdisonService().setPropertyValue(mThermostatAttributes.id, thermostatFinalValue);
        }

        if (mAccelerometerAttributes != null) {
            ProjectOneApplication.getEdisonService().setPropertyValue(mAccelerometerAttributes.id, accelerometerFinalValue);
        }
    }

    @Override
    public void onStateChanged(EdisonDevice deviceState) {
        mThermostatAttributes = deviceState.findProperty("Thermostat");
        mAccelerometerAttributes = deviceState.findProperty("Accelerometer");
        mHumidityAttributess = deviceState.findProperty("RelativeHumidity");
    }

    @Override
    public MessageTypes.DeviceDetailsMessage getDeviceDetails() {
        return EdisonUtil.getDeviceDetails(this, getEdisonDevice());
    }

    @Override
    public List<MessageTypes.DeviceAttributeMessage> getAgentAttributes(Context context) {
        List<MessageTypes.DeviceAttributeMessage> deviceAttributeMessages = new ArrayList<MessageTypes.DeviceAttributeMessage>();
        // Each thermostat table key found in the model becomes one message carrying that key's
        // agent id; missing keys give null and are skipped.
        String thermostatModel = EdisonUtil.agentAttributeValueFromDeviceAttribute(mThermostatAttributes);
        for (Map.Entry<String, Long> entry : sEdisonThermostatToAttributeIds.entrySet()) {
            MessageTypes.DeviceAttributeMessage deviceAttributeMessage =
                    new MessageTypes.DeviceAttributeMessage();
            deviceAttributeMessage.name = EdisonUtil.agentAttributeFromJson(thermostatModel,
                    entry.getKey());
            deviceAttributeMessage.sequence = entry.getValue();

            if (deviceAttributeMessage.name != null) {
                deviceAttributeMessages.add(deviceAttributeMessage);
            }
        }

        String accelerometerModel = EdisonUtil.agentAttributeValueFromDeviceAttribute(mAccelerometerAttributes);
        for (Map.Entry<String, Long> entry : sEdisonAccelerometerToAttributeIds.entrySet()) {
            MessageTypes.DeviceAttributeMessage deviceAttributeMessage = new MessageTypes.DeviceAttributeMessage();
            deviceAttributeMessage.name = EdisonUtil.agentAttributeFromJson(accelerometerModel, entry.getKey());
            deviceAttributeMessage.sequence = entry.getValue();

            // This literal is the AccelerometerEnable id from the table, so only that value is
            // converted back for the agent, mirroring the conversion in setState.
            if(deviceAttributeMessage.sequence == 4227919872L) {
                deviceAttributeMessage.name = EdisonUtil.agentAttributeValueFromEdisonAttributeValue(deviceAttributeMessage.name);
            }

            if (deviceAttributeMessage.name != null) {
                deviceAttributeMessages.add(deviceAttributeMessage);
            }
        }


        // Humidity is read the same way; it has one key and is never written by setState.
        String humidityModel = EdisonUtil.agentAttributeValueFromDeviceAttribute(mHumidityAttributess);
        for (Map.Entry<String, Long> entry : sEdisonHumidityToAttributeIds.entrySet()) {
            MessageTypes.DeviceAttributeMessage deviceAttributeMessage = new MessageTypes.DeviceAttributeMessage();
            deviceAttributeMessage.name = EdisonUtil.agentAttributeFromJson(humidityModel, entry.getKey());
            deviceAttributeMessage.sequence = entry.getValue();
            if (deviceAttributeMessage.name != null) {
                deviceAttributeMessages.add(deviceAttributeMessage);
            }
        }

        return deviceAttributeMessages;
    }
}
