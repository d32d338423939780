package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics v4 (play-services-analytics). The served 8.4.0 cannot run beside
 * firebase-messaging: it needs play-services-basement 8.4.0 (GoogleAnalytics.getInstance fails with
 * NoClassDefFoundError: com.google.android.gms.common.internal.zzx), while firebase-messaging
 * 20.0.1 needs basement 17.0.0, and the two share class names, so only one can be on the
 * classpath. Its service is not reachable here either. Trackers made here send nothing.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * trackingId is ignored here, unlike in Google Analytics.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
