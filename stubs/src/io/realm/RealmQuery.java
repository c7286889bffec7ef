// Stand-in for Realm's RealmQuery: finds the stored objects of one class.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /**
     * The result is a snapshot, unlike Realm's results, which update themselves as data changes.
     */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        synchronized (Realm.TABLES) {
            return new RealmResults<>(new ArrayList<>((List<E>) Realm.TABLES.getOrDefault(clazz, Collections.emptyList())));
        }
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}
