/*
 * A User model plus static account operations. Requests are built from AppCredentials plus user
 * fields and sent through WinkRequests; replies are parsed by UserResponseHandler, which
 * broadcasts a show-TOS intent when tos_accepted is false. The signed-in user is held in the
 * static sAuthUser and mirrored as JSON under "authuser" with the flag "isauth" in the "user"
 * SharedPreferences file. saveAsAuthUser writes both, logout resets both and clears the
 * request-layer auth, and getAuthUser reads memory before preferences. Feature-flag checks scan
 * the list held by FeatureFlag.
 */
package com.ralrevik.android.wink.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.base.TemperatureUnits;
import com.ralrevik.android.wink.api.configuration.UnitConfiguration;
import com.ralrevik.android.wink.api.winkmicroapi.concierge.model.FeatureFlag;

import java.util.List;
import java.util.Locale;

public class User extends ObjectWithState {
    /**
     * Set by saveAsAuthUser and cleared by logout. getAuthUser does not assign it, so until
     * saveAsAuthUser runs, each getAuthUser call re-reads and re-parses the stored JSON.
     */
    private static User sAuthUser;
    public String locale;

    public String user_id = null;
    public String email = null;
    private String unconfirmed_email = null;

    public String first_name = null;
    public String last_name = null;
    private String oldPassword = null;
    private String password = null;
    private boolean clearTokens = false;
    public boolean tos_accepted = false;

    /**
     * onSuccess(JsonObject, Subscription) parses the reply into a User and chains to
     * onSuccess(User, Subscription), then to onSuccess(User). Subclasses override whichever level
     * they need. The stored Context is used only for the TOS broadcast.
     */
    public static class UserResponseHandler extends CacheableApiElement.ElementCallback {
        private Context mContext;

        public UserResponseHandler(Context context) {
            mContext = context;
        }

        public UserResponseHandler(Context context, Looper callbackLooper) {
            super(callbackLooper);
            mContext = context;
        }

        public void onSuccess(User object) {}
        public void onSuccess(User user, Subscription subscription) {
            onSuccess(user);
        }

        @Override
        public void onSuccess(JsonObject responseObject, Subscription subscription) {
            User user = (User) CacheableApiElement.fromJSON(responseObject, User.class);
            onSuccess(user, subscription);
            // Runs after the success callbacks, so they see the user before any TOS broadcast. A
            // reply that parses to null sends no broadcast.
            if (user != null && (!user.tos_accepted)) {
                broadcastShowTos(mContext);
            }
        }

        public void onTOSDisabled() {}

    }

    /**
     * Sent with LocalBroadcastManager, so only receivers registered with it in this process for
     * this action get the intent.
     */
    public static void broadcastShowTos(Context context) {
        Intent intent = new Intent("com.ralrevik.wink.api.EXTRA_SHOW_TOS");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The user fields are added only when both email and password are non-null; otherwise only the
     * app credentials are posted. Null names go out as JSON null, and the locale is sent in
     * Locale.toString form, such as "en_US".
     */
    public static void createUser(String email, String password, String firstName, String lastName,
            Context context, UserResponseHandler handler) {
        JsonObject params = AppCredentials.toJsonObject();
        if (email != null && password != null) {
            params.addProperty("email", email);
            params.addProperty("new_password", password);
            params.addProperty("first_name", firstName);
            params.addProperty("last_name", lastName);
            params.addProperty("locale", Locale.getDefault().toString());
        }
        WinkRequests.postParams(context, "/users", params, handler);
    }

    public static void requestPasswordReset(String email, Context context, BaseResponseHandler handler) {
        String apiPath = String.format("/users/%s/reset", email.trim());
        WinkRequests.postParams(context, apiPath, AppCredentials.toJsonObject(), handler);
    }

    public User(String email) {
        this.email = email;
    }

    /**
     * Sends an OAuth password grant for this object's email. Storing the user or the token is left
     * to the handler and to later calls such as persistOAuthToken.
     */
    public final void loginWithPassword(String password, Context context, OAuth.OAuthResponseHandler handler) {
        JsonObject params = AppCredentials.toJsonObject();
        params.addProperty("email", email);
        params.addProperty("password", password);
        params.addProperty("grant_type", "password");
        WinkRequests.postParams(context, "/oauth2/token", params, handler);

    }

    public static void fetchCurrentUser(Context context, UserResponseHandler callback) {
        // Uses the inherited fetch with the plural type "users" and the id "me", and parses the
        // reply with the given handler.
        fetch("users", "me", context, callback);
    }

    public static void fetchTos(Context context, JsonResponseHandler handler) {
        WinkRequests.getWithDefaults(context, "/users/me/tos", handler);
    }

    public static void acceptTos(Context context, JsonResponseHandler handler) {
        JsonObject payload = new JsonObject();
        // Posts an empty JSON object, with auth headers, to record acceptance.
        WinkRequests.postWithAuthHeaders(context, "/users/me/tos/accept", payload, handler);
    }

    public static void unregisterMobile(Context context, BaseResponseHandler handler) {
        // The path ends with this device's ANDROID_ID, the same value ApiClient sends in
        // X-DEVICE-IDENTIFIER.
        WinkRequests.deleteWithAuth(context,
                String.format("/users/me/mobiles/%s",
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)),
                handler);
    }


