/*
 * Shows an UnlockFragment that receives this activity's intent extras, and acts as its PinCallback
 * to update the locked preference. A confirmed PIN records an analytics event and sets locked to
 * true, a validated PIN sets it to false, and both close the activity. Back presses are ignored,
 * so leaving without a PIN goes through onCancel, which pops a fragment if one is on the back
 * stack and finishes otherwise.
 */
package com.ralrevik.android.wink.projectone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.ralrevik.android.wink.core.BaseActivity;
import com.ralrevik.android.wink.projectone.settings.UnlockFragment;
import com.ralrevik.android.wink.util.PinCallback;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.norrefen.common.Analytics;

public class LockScreenActivity extends BaseActivity implements PinCallback {
    public static final String TAG = "LockScreenActivity";

    public static final String UNLOCK = "unlock";
    public static final String LOCK = "lock";

    public static final String LOCK_MODE_KEY = "lock_mode_key";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fragment fragment = new UnlockFragment();
        fragment.setArguments(getIntent().getExtras());
        // Added without back stack or animation, so it is the root fragment and an onCancel at
        // this level finishes the activity.
        showFragment(fragment, false, false, "UnlockFragment");
    }

    @Override
    public void onBackPressed() {
        //prevent dismiss
    }

    @Override
    public void onCancel() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
        else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onPinConfirmed() {
        Analytics.trackEvent("Lock Mode Activated");
        WinkPreferences.setLocked(this, true);
        finish();
    }

    @Override
    public void onPinValidated() {
        WinkPreferences.setLocked(this, false);
        finish();
    }

    /**
     * Replaces whatever fills the window's content area and does nothing when isPresent() is
     * false. Slide animations apply only when isReplace is set, and commitAllowingStateLoss avoids
     * the exception a plain commit throws once state has been saved.
     */
    public void showFragment(Fragment fragment, boolean addBackStack, boolean isReplace, String tag) {
        if (isPresent()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            if (isReplace) {
                ft.setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right
                );
            }

            if (addBackStack) {
                ft.addToBackStack(tag);
            }

            ft.replace(android.R.id.content, fragment, tag);

            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Hides the fragment in place without removing it; a null fragment is ignored.
     */
    public void hideFragment (Fragment fragment){
        if (fragment!=null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.hide(fragment);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Makes a hidden fragment visible again; a null fragment is ignored.
     */
    @Override
    public void showFragment (Fragment fragment){
        if (fragment!=null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.show(fragment);
            ft.commitAllowingStateLoss();
        }
    }
}
