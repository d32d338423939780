/*
 * Callback contract in which a listener receives a target and a named Event. The Event carries
 * input info and several feedback fields that a listener can set for whoever fired it to read.
 */
package com.ixbevo.util;

import android.text.TextUtils;

public interface Listener<T> {
    void on(T target, Event event);

    class Event {
        public Object info;
        public String name;
        public Object feedback;
        public String stringFeedback;
        public boolean boolFeedback;
        public int intFeedback;
        public float floatFeedback;
        public double doubleFeedback;
        public long longFeedback;

        public Event(String name, Object info) {
            this.name=name;
            this.info=info;
        }

        public boolean equals(Object o) {
            // Comparing with a String matches by event name, so equals("x") is true when name is
            // "x". Any other object falls back to identity. is uses TextUtils.equals, so two null
            // names also match.
            return  o instanceof String     ?   is((String)o)   :   super.equals(o);
        }

        public boolean is(String name) {
            return TextUtils.equals(this.name,name);
        }
    }

}
