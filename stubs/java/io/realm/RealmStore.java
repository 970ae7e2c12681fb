/*
 * Part of the stand-in for Realm (see Realm.java): the in-memory store behind one configuration.
 */
package io.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one configuration, kept per class in insertion order for the whole process.
 */
final class RealmStore {

    private static final Map<String, RealmStore> STORES = new HashMap<>();

    final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private Map<Class<?>, List<RealmObject>> backup;
    private final ThreadLocal<Realm> instances = new ThreadLocal<>();

    /**
     * The store of the Realm file at this path, made on first use.
     */
    static synchronized RealmStore forPath(String path) {
        RealmStore store = STORES.get(path);
        if (store == null) {
            store = new RealmStore();
            STORES.put(path, store);
        }
        return store;
    }

    Realm instance() {
        Realm realm = this.instances.get();
        if (realm == null) {
            realm = new Realm(this);
            this.instances.set(realm);
        }
        return realm;
    }

    /**
     * A copy of the objects of this class, in insertion order.
     */
    synchronized List<RealmObject> objects(Class<?> clazz) {
        List<RealmObject> table = this.tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    synchronized void add(RealmObject object) {
        List<RealmObject> table = this.tables.get(object.getClass());
        if (table == null) {
            table = new ArrayList<>();
            this.tables.put(object.getClass(), table);
        }
        table.add(object);
        object.store = this;
    }

    synchronized void remove(RealmObject object) {
        List<RealmObject> table = this.tables.get(object.getClass());
        if (table != null) {
            table.removeIf(stored -> stored == object);
        }
    }

    synchronized void clear(Class<?> clazz) {
        this.tables.remove(clazz);
    }

    synchronized void keepBackup() {
        this.backup = new HashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> entry : this.tables.entrySet()) {
            this.backup.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    synchronized void dropBackup() {
        this.backup = null;
    }

    synchronized void restoreBackup() {
        this.tables.clear();
        this.tables.putAll(this.backup);
        this.backup = null;
    }
}
