/*
 * Links a signed-in user to analytics and the Android account store. syncUserToServices identifies
 * the user with the tracker, sets people properties and a feature-flag super property. It then
 * creates or updates an AccountManager account of type "wink", named by the user's email, holding
 * the current access token, the user id and the analytics token. userLoggedIn runs that sync,
 * remembers the email in default preferences and only then saves the user as the authenticated
 * user.
 */
package com.ralrevik.android.wink.projectone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.winkmicroapi.concierge.model.FeatureFlag;
import com.ralrevik.android.wink.core.BaseActivity;
import com.norrefen.common.Analytics;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelayBaseActivity extends BaseActivity {
    /**
     * Keys under which the account's user data keeps the analytics token and the user id.
     */
    private static final String WINK_ACCOUNT_MIXPANEL_TOKEN = "mixpanel_token";
    private static final String WINK_ACCOUNT_USER_ID = "user_id";

    /**
     * Accounts are matched on the user's email as name together with this type.
     */
    public static final String WINK_ACCOUNT_TYPE = "wink";

    protected final void syncUserToServices(User user) {
        // Does nothing for a null user.
        if (user != null) {


            Logger.info("MIXPANEL user logged in as " + user.user_id);
            // Checked only for presence; the identity passed to the tracker is always the user
            // argument.
            User currentUser = User.getAuthUser();

            // If there is a user currently logged in
            // make sure the metrics are tied up correctly.
            if (Analytics.tracker != null && currentUser != null) {
                // Uses the user passed in; userLoggedIn saves the new user only after this
                // method returns.
                Analytics.tracker.identify(user.user_id);
            }

            // People properties are set whenever a tracker exists, even when no previous user was
            // signed in.
            if (Analytics.tracker != null && user != null) {
                // Mixpanel user info
                Analytics.tracker.getPeople().identify(user.user_id);

                Analytics.tracker.getPeople().set("User ID", user.user_id);
                // Example: "Ana" and null give "Ana"; null and "Ng" give " Ng" with a leading
                // space; both give "Ana Ng".
                if (user.first_name != null || user.last_name != null) {
                    String name = "";
                    if (user.first_name != null) {
                        name += user.first_name;
                    }
                    if (user.last_name != null) {
                        name += " " + user.last_name;
                    }
                    Analytics.tracker.getPeople().set("$name", name);
                }
                Analytics.tracker.getPeople().set("$email", user.email);
                String environment = ApiEnvironment.isStagingBuild() ? "staging" : "production";
                Analytics.tracker.getPeople().set("Environment", environment);
                // The Build property is always the fixed string "debug".
                String build = "debug";
                Analytics.tracker.getPeople().set("Build", build);

                try{

                    JSONObject fs = new JSONObject();
                    List<String> features = FeatureFlag.getFlagNameArray();
                    if (features != null) {
                        JSONArray a = new JSONArray(features);
                        fs.put("feature_flags", a);
                    } else {
                        // org.json's put with a null value removes the key, so an empty object is
                        // registered when there are no flags.
                        fs.put("feature_flags", null);
                    }
                    Analytics.tracker.registerSuperProperties(fs);
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }

            AccountManager accountManager = AccountManager.get(this);

            // A set lets contains match by Account equality, which compares name and type.
            Set<Account> accounts = new HashSet<Account>();
            Account registeredAccounts[] = accountManager.getAccountsByType(WINK_ACCOUNT_TYPE);
            for (Account account1 : registeredAccounts) {
                accounts.add(account1);
            }

            Account account = new Account(user.email, WINK_ACCOUNT_TYPE);
            Bundle userData = new Bundle();

            // Needs a stored auth; the result of loadAuth is dereferenced directly.
            String authToken = WinkRequests.loadAuth().access_token;
            userData.putString(AccountManager.KEY_AUTHTOKEN, authToken);
            userData.putString(WINK_ACCOUNT_USER_ID, user.user_id);
            userData.putString(WINK_ACCOUNT_MIXPANEL_TOKEN, Analytics.getToken(this));

            // An existing account gets each user-data key and its cached token overwritten; a new
            // one is added with no password and the bundle as its initial user data.
            if (accounts.contains(account)) {
                for (String key : userData.keySet()) {
                    String value = userData.getString(key);
                    accountManager.setUserData(account, key, value);
                }
                accountManager.setAuthToken(account, AccountManager.KEY_AUTHTOKEN, authToken);
            } else {
                accountManager.addAccountExplicitly(account,
                        null, userData);
            }
        }
    }

    /**
     * Sync the user to Mixpanel and the Android AccountManager, store the email
     * and save the user as the authenticated user.
     *
     * @param user The user.
     */
    public void userLoggedIn(User user) {
        syncUserToServices(user);

        // Runs after the sync and before the user is saved as the authenticated user.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("com.ralrevik.android.wink.core.login.pref.EMAIL", user.email);
        editor.apply();

        user.saveAsAuthUser();
    }
}
