/*
 * Pager adapter for onboarding slides: subclasses build each page's content in createPage, and
 * this class wraps it in a shared base layout. The wrapper container is the key object the
 * ViewPager tracks, so isViewFromObject compares by identity and destroyItem removes that same
 * container.
 */
package com.ralrevik.android.wink.core.onboarding;

import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrevik.android.wink.projectone.R;

/**
 * Base adapter for onboarding ViewPager.  Subclass to create different pages.
 */
public abstract class OnboardingPagerAdapter extends PagerAdapter {

    public abstract View createPage(ViewGroup container, int i);

    @Override
    public void destroyItem(ViewGroup viewGroup, int i, Object object) {
        viewGroup.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == obj;
    }

    @Override
    public Object instantiateItem(ViewGroup viewGroup, int i) {
        ViewGroup container = (ViewGroup) LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.onboarding_base_view, viewGroup, false);
        // The content frame is passed as the parent so the subclass can build its views with the
        // right context.
        View page = createPage((ViewGroup) container.findViewById(R.id.onboarding_content), i);
        if (page != null) {
            // Tags are 1-based, so position 0 gets tag 1; this matches the
            // findViewWithTag(position + 1) lookups in the slideshow fragments.
            page.setTag(i + 1);
            if (!(page instanceof ImageView)) {
                // Non-image pages get a light gray background; image pages are left as they are.
                page.setBackgroundColor(viewGroup.getContext().getResources().getColor(R.color.light_gray));
            }
            ((ViewGroup) container.findViewById(R.id.onboarding_content)).addView(page);
        }
        // The container is inflated without attaching and is added here, so it is added whether or
        // not createPage returned a page.
        viewGroup.addView(container);
        return container;
    }

}
