package io.realm;

/**
 * Stand-in for io.realm.RealmConfiguration (Realm Java): the settings of the default Realm. The
 * stand-in keeps its data in memory for the life of the process, so no stored schema can ever need
 * a migration, and deleteRealmIfMigrationNeeded has nothing to act on.
 */
public class RealmConfiguration {
    private RealmConfiguration() {
    }

    public static class Builder {
        public Builder() {
            if (!Realm.isInitialized()) {
                throw new IllegalStateException("Call `Realm.init(Context)` before creating a RealmConfiguration");
            }
        }

        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
