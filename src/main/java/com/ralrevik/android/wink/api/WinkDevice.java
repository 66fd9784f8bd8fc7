/*
 * Gives devices a shared base that reads capability metadata, works out a manufacturer and derives
 * display values such as colors, relative times and banner visibility from the state kept by
 * ObjectWithState. Static helpers fetch the device list from the server, persist it under the
 * DEVICE_TYPES keys, and read it back from the cache, with filters for Lutron products and pending
 * Lookout setups. Control goes through updateState. It tries the hub's LocalDeviceHandler first
 * and falls back to a server update through WinkRequests when no handler exists, the handler
 * rejects the desired state, or the local command fails. The nested DevicesCallback and
 * DeviceCallback narrow generic element callbacks to WinkDevice results.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.philips.lighting.hue.sdk.utilities.PHUtilities;
import com.ralrevik.android.wink.api.base.BaseUtils;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.local.LocalDeviceHandler;
import com.ralrevik.android.wink.api.local.RemoteActivation;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Robot;
import com.ralrevik.android.wink.api.util.ColorTemperature;
import com.ralrevik.android.wink.api.util.VersionComparator;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Many instance hooks here return fixed defaults, such as hasRemoteControl true,
 * needsLinkedService false and canBeShared true. Subclasses can override them because none are
 * final.
 */
public abstract class WinkDevice extends ObjectWithState {

    /**
     * Log tag used by updateState when it falls back from local to server control.
     */
    private static final String TAG = "WinkDevice";
    /**
     * Endpoint that addDevice posts its endpoint and impee_id body to.
     */
    private static final String BLINK_UP = "/users/me/wink_devices";
    /**
     * Collection key passed to fetchElements when fetchAndPersistAll loads the full device list.
     */
    public static final String WINK_DEVICES = "wink_devices";
    public static final String RADIO_CLEARCONNECT = "lutron";
    public static final String RADIO_ZIGBEE = "";
    public static final String RADIO_ZWAVE = "zwave";
    public static final String RADIO_PROJECTONE = "project_one";
    public static final String MANUFACTURER_WINK = "wink";
    public static final String MANUFACTURER_TCP = "tcp";
    public static final String MANUFACTURER_LUTRON = "lutron";
	public static final String MANUFACTURER_ENBRIGHTEN = "enbrighten";
	public static final String MANUFACTURER_SENGLED = "sengled";
	public static final String MANUFACTURER_LEVITON = "leviton";
    public static final String MANUFACTURER_GE = "";
    public static final String MANUFACTURER_ETI = "";
    public static final String MANUFACTURER_SCHLAGE = "schlage";
    public static final String MANUFACTURER_KWIKSET = "kwikset";
    public static final String MANUFACTURER_EATON = "eaton";
    public static final String MANUFACTURER_CENTRALITE = "centralite";
    public static final String MANUFACTURER_HAMPTON_BAY = "hampton_bay";
    public static final String MANUFACTURER_SYLVANIA = "sylvania";
    public static final String MANUFACTURER_NEST = "nest";
    public static final String MANUFACTURER_CANARY = "canary";
    public static final String MANUFACTURER_LINK = "link";
    public static final String MANUFACTURER_LINEAR = "linear";
    public static final String MANUFACTURER_YALE = "yale";
    public static final String MANUFACTURER_ECOBEE = "ecobee";
    public static final String MANUFACTURER_QUIRKY = "quirky";
    public static final String MANUFACTURER_QUIRKY_GE = "quirky_ge";
    public static final String MANUFACTURER_IHOME = "ihome";
    public static final String MANUFACTURER_KIDDE = "kidde";
    public static final String MANUFACTURER_RACHIO = "rachio";
    public static final String MANUFACTURER_CHAMBERLAIN = "chamberlain";
    public static final String MANUFACTURER_DROPCAM = "dropcam";
    public static final String MANUFACTURER_RHEEM = "";
    public static final String MANUFACTURER_ARLO = "netgear";
    public static final String MANUFACTURER_CREE = "cree";
    public static final String MANUFACTURER_EMERSON = "emerson";
    public static final String MANUFACTURER_PHILIPS = "philips";
    public static final String MANUFACTURER_CARRIER = "carrier";
    public static final String MANUFACTURER_HONEYWELL = "honeywell";
    public static final String MANUFACTURER_EASTFIELD = "eastfield";
    public static final String MANUFACTURER_FLEX = "flex_living";
    public static final String MANUFACTURER_PELLA = "pella";
	public static final String MANUFACTURER_ANDERSEN = "andersen";
	public static final String MANUFACTURER_DOME = "dome";
	public static final String MANUFACTURER_LEAKSMART = "leaksmart";
    public static final String MANUFACTURER_RING = "ring";
    public static final String MANUFACTURER_GO_CONTROL = "go_control";
    public static final String MANUFACTURER_AUGUST = "august";
    public static final String MANUFACTURER_BALI = "bali";
    public static final String MANUFACTURER_SOMFY = "somfy";
    public static final String MANUFACTURER_SONOS = "sonos";
    public static final String MANUFACTURER_SWITCHMATE = "switchmate";
    public static final String PENDING_ACTION_LOOKOUT_BUNDLE = "lookout_bundle_setup";
	public static final String LOOKOUT_SETUP_STATE = "lookout_setup_state";
    public static final String LOOKOUT_RESUME_BANNER = "LOOKOUT_RESUME_BANNER";

    public static final String MANUFACTURER_UNKNOWN = "unknown";
    public static final String SCHLAGE_LEVER_LOCK = "schlage_zwave_lever_lock";
    public static final String FLEX_GATEWAY_MODEL = "flex_living_gateway";

    public static final String OUTLINK_MODEL = "quirky_ge_outlink";
	public static final String TAPT_MODEL = "quirky_ge_tapt_gang";

