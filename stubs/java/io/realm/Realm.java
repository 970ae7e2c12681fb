/*
 * Stand-in for Realm (io.realm.Realm): the real library needs its Android native library and a
 * Gradle bytecode transformer, neither of which can run here. This one keeps the objects in memory
 * for the process, one store per configuration, with the queries and transactions the app calls.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Field;

import io.realm.annotations.PrimaryKey;

/**
 * One thread's view of a store. getDefaultInstance returns the same instance on the same thread,
 * so nested helpers see the caller's open transaction. A write transaction holds the store's
 * write lock, so a second writer waits as with the real library.
 */
public class Realm {

    private static File filesDir;
    private static RealmConfiguration defaultConfiguration;

    private final RealmStore store;
    private boolean inTransaction;

    Realm(RealmStore store) {
        this.store = store;
    }

    /**
     * Remembers where the stores live and sets a default configuration.
     */
    public static synchronized void init(Context context) {
        Realm.filesDir = context.getFilesDir();
        Realm.defaultConfiguration = new RealmConfiguration.Builder().build();
    }

    static synchronized File getFilesDir() {
        if (Realm.filesDir == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return Realm.filesDir;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        Realm.defaultConfiguration = configuration;
    }

    /**
     * Returns this thread's instance of the default configuration's store.
     */
    public static Realm getDefaultInstance() {
        RealmConfiguration configuration;
        synchronized (Realm.class) {
            configuration = Realm.defaultConfiguration;
        }
        if (configuration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return configuration.getStore().instance();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this.store, clazz);
    }

    /**
     * Waits for the store's write lock, then keeps a copy of the tables for cancelTransaction.
     */
    public void beginTransaction() {
        if (this.inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction");
        }
        this.store.writeLock.lock();
        this.store.keepBackup();
        this.inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        this.store.dropBackup();
        this.inTransaction = false;
        this.store.writeLock.unlock();
    }

    /**
     * Undoes the creates and deletes of this transaction. Field values written meanwhile stay.
     */
    public void cancelTransaction() {
        checkInTransaction();
        // Unlike here, the real cancelTransaction also reverts the field values written in the
        // transaction.
        this.store.restoreBackup();
        this.inTransaction = false;
        this.store.writeLock.unlock();
    }

    public boolean isInTransaction() {
        return this.inTransaction;
    }

    void checkInTransaction() {
        if (!this.inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    /**
     * Creates an object through its no-arg constructor, sets its @PrimaryKey field and stores it.
     */
    public <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkInTransaction();
        // A null key is refused here, though the real Realm accepts null for String and
        // boxed-number primary keys that aren't @Required.
        if (primaryKeyValue == null) {
            throw new IllegalArgumentException("The primary key of " + clazz.getSimpleName() + " can't be null");
        }
        Field primaryKey = null;
        for (Class<?> c = clazz; c != RealmObject.class && primaryKey == null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    primaryKey = field;
                }
            }
        }
        if (primaryKey == null) {
            throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
        }
        if (where(clazz).equalToValue(primaryKey.getName(), primaryKeyValue).findFirst() != null) {
            // A duplicate key throws IllegalArgumentException here, while the real Realm throws
            // RealmPrimaryKeyConstraintException.
            throw new IllegalArgumentException("Primary key value already exists: " + primaryKeyValue);
        }
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            primaryKey.setAccessible(true);
            primaryKey.set(object, primaryKeyValue);
            this.store.add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't create " + clazz.getSimpleName(), e);
        }
    }

    /**
     * Removes every stored object of the class.
     */
    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        this.store.clear(clazz);
    }
}
