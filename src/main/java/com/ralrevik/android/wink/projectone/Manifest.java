/*
 * Keeps the app's custom permission name as a constant string for use in code.
 */
package com.ralrevik.android.wink.projectone;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.ralrevik.android.wink.projectone.permission.C2D_MESSAGE";
    }
}
