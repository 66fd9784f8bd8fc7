/*
 * Shows a text slide with an optional logo, a title, body text and one button, in one of two
 * layouts chosen at construction. Title and body take a resource id, where zero hides that view
 * instead of setting text, and the logo swaps places with the title.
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

public class OnboardingTextView extends FrameLayout {
    private TextView mTextView;
    private TextView mTitleView;
    private Button mButton;
    private ImageView mLogo;

    public OnboardingTextView (Context context, boolean bigLayout) {
        super(context);
        // True selects the layout the adapter uses for welcome and interstitial slides; false
        // selects the top-text layout it uses for the explanatory slide.
        if (bigLayout) {
            LayoutInflater.from(context).inflate(R.layout.onboard_text_view, this, true);
        }
        else {
            LayoutInflater.from(context).inflate(R.layout.onboard_text_view_top_text, this, true);
        }
        mTextView = (TextView)findViewById(R.id.text_content);
        mTitleView = (TextView)findViewById(R.id.title);
        mButton = (Button)findViewById(R.id.button);
        mLogo = (ImageView)findViewById(R.id.logo);
        FontHelper.applyFonts(this, context.getAssets());
    }

    public void showLogo(boolean show) {
        // The logo may be absent from the chosen layout, in which case findViewById returns null
        // and this call does nothing. Showing the logo hides the title, and hiding it shows the
        // title.
        if (mLogo != null) {
            mLogo.setVisibility(show ? VISIBLE : GONE);
            mTitleView.setVisibility(show ? GONE : VISIBLE);
        }
    }

    public void setTitle(int resId) {
        if (resId == 0) {
            mTitleView.setVisibility(GONE);
        }
        else {
            mTitleView.setText(resId);
            mTitleView.setVisibility(VISIBLE);
        }
    }
    public void setText(int resId) {
        if (resId == 0) {
            mTextView.setVisibility(GONE);
        }
        else {
            mTextView.setText(resId);
            mTextView.setVisibility(VISIBLE);
        }
    }

    public void setButtonText(int resId) {
        mButton.setText(resId);
    }   
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    } 
}
