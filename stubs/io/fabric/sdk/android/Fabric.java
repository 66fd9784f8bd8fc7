package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for io.fabric.sdk.android.Fabric (Fabric SDK, served by no registry): started once per
 * process with the app's kits; here it only logs which kits it was handed.
 */
public class Fabric {
    private static final String TAG = "Fabric";
    private static Fabric singleton;

    private Fabric() {
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) {
            singleton = new Fabric();
            for (Kit kit : kits) {
                Log.i(TAG, "Initializing " + kit.getClass().getName());
            }
        }
        return singleton;
    }
}
