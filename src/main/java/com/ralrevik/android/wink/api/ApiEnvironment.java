package com.ralrevik.android.wink.api;

import android.content.Context;

/**
 * Flags that depend on the environment the app is built for
 */
public final class ApiEnvironment {

    /**
     * Application context
     */
    static Context appContext;

    /**
     * Some data to configure the app environment with
     */
    static boolean cFlags_integrationBuild, cFlags_stagingBuild, cFlags_debugEnabled = false;

    public static void init(final Context context) {
        appContext = context;
        int integrationBuildResId = appContext.getResources().getIdentifier("is_integration_build", "bool", appContext.getPackageName());
        cFlags_integrationBuild = appContext.getResources().getBoolean(integrationBuildResId);

        int stagingBuildResId = appContext.getResources().getIdentifier("is_staging_build", "bool", appContext.getPackageName());
        cFlags_stagingBuild = appContext.getResources().getBoolean(stagingBuildResId);
    }

    public static Context getContext() {
        if (appContext == null) {
            throw new IllegalStateException("HubAPI not initialized");
        }
        return appContext;
    }

    /**
     * Is this a staging build
     *
     * @return true if staging
     */
    public static boolean isStagingBuild() {
        return cFlags_stagingBuild;
    }

    public static boolean isIntegrationBuild() {
        return cFlags_integrationBuild;
    }

    /**
     * Is this a debug build
     *
     * @return true if debug
     */
    public static boolean isDebugEnabled() {
        return cFlags_debugEnabled;
    }

    public static void enableDebug() {
        cFlags_debugEnabled = true;
    }
}
