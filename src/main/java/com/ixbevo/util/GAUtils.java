/*
 * Keeps one Google Analytics tracker per tracking ID and sends events through the default one.
 * init must run first: it stores the context, the default ID and the GoogleAnalytics instance.
 * Until then getTracker returns null and sendEvent does nothing.
 */
package com.ixbevo.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class GAUtils {
    private static Context context;
    private static GoogleAnalytics analytics;
    private static String defaultTrackerId;

    /**
     * Cache of trackers by ID, read and filled only inside the synchronized getTracker.
     */
    private static final Map<String, Tracker> gaTrackers = new HashMap<>();

    public static Tracker getTracker() {
        return getTracker(defaultTrackerId);
    }

    /**
     * Creates a tracker on the first request for an ID and returns the cached one after that, so
     * repeated calls share one tracker per ID.
     */
    public static synchronized Tracker getTracker(String id) {
        if (context == null) {
            return null;
        }

        Tracker tracker = gaTrackers.get(id);

        if (tracker == null) {
            tracker = analytics.newTracker(id);
            gaTrackers.put(id, tracker);
        }

        return tracker;
    }

    public static void init(Context context, String defaultTrackerId) {
        GAUtils.context = context;
        GAUtils.defaultTrackerId = defaultTrackerId;
        analytics = GoogleAnalytics.getInstance(context);
    }

    public static void sendEvent(String category, String action, String label) {
        Tracker tracker = getTracker();
        // Without init this returns silently instead of throwing.
        if (tracker == null) {
            return;
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }
}
