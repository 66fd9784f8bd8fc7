/*
 * Shows a slide with an image, a title, body text and a button, each filled from a resource id
 * after the image layout is inflated into the view itself. Clicks reach only the button, because
 * setOnClickListener is routed there instead of to the frame.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

public class OnboardingImageView extends FrameLayout {
    private ImageView mImageView;
    private TextView mTitleView;
    private TextView mTextView;
    private Button mButton;
    
	public OnboardingImageView (Context context) {
		super(context);
	    LayoutInflater.from(context).inflate(R.layout.provision_image, this, true);
	    mImageView = (ImageView)findViewById(R.id.image);	    
        mTitleView = (TextView)findViewById(R.id.title);
	    mTextView = (TextView)findViewById(R.id.text_content);
	    mButton = (Button)findViewById(R.id.button);
        FontHelper.applyFonts(this, context.getAssets());
	}
	
	public void setTitle(int resId) {
		mTitleView.setText(resId);		
	}	
	public void setText(int resId) {
		mTextView.setText(resId);		
	}	
	public void setImage(int resId) {
		mImageView.setImageResource(resId);		
	}
	
	public void setButtonText(int resId) {
	    mButton.setText(resId);
	}
	/**
	 * Overridden so the listener fires on the button, not on taps anywhere in the slide.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener) {
	    mButton.setOnClickListener(listener);
	}	

}
