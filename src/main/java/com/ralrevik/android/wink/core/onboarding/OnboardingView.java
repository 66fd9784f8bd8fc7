/*
 * Onboarding slide made of an image, a title, an info text and a button, inflated from the layout
 * that getLayoutRes returns. Each setter hides its view for null text or resource 0 and shows it
 * otherwise. Fonts are applied to the whole view at construction and again to a text view whenever
 * its text is set.
 */
package com.ralrevik.android.wink.core.onboarding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.util.FontHelper;
import com.squareup.picasso.Picasso;
import com.norrefen.common.R;

public class OnboardingView extends RelativeLayout {
    ImageView imageView;
    TextView titleView;
    TextView infoView;
    /**
     * Found by id during construction; if the layout has no such id, it stays null and the button
     * setters fail.
     */
    Button button = null;

    public OnboardingView(Context context) {
        super(context);
        initViews(context);
    }

    public OnboardingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OnboardingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public void setTitle(String title) {
        if (title == null) {
            titleView.setVisibility(GONE);
        } else {
            titleView.setVisibility(VISIBLE);
            titleView.setText(title);
            // Fonts are applied again after the new text is set.
            FontHelper.applyFonts(titleView, getContext().getAssets());
        }
    }

    public void setInfo(String info) {
        if (info == null) {
            infoView.setVisibility(GONE);
        } else {
            infoView.setVisibility(VISIBLE);
            infoView.setText(info);
            FontHelper.applyFonts(infoView, getContext().getAssets());
        }
    }

    public void setImageResource(int drawable) {
        if (drawable != 0) {
            // Picasso loads the image asynchronously with no callback, and the view is made
            // visible right away, before the image arrives.
            Picasso.with(getContext())
                    .load(drawable)
                    .into(imageView, null);
            imageView.setVisibility(VISIBLE);
        } else {
            imageView.setVisibility(GONE);
        }
    }

    public void setButtonText(String text) {
        if (text != null) {
            button.setText(text);
            button.setVisibility(VISIBLE);
        } else {
            button.setVisibility(GONE);
        }
    }

    private void initViews(Context context) {
        // getLayoutRes is called during construction, so an override runs before the subclass's
        // own fields are initialized.
        LayoutInflater.from(context).inflate(getLayoutRes(), this, true);
        imageView = (ImageView) findViewById(R.id.image);
        titleView = (TextView) findViewById(com.ralrevik.android.wink.projectone.R.id.slide_title);
        infoView = (TextView) findViewById(com.ralrevik.android.wink.projectone.R.id.info_text);
        button = (Button) findViewById(com.facebook.R.id.button);

        FontHelper.applyFonts(this, getContext().getAssets());
    }

    /**
     * Public and overridable, so a subclass can supply a different layout that uses the same child
     * ids.
     */
    public int getLayoutRes() {
        return com.ralrevik.android.wink.projectone.R.layout.intro_onboard_view_layout;
    }

    public ImageView getImageView() {
        return imageView;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        button.setOnClickListener(listener);
    }
}
