/*
 * Shows a slide with three buttons that report which kind of load the user picked: regular, smart
 * or nothing. The view itself is the click listener for all three buttons and maps the pressed one
 * to a LoadType for the registered LoadSelectListener.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

public class OnboardingSelectSwitchView extends FrameLayout implements View.OnClickListener {
    public enum LoadType { REGULAR, SMART, NONE };

	public interface LoadSelectListener {
		public void onLoadSelect (LoadType type);
	}
	
	private TextView mTitleView;
	private Button mRegButton;
    private Button mSmartButton;
    private Button mNothingButton;
    
    /**
     * Package-private, and null until setLoadSelectListener is called.
     */
    LoadSelectListener mLoadSelectListener;
    
    /**
     * Buttons are matched by identity. With no listener set, clicks are ignored.
     */
    @Override
    public void onClick(View v) {
    	if (mLoadSelectListener != null) {
    		if (v == mRegButton) {
    			mLoadSelectListener.onLoadSelect(LoadType.REGULAR);	    			
    		}
    		else if (v == mSmartButton) {
    			mLoadSelectListener.onLoadSelect(LoadType.SMART);
    			
    		}
    		else if (v == mNothingButton) {
    			mLoadSelectListener.onLoadSelect(LoadType.NONE);
    		}
    	}
    }
    
	public OnboardingSelectSwitchView (Context context) {
		super(context);
	    LayoutInflater.from(context).inflate(R.layout.switch_config_what, this, true);
	    mTitleView = (TextView)findViewById(R.id.title);
	    mRegButton = (Button)findViewById(R.id.regular_button);
	    mRegButton.setOnClickListener(this);
	    mSmartButton = (Button)findViewById(R.id.smart_button);
	    mSmartButton.setOnClickListener(this);
	    mNothingButton = (Button)findViewById(R.id.nothing_button);
	    mNothingButton.setOnClickListener(this);
        FontHelper.applyFonts(this, context.getAssets());
	}
	
	public void setTitle(int resId) {
		mTitleView.setText(resId);		
	}	

	public void setLoadSelectListener (LoadSelectListener listener) {
		mLoadSelectListener = listener;
	}

}
