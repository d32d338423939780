package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric (not served by any registry here, and its crash reporting service cannot be
 * reached): with() starts nothing and sends nothing, so the app runs without crash reporting.
 */
public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
