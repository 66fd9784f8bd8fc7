/*
 * Common base for the app's screens that reacts to network status, terms-of-service,
 * token-revocation and rate-limit signals while the screen is in the foreground. Three local
 * broadcast receivers and an EventBus subscription are attached in onResume and detached in
 * onPause, so only a resumed activity shows dialogs or fragments for these events. A connection
 * problem appears as a full-screen error fragment when a signed-in user has offline lights
 * enabled, and otherwise as one reusable alert dialog. isPresent guards UI work against destroyed
 * or finishing activities, and showFragment places fragments over the content view.
 */
package com.ralrevik.android.wink.core;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.BaseResponseHandler.RateLimitEvent;
import com.ralrevik.android.wink.api.PendingRequestTracker;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.cache.HubHolder;
import com.ralrevik.android.wink.core.ui.RateLimitFragment;
import com.ralrevik.android.wink.core.ui.ThemedDialog;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.NetworkStatus;

import de.greenrobot.event.EventBus;

public abstract class BaseActivity extends AppCompatActivity {

    public static final String IS_KIOSK_KEY = "kiosk";

    public static final String OBJECT_TYPE = "object_type";

    /**
     * Set at the start of onDestroy and read by isPresent.
     */
    private boolean isDestroyed;

    private static final String ERROR_TAG = "ServerErrorFragment";
    private static final String TAG = "BaseActivity";

    /**
     * Static, so every activity shares the last status received by NetStatusRx; it stays CONNECTED
     * until a broadcast says otherwise.
     */
    private static NetworkStatus.ConnectionStatus sConnectionStatus = NetworkStatus.ConnectionStatus.CONNECTED;

    /**
     * Static across activities, so the hub-offline dialog appears at most once per process;
     * nothing in this class resets it.
     */
    protected static boolean sHubInternetDialogShown = false;

    /**
     * True while the error fragment from showServerErrorFragment is on screen. It is cleared by
     * the fragment's timeout listener or when the connection returns.
     */
    protected boolean mServerErrorShowing;

    /**
     * Set by subclasses; while it is null, the progress methods do nothing.
     */
    protected ProgressBar mToolbarProgressBar;

    /* Local Broadcast Receiver Variables */
    private BroadcastReceiver mBroadcastReceiver = new NetStatusRx();
    private BroadcastReceiver mTOSReceiver = new TOSRx();
    private BroadcastReceiver mTokenReceiver = new TokenRevokedRx();

