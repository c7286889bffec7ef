// Stand-in for Realm: a small in-memory object store for the process; copyToRealm stores deep copies, queries find them, copyFromRealm hands out detached deep copies.
package io.realm;

import io.realm.annotations.Ignore;
import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Objects live only in the static TABLES map, so they are lost when the process ends, unlike
 * Realm's file on disk, and getDefaultInstance needs no earlier Realm.init.
 */
public class Realm implements Closeable {
    static final Map<Class<?>, List<RealmObject>> TABLES = new HashMap<>();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static Map<Class<?>, List<RealmObject>> beforeTransaction;

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public void beginTransaction() {
        WRITE.lock();
        synchronized (TABLES) {
            beforeTransaction = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> table : TABLES.entrySet()) beforeTransaction.put(table.getKey(), new ArrayList<>(table.getValue()));
        }
    }

    public void commitTransaction() {
        checkInTransaction();
        beforeTransaction = null;
        WRITE.unlock();
    }

    /** Closing inside a transaction rolls it back. */
    @Override
    public void close() {
        if (!WRITE.isHeldByCurrentThread()) return;
        synchronized (TABLES) {
            TABLES.clear();
            TABLES.putAll(beforeTransaction);
        }
        beforeTransaction = null;
        WRITE.unlock();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkInTransaction();
        // The returned object is the stored one itself, so writing its fields works even outside a
        // transaction, where Realm would throw IllegalStateException.
        return copy(object, true);
    }

    public <E extends RealmObject> E copyFromRealm(E realmObject) {
        if (realmObject == null) throw new IllegalArgumentException("Null objects cannot be copied from Realm.");
        return copy(realmObject, false);
    }

    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> realmObjects) {
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) copies.add(copyFromRealm(object));
        return copies;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        synchronized (TABLES) {
            TABLES.remove(clazz);
        }
    }

    public void deleteAll() {
        checkInTransaction();
        synchronized (TABLES) {
            TABLES.clear();
        }
    }

    private static void checkInTransaction() {
        if (!WRITE.isHeldByCurrentThread()) throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
    }

    /** Copies every non-static, non-@Ignore field, going into RealmObject and RealmList values; a managed copy is stored in its class's table. */
    @SuppressWarnings("unchecked")
    private static <E> E copy(E source, boolean managed) {
        try {
            Constructor<?> constructor = source.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object target = constructor.newInstance();
            for (Class<?> c = source.getClass(); c != RealmObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || field.isAnnotationPresent(Ignore.class)) continue;
                    field.setAccessible(true);
                    field.set(target, copyValue(field.get(source), managed));
                }
            }
            if (managed) {
                synchronized (TABLES) {
                    TABLES.computeIfAbsent(target.getClass(), k -> new ArrayList<>()).add((RealmObject) target);
                }
            }
            return (E) target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + source.getClass().getName(), e);
        }
    }

    private static Object copyValue(Object value, boolean managed) {
        if (value instanceof RealmObject) return copy(value, managed);
        if (!(value instanceof RealmList)) return value;
        RealmList<Object> list = new RealmList<>();
        for (Object element : (RealmList<?>) value) list.add(copyValue(element, managed));
        return list;
    }
}
