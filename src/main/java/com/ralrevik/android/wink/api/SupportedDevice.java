/*
 * Stores one entry of the supported-device catalogue as a Realm model: flat string fields, lists
 * of UPC and RealmString objects, and a Capabilities object. The public getters read through the
 * realmGet$ accessors and reshape values for callers. UPC lists become arrays of codes or hub
 * model names, object_type is converted to lower underscore case, and the model and manufacturer
 * names are used to score search queries. isHidden decides whether the entry is shown, using three
 * things: whether key fields are set, whether the authenticated user holds any required feature
 * flag, and what the category list contains.
 */
package com.ralrevik.android.wink.api;

import android.support.annotation.Keep;

import com.google.common.base.CaseFormat;
import com.ralrevik.android.wink.api.winkmicroapi.taxonomer.Capabilities;
import com.ralrevik.android.wink.api.winkmicroapi.taxonomer.FieldAnnotation;
import com.ralrevik.android.wink.api.winkmicroapi.taxonomer.RealmString;
import com.ralrevik.android.wink.api.winkmicroapi.taxonomer.UPC;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.SupportedDeviceRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.List;

@Keep
public class SupportedDevice extends RealmObject implements SupportedDeviceRealmProxyInterface {
    @FieldAnnotation
    private RealmList<UPC> upc_codes;

    /**
     * Together with manufacturer_name, this is the only text that queryScore searches.
     */
    private String manufacturer_name;
    private String model_name;
    private String object_type;
    private String pairing_prefix;
    private String ssid_prefix;

    private String id;
    /**
     * getPrimaryUPC matches this against the code field of stored UPC objects.
     */
    private String primary_upc_code;
    private String required_product_upc_code;

    @FieldAnnotation
    private RealmList<RealmString> pairing_device_types;
    private String pairing_mode;
    private String declined_url_component;

    /**
     * For isHidden, only the categories list matters; category_code is not consulted.
     */
    private String category_code;
    @FieldAnnotation
    private RealmList<RealmString> categories;

    private String device_radio;
    private String default_name;
    private String android_package_name;
    private String configuration_version_android;
    private String provisioning_version_android;
    private String deprovisioning_version_android;
    private String linked_service;

    private String device_model;
    private String device_manufacturer;
    private String ios_package_name;
    private String ios_url_scheme;
    private String parent_device_primary_upc_code;
    private String provisioning_upc_code;
    private String router_ip;

    /**
     * Only its required feature flag is read here, by isHidden. A null Capabilities, or a null
     * flag, means the entry has no flag requirement.
     */
    private Capabilities capabilities;

    /**
     * getRequiredHubModels turns each entry's primary code into a hub model name.
     */
    @FieldAnnotation
    private RealmList<UPC> required_hub_models;

    public SupportedDevice() {
        // The realm$injectObjectContext() hook runs only for a RealmObjectProxy. Plain instances skip it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Copies each UPC's code into a new array in list order, so an empty list gives an empty
     * array. The list is fetched through its accessor once for the size and once per element.
     */
    public String[] getUpcCodes() {
        String[] strings = new String[realmGet$upc_codes().size()];

        for (int i=0; i<strings.length; i++) {
            strings[i] = ((UPC) realmGet$upc_codes().get(i)).getCode();
        }

        return strings;
    }

    public String getModelName() {
        return realmGet$model_name();
    }

    public String getManufacturerName() {
        return realmGet$manufacturer_name();
    }

    /**
     * Converts the stored type from upper camel to lower underscore; for example "BinarySwitch"
     * becomes "binary_switch".
     */
    public String getObjectType() {
        return CaseFormat.UPPER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, realmGet$object_type());
    }

    public String getProvisioningVersion() {
        return realmGet$provisioning_version_android();
    }

    public String getDeprovisioningVersion() {
        return realmGet$deprovisioning_version_android();
    }

    public String getLinkedService() {
        return realmGet$linked_service();
    }

    public String getPairingMode() {
        return realmGet$pairing_mode();
    }

    public String getConfigurationVersionAndroid() {
        return realmGet$configuration_version_android();
    }

    /**
     * Maps each required hub's primary code to a hub model name, keeping list order and
     * duplicates. Three codes are renamed and every other code, null included, passes through
     * unchanged. The realm argument plays no part in the result.
     */
    public List<String> getRequiredHubModels(Realm realm) {
        List<String> hubModels = new ArrayList<>(realmGet$required_hub_models().size());
        for (UPC upc : (RealmList<UPC>) realmGet$required_hub_models()) {
            String hubModel = upc.getPrimaryCode();
            // For example, a list with primary codes "wink_hub_2" and "hub_x" yields ["wink_hub2",
            // "hub_x"].
            if ("wink_hub_2".equals(hubModel)) hubModel = "wink_hub2";
            else if ("wink_p1".equals(hubModel)) hubModel = "wink_relay";
            else if ("quirky_gateway".equals(hubModel)) {
                hubModel = "quirky_ge_gateway";
            }

            hubModels.add(hubModel);
        }
        return hubModels;
    }

