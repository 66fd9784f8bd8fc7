/*
 * Page indicator that uses page_on for the selected page and page_off for every other page,
 * supplying these drawables to the base ViewPagerIndicator.
 */
package com.ralrevik.android.wink.projectone.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrevik.android.wink.core.ViewPagerIndicator;
import com.ralrevik.android.wink.projectone.R;

public class WinkViewPagerIndicator extends ViewPagerIndicator {

    public WinkViewPagerIndicator(Context context) {
        super(context);
    }

    public WinkViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public int getSelectedRes() {
        // Drawable for the current page.
        return R.drawable.page_on;
    }

    @Override
    public int getUnSelectedRes() {
        // Drawable for each page that is not selected.
        return R.drawable.page_off;
    }
}