    /**
     * Value returned by getDebounceInterval unless a subclass overrides it.
     */
    private static final long DEFAULT_DEBOUNCE_INTERVAL = 500;

    /**
     * Type keys used both to persist fetched devices and to read them back in retrieveAllDevices,
     * so a type missing here is neither stored nor listed by those helpers.
     */
    public static final HashSet<String> DEVICE_TYPES = Sets.newHashSet(
            new String[]{
                    "air_conditioner",
                    "shade",
                    "bridge",
                    "eggtray",
                    "button",
                    "camera",
                    "door_bell",
                    "energy_monitor",
                    "garage_door",
                    "",
                    "binary_switch",
                    "light_bulb",
                    "lock",
                    "cloud_clock",
                    "powerstrip",
                    "outlet",
                    "piggy_bank",
                    "propane_tank",
                    "refrigerator",
                    "remote",
                    "smoke_detector",
                    "sprinkler",
                    "thermostat",
                    "water_heater",
                    "sensor_pod",
                    "pella_bridge",
                    "unknown_device",
                    "gang",
                    "siren",
					"speaker",
					"sonos_household",
					""
            }
    );

    public long created_at;
    /**
     * Read only through getDeviceManufacturer, which prefers it over any inference from type or
     * radio. Both setDeviceManufacturer and setAddress write it.
     */
    private String device_manufacturer;
    public String manufacturer_device_model;
    public String manufacturer_device_id;
    protected String linked_service_id;
    public String model_name;
    public String serial;
    public String primary_upc_code;
    public String upc_id;
    public String upc_code;
	public String locale;
    protected String local_id;
    public String hub_id;
    public String bridge_id; //Indicates which bridge the device is associated with
    public String mac_address;
    public Capabilities capabilities;
    public int order;
    public String location;
    public Double[] lat_lng;
    public String radio_type;

    @GsonIgnore
    public String[] user_ids;

    protected String gang_id;
    /**
     * A null value means the device is visible. shouldDisplay tests only this field.
     */
    private Long hidden_at;

    public String getLinkedServiceId() {
        return this.linked_service_id;
    }

