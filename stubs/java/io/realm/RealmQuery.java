/*
 * Stand-in for Realm's RealmQuery (see Realm.java): Realm's native library can't run here.
 * Conditions are checked against the stored objects' fields, read by reflection.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A query over the stored objects of one class. Conditions are AND-ed.
 */
public class RealmQuery<E extends RealmObject> {

    private final RealmStore store;
    private final Class<E> clazz;
    private final List<Predicate<Object>> conditions = new ArrayList<>();

    RealmQuery(RealmStore store, Class<E> clazz) {
        this.store = store;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equalToValue(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Integer value) {
        return equalToValue(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return equalToValue(fieldName, value);
    }

    /**
     * Numbers match by value whatever their boxed type.
     */
    RealmQuery<E> equalToValue(String fieldName, Object value) {
        final Field field = field(this.clazz, fieldName);
        this.conditions.add(object -> {
            Object stored = value(field, object);
            if (stored instanceof Number && value instanceof Number) {
                return Double.compare(((Number) stored).doubleValue(), ((Number) value).doubleValue()) == 0;
            }
            // A value whose kind (text, number, boolean) differs from the field's just fails to
            // match, where Realm throws IllegalArgumentException for the type mismatch.
            return stored == null ? value == null : stored.equals(value);
        });
        return this;
    }

    /**
     * Numeric; a null field doesn't match.
     */
    public RealmQuery<E> greaterThanOrEqualTo(String fieldName, int value) {
        final Field field = field(this.clazz, fieldName);
        this.conditions.add(object -> {
            Object stored = value(field, object);
            // A field that isn't numeric never matches, where Realm rejects such a query with
            // IllegalArgumentException.
            return stored instanceof Number && ((Number) stored).doubleValue() >= value;
        });
        return this;
    }

    /**
     * Live results: each read runs the query again.
     */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this, null, null);
    }

    /**
     * The first match in insertion order, or null.
     */
    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    RealmStore getStore() {
        return this.store;
    }

    Class<E> getModelClass() {
        return this.clazz;
    }

    /**
     * The stored objects that meet every condition, in insertion order.
     */
    List<E> matches() {
        List<E> matches = new ArrayList<>();
        for (RealmObject object : this.store.objects(this.clazz)) {
            boolean matching = true;
            for (Predicate<Object> condition : this.conditions) {
                matching = matching && condition.test(object);
            }
            if (matching) {
                matches.add(this.clazz.cast(object));
            }
        }
        return matches;
    }

    /**
     * The declared field of this name in the model or its superclasses.
     */
    static Field field(Class<?> clazz, String fieldName) {
        // Dotted link paths, which Realm follows through linked objects, aren't split here and
        // fail as invalid names.
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + fieldName + "' in " + clazz.getSimpleName());
    }

    static Object value(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
