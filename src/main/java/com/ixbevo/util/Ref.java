package com.ixbevo.util;

import java.lang.ref.WeakReference;

/**
 * Holds one referent either strongly or weakly; a weak referent may be collected, after which get
 * returns null and isNull is true.
 */
public class Ref<T> {

    private T strong;
    private WeakReference<T> weak;

    public Ref() {
    }

    public Ref(T value, boolean strong) {
        set(value, strong);
    }

    public T get() {
        // A strong referent comes first. set always clears the other field, so at most one of the
        // two is held.
        if (strong != null) return strong;
        return weak == null ? null : weak.get();
    }

    public boolean isNull() {
        return get() == null;
    }

    public void set(T value, boolean strong) {
        if (strong) {
            this.strong = value;
            this.weak = null;
        } else {
            this.strong = null;
            // A null value stores no WeakReference, so get returns null.
            this.weak = value == null ? null : new WeakReference<>(value);
        }
    }

    public void setWeak(T value) {
        set(value, false);
    }

    public void setNull() {
        set(null, true);
    }
}
