/*
 * Stand-in for Realm's Sort (see Realm.java): Realm's native library can't run here.
 */
package io.realm;

/**
 * The order of RealmResults.sort.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
