/*
 * Stand-in for Realm's RealmConfiguration (see Realm.java): Realm's native library can't run here.
 * A configuration names a Realm file; objects are kept in memory for it for the whole process.
 */
package io.realm;

import java.io.File;

/**
 * Names the store of the default Realm file in the app's files folder.
 */
public class RealmConfiguration {

    private final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    RealmStore getStore() {
        return RealmStore.forPath(this.path);
    }

    /**
     * Builds a configuration; Realm.init must have run first.
     */
    public static class Builder {

        private final File directory;

        public Builder() {
            this.directory = Realm.getFilesDir();
        }

        /**
         * Nothing is stored on disk, so there is never a schema to migrate.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            // Realm's builder makes a schema change delete the file instead of throwing; here the
            // call changes nothing.
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(this.directory, "default.realm").getAbsolutePath());
        }
    }
}