    /**
     * Returns true at the first category value that starts with "add_to_wink", such as
     * "add_to_wink_lights". An empty list gives false.
     */
    public boolean hasAddToWinkCategory() {
        for (RealmString s : (RealmList<RealmString>) realmGet$categories()) {
            if (s.getValue().startsWith("add_to_wink")) return true;
        }
        return false;
    }

    /**
     * Returns false (shown) only when all of these hold: model_name, device_manufacturer and
     * provisioning_version_android are non-null, any required feature flag is held by the user,
     * and some category starts with "add_to_wink". Every other case returns true. For example, a
     * complete entry whose only category is "hub" is hidden.
     */
    public boolean isHidden() {
        if (realmGet$model_name() != null
                && realmGet$device_manufacturer() != null
                && realmGet$provisioning_version_android() != null) {
            if (realmGet$capabilities() != null && realmGet$capabilities().getRequiredFeatureFlag() != null) {
                // This supported device has a required feature flag.  Now check whether it matches.
                User.getAuthUser();
                if (!User.hasFeatureFlag(realmGet$capabilities().getRequiredFeatureFlag())) {
                    // If it doesn't then we shouldn't see it.
                    return true;
                }
            }
            // The flag test comes first, so a missing feature flag hides the entry even when it
            // carries an add_to_wink category.
            if (hasAddToWinkCategory()) {
                return false;
            }
        }

        return true;
    }

    public String getPrimaryUpcCode() {
        return realmGet$primary_upc_code();
    }

    /**
     * Queries the given Realm for UPC objects whose code equals primary_upc_code and returns the
     * first match, if any.
     */
    public UPC getPrimaryUPC(Realm realm) {
        return (UPC) realm.where(UPC.class).equalTo("code", realmGet$primary_upc_code()).findFirst();
    }

    public String getRequiredProductUpcCode() {
        return realmGet$required_product_upc_code();
    }

    public String getParentDevicePrimaryUpcCode() {
        return realmGet$parent_device_primary_upc_code();
    }

    public String getProvisioningUpcCode() {
        return realmGet$provisioning_upc_code();
    }

    public String getAppPackage() {
        return realmGet$android_package_name();
    }

    /**
     * Splits the lower-cased query on single spaces and adds 2 for each token found in the
     * lower-cased model or manufacturer name. For model "Smart Plug", manufacturer "Acme" and
     * query "smart plug x", the tokens "smart" and "plug" match and "x" does not, giving 4.
     * Repeated tokens count again, so "plug plug" also scores 4. A double space yields an empty
     * token, which every name contains, so it adds 2.
     */
    public int queryScore(String query) {
        int score = 0;
        for (String token : query.toLowerCase().split(" ")) {
            if (getModelName().toLowerCase().contains(token) || getManufacturerName().toLowerCase().contains(token)) {
                score += 2;
            }
        }

        return score;
    }

    /**
     * Each realmGet$ and realmSet$ pair only reads or writes its backing field. The public getters
     * above go through these accessors rather than the fields, so a subclass that overrides them
     * decides what those getters return.
     */
    @Override
    public String realmGet$android_package_name() {
        return android_package_name;
    }

    @Override
    public Capabilities realmGet$capabilities() {
        return capabilities;
    }

    @Override
    public RealmList realmGet$categories() {
        return categories;
    }

    @Override
    public String realmGet$category_code() {
        return category_code;
    }

    @Override
    public String realmGet$configuration_version_android() {
        return configuration_version_android;
    }

    @Override
    public String realmGet$declined_url_component() {
        return declined_url_component;
    }

    @Override
    public String realmGet$default_name() {
        return default_name;
    }

    @Override
    public String realmGet$deprovisioning_version_android() {
        return deprovisioning_version_android;
    }

    @Override
    public String realmGet$device_manufacturer() {
        return device_manufacturer;
    }

    @Override
    public String realmGet$device_model() {
        return device_model;
    }

