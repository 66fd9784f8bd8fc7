package com.ralrevik.android.wink.core;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ralrevik.android.wink.api.base.BaseUtils;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;

/**
 * A indicator which shows how many pages there are in a list and
 * which page the user is on by highlighting the corresponding dot.
 * It is designed to work with {@link android.support.v4.view.ViewPager ViewPager}
 * components but is able to work with any ViewPager-like component
 * that implements the {@link ViewPager.OnPageChangeListener OnPageChangeListener}.
 * <p/>The number of pages can be set using {@link #setNumberOfPages(int) setNumberOfPages()},
 * and the indicator can be told a new active page using
 * {@link #setCurrentPosition(int) setCurrentPosition()} which will highlight the corresponding dot.
 * <ul>
 *  <li>The ViewPagerIndicator implements ViewPager.OnPageChangeListener, so it can be used to receive
 *  information about page transitions and which page is visible.
 *  <li>To make the ViewPagerIndicator work, you must call {@link #setNumberOfPages(int) setNumberOfPages()}
 *  and {@link #setCurrentPosition(int) setCurrentPosition()} to set up the indicator and its active dot.
 * </ul>
 */
public class ViewPagerIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * DARK tints the selected dot white and the others dark gray; NORMAL uses clear_color for
     * both.
     */
    public enum Theme {
        NORMAL,
        DARK
    }

    /**
     * Applied on all four sides of every dot. LinearLayout adds neighbouring margins, so 5dp
     * leaves a 10dp gap between two dots.
     */
    private static final int MARGIN_DP = 5;

    private int mCurrentPosition;
    private int mNumberOfPages = 0;
    private boolean mShouldDisplay = true;
    private Theme mTheme = Theme.NORMAL;

    private Context mContext;

    public ViewPagerIndicator(Context context) {
        super(context);
        init(context);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Handles setting up the ViewPagerIndicator. Called from the constructors.
     *
     * @param context the context within which the ViewPagerIndicator is running
     */
    private void init(Context context) {
        mContext = context;
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Set the theme for the view.
     */
    public void setTheme(Theme theme) {
        mTheme = theme;
        // Passes in the same position so the dots are only recoloured for the new theme.
        setCurrentPosition(getCurrentPosition());
    }

    /**
     * Set the number of pages in the indicator.
     * If you havent't yet created the ViewPager (and, by extension, the
     * adapter) you can use this method to set the page count.
     *
     * @param numberOfPages The number of pages in the ViewPager
     */
    public void setNumberOfPages(int numberOfPages) {
        // Every dot is rebuilt on each call; earlier children are discarded.
        removeAllViews();
        int margin = AppHelper.dpToPx(mContext, MARGIN_DP);
        for (int i = 0; i < numberOfPages; i++) {
            ColorableImageView image = new ColorableImageView(getContext());
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            image.setLayoutParams(params);
            addView(image);
        }
        // This runs after the new dots are added, because setCurrentPosition only styles existing
        // children. It runs before mNumberOfPages is updated, and it does not read that field.
        setCurrentPosition(BaseUtils.minOfThree(mCurrentPosition, 0, numberOfPages - 1));
        mNumberOfPages = numberOfPages;

        // Must follow the assignment above, since visibility is derived from mNumberOfPages.
        notifyDataSetChanged();
    }

    /**
     * Helper method for updating the state of the view.
     */
    public void notifyDataSetChanged() {
        // Zero or one page hides the indicator. For example, 1 page gives GONE, and 2 pages give
        // VISIBLE when mShouldDisplay is true.
        setVisibility(mShouldDisplay && mNumberOfPages > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Highlights the active dot. Call this method after you have
     * informed the indicator of the number of pages in the ViewPager.
     *
     * @param position The index of the currently active page
     */
    public void setCurrentPosition(int position) {
        this.mCurrentPosition = position;

        // A position outside 0..getChildCount()-1 is still stored but highlights no dot.
        for (int i = 0; i < getChildCount(); i++) {
            ColorableImageView view = ((ColorableImageView) getChildAt(i));
            int imageResource;
            int colorResource;
            if (i == this.mCurrentPosition) {
                imageResource = getSelectedRes();
                colorResource = mTheme.equals(Theme.DARK) ? R.color.white : R.color.clear_color;
            } else {
                imageResource = getUnSelectedRes();
                colorResource = mTheme.equals(Theme.DARK) ? R.color.dark_gray : R.color.clear_color;
            }
            view.setImageResource(imageResource);
            view.setColor(getResources().getColor(colorResource));
        }
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * Scroll progress is ignored; the dot changes only in onPageSelected.
     */
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {}

    @Override
    public void onPageSelected(int position) {
        setCurrentPosition(position);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {}

    /**
     * Set whether the the indicator should indicate the amount of pages.
     *
     * @param shouldDisplay whether the the indicator should display.
     */
    public void setShouldDisplay(boolean shouldDisplay) {
        // Visibility is not updated here; the new value takes effect on the next
        // notifyDataSetChanged call.
        this.mShouldDisplay = shouldDisplay;
    }

    /**
     * Called for every dot on each setCurrentPosition. These are non-final, so subclasses can
     * supply other drawables.
     */
    public int getSelectedRes() {
        return R.drawable.onboard_page_on;
    }

    public int getUnSelectedRes() {
        return R.drawable.onboard_page_off;
    }
}
