/*
 * Models a light bulb, with static helpers to fetch or read bulbs from local storage and a feature
 * switch for remote control. It also posts adds and updates to fixed paths and deletes by id. Most
 * overrides turn on the manufacturer string tested by isPhilipsStandalone and on whether
 * linked_service_id is set. Without a link, an exact LightBulb from that manufacturer counts as
 * standalone: it has no connection and cannot be shared. Its state updates are applied locally
 * instead of being sent.
 */
package com.ralrevik.android.wink.api.lightbulb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.WinkRequests;

import java.util.Arrays;
import java.util.List;

public class LightBulb extends WinkDevice {
    private static final String TAG = "LightBulb";

    /**
     * Modes for the remote feature switch: fixed on, fixed off, or TOGGLE, which reads the
     * HUE_REMOTE_ENABLED user preference.
     */
    public enum HUE_STATE {
        OFF,
        ON,
        TOGGLE
    }

    /**
     * ADD_LIGHT is used by add; MODIFY_LIGHT is formatted with light_bulb_id by update, and delete
     * builds the same path inline.
     */
    private final static String ADD_LIGHT = "/users/me/light_bulbs";
    private final static String MODIFY_LIGHT = "/light_bulbs/%s";

    public static final String HUE_REMOTE_ENABLED = "HUE_REMOTE_ENABLED";
    public static final String USE_SINGLE_DISK_COLOR_PICKER = "USE_SINGLE_DISK_COLOR_PICKER";
    public static final String RECENT_COLORS_PREF = "recent_colors_pref";

    /**
     * Fixed at ON, so isHueRemoteEnabled currently always returns true and never reads the
     * preference; switching to TOGGLE makes it read the preference, which defaults to true.
     */
    public static final HUE_STATE HUE_REMOTE_AVAILABLE = HUE_STATE.ON;

    public static final String SINGULAR_TYPE = "light_bulb";

    public static final String PLURAL_TYPE = "light_bulbs";

    public String light_bulb_id;

    public static void fetch(String type, Context context, DeviceCallback listener) {
        // Goes through the shared fetch using the plural type string.
        WinkDevice.fetch(LightBulb.PLURAL_TYPE, type, context, listener);
    }

    public static LightBulb retrieve(String localStorageId) {
        return (LightBulb) retrieve(SINGULAR_TYPE, localStorageId);
    }

    public static List<LightBulb> retrieveDevices() {
        // Unchecked cast; it relies on every element stored under the singular type being a
        // LightBulb.
        return (List<LightBulb>) retrieveList(SINGULAR_TYPE);
    }

    public static boolean isHueRemoteEnabled(Context context) {
        boolean hueRemoteEnabled;

        switch (HUE_REMOTE_AVAILABLE) {
            case ON:
                hueRemoteEnabled = true;
                break;
            case OFF:
                hueRemoteEnabled = false;
                break;
            case TOGGLE:
                hueRemoteEnabled = getUserSpecificPrefs(context).getBoolean(HUE_REMOTE_ENABLED, true);
                break;
            default:
                hueRemoteEnabled = false;
                break;
        }

        return hueRemoteEnabled;
    }

    /**
     * True unless user prefs exist and this is a staging build, in which case the preference
     * decides, with true as its default.
     */
    public static boolean isSingleDiskColorPickerEnabled(Context context) {
        boolean singleDiskEnabled = true;
        SharedPreferences prefs = getUserSpecificPrefs(context);
        if (prefs != null && ApiEnvironment.isStagingBuild()) {
            singleDiskEnabled = prefs.getBoolean(USE_SINGLE_DISK_COLOR_PICKER, true);
        }

        return singleDiskEnabled;
    }

    /**
     * Copies the server's identity and metadata fields, plus the hidden-at value, onto this
     * instance. Fields not assigned here, such as desired state, keep their local values, and this
     * is returned for chaining.
     */
    public LightBulb mergeBulb(LightBulb serverBulb) {
        this.light_bulb_id = serverBulb.light_bulb_id;
        this.linked_service_id = serverBulb.linked_service_id;
        this.upc_id = serverBulb.upc_id;
        this.name = serverBulb.name;
        this.hub_id = serverBulb.hub_id;
        this.object_id = serverBulb.object_id;
        this.object_type = serverBulb.object_type;
        this.capabilities = serverBulb.capabilities;
        this.icon_id = serverBulb.icon_id;
        setHiddenAt(serverBulb.getHiddenAt());
        return this;
    }

    @Override
    public void update(Context context, DeviceCallback callback) {
        String apiUrl = String.format(MODIFY_LIGHT, this.light_bulb_id);
        // Posts the whole element to /light_bulbs/{light_bulb_id} with a fresh nonce.
        WinkRequests.postElementNewNonce(context, apiUrl, this, callback);
    }

