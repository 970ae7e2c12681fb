/*
 * Stand-in for Realm's RealmResults (see Realm.java): Realm's native library can't run here.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;

/**
 * Live results as in the real library: size and get run the query (and sort) again, so deleted
 * objects and objects that no longer match drop out. An iterator walks a snapshot taken when it
 * is made, so callers may delete or change objects while iterating.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;
    private final Field sortField;
    private final Sort sortOrder;

    RealmResults(RealmQuery<E> query, Field sortField, Sort sortOrder) {
        this.query = query;
        this.sortField = sortField;
        this.sortOrder = sortOrder;
    }

    private List<E> evaluate() {
        List<E> list = this.query.matches();
        if (this.sortField != null) {
            list.sort(this.sortOrder == Sort.DESCENDING ? (a, b) -> compare(b, a) : this::compare);
        }
        return list;
    }

    /**
     * Orders by the sort field, null first.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private int compare(E a, E b) {
        Comparable first = (Comparable) RealmQuery.value(this.sortField, a);
        Comparable second = (Comparable) RealmQuery.value(this.sortField, b);
        if (first == null || second == null) {
            return first == second ? 0 : (first == null ? -1 : 1);
        }
        return first.compareTo(second);
    }

    @Override
    public int size() {
        return evaluate().size();
    }

    @Override
    public E get(int location) {
        return evaluate().get(location);
    }

    @Override
    public Iterator<E> iterator() {
        return evaluate().iterator();
    }

    /**
     * A stable sort on the field. Nulls come first when ascending and last when descending.
     */
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this.query, RealmQuery.field(this.query.getModelClass(), fieldName), sortOrder);
    }

    /**
     * Deletes every object now in the results, inside the current thread's write transaction.
     */
    public boolean deleteAllFromRealm() {
        this.query.getStore().instance().checkInTransaction();
        List<E> list = evaluate();
        for (E object : list) {
            // Removed objects stay readable Java instances, where reading a field of a deleted
            // Realm object throws IllegalStateException.
            this.query.getStore().remove(object);
        }
        return !list.isEmpty();
    }
}
