/*
 * Runs the onboarding flow for a device that is not yet logged in: it connects to Wi-Fi first,
 * then offers login or account creation, and hands off to ProvisionActivity once a user is logged
 * in. All screens are fragments swapped into R.id.container. The Wi-Fi chooser, password and
 * login/create screens replace one another without back-stack entries, so back navigation between
 * them is rebuilt by hand in onPasswordCanceled and onBack. The advanced, other-network, security
 * and login screens are pushed onto the back stack and popped by the cancel/done callbacks.
 */
package com.ralrevik.android.wink.projectone;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.login.LoginFragment;
import com.ralrevik.android.wink.core.login.LoginFragment2;
import com.ralrevik.android.wink.projectone.provisioning.AdvancedInfoFragment;
import com.ralrevik.android.wink.projectone.provisioning.ChooseWifiFragment;
import com.ralrevik.android.wink.projectone.provisioning.LoginCreateAccountFragment;
import com.ralrevik.android.wink.projectone.provisioning.OtherNetworkFragment;
import com.ralrevik.android.wink.projectone.provisioning.SecurityFragment;
import com.ralrevik.android.wink.projectone.provisioning.WifiPasswordFragment;
import com.ralrevik.android.wink.util.WifiUtil;
import com.ralrevik.android.wink.util.FragmentCallbacks;

/**
 * Onboarding screens
 */
public class ProjectOneLoginActivity extends RelayBaseActivity implements OnBackListener, LoginFragment2.LoginCallback,
        ChooseWifiFragment.OnWifiSelection, LoginCreateAccountFragment.OnLoginSelection,
        OtherNetworkFragment.OnOtherNetworkListener, WifiPasswordFragment.PasswordFragmentListener, FragmentCallbacks {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the inherited mShowTos flag before any screen is shown.
        mShowTos = false;

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.onboarding);

        // A logged-in user skips onboarding and goes straight to provisioning, which also finishes
        // this activity.
        if (ProjectOneMainActivity.isLoggedIn(this)) {
            startProvisionActivity();
        } else {
            ConnectivityManager mConnManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (mConnManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()) {
                // Polls once a second for up to 10 tries, about 10 s, on the calling thread. This
                // gives a connecting Wi-Fi link time to finish before deciding between the login
                // screen and the chooser.
                int timeout = 0;

                while (!WifiUtil.isConnected(this) && timeout < 10) {
                    timeout++;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }

                if (WifiUtil.isConnected(this)) {
                    // Passing false picks the animation with no enter slide, since no chooser
                    // screen is leaving.
                    onWifiConnected(false);
                } else {
                    showChooseWifiFragment();
                }
            } else {
                showChooseWifiFragment();
            }

            // Proximity handling stays off during onboarding; ProjectOneMainActivity turns it back
            // on in its own onCreate.
            ProjectOneApplication.enableProximity(false);
        }
    }

    private void startProvisionActivity() {
        Intent intent = new Intent(getApplicationContext(), ProvisionActivity.class);
        // Any extras this activity was launched with are forwarded to ProvisionActivity. The call
        // to finish keeps back from returning to onboarding.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        startActivity(intent);
        finish();
    }

    private void showChooseWifiFragment() {
        // Not added to the back stack, so this chooser is the bottom screen. Other screens return
        // here by replacing, not popping.
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        fragTran.replace(R.id.container, ChooseWifiFragment.getInstance());
        fragTran.commitAllowingStateLoss();
    }


    @Override
    public void selectWifi(String ssid, WifiUtil.SecurityType securityType) {
        // The password screen replaces the chooser without a back-stack entry, so
        // onPasswordCanceled must rebuild the chooser explicitly.
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
        fragTran.replace(R.id.container, WifiPasswordFragment.getInstance(ssid, securityType));
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void showAdvanced() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top,
                R.anim.no_animation, R.anim.slide_out_bottom);
        // Pushed on the back stack so onCancel or onDonePressed can pop back to the previous
        // screen.
        fragTran.addToBackStack(null);
        fragTran.replace(R.id.container, AdvancedInfoFragment.getInstance());
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void showOther() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top,
                R.anim.no_animation, R.anim.slide_out_bottom);
        fragTran.addToBackStack(null);
        fragTran.replace(R.id.container, OtherNetworkFragment.getInstance());
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void onWifiConnected(boolean fromChooseNetwork) {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        // Coming from the chooser, it slides sideways. Coming from the automatic check in
        // onCreate, only the exit animation plays.
        if (fromChooseNetwork) {
            fragTran.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            fragTran.setCustomAnimations(R.anim.no_animation, R.anim.slide_out_bottom);
        }
        fragTran.replace(R.id.container, LoginCreateAccountFragment.getInstance(), "login_create");
        // don't add login/create to backstack, to ensure that back flows back to choose_wifi
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void onPasswordCanceled() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.no_animation, R.anim.slide_out_bottom);
        // A pop would not work here because the password screen has no back-stack entry, so a
        // fresh chooser instance is swapped in.
        fragTran.replace(R.id.container, ChooseWifiFragment.getInstance());
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void onCancel(String tag) {
        // Pops the most recent pushed screen, such as the advanced, other-network or security
        // screen.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDone(String ssid, WifiUtil.SecurityType securityType) {
        // Returns from the other-network screen to the password step, using the SSID and security
        // type the user entered.
        selectWifi(ssid, securityType);
    }

    @Override
    public void onSelectSecurity(String ssid) {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        fragTran.addToBackStack((String)null);
        // The security screen always opens with OPEN as its starting type. The tag "SecurityFrag"
        // makes it findable through the fragment manager.
        fragTran.replace(R.id.container, SecurityFragment.getInstance(WifiUtil.SecurityType.OPEN), "SecurityFrag");
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void selectLogin() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        // Pushed on the back stack so back returns to the login/create screen.
        fragTran.replace(R.id.container, LoginFragment2.newInstance());
        fragTran.addToBackStack((String)null);
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void selectCreateAccount() {
        FragmentTransaction fragTran = getSupportFragmentManager().beginTransaction();
        fragTran.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        // Account creation uses LoginFragment, while login uses LoginFragment2.
        fragTran.replace(R.id.container, LoginFragment.newInstance());
        fragTran.addToBackStack((String)null);
        fragTran.commitAllowingStateLoss();
    }

    @Override
    public void onMenuSelected(Fragment menuFragment, String menuTitle) {

    }

    @Override
    public void onWeatherSelected(boolean weatherOn) {

    }

    @Override
    public void onBack(String tag) {
        // The login/create screen was not added to the back stack, so backing out of it has to
        // rebuild the Wi-Fi chooser.
        if ("login_create".equals(tag)) {
            showChooseWifiFragment();
        } else {
            "SecurityFrag".equals(tag);
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDonePressed() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDeactivate() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Skips Activity's default key handling and reports every key as not handled here.
        return false;
    }

    @Override
    public void userLoggedIn(User user) {
        // Once the base class has processed the login, onboarding ends by moving to provisioning.
        super.userLoggedIn(user);
        startProvisionActivity();
    }
}
