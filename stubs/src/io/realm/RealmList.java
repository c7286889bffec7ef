// Stand-in for Realm's RealmList: a plain list held in a stored object's field.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealmList<E> extends AbstractList<E> {
    private final List<E> elements;

    @SafeVarargs
    public RealmList(E... objects) {
        // A null array throws NullPointerException here; Realm throws IllegalArgumentException.
        elements = new ArrayList<>(Arrays.asList(objects));
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    public E set(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    public void add(int index, E element) {
        elements.add(index, element);
    }

    @Override
    public E remove(int index) {
        return elements.remove(index);
    }
}
