/*
 * Two-slide onboarding dialog that introduces shortcut integrations. Each slide's button advances
 * to the next slide. On the last slide the button records a shared-preference flag and dismisses
 * the dialog. The fragment is the click listener for every slide, and onClick decides what to do
 * from the pager's current item.
 */
package com.ralrevik.android.wink.core.onboarding;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevik.android.wink.projectone.R;

public final class ShortcutOnboardingFragment extends OnboardingSlideshowFragment implements View.OnClickListener {

    /**
     * getCount and the switch in createPage must agree; any position without a case returns a null
     * page, which leaves an empty container.
     */
    private final class ShortcutPagerAdapter extends OnboardingPagerAdapter {

        private ShortcutPagerAdapter() {
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public View createPage(ViewGroup container, int i) {
            View page = null;
            final Context context = container.getContext();
            // With no context no slide can be built, so null is returned and the base adapter
            // shows an empty container.
            if (context != null) {
                switch (i) {
                    case 0: {
                        page = new OnboardingView(context);
                        ((OnboardingView) page).setImageResource(R.drawable.ic_shortcut_uber);
                        ((OnboardingView) page).setTitle(context.getString(R.string.intro_uber));
                        ((OnboardingView) page).setInfo(context.getString(R.string.uber_description));
                        ((OnboardingView) page).setButtonText(context.getString(R.string.got_it));
                        ((OnboardingView) page).setOnClickListener(ShortcutOnboardingFragment.this);
                        break;
                    }
                    case 1: {
                        page = new OnboardingView(context);
                        ((OnboardingView) page).setImageResource(R.drawable.ic_shortcut_fitbit);
                        ((OnboardingView) page).setTitle(context.getString(R.string.intro_fitbit));
                        ((OnboardingView) page).setInfo(context.getString(R.string.fitbit_description));
                        ((OnboardingView) page).setButtonText(context.getString(R.string.got_it));
                        ((OnboardingView) page).setOnClickListener(ShortcutOnboardingFragment.this);
                        break;
                    }
                }
            }
            return page;
        }
    }

    @Override
    protected void onPageChanged(int position) {
        viewPager.findViewWithTag(position + 1);
    }

    public static OnboardingSlideshowFragment newInstance() {
        // Arguments are an empty Bundle, so the fragment has no required parameters.
        Bundle args = new Bundle();
        ShortcutOnboardingFragment fragment = new ShortcutOnboardingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected OnboardingPagerAdapter createAdapter() {
        return new ShortcutPagerAdapter();
    }

    @Override
    public void onClick(View v) {
        // With 2 pages, a click on item 0 (0 < 1) scrolls smoothly to item 1, and a click on item
        // 1 saves the flag and closes the dialog.
        if (viewPager.getCurrentItem() < adapter.getCount() - 1) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        } else {
            // Mode 0 is Context.MODE_PRIVATE; the boolean is set to true under
            // "onboarding_show_key_2".
            SharedPreferences preferences = getContext().getSharedPreferences("WinkPreferencesFile", 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("onboarding_show_key_2", true);
            // apply writes in the background, so the dialog is dismissed without waiting for the
            // disk write.
            editor.apply();
            dismiss();
        }
    }

}
