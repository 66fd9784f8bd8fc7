/*
 * Hosts the device's main screen and decides at launch which mode it runs in. If no user is logged
 * in on first run, it sends the user to the login activity. If no user is logged in later, it
 * shows a deactivated main fragment. A logged-in user whose onboarding is unfinished goes to
 * OnboardingActivity. Otherwise it starts the hub agent, local control and API services. The
 * hosted ProjectOneMainFragment (mFragment) is the hub for mode changes: Edison sensor events, the
 * local DEACTIVATE_INTENT broadcast and the settings, login and Wi-Fi callbacks all act on it or
 * on fragments placed in the main_content and settings_container views. The static deactivate
 * tears down the account, devices, hub, preferences and caches in a fixed order.
 */
package com.ralrevik.android.wink.projectone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.logging.Logger;
import com.cyteria.edisonservice.EdisonDevice;
import com.cyteria.edisonservice.EdisonServiceManager;
import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.login.LoginFragment;
import com.ralrevik.android.wink.core.login.LoginFragment2;
import com.ralrevik.android.wink.hubagent.HubAgentService;
import com.ralrevik.android.wink.projectone.edison.EdisonReceiver;
import com.ralrevik.android.wink.projectone.localcontrol.LocalControlService;
import com.ralrevik.android.wink.projectone.provisioning.ChooseWifiFragment;
import com.ralrevik.android.wink.projectone.provisioning.LoginCreateAccountFragment;
import com.ralrevik.android.wink.projectone.provisioning.OnboardingActivity;
import com.ralrevik.android.wink.projectone.provisioning.OtherNetworkFragment;
import com.ralrevik.android.wink.projectone.provisioning.SecurityFragment;
import com.ralrevik.android.wink.projectone.provisioning.WifiPasswordFragment;
import com.ralrevik.android.wink.projectone.settings.DeactivatedMainFragment;
import com.ralrevik.android.wink.projectone.settings.MainSettingsFragment;
import com.ralrevik.android.wink.projectone.settings.SoftwareUpdateFragment;
import com.ralrevik.android.wink.projectone.ui.shortcuts.ShortcutOverlay;
import com.ralrevik.android.wink.util.WifiUtil;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.AppHelper;
import com.norrefen.common.intercom.IntercomService;

/**
 * The main activity class
 */
