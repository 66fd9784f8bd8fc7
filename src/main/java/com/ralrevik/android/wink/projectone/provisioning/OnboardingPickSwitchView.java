/*
 * Shows a slide with a title and two arrow images, only one of which is visible at a time so that
 * it points at either the top or the bottom switch.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

public class OnboardingPickSwitchView extends FrameLayout {
    private ImageView mTopArrowView;
	private ImageView mBottomArrowView;
	private TextView mTitleView;
	
	public OnboardingPickSwitchView (Context context) {
		super(context);
	    LayoutInflater.from(context).inflate(R.layout.provision_press, this, true);
	    mTopArrowView = (ImageView)findViewById(R.id.toparrow);	    
	    mBottomArrowView = (ImageView)findViewById(R.id.bottomarrow);	    
	    mTitleView = (TextView)findViewById(R.id.title);
        FontHelper.applyFonts(this, context.getAssets());
	}
	
	public void setTitle(int resId) {
		mTitleView.setText(resId);		
	}	
	/**
	 * True shows the top arrow and false the bottom one. INVISIBLE, rather than GONE, keeps the
	 * hidden arrow's space, so both variants lay out alike.
	 */
	public void setImage(boolean topVisible) {
	    mTopArrowView.setVisibility(topVisible ? VISIBLE : INVISIBLE);
        mBottomArrowView.setVisibility(topVisible ? INVISIBLE : VISIBLE);
	}
	
}
