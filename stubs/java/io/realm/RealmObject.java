/*
 * Stand-in for Realm's RealmObject (see Realm.java): Realm's native library can't run here.
 * A stored object is the Java instance itself, kept in the in-memory store.
 */
package io.realm;

/**
 * Superclass of the stored models.
 */
public abstract class RealmObject {

    /** The store holding this object, or null while it isn't stored. */
    transient RealmStore store;

    /**
     * Removes this object from its store, inside the current thread's write transaction.
     */
    public void deleteFromRealm() {
        if (this.store == null) {
            throw new IllegalStateException("This object isn't stored in a Realm");
        }
        this.store.instance().checkInTransaction();
        // A deleted object keeps its store, so deleting it again does nothing, where Realm throws
        // IllegalStateException.
        this.store.remove(this);
    }
}
