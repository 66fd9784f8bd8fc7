package io.fabric.sdk.android;

/**
 * Stand-in for io.fabric.sdk.android.Kit (Fabric SDK, served by no registry): the base type of the
 * kits handed to Fabric.with.
 */
public abstract class Kit {
}
