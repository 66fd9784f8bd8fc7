package com.ralrevik.android.wink.api.events;

/**
 * Posted to the GreenRobot bus after the access token has been refreshed.
 */
public final class AccessTokenRefreshedEvent { }