public class ProjectOneMainActivity extends RelayBaseActivity implements OnBackListener, LoginFragment2.LoginCallback,
        ChooseWifiFragment.OnWifiSelection, LoginCreateAccountFragment.OnLoginSelection,
        OtherNetworkFragment.OnOtherNetworkListener, WifiPasswordFragment.PasswordFragmentListener, FragmentCallbacks {

    private ProjectOneMainFragment mFragment;
    private ShortcutOverlay mShortcutOverlay;
    public static final String ACTION_CLOSE = "com.norrefen.ACTION_CLOSE";

    /**
     * A missing access token in the stored hub-agent auth forces a logout first, so a leftover
     * User session cannot count as logged in. Both an auth user and User.isLoggedIn() are then
     * required.
     */
    public static boolean isLoggedIn(Context ctx) {
        if (HubAgentService.loadAuth(ctx).access_token == null) {
            User.logout();
        }
        return (User.getAuthUser() != null && User.isLoggedIn());
    }

    private EdisonReceiver.EventListener mEventListener = new EdisonReceiver.EventListener() {

        @Override
        public void onSwitchChanged(Boolean switchOn) {
            // Acts only when the Edison service and the shortcut overlay both exist. ACTION_CLOSE
            // is sent as a global broadcast after the shortcut is shown.
            if (ProjectOneApplication.getEdisonService() != null && null != mShortcutOverlay) {
                mShortcutOverlay.displayShortcut(switchOn);
                ProjectOneMainActivity.this.sendBroadcast(new Intent(ProjectOneMainActivity.ACTION_CLOSE));
            }
        }

        @Override
        public void onProximityChanged(boolean isProximate) {
            Logger.log("onProximityChanged: " + isProximate);
            // SleepActivity is started on every proximity change, in either direction.
            // FLAG_ACTIVITY_NEW_TASK is set on the intent.
            Intent intent = new Intent(ProjectOneMainActivity.this,
                    SleepActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // When the user moves away, the settings panel is hidden and other screens are told to
            // close.
            if (!isProximate) {
                Logger.log("ACTION_CLOSE");
                mFragment.showSettings(false);
                ProjectOneMainActivity.this.sendBroadcast(new Intent(ProjectOneMainActivity.ACTION_CLOSE));
            }
        }

        @Override
        public void onWakeup() {
            ProjectOneMainActivity.this.sendBroadcast(new Intent(ProjectOneMainActivity.ACTION_CLOSE));
        }

        // The temperature, humidity and device events are ignored by this screen.
        @Override
        public void onTemperatureChanged(Intent serviceIntent) {
        }

        @Override
        public void onHumidityChanged(Intent serviceIntent) {
        }

        @Override
        public void onNewDeviceFound(int id) {
        }

        @Override
        public void onDeviceChanged(int id) {
        }

        @Override
        public void onDeviceGone(int id) {
        }
    };

    @Override
    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.projectone_main);
        // These three window settings let the main screen show over, and dismiss, the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        FrameLayout fl = (FrameLayout) findViewById(R.id.device_screen_container);
        // The device screen container starts hidden.
        fl.setVisibility(View.GONE);

        mShortcutOverlay = (ShortcutOverlay) findViewById(R.id.shortcut_overlay);

        boolean deactivated = false;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // isLoggedIn can log the user out as a side effect. It is called again in the else branch
        // and gives the same answer there.
        if (!isLoggedIn(this) && ProjectOneApplication.isFirstRun(this)) {
            Logger.log("First run, so do login");
            Intent intent = new Intent(this, ProjectOneLoginActivity.class);
            startActivity(intent);
            finish();
        } else {
            if (!isLoggedIn(this)) {
                Logger.log("deactivated mode");
                // In deactivated mode the inherited ToS flag is cleared and the main fragment is
                // built with deactivated set to true.
                mShowTos = false;
                deactivated = true;
            } else if (!ProjectOneApplication.getOnboardingConfigured(this)) {
                Logger.log("Launch onboarding");
                Intent intent = new Intent(this, OnboardingActivity.class);
                startActivity(intent);
                finish();
                // Without this return, the code below would still start services and commit a
                // fragment on an activity that is finishing.
                return;
            } else {
                // The hub agent, local control and API restart run only for a logged-in, onboarded
                // device.
                HubAgentService.start(this);
                LocalControlService.start(this);

                APIService.getInstance().restart();
            }

            // Intercom and touch detection start in both deactivated and active modes; onDestroy
            // stops the intercom.
            IntercomService.start(this);
            TouchDetectionService.start(this);
            syncUserToServices(User.getAuthUser());

            final FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
            mFragment = ProjectOneMainFragment.getInstance(deactivated);
            fragTran.replace(R.id.container, mFragment);
            fragTran.commitAllowingStateLoss();
            // Turns proximity handling back on after ProjectOneLoginActivity disabled it.
            ProjectOneApplication.enableProximity(true);

            if (SoftwareUpdateFragment.needFactoryUpdate()) {
                new factoryUpgradeTask().execute();
            }

            AppHelper.initVolume(this);
        }
    }

    @Override
    public void onBackPressed() {
    }

    /**
     * Runs on an AsyncTask background thread. It waits for Wi-Fi for up to 30 tries of 2 s each,
     * about 60 s, then runs the factory upgrade check whether or not a connection came up.
     */
    private class factoryUpgradeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            int count = 0;
            Logger.log("Start factory update");
            while (!WifiUtil.isConnected(ProjectOneMainActivity.this) && count < 30) {
                count++;
                Logger.log("waiting for connection... " + count);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Logger.error("sleep " + e.getMessage());
                }
            }
            SoftwareUpdateFragment.checkFactoryUpgrade();
            return null;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        ProjectOneApplication.setEdisonListener(mEventListener);
        // Registration is paired with the unregister in onPause, so deactivation broadcasts only
        // reach this screen while it is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDeactivateRx, new IntentFilter(DEACTIVATE_INTENT));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeactivateRx);
    }

    /**
     * Sent after deactivate(...) from elsewhere (a revoked token, the agent's refused refresh, a declined ToS):
     * the main screen turns to deactivated mode.
     */
    private final BroadcastReceiver mDeactivateRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mFragment stays null when onCreate took one of its redirect branches.
            if (mFragment != null) {
                mFragment.setDeactivatedMode();
            }
        }
    };

    @Override
    public void selectLogin() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        // Login screens go into main_content with a back-stack entry, unlike the onboarding
        // activity, which uses container.
        fragTran.replace(R.id.main_content, LoginFragment2.newInstance());
        fragTran.addToBackStack((String) null);
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void selectCreateAccount() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragTran.replace(R.id.main_content, LoginFragment.newInstance());
        fragTran.addToBackStack((String) null);
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void onDonePressed() {
        // popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack
        // entry.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (!isLoggedIn(this)) {
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            // Without a logged-in user, the screen switches to deactivated mode and opens
            // DeactivatedMainFragment in the settings container, with no animation and an empty
            // back-stack title. Otherwise the settings panel is closed.
            mFragment.setDeactivatedMode();

            // If deactivated, show the Deactivated main fragment
            showSettingFragment(new DeactivatedMainFragment(), true, false, "");
        } else {
            mFragment.showSettings(false);
        }
    }

    @Override
    public void onDeactivate() {
        // deactivate runs synchronously on the calling thread, including its 500 ms pauses, before
        // the fragment switches modes and checks for a software update.
        deactivate(this);
        mFragment.setDeactivatedMode();
        mFragment.checkSoftwareUpdate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any intent delivered to a running instance finishes that instance.
        finish();
    }

    public static void deactivate(Context ctx) {
        Logger.log("deactivate");
        LocalControlService.resetLocalControl(ctx);
        User user = User.getAuthUser();
        if (user != null) {
            // Unregistering the mobile must happen before User.logout further down. A failed
            // unregister is ignored and teardown continues.
            User.unregisterMobile(ctx, new BaseResponseHandler() {
                @Override
                public final void onFailure(Throwable error, String content) {
                }
            });
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        EdisonServiceManager edisonService = ProjectOneApplication.getEdisonService();
        // Each Edison device is removed with a 500 ms pause before the next. For example, 3
        // devices add about 1.5 s.
        EdisonDevice devices[] = edisonService != null ? edisonService.getDevices() : null;
        if (devices != null) {
            for (EdisonDevice ed : devices) {
                Logger.log("remove device " + ed.id);
                edisonService.removeDevice(ed.id);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        }

        // The hub id has to be read before editor.clear wipes the default preferences.
        String hubId = prefs.getString(HUB_KEY, null);
        if (hubId != null) {
            Hub hub = Hub.getById(hubId);
            if (hub != null) {
                hub.delete(ctx, null);
            }
        }

        HubAgentService.clearAuth(ctx);
        HubAgentService.stop(ctx);

        SharedPreferences.Editor editor = prefs.edit();
        // All default preferences are cleared, but the logged-out user's email is written back
        // under the login email key.
        editor.clear();

        if (user != null && user.email != null) {
            editor.putString("com.ralrevik.android.wink.core.login.pref.EMAIL", user.email);
        }

        editor.apply();

        CacheableApiElement.clearAll(ctx);
        APIService service = APIService.getInstance();
        if (service.handler != null) {
            // Posts what code 3 means to the API service's handler, but only if that handler
            // exists.
            Message msg = service.handler.obtainMessage(3);
            service.handler.sendMessage(msg);
        }

        User.logout();
        User.clearNewAccountFlag(ctx);

        if (user != null) {
            user.clear(ctx);
        }

        // Marking onboarding as not configured means the next logged-in launch of onCreate goes to
        // OnboardingActivity.
        ProjectOneApplication.setOnboardingConfigured(ctx, false);

        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }

        // Local control, reset at the start, is stopped last after a 500 ms pause.
        LocalControlService.stop(ctx);
    }

    public static final String DEACTIVATE_INTENT = "deactivate_intent";
    public static final String HUB_KEY = "myHub";

    @Override
    public void onMenuSelected(Fragment menuFragment, String menuTitle) {
        // The menu fragment goes into the settings panel with its title as the back-stack name.
        // MainSettingsFragment appears without animation, and every other fragment slides in.
        mFragment.showSettings(true);
        showSettingFragment(menuFragment, true, !(menuFragment instanceof MainSettingsFragment), menuTitle);
    }

    @Override
    public void onWeatherSelected(boolean weatherOn) {
        // Pager scrolling is disabled while the weather view is on and re-enabled when it turns
        // off.
        mFragment.enablePagerScrolling(!weatherOn);
    }

    @Override
    public void onBack(String tag) {
        getSupportFragmentManager().popBackStack();
    }

    public void showSettingFragment(Fragment f, boolean addToBackStack,
                                    boolean animated, String title) {
        // Nothing is shown unless the inherited isPresent() returns true. The title becomes the
        // back-stack entry name.
        if (isPresent()) {
            FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
            if (animated) {
                fragTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.slide_in_left, R.anim.slide_out_right);
            }
            if (addToBackStack) {
                fragTran.addToBackStack(title);
            }
            fragTran.replace(R.id.settings_container, f);
            fragTran.commitAllowingStateLoss();
        }

    }

    @Override
    public void selectWifi(String ssid, WifiUtil.SecurityType securityType) {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top,
                R.anim.no_animation, R.anim.slide_out_bottom);
        // This password screen is on the back stack, so onPasswordCanceled can simply pop it.
        fragTran.addToBackStack((String) null);
        fragTran.replace(R.id.main_content, WifiPasswordFragment.getInstance(ssid, securityType));
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void showAdvanced() {
    }

    @Override
    public void showOther() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_bottom, R.anim.no_animation,
                R.anim.no_animation, R.anim.slide_out_bottom);
        fragTran.addToBackStack(null);
        fragTran.replace(R.id.main_content, OtherNetworkFragment.getInstance());
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void onWifiConnected(boolean fromWifiChooser) {
        // Pops every entry down to and including the one named "choose_wifi". If no entry has that
        // name, nothing is popped.
        getSupportFragmentManager().popBackStack("choose_wifi", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onPasswordCanceled() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCancel(String tag) {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDone(String ssid, WifiUtil.SecurityType securityType) {
        selectWifi(ssid, securityType);
    }

    @Override
    public void onSelectSecurity(String ssid) {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragTran.addToBackStack((String) null);
        fragTran.replace(R.id.main_content, SecurityFragment.getInstance(WifiUtil.SecurityType.OPEN), "SecurityFrag");
        fragTran.commitAllowingStateLoss();
    }

    public static void openMainActivity(Activity ctx) {
        // Starts ProvisionActivity and finishes the calling activity.
        Intent intent = new Intent(ctx, ProvisionActivity.class);
        ctx.startActivity(intent);
        ctx.finish();
    }

    @Override
    public void userLoggedIn(User user) {
        super.userLoggedIn(user);
        // After the base class handles the login, control moves to ProvisionActivity and this
        // activity finishes.
        openMainActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IntercomService.stop(this);
    }
}
