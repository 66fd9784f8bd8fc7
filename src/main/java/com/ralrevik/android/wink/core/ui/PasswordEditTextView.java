package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

/**
 * Edit text with a button that shows or hides the entered password.
 */
public class PasswordEditTextView extends EditTextWithButtonView {

    private String hintText;

    /**
     * If set to true, shows true text. Else shows as *******.
     */
    boolean passwordVisible;
    private int buttonTextColor;

    /**
     * Constructor.
     */
    public PasswordEditTextView(Context context) {
        super(context);
    }

    /**
     * Constructor to inflate from XML.
     */
    public PasswordEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructor to inflate from xml.
     */
    public PasswordEditTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected final void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // attrs is null when the view is built in code. The hint then falls back to the password
        // string.
        if (attrs != null) {
            TypedArray arr = context
                    .getTheme()
                    .obtainStyledAttributes(
                            attrs,
                            R.styleable.PasswordEditTextView, 0, 0
                    );
            try {
                // Indices 0 and 1 follow the order of the attributes in
                // R.styleable.PasswordEditTextView.
                hintText = arr.getString(0);
                // 0 means no custom color, so a fully transparent color attribute is also treated
                // as unset.
                buttonTextColor = arr.getColor(1, 0);
            } finally {
                // Recycling in finally returns the TypedArray even if a read throws.
                arr.recycle();
            }
        }
        if (hintText == null) {
            hintText = getResources().getString(R.string.password);
        }

        setOnButtonClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setPasswordVisible(!passwordVisible);
            }
        });

        // The input type uses the password variation; showing and hiding is done by the
        // transformation method.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (buttonTextColor != 0) {
            setButtonTextColor(buttonTextColor);
        }

        // Starts hidden, which also sets the button text to show.
        setPasswordVisible(false);
        setHint(hintText);
    }

    /**
     * Set the visibility of the password to invisible/visible.
     *
     * @param passwordVisible true to show the password as plain text
     */
    public void setPasswordVisible(boolean passwordVisible) {
        this.passwordVisible = passwordVisible;
        setButtonText(this.passwordVisible ? R.string.hide : R.string.show);
        // A null transformation displays the text as typed.
        editText.setTransformationMethod(this.passwordVisible ?
                null :
                PasswordTransformationMethod.getInstance()
        );
        // Fonts are reapplied because the button text just changed.
        FontHelper.applyFonts(this, getContext().getAssets());
    }
}
