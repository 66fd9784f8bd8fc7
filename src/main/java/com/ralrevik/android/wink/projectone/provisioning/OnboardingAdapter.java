/*
 * Builds and holds the ordered list of slides for a ViewPager-driven onboarding flow, and grows
 * the list as the user answers questions. The constructor starts the list in one of two ways. One
 * is a welcome slide plus a top-switch press slide. The other is a welcome slide followed by the
 * four feature slides. Later calls such as addWhatTurnedOnSlide, selectNone, selectRegular,
 * selectSmart and smartSelected append more slides, using the current slide count to tell the
 * top-switch pass from the bottom-switch pass. resetSelection trims every slide after a position
 * so a choice can be made again.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

import java.util.ArrayList;
import java.util.List;

public class OnboardingAdapter extends PagerAdapter {
    /**
     * Slides in display order; a slide's position here is its pager page. Each slide is tagged
     * with its index at the moment it is appended.
     */
    protected ArrayList<View> mViews = new ArrayList<View>();
    /**
     * Shared by every slide with a next-style button, so one handler advances the flow.
     */
    private View.OnClickListener mNextListener;
    private Context mContext;

    /**
     * Each index is -1 until the matching press slide exists. A press index is that slide's own
     * position, and the paired select index is one past it: the position the next appended slide
     * will take. For example, a top press slide at 1 gives a select index of 2.
     */
    private int mPressTopSlideIndex = -1;
    private int mPressBottomSlideIndex = -1;
    private int mSelectTopSlideIndex = -1;
    private int mSelectBottomSlideIndex = -1;
        
    //the constructor
    public OnboardingAdapter (boolean selectedBulb, Context context, View.OnClickListener listener) {
        mNextListener = listener;
        mContext = context;
        // With a bulb chosen, the flow starts with only the welcome slide and the top-arrow press
        // slide, and later slides are appended as the user answers.
        if (selectedBulb) {                        
            OnboardingTextView textSlide = new OnboardingTextView(context, true);
            textSlide.showLogo(true);
            textSlide.setOnClickListener(mNextListener);
            textSlide.setButtonText(R.string.next);
            textSlide.setText(R.string.tag_line_w_bulbs);
            textSlide.setTag(mViews.size());
            mViews.add(textSlide);

            OnboardingPickSwitchView pickSlide = new OnboardingPickSwitchView(context);
            pickSlide.setImage(true);
            pickSlide.setTitle(R.string.pick_top_title);
            pickSlide.setTag(mViews.size());
            mViews.add(pickSlide);
            
            mPressTopSlideIndex = mViews.size() - 1;
            mSelectTopSlideIndex = mViews.size();
        }
        else {            
            OnboardingTextView textSlide = new OnboardingTextView(context, true);
            textSlide.showLogo(true);
            textSlide.setOnClickListener(mNextListener);
            textSlide.setButtonText(R.string.get_started);
            textSlide.setText(R.string.tag_line_no_bulbs);
            textSlide.setTag(mViews.size());
            mViews.add(textSlide);
            
            // Without a bulb, the welcome slide is followed directly by the four feature slides,
            // five slides in all.
            addOnboardingSlide();
        }
    }    
    
    public int getPressTopSlideIndex() {
        return mPressTopSlideIndex;
    }
    public int getPressBottomSlideIndex() {
        return mPressBottomSlideIndex;
    }
    public int getSelectTopSlideIndex() {
        return mSelectTopSlideIndex;
    }
    public int getSelectBottomSlideIndex() {
        return mSelectBottomSlideIndex;
    }
    
    @Override
    public int getCount() {
        return mViews.size();
    }
 
    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);        
    }
 
    @Override
    public boolean isViewFromObject (View v, Object o) {
        return v == o;
    }
 
    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // Each page gets a fresh wrapper inflated from the base layout, and the stored slide is
        // moved into it; the wrapper, not the slide, is the page object that isViewFromObject and
        // destroyItem receive.
        ViewGroup rootView = (ViewGroup)LayoutInflater.from(collection.getContext()). 
                inflate(R.layout.onboarding_base_view, collection, false);
        ViewGroup contentLayout = (ViewGroup) rootView.findViewById(R.id.onboarding_content);
        View view = mViews.get(position);
        FontHelper.applyFonts(view, mContext.getAssets());
        // A view can have only one parent, so a slide still held by an earlier wrapper is detached
        // first; otherwise addView would throw.
        if (view.getParent() != null) {
            ((ViewManager) view.getParent()).removeView(view);
        }
        contentLayout.addView(view);
        collection.addView(rootView);
        return rootView;
    }   
    
    /**
     * Detaching the adapter before the removal and reattaching it afterwards makes the pager
     * rebuild its pages from the shortened list. The given position is returned unchanged.
     */
    public int removeView(ViewPager viewPager, int pos) {
        viewPager.setAdapter(null);
        mViews.remove(pos);
        viewPager.setAdapter(this);
        return pos;
    }   
    
    @Override
    public int getItemPosition (Object object) {
        // Any object not found in the slide list yields POSITION_NONE, which tells the pager to
        // destroy and recreate that page after notifyDataSetChanged.
        int index = mViews.indexOf(object);   
        if (index == -1)   
            return POSITION_NONE;   
        else   
            return index;   
    } 
    
    /**
     * Appends an explanatory slide, then picks the next step by size. Four slides after appending
     * means the two bulb-path slides, one select slide and this one (2 + 1 + 1), so the bottom
     * press slide follows. Any other count adds the interstitial and feature slides.
     */
    public void selectNone() {
        OnboardingTextView view = new OnboardingTextView(mContext, false);
        view.showLogo(false);
        view.setTitle(R.string.thats_okay_title);
        view.setOnClickListener(mNextListener);
        view.setButtonText(R.string.next);
        view.setText(R.string.thats_okay_text);
        view.setTag(mViews.size());
        mViews.add(view);

        if (mViews.size() == 4) {
            addPickBottomSlide();
        }
        else {
            addInterstitialSlide();
        }
        this.notifyDataSetChanged();
    }

    public void selectRegular() {
        // Three slides means nothing was appended after the select slide (2 from the constructor
        // plus 1), so the bottom press slide comes next; otherwise the flow moves on to the
        // interstitial and feature slides.
        if (mViews.size() == 3) {
            addPickBottomSlide();
        }
        else {
            addInterstitialSlide();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Appends a checklist of the given lights; the step after it is chosen later by smartSelected.
     */
    public void selectSmart(List<CacheableApiElement> bulbs, OnboardingSelectBulbView.RobotListener listener) {
        OnboardingSelectBulbView bulbsSlide = new OnboardingSelectBulbView(mContext, bulbs, listener);
        bulbsSlide.setButtonText(R.string.next);
        bulbsSlide.setTitle(R.string.which_light_title);
        bulbsSlide.setTag(mViews.size());
        mViews.add(bulbsSlide);
        this.notifyDataSetChanged();
    }
    public void smartSelected() {
        // Four slides, for example the bulb-path pair, a select slide and the checklist, means the
        // bottom switch is next.
        if (mViews.size() == 4) {
            addPickBottomSlide();
        }
        else {
            addInterstitialSlide();
        }
        this.notifyDataSetChanged();
    }

    /**
     * Does not notify the pager; each caller does so after appending.
     */
    private void addPickBottomSlide() {
        OnboardingPickSwitchView pickSlide = new OnboardingPickSwitchView(mContext);
        pickSlide.setImage(false);
        pickSlide.setTitle(R.string.pick_bottom_title);
        pickSlide.setTag(mViews.size());
        mViews.add(pickSlide);
        
        // Records this slide's position and the one the following slide will take; a slide added
        // at 3 gives 3 and 4.
        mPressBottomSlideIndex = mViews.size() - 1;
        mSelectBottomSlideIndex = mViews.size();
    }
    
    public void addWhatTurnedOnSlide(OnboardingSelectSwitchView.LoadSelectListener listener) {
        OnboardingSelectSwitchView selectSlide = new OnboardingSelectSwitchView(mContext);
        selectSlide.setTitle(R.string.what_turned_on_title);
        selectSlide.setLoadSelectListener(listener);
        selectSlide.setTag(mViews.size());
        mViews.add(selectSlide);
        this.notifyDataSetChanged();
    }

    private void addInterstitialSlide() {
        OnboardingTextView textSlide = new OnboardingTextView(mContext, true);
        textSlide.showLogo(false);
        // A zero id hides the title and the logo is hidden too, so the slide shows only body text
        // and its button.
        textSlide.setTitle(0);
        textSlide.setOnClickListener(mNextListener);
        textSlide.setButtonText(R.string.next);
        textSlide.setText(R.string.intersitial_text);
        textSlide.setTag(mViews.size());
        mViews.add(textSlide);
        
        addOnboardingSlide();
    }

    public void addOnboardingSlide() {
        // Appends the four feature slides: an image slide and three looping videos, where only the
        // last button reads done. Every button goes to the shared next listener.
        OnboardingImageView imageView = new OnboardingImageView(mContext);
        imageView.setTitle(R.string.customize_switches_title);
        imageView.setText(R.string.customize_switches_text);
        imageView.setImage(R.drawable.minilightsui);
        imageView.setButtonText(R.string.next);
        imageView.setTag(mViews.size());
        imageView.setOnClickListener(mNextListener);
        mViews.add(imageView);

        OnboardingVideoView videoView = new OnboardingVideoView(mContext);
        videoView.setTitle(R.string.control_products_title);
        videoView.setVideo(R.raw.product);
        videoView.setButtonText(R.string.next);
        videoView.setTag(mViews.size());
        videoView.setOnClickListener(mNextListener);
        mViews.add(videoView);

        videoView = new OnboardingVideoView(mContext);
        videoView.setTitle(R.string.trigger_shortcuts_title);
        videoView.setVideo(R.raw.shortcut);
        videoView.setButtonText(R.string.next);
        videoView.setTag(mViews.size());
        videoView.setOnClickListener(mNextListener);
        mViews.add(videoView);

        videoView = new OnboardingVideoView(mContext);
        videoView.setTitle(R.string.monitor_activity_title);
        videoView.setVideo(R.raw.activity);
        videoView.setButtonText(R.string.done);
        videoView.setTag(mViews.size());
        videoView.setOnClickListener(mNextListener);
        mViews.add(videoView);
        
        this.notifyDataSetChanged();
    }

    public void resetSelection(ViewPager viewPager, int pos) {
        // Removes slides from the end down to pos + 1, so the lower indices still to be removed
        // stay valid. For example, seven slides and pos 3 removes 6, 5 and 4 and keeps pos.
        for (int ctr = mViews.size() - 1; ctr > pos; ctr--) {
            removeView(viewPager, ctr);            
        }
        this.notifyDataSetChanged();
        // Moves back to the kept slide once the list has shrunk.
        viewPager.setCurrentItem(pos);
    }
}
