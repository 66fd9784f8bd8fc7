/*
 * Maps the display's densityDpi to an Android density bucket name. ApiEnvironment.init must have
 * run first, because getContext throws otherwise.
 */
package com.ralrevik.android.wink.api;

public final class ScreenDensity {

    public static String getDensityFolder() {
        final int densityDpi = ApiEnvironment.getContext().getResources().getDisplayMetrics().densityDpi;

        String density = null;
        // Only exact bucket values match, so a 213 dpi screen, for example, falls to the default
        // and gets xxhdpi.
        switch (densityDpi) {
            case 160:
                density = "mdpi";
                break;
            case 240:
                density = "hdpi";
                break;
            case 320:
                density = "xhdpi";
                break;
            case 480:
                density = "xxhdpi";
                break;
            case 640:
                density = "xxxhdpi";
                break;
            default:
                // unusual densities fall back to xxhdpi
                density = "xxhdpi";
                break;
        }

        return density;
    }
}