    @Override
    public String realmGet$device_radio() {
        return device_radio;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$ios_package_name() {
        return ios_package_name;
    }

    @Override
    public String realmGet$ios_url_scheme() {
        return ios_url_scheme;
    }

    @Override
    public String realmGet$linked_service() {
        return linked_service;
    }

    @Override
    public String realmGet$manufacturer_name() {
        return manufacturer_name;
    }

    @Override
    public String realmGet$model_name() {
        return model_name;
    }

    @Override
    public String realmGet$object_type() {
        return object_type;
    }

    @Override
    public RealmList realmGet$pairing_device_types() {
        return pairing_device_types;
    }

    @Override
    public String realmGet$pairing_mode() {
        return pairing_mode;
    }

    @Override
    public String realmGet$pairing_prefix() {
        return pairing_prefix;
    }

    @Override
    public String realmGet$parent_device_primary_upc_code() {
        return parent_device_primary_upc_code;
    }

    @Override
    public String realmGet$primary_upc_code() {
        return primary_upc_code;
    }

    @Override
    public String realmGet$provisioning_upc_code() {
        return provisioning_upc_code;
    }

    @Override
    public String realmGet$provisioning_version_android() {
        return provisioning_version_android;
    }

    @Override
    public RealmList realmGet$required_hub_models() {
        return required_hub_models;
    }

    @Override
    public String realmGet$required_product_upc_code() {
        return required_product_upc_code;
    }

    @Override
    public String realmGet$router_ip() {
        return router_ip;
    }

    @Override
    public String realmGet$ssid_prefix() {
        return ssid_prefix;
    }

    @Override
    public RealmList realmGet$upc_codes() {
        return upc_codes;
    }

    @Override
    public void realmSet$android_package_name(String value) {
        this.android_package_name = value;
    }

    @Override
    public void realmSet$capabilities(Capabilities realmObject) {
        this.capabilities = realmObject;
    }

    public void realmSet$categories(RealmList value) {
        this.categories = value;
    }

    @Override
    public void realmSet$category_code(String value) {
        this.category_code = value;
    }

    @Override
    public void realmSet$configuration_version_android(String value) {
        this.configuration_version_android = value;
    }

    @Override
    public void realmSet$declined_url_component(String value) {
        this.declined_url_component = value;
    }

    @Override
    public void realmSet$default_name(String value) {
        this.default_name = value;
    }

    @Override
    public void realmSet$deprovisioning_version_android(String value) {
        this.deprovisioning_version_android = value;
    }

    @Override
    public void realmSet$device_manufacturer(String value) {
        this.device_manufacturer = value;
    }

    @Override
    public void realmSet$device_model(String value) {
        this.device_model = value;
    }

    @Override
    public void realmSet$device_radio(String value) {
        this.device_radio = value;
    }

    @Override
    public void realmSet$id(String value) {
        this.id = value;
    }

    @Override
    public void realmSet$ios_package_name(String value) {
        this.ios_package_name = value;
    }

    @Override
    public void realmSet$ios_url_scheme(String value) {
        this.ios_url_scheme = value;
    }

    @Override
    public void realmSet$linked_service(String value) {
        this.linked_service = value;
    }

    @Override
    public void realmSet$manufacturer_name(String value) {
        this.manufacturer_name = value;
    }

    @Override
    public void realmSet$model_name(String value) {
        this.model_name = value;
    }

    @Override
    public void realmSet$object_type(String value) {
        this.object_type = value;
    }

    public void realmSet$pairing_device_types(RealmList value) {
        this.pairing_device_types = value;
    }

    @Override
    public void realmSet$pairing_mode(String value) {
        this.pairing_mode = value;
    }

    @Override
    public void realmSet$pairing_prefix(String value) {
        this.pairing_prefix = value;
    }

    @Override
    public void realmSet$parent_device_primary_upc_code(String value) {
        this.parent_device_primary_upc_code = value;
    }

    public void realmSet$primary_upc_code(String value) {
        this.primary_upc_code = value;
    }

    @Override
    public void realmSet$provisioning_upc_code(String value) {
        this.provisioning_upc_code = value;
    }

    @Override
    public void realmSet$provisioning_version_android(String value) {
        this.provisioning_version_android = value;
    }

    public void realmSet$required_hub_models(RealmList value) {
        this.required_hub_models = value;
    }

    @Override
    public void realmSet$required_product_upc_code(String value) {
        this.required_product_upc_code = value;
    }

    @Override
    public void realmSet$router_ip(String value) {
        this.router_ip = value;
    }

    @Override
    public void realmSet$ssid_prefix(String value) {
        this.ssid_prefix = value;
    }

    /**
     * Replaces the list reference itself. getUpcCodes and getPrimaryUPC read the new value on
     * their next call.
     */
    public void realmSet$upc_codes(RealmList value) {
        this.upc_codes = value;
    }
}