    @Override
    public void updateState(final Context context, final DeviceCallback callback) {
        // philips bulbs of this exact class without a usable hue link are not updated remotely;
        // the desired state is cleared locally and success is reported instead
        if ((isHueRemoteEnabled(context) && this.linked_service_id != null)
                || (!"philips".equals(getDeviceManufacturer())
                || !getClass().getName().equals(LightBulb.class.getName()))) {
            super.updateState(context, callback);
        } else {
            // Persisted first, so the requested state is stored before the delayed clear runs.
            persist(context);

            // A Handler created without a Looper binds to the calling thread's Looper, so this
            // path must be called on a thread that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 1000 ms the desired state is reset to an empty ObjectState, and the
                    // bulb is then reported back as the success result.
                    setDesiredState(new ObjectState());
                    if (callback != null) {
                        callback.onSuccess(LightBulb.this);
                        LightBulb.this.persist(context);
                        callback.onFinish();
                    }
                }
            }, 1000);
        }
    }

    public void add(Context context, DeviceCallback callback) {
        WinkRequests.postElementDefault(context, ADD_LIGHT, this, callback);
    }

    @Override
    public void delete(Context context, BaseResponseHandler responseHandler) {
        String deleteUrl = String.format("/light_bulbs/%s", this.light_bulb_id);
        WinkRequests.deleteWithAuth(context, deleteUrl, responseHandler);
    }

    public boolean isRemovable() {
        // Bulbs that belong to a gang cannot be removed on their own.
        return (gang_id == null);
    }

    @Override
    public boolean shouldPromptAddAnother(Context context) {
        String manufacturer = getDeviceManufacturer();
        // Two manufacturer strings prompt to add another bulb; every other manufacturer, including
        // null, does not.
        return "ge".equals(manufacturer) || "cree".equals(manufacturer);
    }

    @Override
    public boolean reportsState(Context context) {
        String manufacturer = getDeviceManufacturer();
        // Two manufacturer strings are treated as not reporting state, whatever the base class
        // says.
        if ("tcp".equals(manufacturer) || "philips".equals(manufacturer)) return false;
        return super.reportsState(context);
    }

    @Override
    protected final String getDeprecatedId() {
        return light_bulb_id;
    }

    @Override
    public boolean isCause() {
        return true;
    }

    @Override
    public boolean isEffect() {
        return true;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    protected final String getDeprecatedType() {
        return "light_bulb";
    }

    @Override
    public String getDisplayType() {
        return "Light Bulb";
    }

    @Override
    public String getPluralType() {
        return PLURAL_TYPE;
    }

    @Override
    public boolean supportsField(String field) {
        if ("brightness".equals(field)) {
            // With no capabilities, a null field list or an empty field list, brightness is
            // assumed supported; once fields are listed, the base check decides.
            if (getCapabilities() == null || getCapabilities().fields == null || getCapabilities().fields.size() == 0) {
                return true;
            }
        } else if ("hue".equals(field)) {
            // Hue needs saturation too: capabilities with hue but no saturation make this false.
            return (super.supportsField(field) && super.supportsField("saturation"));

        }
        return super.supportsField(field);
    }

    @Override
    public long getDebounceInterval() {
        return 0L;
    }

    @Override
    public boolean needsLinkedService(Context context) {
        // While the switch is ON this is true exactly when the bulb has the checked manufacturer
        // and no linked service id.
        return (isHueRemoteEnabled(context)
                && "philips".equals(getDeviceManufacturer())
                && getLinkedServiceId() == null);
    }

    @Override
    public boolean hasRemoteControl(Context context) {
        // Always false for one manufacturer. For the checked manufacturer it also needs the remote
        // switch enabled, and every other case must pass the base check.
        return (!"tcp".equals(getDeviceManufacturer())
                && ((isHueRemoteEnabled(context)
                || !"philips".equals(getDeviceManufacturer()))
                && super.hasRemoteControl(context)));
    }

    @Override
    public boolean hasConnection(Context context) {
        return !isPhilipsStandalone() && super.hasConnection(context);
    }

    @Override
    public boolean getHubConnection(Context context) {
        boolean isStandalone = isPhilipsStandalone();

        if ("philips".equals(getDeviceManufacturer())
                && this.linked_service_id == null) {
            // For the checked manufacturer without a link, the base check is skipped. An exact
            // LightBulb is standalone and gets false, while a subclass is not standalone and gets
            // true.
            return !isStandalone;
        } else {
            return !isStandalone && super.getHubConnection(context);
        }
    }

    private boolean isPhilipsStandalone() {
        // The class name comparison excludes subclasses, so only plain LightBulb instances count
        // as standalone.
        return (this.linked_service_id == null
                && "philips".equals(getDeviceManufacturer())
                && getClass().getName().equals(LightBulb.class.getName()));
    }

    @Override
    public boolean canBeShared(Context context) {
        // Unlike isPhilipsStandalone, this checks getLinkedServiceId and ignores the runtime
        // class, so subclasses from that manufacturer without a link are refused too.
        if ("philips".equals(getDeviceManufacturer())
                && getLinkedServiceId() == null) {
            return false;
        }

        return super.canBeShared(context);
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        // Every entry of automatedPoweredOnlyFields must also appear here; keep both lists in step
        // when adding a field.
        return Arrays.asList(
                "powered",
                "brightness",
                "color_model",
                "color_temperature",
                "hue",
                "saturation",
                "color",
                "color_x",
                "color_y"
        );
    }

    @Override
    public List<String> automatedPoweredOnlyFields(Context context) {
        // these only matter while the bulb is powered on
        return Arrays.asList(
                "brightness",
                "color_model",
                "color_temperature",
                "hue",
                "saturation",
                "color",
                "color_x",
                "color_y"
        );
    }
}
