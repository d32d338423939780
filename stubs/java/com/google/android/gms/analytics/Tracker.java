package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for the Google Analytics tracker (see GoogleAnalytics): hits are dropped, since no
 * analytics service is reachable here.
 */
public class Tracker {

    public void send(Map<String, String> hit) {
    }
}
