package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrefen.common.R;

/**
 * Base for icon views. Subclasses supply the layout to inflate and the view that receives clicks
 * and long clicks.
 */
abstract public class BaseIconView extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
    private static final String TAG = "BaseIconView";
    private TextView mTitle;
    /**
     * Defaults are clickable and not focusable until a configure method changes them.
     */
    private boolean mClickable = true;
    private boolean mFocusable = false;
    private int mPosition;

    public interface LongClickListener {
        boolean onLongClick2();
    }

    public BaseIconView(Context context) {
        super(context);
        initViews();
    }

    public BaseIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BaseIconView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Inflates layout and instantiates references to child views
     */
    protected void initViews() {
        // This runs from every constructor before subclass field initializers, so getLayoutRes
        // must not rely on subclass fields.
        LayoutInflater.from(getContext()).inflate(getLayoutRes(), this, true);
        // The inflated layout must contain a view with id title. Every title setter below assumes
        // it exists.
        mTitle = (TextView) findViewById(R.id.title);
    }

    public void setTitle(int titleId) {
        // Zero means no title and hides the title view.
        setTitle(titleId != 0 ? getContext().getString(titleId) : null);
    }

    public void setTitle(String title) {
        if (title == null) {
            mTitle.setVisibility(GONE);
        } else {
            mTitle.setVisibility(VISIBLE);
            mTitle.setText(title);
        }
    }

    public void setTitleBackground(int drawable) {
        mTitle.setBackgroundResource(drawable);
    }

    public void setTitleOnClickListener(OnClickListener listener) {
        mTitle.setOnClickListener(listener);
    }

    @SuppressWarnings("unused")
    public void setTitleColorRes(int resId) {
        mTitle.setTextColor(getResources().getColor(resId));
    }

    /**
     * Reapplies the stored clickable and focusable settings
     */

    public void configureClickableAndFocusable() {
        configureClickable(mClickable);
        configureFocusable(mFocusable);
    }

    /**
     * Enables the clickable property of IconView
     *
     * @param isClickable True if IconView is clickable. False otherwise.
     */
    public void configureClickable(boolean isClickable) {
        mClickable = isClickable;
        // Listeners go on the clickable view, but long-clickable is set on this view. Passing
        // false clears both listeners.
        setLongClickable(isClickable);
        getClickableView().setOnLongClickListener(isClickable ? this : null);
        getClickableView().setOnClickListener(isClickable ? this : null);
    }


    /**
     * Enables/disables dpad focus of this view
     *
     * @param isFocusable True if dpad focus is possible
     */
    public void configureFocusable(boolean isFocusable) {
        mFocusable = isFocusable;
        setFocusable(isFocusable);
        setFocusableInTouchMode(isFocusable);
    }

    /**
     * @return layout resource ID that will be inflated as the View for this object
     */
    abstract protected int getLayoutRes();

    /**
     * @return the clickable View within this View
     */
    abstract public View getClickableView();

    private LongClickListener mIconViewListener;

    /**
     * Set the position and iconview listener
     *
     * @param pos      position
     * @param listener Longclick listener
     */
    public void setPositionAndIconViewListener(final int pos, final LongClickListener listener) {
        mPosition = pos;
        mIconViewListener = listener;
    }

    @Override
    public boolean onLongClick(View view) {
        // Without a listener, the long click is reported as not handled.
        return mIconViewListener != null && mIconViewListener.onLongClick2();
    }

    @Override
    public void onClick(View v) {

    }
}
