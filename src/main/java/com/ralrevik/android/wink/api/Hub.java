/*
 * Represents a hub in the local element cache, built on WinkDevice. Static lookups read cached
 * "hub" elements by id, local id or manufacturer, while instance overrides supply type strings,
 * connection state and trigger behaviour. For relay hubs every trigger method indexes the same
 * two-slot array built by getButtons, and other hubs defer to the superclass. updateFirmware
 * chains three network steps: refresh the hub, post the update request, then refresh again and
 * persist the result.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Robot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.logging.Logger;

public class Hub extends WinkDevice {
    private String uuid;

    @Override
    protected final String getDeprecatedId() {
        // The deprecated id scheme uses the hub_id field.
        return hub_id;
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return null;
    }

    public static void fetchById(String id, Context context, DeviceCallback callback) {
        // The network fetch uses the plural "hubs" collection, while cache reads in this class use
        // the singular "hub" type.
        fetch("hubs", id, context, callback);
    }

    public static Hub getById(String id) {
        // Reads the cache only and casts whatever is stored under "hub" with this id to Hub.
        return (Hub) retrieve("hub", id);
    }

    /**
     * @return identifier used for local control, or null if unknown
     */
    @Override
    public String getLocalId() {

        // Philips hubs are addressed locally by their manufacturer id instead of by a reading.
        if ("philips_hub".equals(manufacturer_device_model)) {
            return getManufacturerId();
        }

        // Otherwise the id comes from local_control_id in the last reading, so a hub with no
        // reading yet has no local id.
        if (getLastReading() != null) {
            String id = getLastReading().getString("local_control_id");
            return id;
        }

        return null;
    }

    @Override
    public final void setDeviceManufacturer(String uuid) {
        super.setDeviceManufacturer(uuid);
    }

    public static Hub getByLocalId(String localId) {
        List<Hub> hubs = (List<Hub>) retrieveList("hub");
        // A null local id or a missing or empty list gives null, and the first hub whose local id
        // matches wins.
        if (localId != null && hubs != null && hubs.size() > 0) {
            for (Hub h : hubs) {
                if (localId.equals(h.getLocalId())) {
                    return h;
                }
            }
        }

        return null;
    }

    public static Hub getByManufacturer(String manufacturedId, String uuid) {
        List<? extends CacheableApiElement> hubs = retrieveList("hub");
        Hub h;
        for (CacheableApiElement hub : hubs) {
            h = (Hub)hub;

            // Both the manufacturer and manufacturer_device_id must be present and equal, so hubs
            // missing either field are skipped.
            if (h.getDeviceManufacturer() != null && h.manufacturer_device_id != null &&
                h.getDeviceManufacturer().equals(manufacturedId) && h.manufacturer_device_id.equals(uuid)) {
                return h;
            }
        }

        return null;
    }

    public static List<Hub> getAll() {
        return (List<Hub>) retrieveList("hub");
    }

    public final void updateFirmware(final Context context) {
        // no caller-supplied callback is passed on
        final CacheableApiElement.ElementCallback callback = null;
        // The hub is refreshed first, and the firmware request is only posted from inside that
        // fetch's success handler.
        fetch(context, new CacheableApiElement.ElementCallback() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }
            @Override
            public void onSuccess(CacheableApiElement element) {
                // Without a context no request is posted.
                if (context != null) {
                    String url = String.format("/hubs/%s/update_firmware", getId());
                    WinkRequests.postElementDefault(context, url, null, new BaseResponseHandler() {
                        @Override
                        public void onSuccess(String responseString) {
                            // After the post succeeds the hub is fetched again and persisted, so
                            // the stored copy reflects the post-update state.
                            Hub.this.fetch(context, new CacheableApiElement.ElementCallback() {
                                @Override
                                public void onSuccess(CacheableApiElement element) {
                                    element.persist(context);

                                    if (callback != null) {
                                        callback.onSuccess(element);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable error, String content) {
                                    if (callback != null) {
                                        callback.onFailure(error, content);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error, String message) {
                            if (callback != null) {
                                callback.onFailure(error, message);
                            }
                        }
                    });
                }
            }
        });
    }

    public static void fetchForUser(final Context context, final OAuth auth, final DeviceCallback callback) {
        // The request path is /hubs/me, and the user's auth headers are sent with it.
        String url = String.format("/hubs/%s", "me");
        WinkRequests.getWithHeaders(context, url, auth.getAuthHeaders(), callback);
    }

    /**
     * Hubs take no part in robots as a cause or an effect, or as a cause of themselves.
     */
    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    public boolean isCause() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    protected String getDeprecatedType() {
        return "hub";
    }

    @Override
    public String getDisplayType() {
        return "Hub";
    }

    @Override
    public String getPluralType() {
        return "hubs";
    }

    public String getName() {
        return name;
    }

    public final boolean isUpdateNeeded() {
        // True once either update field reads non-null, whatever value it holds.
        return getDisplayBooleanValueAllowNull("update_needed") != null ||
            getDisplayLongValueAllowNull("update_needed_updated_at") != null;
    }

    public final boolean isRelay() {
        return "wink_relay".equals(manufacturer_device_model);
    }

    public boolean shouldDisplay() {
        // Only these four models can be shown at all, and for them the superclass makes the final
        // decision.
        return Arrays.asList("wink_hub", "quirky_ge_gateway", "wink_relay", "wink_hub2").contains(manufacturer_device_model) ? super.shouldDisplay() : false;
    }

    public boolean hasTriggers() {
        return isRelay();
    }

    public List<Condition> getTriggers() {

        List<Condition> triggerList;

        if (isRelay()) {
            triggerList = new ArrayList<Condition>();
            Button[] buttons = getButtons();
            // A relay always yields exactly two triggers. A missing button is replaced by a new
            // empty Button, so trigger i stays aligned with getButtons()[i].
            for (int i = 0; i < 2; i++) {
                triggerList.add(Condition.createTrue(buttons[i] != null ? buttons[i] : new Button(), "pressed"));
            }
        } else {
            triggerList = super.getTriggers();
        }

        return triggerList;
    }

    public Robot[] filterTriggerRobots(List<Robot> rlist) {

        Robot[] tlist;

        if (hasTriggers()) {
            Logger.debug("filterTriggerRobots, hasTriggers!");
            // Slot i receives the robot caused by button i. A robot caused by neither button is
            // dropped, a slot with no matching robot stays null, and a later robot for the same
            // button overwrites an earlier one.
            tlist = new Robot[2];
            for (Robot r : rlist) {
                Button[] tr = getButtons();
                for (int i  = 0; i < 2; i ++) {
                    if (r.isCausedBy(tr[i])) {
                        tlist[i] = r;
                        break;
                    }
                }
            }
        } else {
            tlist = super.filterTriggerRobots(rlist);
        }

        return tlist;
    }

    public CacheableApiElement getTriggerElement(int index) {
        // For relays, index must be 0 or 1, since any other index throws
        // ArrayIndexOutOfBoundsException, and the element may be null if that button is not
        // cached.
        return hasTriggers() ? getButtons()[index] : super.getTriggerElement(index);
    }

    public final Button[] getButtons() {

        // Both slots start null and stay null when no cached button matches.
        Button[] btns = {null, null};

        List<Button> allButtons = Button.retrieveButtons();
        for (Button b : allButtons) {
            // Only buttons attached to this hub count, and a later button with the same local id
            // replaces an earlier one in its slot.
            if (b.getHubId() != null && b.getHubId().equals(this.getId())) {
                // the hub's two buttons have local ids 4 and 5
                if ("4".equals(b.getLocalId())) {
                    btns[0] = b;
                } else if ("5".equals(b.getLocalId())) {
                    btns[1] = b;
                }
            }
        }

        return btns;
    }

    public Robot createTriggerRobot(int index) {
        return hasTriggers() ? Robot.createForHubButton(this, index) : super.createTriggerRobot(index);
    }

    public String getTriggerObservedField(int index) {
        // Every relay trigger observes "pressed", matching the conditions built in getTriggers.
        return hasTriggers() ? "pressed" : super.getTriggerObservedField(index);
    }

    public String getNavigationType() {
        return isRelay() ?  "Relay" : super.getNavigationType();
    }

    @Override
    public boolean hasLocalControl(Context context) {
        // The answer depends only on whether the API service holds a local hub for this id.
        return APIService.getInstance().getLocalHub(getId()) != null;
    }

    public final Map<String, WinkObjectReference> getLocalIdReferences() {
        Map<String, WinkObjectReference> refs = new HashMap<String, WinkObjectReference>();
        // Scans every cached device type and maps each local id to its device's reference for
        // devices whose hub_id equals this hub's hub_id. Devices without a local id are skipped,
        // and for duplicate local ids the last device wins.
        for (WinkDevice device : (List<WinkDevice>) (List) WinkDevice.retrieveList(WinkDevice.DEVICE_TYPES)) {
            if (device.hub_id != null && device.hub_id.equals(hub_id) &&
                device.getLocalId() != null) {
                refs.put(device.getLocalId(), device.getReference());
            }
        }
        return refs;
    }

    @Override
    public boolean hasConnection(Context context) {
        // Counts as connected when "connection" reads true, with true passed as the fallback, or
        // while firmware is updating.
        return getDisplayBooleanValue("connection", true) ||
            getDisplayBooleanValue("updating_firmware");
    }
}
