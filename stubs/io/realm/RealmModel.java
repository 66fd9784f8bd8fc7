package io.realm;

/**
 * Stand-in for io.realm.RealmModel (Realm Java; the era versions are not served and the served ones
 * need native code): the marker type of every object the in-memory Realm stores.
 */
public interface RealmModel {
}