    @Override
    protected final String getDeprecatedId() {
        return user_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "user";
    }

    @Override
    public List<String> automatedDesiredStateFields(Context ctx) {
        return null;
    }

    @Override
    public String getDisplayType() {
        return "User";
    }

    @Override
    public String getPluralType() {
        return "users";
    }

    @Override
    public boolean isCause() {
        return false;
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @SuppressLint("NewApi")
    public final void saveAsAuthUser() {
        Context context = ApiEnvironment.getContext();

        // Crashlytics custom values
        Crashlytics.setUserIdentifier(this.user_id);
        Crashlytics.setUserEmail(this.email);
        int identifier = ApiEnvironment.getContext().getResources().getIdentifier("is_staging_build", "bool", ApiEnvironment.getContext().getPackageName());
        Crashlytics.setBool("staging", context.getResources().getBoolean(identifier));

        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String userString = GsonProvider.getDefaultGson().toJson(this);
        editor.putString("authuser", userString);
        editor.putBoolean("isauth", true);
        editor.apply();
        sAuthUser = this;
    }

    @SuppressLint("NewApi")
    public static void logout() {
        Context context = ApiEnvironment.getContext();

        sAuthUser = null;
        WinkRequests.clearAuth();

        // Crashlytics custom values
        Crashlytics.setUserIdentifier("No user logged in");
        Crashlytics.setUserEmail("N/A");
        int identifier = ApiEnvironment.getContext().getResources().getIdentifier("is_staging_build", "bool", ApiEnvironment.getContext().getPackageName());
        Crashlytics.setBool("staging", context.getResources().getBoolean(identifier));

        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("authuser", "{}");
        editor.putBoolean("isauth", false);
        editor.apply();
    }


    /**
     * Loads the current auth user from SharedPreferences.
     *
     * @return the current authenticated user
     */
    public static User getAuthUser() {
        // A cached user returns at once. A null context or isauth false returns null.
        if (sAuthUser != null) return sAuthUser;

        Context context = ApiEnvironment.getContext();
        if (context == null) return null;

        User user = null;

        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        if (prefs.getBoolean("isauth", false)) {
            String userString = prefs.getString("authuser", "{}");
            Gson gson = GsonProvider.getDefaultGson();
            user = gson.fromJson(userString, User.class);

            // A user who has not accepted the TOS gets the broadcast on every such call and skips
            // the Crashlytics update.
            if (user != null && !user.tos_accepted) {
                broadcastShowTos(context);
            } else if (user != null) {
                // custom values for crashlytics
                Crashlytics.setUserIdentifier(user.user_id);
                Crashlytics.setUserEmail(user.email);
                int identifier = ApiEnvironment.getContext().getResources().getIdentifier("is_staging_build", "bool", ApiEnvironment.getContext().getPackageName());
                Crashlytics.setBool("staging", context.getResources().getBoolean(identifier));
            }
        }

        return user;
    }

    public static void persistOAuthToken() {
        // Does nothing without an auth user or an oauth2 token. Otherwise it moves the token into
        // WinkRequests, nulls the field, and re-saves, which also caches this user in sAuthUser.
        User authUser = getAuthUser();
        if (authUser == null || authUser.oauth2 == null) return;

        // Hand the OAuth tokens over to the request layer
        WinkRequests.saveAuth(authUser.email, authUser.oauth2);
        authUser.oauth2 = null;

        // Save updated user object after clearing oauth tokens
        authUser.saveAsAuthUser();
    }

    /**
     * Handed to WinkRequests.saveAuth and then cleared by persistOAuthToken.
     */
    private OAuth oauth2 = null;

    /**
     * Defaults to false when the flag was never written. clearNewAccountFlag only resets it.
     */
    public static boolean isNewAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        return prefs.getBoolean("isnewaccount", false);
    }

    public static void clearNewAccountFlag(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("user", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isnewaccount", false).apply();
    }

    /**
     * Depends on the auth stored by WinkRequests rather than on sAuthUser, so a stored user can
     * exist while this still returns false.
     */
    public static boolean isLoggedIn() {
        return (WinkRequests.loadAuth() != null);
    }

    /**
     * Uses the auth user's "units" display value when there is one. Otherwise it returns a new
     * configuration with only the temperature unit filled from TemperatureUnits.
     */
    public static UnitConfiguration getUnitConfiguration() {
        User u = getAuthUser();
        UnitConfiguration units;
        if (u != null && u.getDisplayValue("units") != null) {
            units = (UnitConfiguration)u.getDisplayValue("units");
        } else {
            units = new UnitConfiguration();
            units.temperature = TemperatureUnits.getTemperatureUnit();
        }
        return units;
    }

    public static boolean isOfflineLightsEnabled() {
        return hasFeatureFlag("offline_lights");
    }

    public static void setFeatureFlags(List<FeatureFlag> flags) {
        FeatureFlag.setAllFlags(flags);
    }

    /**
     * Scans every flag and stops at the first one that matches the name exactly and is valid. A
     * name held only by invalid flags, or an empty flag list, gives false.
     */
    public static boolean hasFeatureFlag(String name) {
        boolean hasFlag = false;
        for(FeatureFlag flag : FeatureFlag.getAllFlags()) {
            if(name.equals(flag.getName()) && flag.isValid()) {
                hasFlag = true;
                break;
            }
        }
        return hasFlag;
    }
}
