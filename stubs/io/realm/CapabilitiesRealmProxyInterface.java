package io.realm;

/**
 * Stand-in for io.realm.CapabilitiesRealmProxyInterface, which Realm's annotation processor generates for
 * the model Capabilities: the field accessors the model implements.
 */
public interface CapabilitiesRealmProxyInterface {
    public String realmGet$required_feature_flag();
    public void realmSet$required_feature_flag(String str);
}