    /**
     * Compares with equals against each entry from getStringChoicesForField. It returns false both
     * when the field is missing and when no choice matches.
     */
    public boolean supportsStringChoiceForField(String fieldName, String choice) {
        List<String> choices = getStringChoicesForField(fieldName);
        if (choices != null) {
            for (String aChoice : choices) {
                if (aChoice.equals(choice)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when capabilities are absent or lack the field. Otherwise
     * it returns a fresh LinkedList copy the caller may change. Each choice is cast to String, so
     * a non-String choice throws ClassCastException.
     */
    public List<String> getStringChoicesForField(String fieldName) {
        String[] arrayChoices = null;

        if (getCapabilities() != null && getCapabilities().hasField(fieldName)) {
            FieldType field = getCapabilities().findField(fieldName);
            arrayChoices = new String[field.choices.length];
            for (int i =0; i < field.choices.length; i++) {
                arrayChoices[i] = (String) field.choices[i];
            }
        }
        return (arrayChoices != null) ? new LinkedList<String>(Arrays.asList(arrayChoices)) : null;
    }

    /**
     * Works like getStringChoicesForField but casts each choice to Double, so numeric choices must
     * already be boxed Doubles.
     */
    public List<Double> getDoubleChoicesForField(String fieldName) {
        Double[] arrayChoices = null;

        if (getCapabilities() != null && getCapabilities().hasField(fieldName)) {
            FieldType field = getCapabilities().findField(fieldName);
            arrayChoices = new Double[field.choices.length];
            for (int i =0; i < field.choices.length; i++) {
                arrayChoices[i] = (Double) field.choices[i];
            }
        }
        return (arrayChoices != null) ? new LinkedList<Double>(Arrays.asList(arrayChoices)) : null;
    }

    /**
     * Each range entry is unboxed as a Double and truncated toward zero. For example, a range of
     * {2700.0, 6500.9} gives {2700, 6500}. It returns null when the field or its range is missing.
     */
    public int[] getIntRangeForField(String fieldName) {
        int[] intChoices = null;
        if(getCapabilities() != null && getCapabilities().hasField(fieldName) && getCapabilities().findField(fieldName).range != null) {
            FieldType field = getCapabilities().findField(fieldName);
            intChoices = new int[field.range.length];
            for(int i = 0; i<field.range.length; i++) {
                intChoices[i] = (int) ((Double) field.range[i]).doubleValue();
            }
        }
        return  intChoices;
    }
    public List<String> getSupportedCategories(Context activity) {
        return new ArrayList<String>();
    }

    /**
     * Checks the five sensor category groups in list order and returns the name of the first group
     * that contains this device, or null when none does. A device that belongs to several groups
     * reports only the earliest one.
     */
    public String getCategory(Context context) {
        List<String> supportedCategories = Arrays.asList(
                "@door_sensors",
                "@sliding_door_sensors",
                "@cabinet_sensors",
                "@window_sensors",
                "@drawer_sensors"
        );

        // Groups are looked up by name, so the map below is keyed on getName to match the category
        // strings.
        List<CacheableApiElement> groups = APIService.getInstance().retrieveElements(Arrays.asList("group"), supportedCategories);
        HashMap<String,Group> groupsMap = new HashMap<String, Group>();
        for (CacheableApiElement group : groups) {
            groupsMap.put(group.getName(), ((Group) group));
        }

        for (String category : supportedCategories) {
            Group group = groupsMap.get(category);
            if (group != null) {
                if (group.hasMember(this)) {
                    return category;
                }
            }
        }
        return null;
    }
    public Capabilities getCapabilities() {
        return this.capabilities;
    }

    public void setCapabilities(Capabilities capabilities) {
        this.capabilities = capabilities;
    }

    public String getHubId() {
        return this.hub_id;
    }

    public String getBridgeId() { return bridge_id; }

    /**
     * A device that is not itself a bridge and has a bridge_id resolves to its bridge. Otherwise
     * hub_id is used, and the result is null when neither id is set. The retrieved element is cast
     * to Hub.
     */
    public Hub retrieveParentHub() {
        Hub hub = null;

        if (!"bridge".equals(getType()) && bridge_id != null)
            hub = (Hub) retrieve("bridge", bridge_id);
        else if (hub_id != null)
            hub = (Hub) retrieve("", hub_id);

        return hub;
    }

    public String getManufacturerId() {
        return manufacturer_device_id;
    }

    protected void setDeviceManufacturer(String deviceManufacturer) {
        this.device_manufacturer = deviceManufacturer;
    }

    /**
     * The Edison device address of a local Zigbee device, kept where the other Zigbee devices
     * keep it through setDeviceManufacturer.
     */
    protected void setAddress(String address) {
        // The address overwrites the manufacturer field, so getDeviceManufacturer then returns the
        // address, and the manufacturer checks such as isWink compare against it.
        setDeviceManufacturer(address);
    }

    /**
     * Calls equals on this device's id, so this device must have a non-null manufacturer id. A
     * null id on the other device gives false.
     */
    public boolean equalsManufacturerId(final WinkDevice device) {
        return getManufacturerId().equals(device.getManufacturerId());
    }

    public void setManufacturerId(String id) {
        manufacturer_device_id = id;
    }

    public void setModel(String model) { this.manufacturer_device_model = model;}

    public String getModel() { return manufacturer_device_model;}

    public String getModelName() {return model_name;}

    public String getLocalId() { return local_id; }

    /**
     * Cuts from the first dot onward. For example, "12.3" becomes "12", and an id without a dot
     * comes back unchanged. local_id must be non-null.
     */
    public String getMasterLocalId() {
        return local_id.replaceFirst("\\..*", "");
    }

    public void setLocalId(String localId) {
        local_id = localId;
    }

    public String getGangId() { return gang_id; }

    public void setGangId(String gangId) {
        this.gang_id = gangId;
    }

    /**
     * Returns false, rather than throwing, when capabilities were never set.
     */
    public boolean supportsField(String name) {
        return (capabilities != null) ? capabilities.hasField(name) : false;
    }

    /**
     * An explicit device_manufacturer wins, except that a quirky_ge gateway model reports as link.
     * Otherwise the branches are tried in order, so type checks run before the radio checks. For
     * example, a sprinkler on a lutron radio still reports rachio. Light bulbs borrow the cached
     * hub's model string, and anything unmatched yields null.
     */
    public String getDeviceManufacturer() {
        String manufacturer = null;
        String deviceType = getType();

        if (device_manufacturer != null) {
            manufacturer = device_manufacturer;
            if ("quirky_ge".equals(manufacturer) && "quirky_ge_gateway".equals(manufacturer_device_model)) manufacturer = MANUFACTURER_LINK;
        } else if (("air_conditioner".equals(deviceType) || "eggtray".equals(deviceType) || "cloud_clock".equals(deviceType) || "powerstrip".equals(deviceType) || "propane_tank".equals(deviceType) || "sensor_pod".equals(deviceType)) && radio_type == null) {
            manufacturer = MANUFACTURER_QUIRKY_GE;
        } else if ("camera".equals(deviceType)) {
            manufacturer = MANUFACTURER_DROPCAM;
        } else if ("garage_door".equals(deviceType)) {
            manufacturer = MANUFACTURER_CHAMBERLAIN;
        } else if ("".equals(deviceType)) {
            if (manufacturer_device_model != null && "quirky_ge_gateway".equals(manufacturer_device_model))
                manufacturer = MANUFACTURER_QUIRKY_GE;
            else
                manufacturer = MANUFACTURER_WINK;
        } else if ("piggy_bank".equals(deviceType)) {
            manufacturer = MANUFACTURER_QUIRKY;
        } else if ("remote".equals(deviceType)) {
            manufacturer = MANUFACTURER_LUTRON;
        } else if ("smoke_detector".equals(deviceType)) {
            manufacturer = MANUFACTURER_KIDDE;
        } else if ("sprinkler".equals(deviceType)) {
            manufacturer = MANUFACTURER_RACHIO;
        } else if ("thermostat".equals(deviceType)) {
            manufacturer = MANUFACTURER_UNKNOWN;
        } else if ("water_heater".equals(deviceType)) {
            manufacturer = MANUFACTURER_GE;
        } else if ("refrigerator".equals(deviceType)) {
            manufacturer = MANUFACTURER_GE;
        } else if (MANUFACTURER_LUTRON.equals(radio_type)) {
            manufacturer = MANUFACTURER_LUTRON;
        } else if ("shade".equals(deviceType)) {
            manufacturer = MANUFACTURER_UNKNOWN;
        } else if (radio_type != null && radio_type.equals(RADIO_PROJECTONE)) {
            manufacturer = MANUFACTURER_WINK;
        } else if ("light_bulb".equals(deviceType) && hub_id != null) {
            Hub hub = Hub.getById(hub_id);
            if(hub != null) {
                manufacturer = hub.manufacturer_device_model;
            }
        }
        return manufacturer;
    }

    public void setUpcId(String id) {
        this.upc_id = id;
    }

    public void setUpcCode(String value) {
        this.upc_code = value;
    }

    public boolean hasRemoteControl(Context activity) {
        return true;
    }

    /**
     * A null user or null permission list gives false. Otherwise the result is true only when some
     * permission equals manage_sharing.
     */
    public static boolean canUserManageSharing(Context context, WinkDeviceUser winkDeviceUser) {
        if (winkDeviceUser != null) {
            boolean allowed = false;

            if (winkDeviceUser.permissions != null) {
                for (String permission : winkDeviceUser.permissions) {
                    if (permission.equals("manage_sharing")) {
                        return true;
                    }
                }
            }
            return allowed;
        }
        return false;
    }

    /**
     * Finds the robot tied to a true tamper_detected condition on this device, or creates one. The
     * localized name is set only for a new robot with no robot_id, so an existing robot keeps its
     * name. The automation mode is set in both cases.
     */
    public Robot retrieveOrCreateTamperDetectedRobot(Context context) {
        Condition condition = Condition.createTrue(this, "tamper_detected");
        Robot tamperedRobot = Robot.findOrCreateForDevice(condition, this);
        if (tamperedRobot.robot_id == null) tamperedRobot.name = context.getString(R.string.device_tamper_alert, getName());
        tamperedRobot.automation_mode = "tamper_alert_notification";
        return tamperedRobot;
    }

    public boolean hasBatteryPercentagePostbacks() {
        return true;
    }

    /**
     * Posts this device to the user's collection for its plural type, such as /users/me/locks for
     * a lock.
     */
    public void provision(Context context, JsonResponseHandler responseHandler) {
        WinkRequests.postElement(
                context,
                "/users/me/" + this.getPluralType(),
                this,
                responseHandler
        );
    }

    public static void fetchAndPersistAll(Context context, final WinkDevice.DevicesCallback callback) {
        fetchAndPersistAll(context, false,callback);
    }

    /**
     * With getImages set, devices are persisted with no completion runnable and success is
     * reported at once. Otherwise success is reported only from the runnable passed to
     * persistDevices, after persistence has finished. Every other event is passed straight to the
     * caller's callback when it is non-null.
     */
    public static void fetchAndPersistAll(Context context, final boolean getImages, final WinkDevice.DevicesCallback callback) {
        WinkDevice.fetchElements(WINK_DEVICES, context,
                new DevicesCallback() {

                    @Override
                    public void onStart() {
                        if(callback != null) {
                            callback.onStart();
                        }
                    }

                    @Override
                    public void onSuccess(final WinkDevice[] devices, final Subscription subscription) {
                        if (getImages) {
                            CacheableApiElement.persistElementsForKeys(Arrays.asList(devices), WinkDevice.DEVICE_TYPES, null);
                            notifySuccess(devices, subscription);
                        } else {
                            WinkDevice.persistDevices(devices, new Runnable() {
                                @Override
                                public void run() {
                                    notifySuccess(devices, subscription);
                                }
                            });
                        }

                    }

                    // Single place that guards against a null caller callback before it reports
                    // success.
                    public final void notifySuccess(final WinkDevice[] devices, final Subscription subscription) {
                        if (callback != null) {
                            callback.onSuccess(devices, subscription);
                        }
                    }

                    @Override
                    public void onFailure(final Throwable error, final String content) {
                        if (callback != null) {
                            callback.onFailure(error, content);
                        }
                    }

                    @Override
                    public void onFinish() {
                        if(callback != null) {
                            callback.onFinish();
                        }
                    }

                }
        );
    }

    /**
     * Casts whatever the cache holds for the id, so a non-device element throws
     * ClassCastException. The two-argument retrieve returns null instead.
     */
    public static WinkDevice retrieve(String id) {
        return (WinkDevice) CacheableApiElement.retrieve(id);
    }

    public void update(final Context context, final WinkDevice.DeviceCallback callback) {
        update(context, callback, null, null);
    }

    /**
     * Posts the whole device to its DEVICE_INFO path, built from the plural type and id, and
     * passes the optional nonce and headers through. updateState relies on this as its server
     * path.
     */
    public void update(final Context context, final WinkDevice.DeviceCallback callback, String nonce, Header[] headers) {
        String path = String.format(DEVICE_INFO, getPluralType(), getId());
        WinkRequests.postElementNonceAndHeaders(
                context,
                path,
                this,
                callback,
                headers,
                nonce
        );
    }

    /**
     * Deletes at the same DEVICE_INFO path that update posts to.
     */
    @Override
    public void delete(Context context, BaseResponseHandler responseHandler) {
        WinkRequests.deleteWithAuth(
                context,
                String.format(DEVICE_INFO, getPluralType(), getId()),
                responseHandler);
    }

    /**
     * impeeId must be non-null because it is transformed before it is added to the body.
     */
    public static void addDevice(Context context, String deviceId, String impeeId, final WinkDevice.DeviceCallback callback) {

        JsonObject body = new JsonObject();
        body.addProperty("endpoint", deviceId);
        body.addProperty("impee_id", impeeId.replaceAll("",""));

        WinkRequests.postWithAuthHeaders(context, BLINK_UP, body, callback);



    }

    /**
     * Returns null both when nothing is cached and when the cached element is not a WinkDevice.
     */
    public static WinkDevice retrieve(String type, String id) {
        CacheableApiElement element = CacheableApiElement.retrieve(type, id);
        return element instanceof WinkDevice ? (WinkDevice) element : null;
    }

    public static void persistDevices(WinkDevice[] devices, Collection<String> deviceTypes) {
        persistDevices(devices, deviceTypes, null);
    }

    public static void persistDevices(WinkDevice[] devices, Runnable runOnUi) {
        persistDevices(devices, DEVICE_TYPES, runOnUi);
    }

    /**
     * All persistDevices overloads end here. The two-argument forms default to no completion
     * runnable or to the DEVICE_TYPES keys.
     */
    public static void persistDevices(WinkDevice[] devices, Collection<String> deviceTypes, Runnable runOnUi) {
        CacheableApiElement.persistElementsForKeys(Arrays.asList(devices), deviceTypes, runOnUi);
    }

    /**
     * Unchecked cast over everything cached under DEVICE_TYPES.
     */
    public static List<WinkDevice> retrieveAllDevices() {
        return (List<WinkDevice>) retrieveList(DEVICE_TYPES);
    }

    public static List<WinkDevice> retrieveLutronProducts() {
        return lutronDevices(retrieveAllDevices());
    }

    /**
     * Keeps non-remote devices whose manufacturer matches lutron ignoring case, or whose
     * radio_type is exactly lutron. Each device's getType must be non-null.
     */
    public static List<WinkDevice> lutronDevices(List<WinkDevice> products) {
        List<WinkDevice> lutronProducts = new ArrayList<WinkDevice>();
        for (WinkDevice product : products) {
            String manufacturer = product.getDeviceManufacturer();
            if (!product.getType().equals("remote") && (MANUFACTURER_LUTRON.equalsIgnoreCase(manufacturer) || MANUFACTURER_LUTRON.equals(product.radio_type))) {
                lutronProducts.add(product);
            }
        }
        return lutronProducts;
    }

    /**
     * A null hubId gives an empty list. With ignorePicos false, remotes are kept too. Otherwise
     * the filter matches lutronDevices but is limited to one hub.
     */
    public static List<WinkDevice> lutronDevicesForHub(String hubId, List<WinkDevice> devices, boolean ignorePicos) {
        List<WinkDevice> hubDevices = new ArrayList<WinkDevice>();
        for (WinkDevice device : devices) {
            String manufacturer = device.getDeviceManufacturer();
            if (hubId != null && hubId.equals(device.getHubId())) {
                if (!device.getType().equals("remote") || !ignorePicos) {
                    if (MANUFACTURER_LUTRON.equalsIgnoreCase(manufacturer) || MANUFACTURER_LUTRON.equals(device.radio_type)) {
                        hubDevices.add(device);
                    }
                }
            }
        }
        return hubDevices;
    }

    /**
     * Unlike lutronDevicesForHub, this needs both the lutron manufacturer and the lutron radio. A
     * device with a lutron radio but another manufacturer string is left out.
     */
    public static List<WinkDevice> lutronDevicesForHubTransfer(String hubId, List<WinkDevice> devices) {
        List<WinkDevice> hubDevices = new ArrayList<WinkDevice>();
        for (WinkDevice device : devices) {
            String manufacturer = device.getDeviceManufacturer();
            if (hubId != null && hubId.equals(device.getHubId())) {
                if (MANUFACTURER_LUTRON.equalsIgnoreCase(manufacturer) && MANUFACTURER_LUTRON.equals(device.radio_type)) {
                    hubDevices.add(device);
                }
            }
        }
        return hubDevices;
    }

    /**
     * Each cached device must have a last reading, because getString is called on it directly.
     * Only an exact lookout_bundle_setup pending_action matches.
     */
    public static List<WinkDevice> getPendingLookoutDevices() {
        List<WinkDevice> pendingLookoutDevices = new ArrayList<WinkDevice>();

        for (WinkDevice device : retrieveAllDevices()) {
            ObjectState ios = device.getLastReading();
            String pendingAction = ios.getString("pending_action");

            if (PENDING_ACTION_LOOKOUT_BUNDLE.equals(pendingAction)) {
                pendingLookoutDevices.add(device);
            }
        }
        return pendingLookoutDevices;
    }

    /**
     * Normalizes the type through WinkObjectTypes so related device types can share one navigation
     * entry.
     */
    public String getNavigationType() {
        String type = getDeviceType();
        return WinkObjectTypes.normalizeType(type);
    }

    public String getDeviceType() {
        return getType();
    }


    /**
     * Collects normalized types of displayed devices only. A group named .sensors with at least
     * one member adds sensor_pod even though groups are not displayed as devices here. When both
     * spotter variants appear, only quirky_ge_spotter_v2 is kept.
     */
    public static Set<String> getNavigationTypes(final List<WinkDevice> allDevices) {
        Set<String> types = new HashSet<String>();

        for (WinkDevice device : allDevices) {

            if (device.shouldDisplay()) {
                types.add(device.getNavigationType());
            }
            if ("group".equals(device.getType())
                    && ".sensors".equals(device.getName())) {

                Group sensorDeviceGroup = (Group)device;

                if (sensorDeviceGroup.members.length > 0) {
                    types.add("sensor_pod");
                }

            }

        }
        if (types.contains("quirky_ge_spotter_v2") && types.contains("quirky_ge_spotter")) {
            types.remove("quirky_ge_spotter");
        }
        return types;
    }

    public Long getHiddenAt() {
        return this.hidden_at;
    }

    public void setHiddenAt(Long timestamp) {
        this.hidden_at = timestamp;
    }

    @Override
    public boolean shouldDisplay() {
        return getHiddenAt() == null;
    }

    public boolean shouldPromptAddAnother(final Context context) {
        return false;
    }

    public boolean canBeShared(final Context context) {
        return true;
    }

    public boolean hasIdentifyAction() {
        return supportsField("identify_mode");
    }


    /**
     * Tied to hasRemoteControl, so a subclass that overrides that hook also changes this result.
     */
    public boolean reportsState(final Context context) {
        return hasRemoteControl(context);
    }

    public boolean isOutlinkDevice() {
        // Needs both a BinarySwitch instance and the outlink model. A switch with another model is
        // not matched.
        return (this instanceof BinarySwitch) && OUTLINK_MODEL.equals(getModel());
    }

    public boolean isIHomeSwitch() {
        return (this instanceof BinarySwitch) && MANUFACTURER_IHOME.equals(getDeviceManufacturer());
    }

    public boolean isNest() {
        return MANUFACTURER_NEST.equals(getDeviceManufacturer());
    }

    public boolean isSensi() {
        return MANUFACTURER_EMERSON.equals(getDeviceManufacturer());
    }

    public boolean isEcobee() {
        return MANUFACTURER_ECOBEE.equals(getDeviceManufacturer());
    }

    public boolean isCarrier() {
        return MANUFACTURER_CARRIER.equals(getDeviceManufacturer());
    }

    /**
     * Tests radio_type, not the manufacturer, against the constant.
     */
    public boolean isNorm() {
        return MANUFACTURER_GE.equals(radio_type);
    }

    public boolean isSwitchmate() {
        return MANUFACTURER_SWITCHMATE.equals(getDeviceManufacturer());
    }

    public boolean isHoneyWellWifi() {
        // A Honeywell device counts here only when its radio is not Z-Wave.
        return MANUFACTURER_HONEYWELL.equals(getDeviceManufacturer()) && !RADIO_ZWAVE.equals(radio_type);
    }

    public boolean isDome() { return MANUFACTURER_DOME.equals(getDeviceManufacturer()); }

    public boolean isWink() { return MANUFACTURER_WINK.equals(getDeviceManufacturer()); }

    public boolean needsLinkedService(Context context) {
        return false;
    }

    /**
     * Requires color_model support plus one of two pairings: a model choice backed by saturation
     * support, or one backed by color_x and color_y. getStringChoicesForField cannot return null
     * here because supportsField has already confirmed the field exists.
     */
    public boolean supportsColor() {
        return supportsField("color_model") && ((getStringChoicesForField("color_model").contains("") && supportsField("") && supportsField("saturation")) || (getStringChoicesForField("color_model").contains("") && supportsField("color_x") && supportsField("color_y")));
    }

    public boolean isSchlageLock() {

        String deviceType = getType();

        return "lock".equals(deviceType) && MANUFACTURER_SCHLAGE.equals(getDeviceManufacturer());

    }

    public boolean isSchlageLeverLock() {
        // Matches on the model string alone, independent of getDeviceManufacturer.
        return "lock".equals(getType()) && SCHLAGE_LEVER_LOCK.equals(getModel());
    }

    /**
     * Compares the cached hub's firmware_version against a fixed threshold with VersionComparator.
     * A hub that is not cached gives false.
     */
    public boolean hasSchlageLockRequiredFirmwareVersion(Context context, String hubId) {
        Hub hub = Hub.getById(hubId);
        return hub != null && VersionComparator.compareVersions(hub.getDisplayStringValue("firmware_version"), "") >= 0;
    }

    /**
     * True whenever the hub is found in the local cache. No ownership field is checked.
     */
    public boolean userIsHubOwner(String hubId) {
        Hub hub = Hub.getById(hubId);
        return hub != null;
    }

    public long getDebounceInterval() {
        return DEFAULT_DEBOUNCE_INTERVAL;
    }

    public boolean isLutronPicoRemote() {
        return false;
    }

    /**
     * False when there is no hub_id or the hub is not cached. Otherwise it reports the hub's own
     * updating flag.
     */
    public boolean hasUpdatingHub(final Context context) {
        boolean updating = false;
        if (hub_id != null) {
            Hub hub = Hub.getById(hub_id);
            if (hub != null) {
                updating = hub.getUpdating(context);
            }
        }
        return updating;
    }

    /**
     * Prefers the desired state and falls back to the last reading only when the first result is
     * 0. A color that truly encodes to 0 is therefore replaced by the reading's color.
     */
    public int getDisplayColorValue(final Context context) {
        int color = getDisplayColorValue(context, desired_state);
        if(color == 0) {
            color = getDisplayColorValue(context, last_reading);
        }
        return color;
    }

    /**
     * Returns 0 when the state is null, has no color_model, or lacks the values its model needs.
     */
    public int getDisplayColorValue(final Context context, ObjectState objectState) {
        int displayColor = 0;

        if (objectState != null && objectState.hasValue("color_model")) {

            String colorModel = objectState.getString("color_model");
            if (supportsStringChoiceForField("color_model", "") && ("".equals(colorModel))) {
                String modelNumber = getModel();
                Double x = objectState.getDoubleObject("color_x");
                Double y = objectState.getDoubleObject("color_y");

                if (modelNumber == null)
                    modelNumber = "";

                // Converts xy to a color for this bulb model through PHUtilities, then forces HSV
                // value to 1. Dim xy readings therefore still show as a fully bright swatch.
                if (x != null && y != null) {
                    int baseColor = PHUtilities.colorFromXY(new float[]{x.floatValue(), y.floatValue()}, modelNumber);

                    float[] hsv = new float[3];

                    Color.colorToHSV(baseColor, hsv);
                    hsv[2] = 1f; //Force full brightness.

                    displayColor = Color.HSVToColor(hsv);
                }

            } else if ("color_temperature".equals(colorModel)) {
                // Uses the range only when it has exactly two entries, taken as min then max. They
                // come from getIntRangeForField, so fractional bounds are already truncated.
                int[] values = getIntRangeForField("color_temperature");
                Integer colorTemperature = objectState.getIntegerObject("color_temperature");

                if(colorTemperature != null && values != null && values.length == 2) {
                    int min = values[0];
                    int max = values[1];

                    int temperature = BaseUtils.minOfThree(colorTemperature, min, max );

                    displayColor = ColorTemperature.getTemperatureColor(context, temperature, min, max);
                }



            } else if ("".equals(colorModel)) {

                Double hue = objectState.getDoubleObject("");
                Double saturation = objectState.getDoubleObject("saturation");
                if (hue != null && saturation != null) {
                    // Hue is stored as a fraction and scaled to degrees. For example, 0.5 becomes
                    // 180, and value is fixed at 1 as in the xy branch.
                    float[] hsv = new float[]{(float) (hue * 360), saturation.floatValue(), 1.f};
                    displayColor = Color.HSVToColor(hsv);
                }
            }
        }
        return displayColor;
    }

    public boolean hasConnection(Context context){

        // Connection defaults to true when unreported, and the device also needs a connected hub.
        return getDisplayBooleanValue("connection", true) && getHubConnection(context);
    }


    /**
     * True when there is no hub id or the hub is not cached, so only a known hub that reports no
     * connection yields false.
     */
    public boolean getHubConnection(Context context){

        if(this.getHubId() != null){
            Hub hub = Hub.getById(this.getHubId());
            if(hub != null){
                return hub.hasConnection(context);
            }
        }

        return true;
    }

    /**
     * Either the device's own update flag or its symbiote flag is enough. Both default to false.
     */
    public boolean getUpdateNeeded(Context context){
        return getDisplayBooleanValue("update_needed", false) || getDisplayBooleanValue("symbiote_update_needed", false);
    }

    public boolean getUpdating(Context context){
        return getDisplayBooleanValue("updating_firmware", false) || getDisplayBooleanValue("symbiote_updating_firmware", false);
    }

    public boolean getUpdatingDevices(Context context){

        return false;
    }

    /**
     * The stored value is in epoch seconds and is scaled to milliseconds for Date. The distance is
     * absolute, so future times read the same as past ones. Units use integer division. For
     * example, 7300 seconds gives 121 minutes, which gives 2 hours. A missing value gives the
     * unknown string.
     */
    public String getDisplayAgoString(Context context, String key){

        String formattedString = null;

        Long value = getDisplayLongValueAllowNull(key);

        if(value != null){
            Date date = new Date(value*1000);

            Date now = new Date();

            long distance = (now.getTime() - date.getTime()) / 1000;

            distance = Math.abs(distance);

            String after = null;
            // Reached only for a distance of exactly zero, because the distance was made absolute
            // above.
            if (distance <= 0) {
                BaseUtils.TimeState ts = BaseUtils.TimeState.NOW;
                after =  context.getResources().getString(BaseUtils.getRelativeTimeResId(ts));
            } else if (distance < 60){
                BaseUtils.TimeState ts = BaseUtils.TimeState.SECOND;
                after = context.getResources().getQuantityString( BaseUtils.getRelativeTimeResId(ts), (int) distance, distance);
            } else {
                long value1 = distance/60;
                value1 = Math.round(value1);
                if (value1 < 60){

                    BaseUtils.TimeState ts = BaseUtils.TimeState.MINUTE;
                    after =  context.getResources().getQuantityString( BaseUtils.getRelativeTimeResId(ts), (int) value1, value1);
                } else {
                    value1 = value1/(60);
                    value1 = Math.round(value1);

                    if (value1 < 24){
                        BaseUtils.TimeState ts = BaseUtils.TimeState.HOUR;
                        after = context.getResources().getQuantityString( BaseUtils.getRelativeTimeResId(ts), (int) value1, value1);
                    } else {
                        value1 = value1/24;
                        value1 = Math.round(value1);
                        if(value1 < 365) {
                            BaseUtils.TimeState ts = BaseUtils.TimeState.DAY;
                            after = context.getResources().getQuantityString( BaseUtils.getRelativeTimeResId(ts), (int) value1, value1);
                        } else {
                            value1 = value1/365;
                            value1 = Math.round(value1);
                            BaseUtils.TimeState ts = BaseUtils.TimeState.YEAR;
                            after = context.getResources().getQuantityString( BaseUtils.getRelativeTimeResId(ts), (int) value1, value1);
                        }

                    }
                }
            }

            formattedString = String.format(context.getString(R.string.ago_format), after);

        }
        else{
            formattedString = context.getString(R.string.unknown);
        }

        return formattedString;
    }


    /**
     * For the type checked first, a pending or running update shows the banner. Otherwise, when a
     * battery reading exists, the level alone decides, so a value above
     * LOW_BATTERY_ALERT_THRESHOLD hides the banner even while disconnected. With no battery
     * reading, the banner shows only when the device is disconnected.
     */
    public boolean hasBanner(Context context){
        boolean showBanner = true;

        if (getType().equals("") && (this.getUpdateNeeded(context) && !this.getUpdating(context) || this.getUpdating(context))) {
            showBanner = true;
        } else {
            boolean connected = this.hasConnection(context);
            Double battery = getDisplayDoubleValueAllowNull("battery");

            // A garage door that reports a fault is treated as disconnected for the banner
            // decision.
            if (this.getType().equals("garage_door")) {
                boolean ok = false;
                if (!connected || getDisplayBooleanValue("fault")) {
                    ok = false;
                } else {
                    ok = true;
                }
                connected = ok;
            }

            if (connected && battery == null) {
                showBanner = false;
            } else if (battery != null) {
                if (battery > ObjectState.LOW_BATTERY_ALERT_THRESHOLD) {
                    showBanner = false;
                }
            }
        }

        return showBanner;
    }

    /**
     * The condition reduces to the hub needing an update or already updating. A missing hub gives
     * false.
     */
    public boolean needsHubUpdate(Context context){
        boolean needsUpdate = false;

        Hub hub = Hub.getById(this.getHubId());

        needsUpdate = hub != null && ((hub.getUpdateNeeded(context) && !hub.getUpdating(context)) || hub.getUpdating(context));

        return needsUpdate;
    }

    /**
     * Local control needs a handler registered for hub_id that accepts this device. A null hub_id
     * is passed to getLocalDeviceHandler unchanged.
     */
    public boolean hasLocalControl(Context context) {
        boolean hasLocalControl = false;

        APIService apiService = APIService.getInstance();
        LocalDeviceHandler handler = apiService.getLocalDeviceHandler(hub_id);

        hasLocalControl = handler != null && handler.supportsDevice(this);

        return hasLocalControl;
    }

    /**
     * Sends the desired state through the hub's local handler when possible, otherwise to the
     * server through update. A local failure drops and refreshes the handlers, then retries on the
     * server. The callback must be a DeviceCallback, which extends ElementCallback, so the casts
     * below hold.
     */
    public void updateState(final Context context, final DeviceCallback callback) {

        final APIService apiService = APIService.getInstance();

        if(!hasLocalControl(context)){
            //server control
            update(context, (ElementCallback) callback);
        }
        else{
            final LocalDeviceHandler handler = apiService.getLocalDeviceHandler(getHubId());

            if(handler != null && handler.supportsState(getDesiredState())) {
                // The same nonce goes with the local command and the later server post, which
                // links the two requests to one activation.
                final String nonce = UniqueIdGenerator.getInstance().nextId();
                handler.sendCommand(context, this, nonce, new DeviceCallback() {
                    @Override
                    public void onSuccess(final WinkDevice device) {

                        // After local success, the desired state is still reported to the server
                        // with a reference to this device marked as locally activated. No callback
                        // is attached to that post.
                        RemoteActivation activationObject = new RemoteActivation();
                        activationObject.desired_state = getDesiredState();
                        activationObject.locally_activated_objects = Lists.newArrayList(getReference());

                        String requestPath = String.format("/%s/%s/desired_state", getPluralType(), getId());
                        WinkRequests.postElementNoCallback(context, requestPath, activationObject, nonce);

                        if (callback != null) {

                            Hub hub = Hub.getById(getHubId());
                            if (hub != null) {
                                // The cached copy is found through the hub's local id references
                                // keyed by the returned device's id. It receives the new desired
                                // state and merged reading before onSuccess. onSuccess is skipped
                                // when the hub or the cached device is missing, but onFinish still
                                // runs.
                                WinkObjectReference ref = (WinkObjectReference) hub.getLocalIdReferences().get(device.getId());

                                WinkDevice listedDevice = (WinkDevice) APIService.getInstance().retrieveElement(ref);
                                if (listedDevice != null) {
                                    listedDevice.setDesiredState(device.getDesiredState());
                                    listedDevice.mergeReading(device);
                                    callback.onSuccess(listedDevice);
                                }
                            }
                            callback.onFinish();
                        }
                    }


                    @Override
                    public void onFailure(final Throwable error, final String content) {

                        Log.w(TAG, "Failed to control locally, fall back to server - " + content, error);
                        // The failing handler is removed before refreshLocalHandlers and the
                        // server retry, so the next updateState does not pick it again unless the
                        // refresh restores it.
                        apiService.removeLocalDeviceHandler(handler);
                        apiService.refreshLocalHandlers();
                        WinkDevice.this.update(context, (ElementCallback) callback);
                    }
                });
            }
            else
            {
                Log.w(TAG, "local hub null or contains unsupported attributes, sending to server");
                update(context, (ElementCallback)callback);
            }

        }
    }


    /**
     * Builds the image URL from the configured base URL, plural type and id.
     */
    public String getCurrentImageUrl(Context context) {
        return String.format("%s/%s/%s/image", WinkRequests.getBaseUrl(context), getPluralType(), getId());
    }

    public boolean needsRepair() {
        return getDisplayBooleanValue("needs_repair");
    }

    public boolean hasDelay(final Condition condition) {
        return true;
    }

    public boolean supportsLowBatteryRobot() {
        // A battery capability field is enough. Otherwise a battery value in the last reading
        // counts, so the last reading must be non-null here.
        return (getCapabilities() != null && getCapabilities().hasField("battery")) || getLastReading().getDoubleObject("battery") != null;
    }

    public boolean supportsMotionStoppedTrigger() {
        // Needs motion support and excludes Ring and Dropcam devices by manufacturer.
        return supportsField("motion") && !MANUFACTURER_RING.equals(getDeviceManufacturer()) && !MANUFACTURER_DROPCAM.equals(getDeviceManufacturer());
    }

    public boolean isSomfy() {
        // Bali devices are grouped with Somfy.
        return MANUFACTURER_SOMFY.equals(getDeviceManufacturer()) || MANUFACTURER_BALI.equals(getDeviceManufacturer());
    }

    /**
     * Narrows array results to WinkDevice. Subclasses override the one- or two-argument device
     * overload, and the two-argument form forwards to the one-argument form by default.
     */
    public static class DevicesCallback extends ElementArrayCallback {

        public void onSuccess(final WinkDevice[] devices) {

        }

        public void onSuccess(final WinkDevice[] devices, final Subscription subscription) {
            onSuccess(devices);
        }

        @Override
        public void onSuccess(CacheableApiElement[] apiElements, Subscription subscription) {
            // Null elements and elements that are not WinkDevice are dropped. Callers get only the
            // matching devices, so the array may be shorter than the response.
            List<WinkDevice> devices = new ArrayList<WinkDevice>();
            for (CacheableApiElement element : apiElements) {
                if (element != null) {
                    if (element instanceof WinkDevice) {
                        devices.add((WinkDevice) element);
                    } else {
                        StringBuilder error = new StringBuilder("couldn't cast ").append(element.getClass().getName()).append(" to WinkDevice.");
                        error.append("  json: ").append(element.toJSON());
                    }
                }
            }
            onSuccess(devices.toArray(new WinkDevice[devices.size()]), subscription);
        }
    }

    /**
     * Bound to the main Looper at construction. A non-device element in onSuccess or onUpdate is
     * reported through onFailure with a ClassCastException instead of reaching the device
     * overloads.
     */
    public static class DeviceCallback extends ElementCallback {

        public DeviceCallback() {
            super(Looper.getMainLooper());
        }

        public void onSuccess(WinkDevice device) {
        }

        public void onUpdate(WinkDevice device, Object status) {
        }

        public void onSuccess(WinkDevice device, Subscription subscription) {
            onSuccess(device);
        }

        @Override
        public void onSuccess(CacheableApiElement apiElement, Subscription subscription) {
            if (apiElement instanceof WinkDevice) {
                onSuccess((WinkDevice) apiElement, subscription);
            } else {
                onFailure(new ClassCastException(), "element not a WinkDevice");
            }
        }

        @Override
        public void onUpdate(CacheableApiElement apiElement, Object status) {
            if (apiElement instanceof WinkDevice) {
                onUpdate((WinkDevice) apiElement, status);
            } else {
                onFailure(new ClassCastException(), "element not a WinkDevice");
            }
        }
    }

}
