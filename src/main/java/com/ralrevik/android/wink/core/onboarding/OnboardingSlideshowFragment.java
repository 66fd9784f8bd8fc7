/*
 * Dialog that shows onboarding slides in a ViewPager with a dark page indicator. Subclasses supply
 * the adapter through createAdapter and may react to page changes through onPageChanged. Each page
 * selection goes to onPageChanged and then moves the indicator. After the view is laid out, a
 * selection of page 0 is posted so the first page is handled like any later one.
 */
package com.ralrevik.android.wink.core.onboarding;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.ralrevik.android.wink.core.BaseActivity;
import com.ralrevik.android.wink.core.ViewPagerIndicator;
import com.ralrevik.android.wink.projectone.R;

/**
 * Superclass of onboarding slideshows.
 */
public abstract class OnboardingSlideshowFragment extends DialogFragment {

    protected ViewPager viewPager;
    protected OnboardingPagerAdapter adapter;

    ViewPagerIndicator indicator;
    private ViewPager.OnPageChangeListener pageListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Title removal has to be requested before the dialog's content is shown, so it comes
        // first in onCreateView.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View root = inflater.inflate(R.layout.onboarding_slideshow, container, false);

        viewPager = (ViewPager) root.findViewById(R.id.view_pager);
        indicator = (ViewPagerIndicator) root.findViewById(R.id.indicator);
        indicator.setTheme(ViewPagerIndicator.Theme.DARK);

        pageListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                onPageChanged(position);
                indicator.setCurrentPosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        };
        viewPager.setOnPageChangeListener(pageListener);

        // The adapter is created only once and reused if the view is built again.
        if (adapter == null) {
            adapter = createAdapter();
        }
        viewPager.setAdapter(adapter);
        // The dot count comes from the adapter, so the indicator and the pages always agree.
        indicator.setNumberOfPages(adapter.getCount());

        viewPager.post(new Runnable() {
            @Override
            public void run() {
                // Runs only if the fragment is still attached and the host, assumed to be a
                // BaseActivity, reports itself present.
                if (getActivity() != null
                        && ((BaseActivity) getActivity()).isPresent()) {
                    pageListener.onPageSelected(0);
                }
            }
        });

        return root;
    }

    /**
     * Hook called on each page selection, including the posted first one; subclasses may override
     * it.
     */
    protected void onPageChanged(int position) {
        viewPager.findViewWithTag(position + 1);
    }

    protected abstract OnboardingPagerAdapter createAdapter();
}
