/*
 * Drives first-time setup of the relay hub while a spinner is shown. onResume picks the path: with
 * a saved "myHub" id it reloads the user's hub and checks its update state; with a signed-in user
 * who has accepted the terms it provisions a hub, trades the returned object code for an OAuth
 * token, stores the token and starts the hub agent; otherwise it returns to login. The shared
 * mRetries counter and the mRetryTimer delay bound the network retries, and once they run out a
 * dialog offers retry or start over. A local "agent.connected" broadcast or a five-minute timeout
 * ends the wait and hands off to onboarding, the hub reload or the main screen.
 */
package com.ralrevik.android.wink.projectone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.core.ui.ThemedDialog;
import com.ralrevik.android.wink.hubagent.HubAgentService;
import com.ralrevik.android.wink.projectone.localcontrol.LocalControlService;
import com.ralrevik.android.wink.projectone.provisioning.DeviceAuthentication;
import com.ralrevik.android.wink.projectone.provisioning.OnboardingActivity;
import com.ralrevik.android.wink.util.BoundedCounter;
import com.ralrevik.android.wink.util.FontHelper;

import app.logging.Logger;

/**
 * Activity that provisions the hub and displays a progress widget until
 * the hub agent has connected.
 */
public class ProvisionActivity extends Activity {

    /**
     * Retries allowed after the first attempt, so a step runs at most four times before giving up.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Delay in milliseconds between re-fetches of the hub in getWinkRelay while isUpdateNeeded is
     * false.
     */
    private static final int OTA_TIMEOUT = 5000;
    /**
     * The object code is read from response["oauth2"]["object_code"] of the provision reply.
     */
    private static final String AUTH_CODE = "object_code";
    private static final String OAUTH = "oauth2";
    /**
     * Retry count shared by provisionHub, authHub and getWinkRelay; set to zero when provisioning
     * succeeds and when loadCurrentRelay starts.
     */
    int mRetries;
    /**
     * Built with 2000 and 10000; its current field is the delay in milliseconds before each
     * provision or auth retry, and reset() is called after provisioning succeeds.
     */
    BoundedCounter mRetryTimer;
    /**
     * 5 * 60 * 1000 = 300000 ms, the five minutes allowed for the hub agent to connect.
     */
    private static final int AGENT_CONNECT_TIMEOUT = 5 * 60 * 1000;
    /**
     * Stays null until authHub succeeds and starts the timer, which is why
     * stopAgentConnectionTimer checks for null.
     */
    Handler mAgentConnectHandler;
    /**
     * Keeps each resume, such as coming back from another screen, from provisioning again; only
     * set to true, so onResume starts provisioning once per instance and later attempts come from
     * the dialog's retry button.
     */
    private boolean mProvisionStarted;

