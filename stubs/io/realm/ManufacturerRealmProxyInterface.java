package io.realm;

/**
 * Stand-in for io.realm.ManufacturerRealmProxyInterface, which Realm's annotation processor generates for
 * the model Manufacturer: the field accessors the model implements.
 */
public interface ManufacturerRealmProxyInterface {
    public String realmGet$code();
    public String realmGet$color_logo_url();
    public int realmGet$id();
    public String realmGet$mono_logo_url();
    public String realmGet$name();
    public Integer realmGet$order_id();
    public void realmSet$code(String str);
    public void realmSet$color_logo_url(String str);
    public void realmSet$id(int i);
    public void realmSet$mono_logo_url(String str);
    public void realmSet$name(String str);
    public void realmSet$order_id(Integer num);
}
