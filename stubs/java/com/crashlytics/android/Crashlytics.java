package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Crashlytics kit (not served by any registry here): a kit that Fabric.with is
 * given and that reports nothing.
 */
public class Crashlytics extends Kit {
}