    public ProvisionActivity(){
        mRetries = 0;
        mRetryTimer = new BoundedCounter(2000,10000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.provision);
        ProgressBar pb = (ProgressBar) findViewById(R.id.progress);
        pb.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white),
                PorterDuff.Mode.MULTIPLY);

        ProjectOneApplication.enableProximity(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Paired with the registration in onResume, so an "agent.connected" broadcast sent while
        // the activity is stopped is not received.
        if (mAgentRx != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAgentRx);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending agent timeout so it cannot deactivate and open the main screen after
        // this activity is gone.
        stopAgentConnectionTimer(this);
    }

    @Override
    protected void onResume(){
        super.onResume();

        ViewGroup v = (ViewGroup) findViewById(R.id.progress_layout);
        v.setVisibility(View.VISIBLE);
        FontHelper.applyFonts(v, getAssets());
        // Unregistering first keeps repeated resumes from registering the same receiver twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAgentRx);
        LocalBroadcastManager.getInstance(this).registerReceiver(mAgentRx, new IntentFilter("agent.connected"));
        User user = User.getAuthUser();

        // Written by getWinkRelay; when present, a hub is already known and provisioning is
        // skipped.
        String hubid = PreferenceManager.getDefaultSharedPreferences(this).getString("myHub",null);

        // If we have a hub ID then load the current relay, otherwise
        // check to see if there is a valid user, if so
        // provision the hub, otherwise go back to login activity.

        if (hubid != null){
            loadCurrentRelay();
        } else if (user != null && user.user_id != null){
            if (!user.tos_accepted) {
                // TermsOfServiceActivity sets tos_accepted on the stored user, so the next resume
                // goes on to provisioning.
                startActivity(new Intent(this, TermsOfServiceActivity.class));
            } else if (!mProvisionStarted) {
                mProvisionStarted = true;
                provisionHub();
            }
        } else {
            startActivity(new Intent(this,ProjectOneLoginActivity.class));
            // Finishing keeps Back from returning to this screen without a user.
            finish();
        }
    }

    /**
     * Provision a new hub over the winkapi api
     */
    final void provisionHub(){
        Logger.debug("provisionHub");
        Hub hub = new Hub();
        hub.setModel("wink_relay");
        hub.provision(this,
                new JsonResponseHandler() {
                    @Override
                    public void onSuccess(JsonObject response) {
                        Logger.debug("provisionHub onSuccess");
                        try {
                            // A missing key or wrong type throws and lands in the catch, which
                            // shows the failure dialog at once instead of retrying.
                            String obj_code = response.getAsJsonObject(OAUTH).get(AUTH_CODE).getAsString();
                            // Resetting gives the auth step its own full retry budget.
                            mRetries = 0;
                            mRetryTimer.reset();

                            // Step2 - Get actually auth token.
                            authHub(ProvisionActivity.this,obj_code);
                        } catch (Exception e){
                            onAuthFailed(ProvisionActivity.this);
                        }
                    }

                    @Override
                    public void onFailure(Throwable throwable, String[] results) {
                        Logger.error("provisionHub Failure "+throwable.getMessage());
                        // Example: three failures raise mRetries to 1, 2 and 3, each retry posted
                        // after mRetryTimer.current ms; the fourth failure finds mRetries == 3 and
                        // opens the dialog.
                        if (mRetries < MAX_RETRIES) {
                            mRetries++;
                            // Posting to the main looper runs the retry on the UI thread, whatever
                            // thread delivered the failure.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    provisionHub();
                                }
                            }, mRetryTimer.current);
                        } else {
                            onAuthFailed(ProvisionActivity.this);
                        }
                    }
                });
    }

    /**
     * On agent connection it starts local control, cancels the timeout, then reloads the hub if
     * logged in or opens onboarding otherwise.
     */
    BroadcastReceiver mAgentRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("onReceive AGENT_CONNECTED_ACTION");
            LocalControlService.start(ProvisionActivity.this);
            stopAgentConnectionTimer(ProvisionActivity.this);
            if (ProjectOneMainActivity.isLoggedIn(ProvisionActivity.this)){
                loadCurrentRelay();
            } else {
                launchOnboardingActivity(ProvisionActivity.this);
            }
        }
    };

    /**
     * Runs after AGENT_CONNECT_TIMEOUT unless the connect broadcast or onDestroy removes it first.
     */
    Runnable mAgentTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.debug("Agent Connection Timed out");
            ProjectOneMainActivity.deactivate(ProvisionActivity.this);
            launchMainActivity(ProvisionActivity.this);
        }
    };

    static void stopAgentConnectionTimer(ProvisionActivity context){
        Logger.debug("stopAgentConnectionTimer");
        // Does nothing when the timer was never started.
        if(context.mAgentConnectHandler != null){
            context.mAgentConnectHandler.removeCallbacks(context.mAgentTimeoutRunnable);
        }
    }

    /**
     * Authorize a new hub over the winkapi api
     * @param obj_code
     */
    static void authHub(final ProvisionActivity context, final String obj_code){
        // Exchanges the object code for a token; on failure it retries with the same code, using
        // the shared counter and delay, and shows the dialog once the budget is spent.
        Logger.debug("authHub");
        DeviceAuthentication.getToken(context, obj_code, new OAuth.OAuthResponseHandler() {
            @Override
            public void onSuccess(OAuth auth) {
                Logger.debug("authHub onSuccess");
                // Store this for use with the hub agent.
                HubAgentService.saveAuth(context, auth);
                HubAgentService.start(context);
                // The timeout starts only after the agent service has been started; the connect
                // receiver cancels it.
                startAgentConnectionTimer(context);
            }

            @Override
            public void onFailure(Throwable e, String[] results) {
                Logger.error("Failure getToken "+e.getMessage());
                // The count continues from what provisioning left, which is zero after a
                // successful provision.
                if (context.mRetries < MAX_RETRIES) {
                    context.mRetries++;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            authHub(context,obj_code);
                        }
                    }, context.mRetryTimer.current);
                } else {
                    onAuthFailed(context);
                }
            }
        });
    }

    /**
     * Get the relay associated with this 'wink' account.
     * @param context
     * @param hubid
     */
    static void getWinkRelay(final ProvisionActivity context, final String hubid) {
        // Saves the hub id, then fetches the hub to decide between a firmware update, onboarding
        // or another poll.
        Logger.debug("getWinkRelay");
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Saving the id makes later resumes take the loadCurrentRelay path.
        editor.putString("myHub", hubid);
        editor.apply();

        Hub.fetchById(hubid, context, new WinkDevice.DeviceCallback() {
            @Override
            public void onSuccess(WinkDevice device) {

                // The fetched hub is persisted before its update state is inspected.
                device.persist(context);

                // The casts assume fetchById hands back a Hub.
                if (((Hub) device).isUpdateNeeded()) {

                    // Only when an update is needed and the "update_needed" display value is true
                    // does the firmware update start, and this activity stays open; otherwise
                    // onboarding opens.
                    if (((Hub) device).getDisplayBooleanValue("update_needed")) {
                        Logger.debug("updateFirmwareIfConnected");
                        ((Hub)device).updateFirmware(context);
                    } else {
                        launchOnboardingActivity(context);
                    }
                } else {
                    Logger.debug("Server not ready, waiting");
                    // server not ready yet, try again after a delay
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("Timeout");

                            // Example: starting from mRetries 0 set by loadCurrentRelay, the hub
                            // is re-fetched up to three times at 5000 ms intervals, about 15
                            // seconds, before onboarding opens.
                            if (context.mRetries < MAX_RETRIES) {
                                getWinkRelay(context, hubid);
                                context.mRetries++;
                            } else {
                                launchOnboardingActivity(context);
                            }
                        }
                    }, OTA_TIMEOUT);
                }
            }

            @Override
            public void onFailure(Throwable error, String response) {
                Logger.debug("getWinkRelay onFailure " + response);
                // A failed fetch goes straight to onboarding with no retry.
                launchOnboardingActivity(context);
            }
        });
    }

    /**
     * Launch the onboarding screen and close this activity.
     */
    static void launchOnboardingActivity(ProvisionActivity context){

        Logger.debug("launchOnboardingActivity");
        Intent i = new Intent(context, OnboardingActivity.class);
        context.startActivity(i);

        // Finishing removes this screen from the back stack.
        context.finish();
    }

    /**
     * Called when an auth failed, query the user if they want to retry.
     * On start over, log user out and relaunch the login screen
     * @param c
     */
    static void onAuthFailed (final ProvisionActivity c){

        Logger.debug("onAuthFailed");
        // Retry reruns the whole flow from provisioning; start over signs out and returns to
        // login.
        ThemedDialog.Builder builder = new ThemedDialog.Builder(c);
        builder.setTitle(R.string.provision_error_title);
        builder.setMessage(R.string.provision_error_message);
        builder.setPositiveButton(R.string.wink_core_no_network_retry_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // mRetries is not reset here, so once the budget has been used a single
                    // further failure reopens this dialog.
                    c.provisionHub();
                    dialog.dismiss();
                }

            }
        });

        builder.setNegativeButton(R.string.start_over_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    startOver(c);
                    dialog.dismiss();
                }

            }
        });
        builder.create().show();
    }

    /**
     * Start the timeout for the hub agent connection; when it expires the main activity is launched.
     * @param c
     */
    static void startAgentConnectionTimer (final ProvisionActivity c){

        Logger.debug("startAgentConnectionTimer");
        // Posts on the main looper so the timeout runs on the UI thread; stopAgentConnectionTimer
        // removes it through this same handler.
        c.mAgentConnectHandler = new Handler(Looper.getMainLooper());
        c.mAgentConnectHandler.postDelayed(c.mAgentTimeoutRunnable, AGENT_CONNECT_TIMEOUT);
    }

    /**
     * On start over, log user out and relaunch the login screen
     * @param c
     */
    static void startOver (final ProvisionActivity c){

        Logger.debug("startOver");
        // Clears both the signed-in user and the hub agent's stored token before showing login, so
        // a later run starts from scratch.
        User.logout();
        HubAgentService.clearAuth(c);
        Intent i = new Intent(c, ProjectOneLoginActivity.class);
        c.startActivity(i);
        c.finish();
    }

    /**
     * Launch the MainActivity
     * @param c
     */
    static void launchMainActivity(ProvisionActivity c){

        Logger.debug("launchMainActivity");
        // Marks first run as done before leaving for the main screen.
        ProjectOneApplication.setFirstRun(c, false);
        Intent i = new Intent(c, ProjectOneMainActivity.class);
        c.startActivity(i);
        c.finish();
    }

    /**
     * Load the current relay, if configured
     */
    private void loadCurrentRelay(){

        Logger.debug("checkSoftwareUpdate");
        // Gives getWinkRelay's polling a fresh retry budget.
        mRetries = 0;
        OAuth auth = HubAgentService.loadAuth(ProvisionActivity.this);
        // With no saved token nothing is requested, and the spinner stays up.
        if (auth != null) {
            Hub.fetchForUser(this, auth, new WinkDevice.DeviceCallback() {
                @Override
                public void onSuccess(WinkDevice winkDevice) {

                    // A null device leaves the screen as it is.
                    if (winkDevice != null) {
                        Logger.debug("Current Relay id=" + winkDevice.getId());
                        winkDevice.persist(ProvisionActivity.this);
                        getWinkRelay(ProvisionActivity.this, winkDevice.getId());
                    }
                }

                @Override
                public void onFailure(Throwable error, String response) {
                    Logger.debug("checkSoftwareUpdate onFailure " + response);
                    launchOnboardingActivity(ProvisionActivity.this);
                }
            });
        }
    }

}
