package io.realm;

/**
 * Stand-in for io.realm.RealmObject (Realm Java): the base class of the model classes. The app calls
 * none of its members.
 */
public abstract class RealmObject implements RealmModel {
}
