/*
 * Builds and caches the five devices on the relay itself and resolves numeric device ids to
 * attached devices. The list holds two buttons, one sensor and two switches, in that order. Ids up
 * to MAX_LOCAL_ID match one of these by manufacturer id. Larger ids are fetched from the Edison
 * service and wrapped through EdisonUtil. The list is built on the first getDevices call, and the
 * API ids are resolved only at that time.
 */
package com.ralrevik.android.wink.projectone.edison.api;

import android.content.Context;

import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.edison.EdisonUtil;

import java.util.ArrayList;
import java.util.List;

public class LocalAttachedDevices {
    /**
     * Ids 1 through 5 belong to the relay's own devices; any larger id is looked up through the
     * Edison service.
     */
    public final static int MAX_LOCAL_ID = 5;
    public final static String TOP_BUTTON_LOCAL_ID = "4";
    public final static String BOTTOM_BUTTON_LOCAL_ID = "5";
    public final static String SENSOR_LOCAL_ID = "3";
    public final static String SWITCH_TOP_LOCAL_ID = "1";
    public final static String SWITCH_BOTTOM_LOCAL_ID = "2";

    /**
     * Shared static cache, filled once without synchronization; the context of the first caller
     * supplies the names and preferences.
     */
    static List<AttachedDevice> sLocalDevices=null;
    public static List<AttachedDevice> getDevices(Context context) {
        if (sLocalDevices == null) {
            sLocalDevices = new ArrayList<AttachedDevice>();
            // The top button (local id 4) reads switch index 1 and pairs with top switch "1". The
            // bottom button mirrors this with index 2 and switch "2".
            Button topButton = new Button(TOP_BUTTON_LOCAL_ID, 1,
                    context.getString(R.string.top_button_api_name), SWITCH_TOP_LOCAL_ID);
            topButton.setApiId(context);
            Button bottomButton = new Button(BOTTOM_BUTTON_LOCAL_ID, 2,
                    context.getString(R.string.bottom_button_api_name), SWITCH_BOTTOM_LOCAL_ID);
            bottomButton.setApiId(context);

            Switch topSwitch = new Switch(SWITCH_TOP_LOCAL_ID, 1,
                    context.getString(R.string.top_relay_api_name));

            topSwitch.setApiId(context);
            Switch bottomSwitch = new Switch(SWITCH_BOTTOM_LOCAL_ID, 2,
                    context.getString(R.string.bottom_relay_api_name));
            bottomSwitch.setApiId(context);
            sLocalDevices.add(topButton);
            sLocalDevices.add(bottomButton);
            sLocalDevices.add(new Sensor(SENSOR_LOCAL_ID));
            sLocalDevices.add(topSwitch);
            sLocalDevices.add(bottomSwitch);

        }
        return sLocalDevices;
    }

    /**
     * A null id returns null. Any other string must parse as a long, or Long.parseLong throws.
     */
    public static AttachedDevice attachedDeviceFromEdisonDevice(Context context, String deviceId) {
        if (deviceId == null) {
            return null;
        } else {
            return attachedDeviceFromEdisonDevice(context, Long.parseLong(deviceId));
        }
    }

    public static AttachedDevice attachedDeviceFromEdisonDevice(Context context,
                                                                long device_id) {
        List<AttachedDevice> devices = getDevices(context);

        // Example: id 3 becomes "3" and matches the Sensor. Id 0 or a negative id also takes this
        // branch and returns null, since no local device has that id. Id 7 goes to the Edison
        // service.
        if (device_id <= MAX_LOCAL_ID) {
            String manufacturerId = Long.toString(device_id);

            for(AttachedDevice device : devices) {
                if (manufacturerId.equals(device.getManufacturerId())) {
                    return device;
                }
            }
            return null;
        } else {
            return EdisonUtil.
                    attachedDeviceFromEdisonDevice(
                            ProjectOneApplication.getEdisonService().getDevice(device_id));
        }
    }
}
