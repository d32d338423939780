package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (Fabric is not served by any registry here): a feature that
 * Fabric.with starts. It has no members because the app only passes kits to Fabric.with.
 */
public abstract class Kit {
}
