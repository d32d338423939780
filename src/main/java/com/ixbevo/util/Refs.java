/*
 * Holds a list of Ref wrappers, each made strong or weak by the flag given to add; the list is
 * created on the first add and dropped by clear. Items are matched by identity (==) against
 * Ref.get. add ignores null items and items already present. add, remove and trim all discard
 * entries whose Ref.isNull() is true.
 */
package com.ixbevo.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Refs<T> {

    List<Ref<T>> items;

    /**
     * @param strong second arg of {@link Ref#set(Object, boolean)}
     */
    public Ref<T> add(T item, boolean strong) {

        // Returns null when the item is null or already held, so callers can't tell these two
        // cases apart.
        if (item != null && !contains(item)) {

            Ref<T> ref = new Ref<>();
            ref.set(item, strong);

            if (items == null) items = new ArrayList<>();
            items.add(ref);

            // Each add also purges dead entries, keeping the list from growing with cleared refs.
            trim();
            return ref;

        } else
            return null;

    }

    public Ref<T> addStrong(T item) {
        return add(item, true);
    }

    public Ref<T> addWeak(T item) {
        return add(item, false);
    }

    public void clear() {
        if (items != null) {
            items.clear();
            // Set back to null so later calls take the empty-list path.
            items = null;
        }
    }

    public boolean contains(T item) {

        if (items != null)
            for (Ref<T> ref : items)
                if (ref.get() == item) return true;

        return false;

    }

    public boolean remove(T item) {

        if (items == null) return false;
        boolean removed = false;

        Iterator<Ref<T>> iterator = items.iterator();

        while (iterator.hasNext()) {

            Ref<T> ref = iterator.next();

            // While looking for the item, remove also drops any dead entries it passes.
            if (ref.isNull())
                iterator.remove();
            else {
                T cand = ref.get();
                if (cand == item) {
                    iterator.remove();
                    removed = true;
                }
            }

        }

        return removed;

    }

    /**
     * Remove each {@link Ref#isNull()} {@link #items}.
     *
     * @return number of trimmed.
     */
    public int trim() {

        if (items == null) return 0;

        int trimmed = 0;
        Iterator<Ref<T>> iterator = items.iterator();

        while (iterator.hasNext()) {
            Ref<T> tRef = iterator.next();
            if (tRef.isNull()) {
                iterator.remove();
                trimmed++;
            }
        }

        return trimmed;

    }

}
