/*
 * Sends one shared Event to each held listener in turn and skips refs whose listener is null.
 * Because the event is shared, later listeners can see feedback set by earlier ones.
 */
package com.ixbevo.util;

public class ListenerRefs<T> extends Refs<Listener<T>> {
    public Listener.Event fire(T target, String name, Object info) {
        Listener.Event event = new Listener.Event(name,info);
        if ( items!=null )
            for ( Ref<Listener<T>> ref : items ) {
                Listener<T> listener = ref.get();
                if ( listener!=null )
                    listener.on(target,event);
            }
        return event;
    }

    /**
     * Wraps the Runnable in a listener that runs it only for events with the given name.
     */
    public void on(final String name, final Runnable onListener) {
        if ( name==null || onListener==null )
            return;
        Listener<T> listener = new Listener<T>() {
            @Override
            public void on(T target, Event event) {
                if ( event.is(name) )
                    onListener.run();
            }
        };
        addStrong(listener);
    }
}
