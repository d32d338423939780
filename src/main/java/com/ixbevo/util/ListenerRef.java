/*
 * Fires a named event at the one held listener, if there is one, and returns the event so the
 * caller can read any feedback the listener set.
 */
package com.ixbevo.util;

public class ListenerRef<T> extends Ref<Listener<T>> {
    public Listener.Event fire(T target, String name, Object info) {
        Listener.Event event = new Listener.Event(name,info);
        Listener<T> listener = get();
        if ( listener!=null )
            listener.on(target,event);
        return event;
    }
}
