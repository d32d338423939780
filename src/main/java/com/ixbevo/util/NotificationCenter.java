/*
 * Delivers named notifications within the app: observers register under a name, each held in a Ref
 * built with a strong-or-not flag, and postNotification calls each live one with the name, an
 * object and user info. System broadcasts can be bridged in, because each BroadcastForwarder turns
 * a received Intent into a post of its name. One shared instance is created on first use. Every
 * method that reads or changes the observer or receiver maps holds the instance lock, so observers
 * also run under it.
 */
package com.ixbevo.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class NotificationCenter {


    /**
     * Called once per post with the arguments given to postNotification; its boolean result is not
     * read by this class.
     */
    public interface NotificationObserver {
        boolean observeNotification(String notificationName, Object obj, Object userInfo);
    }


    /**
     * Inner class, so each forwarder posts through the center that created it; the registering
     * context is held weakly for the later unregister.
     */
    private class BroadcastForwarder extends BroadcastReceiver {
        protected WeakReference<Context> context;
        protected String notificationName;


        public BroadcastForwarder(Context context, String notificationName) {
            this.context = new WeakReference<>(context);
            this.notificationName = notificationName;
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiving context becomes obj and the Intent becomes userInfo for the observers.
            NotificationCenter.this.postNotification(notificationName, context, intent);
        }


        public void unregister() {
            if (context == null) return;

            Context c = context.get();
            // If the registering context has been collected, the receiver is left as it is.
            if (c == null) return;

            c.unregisterReceiver(this);
        }
    }


    private static volatile NotificationCenter defaultNotificationCenter;


    /**
     * Double-checked lazy singleton; the field is volatile, so no thread sees a partly built center.
     */
    public static NotificationCenter getDefaultNotificationCenter() {
        if (defaultNotificationCenter == null) {
            synchronized (NotificationCenter.class) {
                if (defaultNotificationCenter == null) {
                    defaultNotificationCenter = new NotificationCenter();
                }
            }
        }
        return defaultNotificationCenter;
    }


    /* **************************** End of static methods *******************************************
     */


    protected Map<String, BroadcastForwarder> broadcastReceivers = new HashMap<>();

    /**
     * Maps each notification name to its observers in order of adding; a list is created on first
     * add and removed once it becomes empty during a post, remove or trim.
     */
    protected Map<String, List<Ref<NotificationObserver>>> observers = new HashMap<>();


    public synchronized void addObserver(String name, NotificationObserver o, boolean strongReference) {
        if (o == null) return;

        List<Ref<NotificationObserver>> obs = observers.get(name);
        // Returns early when ListUtil.refListHasInstance reports o in this name's list, so a
        // repeated add does not change the entry already there.
        if (ListUtil.refListHasInstance(obs, o)) return;

        if (obs == null) {
            obs = new LinkedList<>();
            observers.put(name, obs);
        }

        // The flag goes into the Ref; the rest of this class only reads the observer back through
        // get(), treating null as a dropped observer.
        obs.add(new Ref<>(o, strongReference));
    }


    public synchronized void addStrongObserver(String name, NotificationObserver o) {
        addObserver(name, o, true);
    }


    public synchronized void addWeakObserver(String name, NotificationObserver o) {
        addObserver(name, o, false);
    }


    public synchronized boolean hasObserver(String name, NotificationObserver o) {
        if (o == null) return false;

        List<Ref<NotificationObserver>> obs = observers.get(name);

        return ListUtil.refListHasInstance(obs, o);
    }


    /**
     * Collected weak references and empty lists are pruned while posting. The observers are called
     * from a copy of the list, so one may add or remove observers for this name during the call;
     * those changes take effect from the next post.
     */
    public void postNotification(String notificationName, Object obj, Object userInfo) {
        synchronized (this) {
            if (observers == null) return;

            List<Ref<NotificationObserver>> obs = observers.get(notificationName);
            // A name with no list, or an empty one, posts to nobody; a key left mapped to null or
            // to an empty list is removed here.
            if (obs == null || obs.size() == 0) {
                if (observers.containsKey(notificationName)) observers.remove(notificationName);
                return;
            }

            Iterator<Ref<NotificationObserver>> iter = new ArrayList<>(obs).iterator();
            while (iter.hasNext()) {
                Ref<NotificationObserver> r = iter.next();
                if (r == null) {
                    // remove(null) drops the first null entry from the live list, not from the
                    // copy being iterated.
                    obs.remove(r);
                    continue;
                }

                NotificationObserver o = r.get();
                if (o == null) {
                    //-- this weak reference is gone
                    obs.remove(r);
                    continue;
                }

                // Observers run inside the lock, so another thread calling into this center waits
                // until every observer has returned.
                o.observeNotification(notificationName, obj, userInfo);
            }

            // An observer may have emptied this list and then added a new one for the name.
            if (obs.size() == 0 && observers.get(notificationName) == obs) observers.remove(notificationName);
        }
    }


    /**
     * Registers a broadcast intent to be fired as a notification
     *
     * @param context The context
     * @param notificationName Name of the notification to be broadcast when received
     */
    public synchronized void registerBroadcastForward(Context context, String notificationName) {
        if (context == null) return;

        // Only one forwarder exists per name: an earlier one is unregistered from its context and
        // replaced, e.g. registering the same name twice leaves a single receiver.
        unregisterBroadcastForward(notificationName);

        BroadcastForwarder r = new BroadcastForwarder(context, notificationName);
        context.registerReceiver(r, new IntentFilter(notificationName));
        broadcastReceivers.put(notificationName, r);
    }


    public void removeObserver(NotificationObserver o) {
        synchronized (this) {
            Iterator<Map.Entry<String, List<Ref<NotificationObserver>>>> mapIter = observers.entrySet().iterator();
            while (mapIter.hasNext()) {
                List<Ref<NotificationObserver>> obs = mapIter.next().getValue();
                if (obs == null) {
                    mapIter.remove();
                    continue;
                }

                Iterator<Ref<NotificationObserver>> iter = obs.iterator();
                while (iter.hasNext()) {
                    Ref<NotificationObserver> r = iter.next();
                    // Identity match, and null Refs are dropped too; removeObserver(null)
                    // therefore clears every entry whose get() returns null, much like trim().
                    if (r == null || r.get() == o) {
                        iter.remove();
                    }
                }
                if (obs.size() == 0) mapIter.remove();
            }
        }
    }


    public void removeObserver(NotificationObserver o, String notificationName) {
        synchronized (this) {
            List<Ref<NotificationObserver>> obs = observers.get(notificationName);
            // Removes a key left mapped to null; for an absent name this does nothing.
            if (obs == null) {
                observers.remove(notificationName);
                return;
            }

            Iterator<Ref<NotificationObserver>> iter = obs.iterator();
            while (iter.hasNext()) {
                Ref<NotificationObserver> r = iter.next();
                if (r == null || r.get() == o) {
                    iter.remove();
                }
            }

            if (obs.size() == 0) observers.remove(notificationName);
        }
    }


    public void trim() {
        synchronized (this) {
            Iterator<Map.Entry<String, List<Ref<NotificationObserver>>>> mapIter = observers.entrySet().iterator();
            while (mapIter.hasNext()) {
                List<Ref<NotificationObserver>> obs = mapIter.next().getValue();
                if (obs == null) {
                    mapIter.remove();
                    continue;
                }

                Iterator<Ref<NotificationObserver>> iter = obs.iterator();
                while (iter.hasNext()) {
                    Ref<NotificationObserver> r = iter.next();
                    // Drops null Refs and Refs whose observer is gone, then any list left empty,
                    // across all names.
                    if (r == null || r.get() == null) {
                        iter.remove();
                    }
                }
                if (obs.size() == 0) mapIter.remove();
            }
        }
    }


    /**
     * Unregisters a broadcast forward previously registered
     *
     * @param notificationName The notification name to stop forwarding
     */
    public synchronized void unregisterBroadcastForward(String notificationName) {
        BroadcastForwarder r = broadcastReceivers.get(notificationName);
        if (r == null) return;

        r.unregister();
        // The entry is dropped even when the context was collected and nothing was unregistered.
        broadcastReceivers.remove(notificationName);
    }

}
