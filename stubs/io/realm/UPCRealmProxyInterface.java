package io.realm;

/**
 * Stand-in for io.realm.UPCRealmProxyInterface, which Realm's annotation processor generates for
 * the model UPC: the field accessors the model implements.
 */
public interface UPCRealmProxyInterface {
    public String realmGet$code();
    public String realmGet$generic_type();
    public int realmGet$id();
    public String realmGet$manufacturer_number();
    public String realmGet$primary_code();
    public String realmGet$product_number();
    public String realmGet$product_type();
    public String realmGet$specific_type();
    public void realmSet$code(String code);
    public void realmSet$generic_type(String generic_type);
    public void realmSet$id(int id);
    public void realmSet$manufacturer_number(String manufacturer_number);
    public void realmSet$primary_code(String primary_code);
    public void realmSet$product_number(String product_number);
    public void realmSet$product_type(String product_type);
    public void realmSet$specific_type(String specific_type);
}
