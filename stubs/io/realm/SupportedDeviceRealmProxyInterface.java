package io.realm;

import com.ralrevik.android.wink.api.winkmicroapi.taxonomer.Capabilities;

/**
 * Stand-in for io.realm.SupportedDeviceRealmProxyInterface, which Realm's annotation processor generates for
 * the model SupportedDevice: the field accessors the model implements.
 */
public interface SupportedDeviceRealmProxyInterface {
    public String realmGet$android_package_name();
    public Capabilities realmGet$capabilities();
    public RealmList realmGet$categories();
    public String realmGet$category_code();
    public String realmGet$configuration_version_android();
    public String realmGet$declined_url_component();
    public String realmGet$default_name();
    public String realmGet$deprovisioning_version_android();
    public String realmGet$device_manufacturer();
    public String realmGet$device_model();
    public String realmGet$device_radio();
    public String realmGet$id();
    public String realmGet$ios_package_name();
    public String realmGet$ios_url_scheme();
    public String realmGet$linked_service();
    public String realmGet$manufacturer_name();
    public String realmGet$model_name();
    public String realmGet$object_type();
    public RealmList realmGet$pairing_device_types();
    public String realmGet$pairing_mode();
    public String realmGet$pairing_prefix();
    public String realmGet$parent_device_primary_upc_code();
    public String realmGet$primary_upc_code();
    public String realmGet$provisioning_upc_code();
    public String realmGet$provisioning_version_android();
    public RealmList realmGet$required_hub_models();
    public String realmGet$required_product_upc_code();
    public String realmGet$router_ip();
    public String realmGet$ssid_prefix();
    public RealmList realmGet$upc_codes();
    public void realmSet$android_package_name(String value);
    public void realmSet$capabilities(Capabilities realmObject);
    public void realmSet$categories(RealmList value);
    public void realmSet$category_code(String value);
    public void realmSet$configuration_version_android(String value);
    public void realmSet$declined_url_component(String value);
    public void realmSet$default_name(String value);
    public void realmSet$deprovisioning_version_android(String value);
    public void realmSet$device_manufacturer(String value);
    public void realmSet$device_model(String value);
    public void realmSet$device_radio(String value);
    public void realmSet$id(String value);
    public void realmSet$ios_package_name(String value);
    public void realmSet$ios_url_scheme(String value);
    public void realmSet$linked_service(String value);
    public void realmSet$manufacturer_name(String value);
    public void realmSet$model_name(String value);
    public void realmSet$object_type(String value);
    public void realmSet$pairing_device_types(RealmList value);
    public void realmSet$pairing_mode(String value);
    public void realmSet$pairing_prefix(String value);
    public void realmSet$parent_device_primary_upc_code(String value);
    public void realmSet$primary_upc_code(String value);
    public void realmSet$provisioning_upc_code(String value);
    public void realmSet$provisioning_version_android(String value);
    public void realmSet$required_hub_models(RealmList value);
    public void realmSet$required_product_upc_code(String value);
    public void realmSet$router_ip(String value);
    public void realmSet$ssid_prefix(String value);
    public void realmSet$upc_codes(RealmList value);
}
