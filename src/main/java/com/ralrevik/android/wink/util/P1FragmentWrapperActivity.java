/*
 * Hosts one fragment, whose class is named in the launching intent, and uses a static flag to let
 * only one such activity be launched at a time. launch builds the intent and sets the flag.
 * getFragment, called by the base activity, instantiates the class and applies any argument
 * bundle. onDestroy or clearLaunched clear the flag. Back handling can pass a
 * SectionListFragment's result intent to the caller, and the done and back callbacks just finish.
 */
package com.ralrevik.android.wink.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ralrevik.android.wink.core.FragmentWrapperActivity;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;

public class P1FragmentWrapperActivity extends FragmentWrapperActivity implements OnBackListener, FragmentCallbacks {

    public static final String className = P1FragmentWrapperActivity.class.getName();
    private Fragment currentFragment;

    /**
     * Shared by all instances; while true, launch ignores requests, so it must be cleared once the
     * activity is gone.
     */
    private static boolean launched = false;

    public static void clearLaunched() {
        launched = false;
    }

    /**
     * Starts the activity unless one is already launched. FLAG_ACTIVITY_NEW_TASK is set only when
     * context is not an Activity.
     */
    public static void launch(final Context context, final Class<? extends Fragment> fragmentClass, final Bundle args) {
        if (!launched) {
            final Intent intent = new Intent(context, P1FragmentWrapperActivity.class);
            intent.putExtra("fragment", fragmentClass);
            if (args != null) {
                intent.putExtra("fragment_arguments", args);
            }
            if (!(context instanceof Activity)) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            // Set only after startActivity returns, so a launch that throws leaves the flag clear.
            launched = true;
        }
    }

    @Override
    public Fragment getFragment() {
        final Bundle extras = getIntent().getExtras();

        if (extras == null) {
            throw new IllegalStateException("Intent must contain extras");
        }

        // The "fragment" extra is required; launch always sets it, but an intent without it makes
        // the next line throw.
        final Class<? extends Fragment> fragmentClass = (Class<? extends Fragment>) extras.getSerializable("fragment");
        Fragment newFragment = null;

        try {
            // Needs a public no-argument constructor; if instantiation fails, the activity
            // finishes and null is returned.
            newFragment = fragmentClass.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            new StringBuilder().append("Could not instantiate ").append(fragmentClass.getName());
            finish();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            new StringBuilder().append("Illegal Access ").append(fragmentClass.getName());
            finish();
        }

        final Bundle args = extras.getBundle("fragment_arguments");

        if ((args != null) && (newFragment != null)) {
            newFragment.setArguments(args);
        }

        currentFragment = newFragment;

        return newFragment;
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    // OnBackListener
    @Override
    public void onBack(String toggleColor) {
        finish();
    }

    @Override
    public void onBackPressed() {
        if (currentFragment != null) {
            if (currentFragment instanceof SectionListFragment) {
                final Intent intent = ((SectionListFragment) currentFragment).handleBackPress();

                if (intent != null) {
                    // Set before super.onBackPressed finishes the activity, so the caller receives
                    // it; a null intent leaves the result untouched.
                    this.setResult(Activity.RESULT_OK, intent);
                }
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        launched = false;
        super.onDestroy();
    }

    // FragmentCallbacks

    @Override
    public void onMenuSelected(final Fragment fragment, final String tag) {

    }

    @Override
    public void onWeatherSelected(final boolean isF) {

    }

    @Override
    public void onDonePressed() {
        finish();
    }

    @Override
    public void onDeactivate() {

    }
}