    private LocalBroadcastManager mBroadcastManager;
    /**
     * Action strings the three receivers listen for; a broadcast reaches them only when it is sent
     * through LocalBroadcastManager.
     */
    final IntentFilter mIntentFilter = new IntentFilter("com.ralrevik.android.wink.core.netstatus");
    final IntentFilter mTosIntentFilter = new IntentFilter("com.ralrevik.wink.api.EXTRA_SHOW_TOS");
    final IntentFilter mTokenRevokedIntentFilter = new IntentFilter("com.ralrevik.wink.api.TOKEN_REVOKED");
    /**
     * Only one network alert is kept, and showNoConnectionAlert reuses it so dialogs do not stack.
     */
    private Dialog mNetworkAlert;
    /**
     * When false, TOSRx ignores the show-TOS broadcast.
     */
    protected boolean mShowTos = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onResume, which registers the receivers through this manager.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Receivers and the EventBus subscription are dropped here and added back in onResume, so
        // events that arrive while paused are not handled by this activity.
        mBroadcastManager.unregisterReceiver(mTOSReceiver);
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        mBroadcastManager.unregisterReceiver(mTokenReceiver);
        EventBus.getDefault().unregister(this);
        APIService.getInstance().onActivityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBroadcastManager.registerReceiver(mTOSReceiver, mTosIntentFilter);
        mBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);
        mBroadcastManager.registerReceiver(mTokenReceiver, mTokenRevokedIntentFilter);
        EventBus.getDefault().register(this);
        APIService.getInstance().onActivityResumed();
    }

    @Override
    public void onDestroy() {
        // Analytics are flushed before the destroyed flag is set and the superclass tears down.
        if (com.norrefen.common.Analytics.tracker != null) {
            com.norrefen.common.Analytics.tracker.flush();
        }
        isDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the hardware menu key so that no options menu opens.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public boolean isPresent() {
        // False once onDestroy has run or finish was called; the UI methods check it before
        // showing anything.
        return !isDestroyed && !isFinishing();
    }

    protected final void showToolbarProgress() {
        if (isPresent() && mToolbarProgressBar != null) {
            mToolbarProgressBar.setVisibility(View.VISIBLE);
        }
    }

    protected final void hideToolbarProgress() {
        if (isPresent() && mToolbarProgressBar != null) {
            mToolbarProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * EventBus calls this on the main thread when a HubHolder is posted. It shows the hub-offline
     * dialog naming the hub, and the static flag lets only the first event show it.
     */
    public void onEventMainThread(final HubHolder hubHolder) {
        if (isPresent() && !sHubInternetDialogShown) {
            sHubInternetDialogShown = true;
            final Resources resources = getResources();
            final ThemedDialog.Builder builder = new ThemedDialog.Builder(this);
            builder.title = resources.getString(R.string.hub_offline_too_long_title, hubHolder.hub.getName());
            builder.message = resources.getString(R.string.hub_offline_too_long_info, hubHolder.hub.getName());
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * Shows the server error fragment, unless it is already showing.
     */
    protected final void showServerErrorFragment(NetworkStatus.ConnectionStatus connectionStatus) {
        // The flag stops a second fragment from being stacked while one is up. It is set after
        // showFragment commits and cleared when the fragment reports a timeout.
        if (isPresent() && !mServerErrorShowing) {
            RateLimitFragment rateLimitFragment = new RateLimitFragment();
            // Null when called for a rate-limit event, and the network status when called from
            // showNoConnectionAlert.
            rateLimitFragment.connectionStatus = connectionStatus;
            rateLimitFragment.listener = new RateLimitFragment.TimeoutListener() {
                @Override
                public void onTimeout() {
                    mServerErrorShowing = false;
                }
            };
            // Replaces the content view under ERROR_TAG with a back stack entry, so
            // showNoConnectionAlert can later find the fragment by tag and remove it.
            showFragment(rateLimitFragment, ERROR_TAG, true, FragmentTransactionType.REPLACE);
            mServerErrorShowing = true;
        }
    }

    public void onEventMainThread(PendingRequestTracker.PendingCountEvent event) {
        // Any pending request shows the toolbar spinner, and a count of zero or below hides it.
        if (event.count > 0) {
            showToolbarProgress();
        } else {
            hideToolbarProgress();
        }
    }

    /**
     * Shows the server error fragment when a rate limit event arrives.
     */
    public void onEventMainThread(RateLimitEvent event) {
        if (isPresent()) {
            showServerErrorFragment(null);
        }
    }

    public void showNoConnectionAlert(NetworkStatus.ConnectionStatus status) {
        new StringBuilder("showNoConnectionAlert ").append(status);
        // With a signed-in user and offline lights enabled, status changes drive the error
        // fragment; otherwise they drive the alert dialog.
        if (User.getAuthUser() != null && User.isOfflineLightsEnabled()) {
            if (status != NetworkStatus.ConnectionStatus.CONNECTED) {
                showServerErrorFragment(status);
            } else {
                // On reconnection the fragment is removed only if it was marked showing and is
                // still found by its tag. commitAllowingStateLoss lets this run after state has
                // been saved.
                if (mServerErrorShowing) {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    Fragment serverErrorFragment = fragmentManager.findFragmentByTag(ERROR_TAG);
                    if (serverErrorFragment != null) {
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.remove(serverErrorFragment);
                        transaction.commitAllowingStateLoss();
                        mServerErrorShowing = false;
                    }
                }
            }
        } else {
            ThemedDialog.Builder builder = new ThemedDialog.Builder(BaseActivity.this);
            // Each failure status sets its own title and text. CONNECTED dismisses any open alert
            // and returns before a dialog is built.
            switch (status) {
                case NO_NETWORK: {
                    builder.setTitle(R.string.wink_core_network_no_network_title);
                    builder.setMessage(R.string.wink_core_network_no_network_text);
                }
                break;
                case NO_INTERNET: {
                    builder.setTitle(R.string.wink_core_network_no_internet_title);
                    builder.setMessage(R.string.wink_core_network_no_internet_text);
                }
                break;
                case SERVER_ERROR: {
                    builder.setTitle(R.string.wink_core_network_server_error_title);
                    builder.setMessage(R.string.wink_core_network_server_error_text);
                }
                break;
                case CONNECTED: {
                    if (mNetworkAlert != null && mNetworkAlert.isShowing()) {
                        mNetworkAlert.dismiss();
                    }
                    return;
                }
            }

            builder.setPositiveButton(R.string.wink_core_network_ok_label, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // A new dialog is created only when none exists or the last one was closed. Repeated
            // failures while an alert is open leave that alert, with its first text, in place.
            if (mNetworkAlert != null && !mNetworkAlert.isShowing()) {
                mNetworkAlert = builder.create();
                mNetworkAlert.show();
            } else if (mNetworkAlert == null) {
                mNetworkAlert = builder.create();
                mNetworkAlert.show();
            }
        }
    }

    /**
     * Last status delivered to any BaseActivity, shared through the static field.
     */
    public static NetworkStatus.ConnectionStatus getConnectionStatus() {
        return sConnectionStatus;
    }

    /**
     * Adds a Fragment over the content view.
     */
    public void showFragment(final Fragment fragment) {
        // Adds the fragment with no back stack entry, so Back does not remove it.
        this.showFragment(fragment, false, FragmentTransactionType.ADD);
    }

    public void showFragment(Fragment fragment, boolean allowBackNavigation, FragmentTransactionType transactionType) {
        showFragment(fragment, null, allowBackNavigation, transactionType);
    }

    public void showFragment(Fragment fragment, String tag, boolean allowBackNavigation, FragmentTransactionType transactionType) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Entering slides in from the bottom and popping slides out to the bottom; the other two
        // transitions are not animated.
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation, R.anim.no_animation, R.anim.slide_out_bottom);
        switch (transactionType) {
            case ADD: {
                transaction.add(android.R.id.content, fragment, tag);
            }
            break;
            case REPLACE: {
                transaction.replace(android.R.id.content, fragment, tag);
            }
            break;
            default: {
                return; // Invalid transactionType, don't continue.
            }
        }

        if (allowBackNavigation) {
            // With back navigation, pressing Back pops this transaction and undoes the add or
            // replace.
            transaction.addToBackStack((String) null);
        }
        // commitAllowingStateLoss lets this run after onSaveInstanceState, but the change is lost
        // if the activity is then recreated.
        transaction.commitAllowingStateLoss();
    }

    public enum FragmentTransactionType {
        ADD,
        REPLACE
    }

    public class TOSRx extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Launches the terms screen unless this activity opted out through mShowTos. The flags
            // bring an existing instance to the top and clear the activities above it, or start a
            // new task if needed.
            if (mShowTos) {
                final Intent i = new Intent(BaseActivity.this,
                        com.ralrevik.android.wink.projectone.TermsOfServiceActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        }
    }

    public class NetStatusRx extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The shared status is updated before the alert runs, so getConnectionStatus already
            // returns the new value inside it.
            sConnectionStatus = (NetworkStatus.ConnectionStatus) intent.getSerializableExtra("NetworkStatus");
            showNoConnectionAlert(sConnectionStatus);
        }
    }

    public class TokenRevokedRx extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, Intent intent) {

            // Deactivates the app, tells local listeners through deactivate_intent, then removes
            // every account of type wink; removeAccount runs asynchronously and no callback is
            // given.
            ProjectOneMainActivity.deactivate(context);

            LocalBroadcastManager.getInstance(BaseActivity.this).sendBroadcast(new Intent("deactivate_intent"));

            final AccountManager manager = AccountManager.get(context);
            final Account[] accounts = manager.getAccountsByType("wink");
            for (final Account account : accounts) {
                manager.removeAccount(account, null, null);
            }
        }
    }
}
