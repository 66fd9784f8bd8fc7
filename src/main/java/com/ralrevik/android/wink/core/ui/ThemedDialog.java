package com.ralrevik.android.wink.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

/**
 * Dialog in the P1Dialog style that uses the alert_dialog_p1 layout. It is assembled through
 * Builder.
 */
public final class ThemedDialog extends Dialog {

    /**
     * Default constructor.  Context cannot be null, as we need a reference to it
     * to get views.
     *
     * @param context
     */
    public ThemedDialog(Context context) {
        super(context, R.style.P1Dialog);
    }

    /**
     * A simple builder for creating ThemedDialogs.
     */
    public static final class Builder {
        public Context context;
        public String title;
        public String message;
        public View customView;
        /**
         * positiveText is set only through setPositiveButton. The negative button's text and
         * listener are set through setNegativeButton or assigned as public fields.
         */
        private String positiveText;
        OnClickListener positiveListener;
        public String negativeText;
        public OnClickListener negativeListener;

        /**
         * Default constructor.  Context cannot be null, as we need a reference to it
         * to get views.
         *
         * @param context
         */
        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Sets the message based upon an ID of a string.
         * @param resId
         * @return
         */
        public final Builder setMessage(int resId) {
            // The resource must be plain text. Styled text comes back as a spanned CharSequence,
            // and this String cast then fails.
            message = (String)context.getText(resId);
            return this;
        }

        /**
         * Sets the message from a string.
         * @param message
         * @return
         */
        public final Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * Sets the title based upon an ID of a string.
         * @param resId
         * @return
         */
        public final Builder setTitle(int resId) {
            title = (String)context.getText(resId);
            return this;
        }

        /**
         * Sets the positive button based upon an ID of a string.
         * @param resId
         * @param positiveListener
         * @return
         */
        public final Builder setPositiveButton(int resId, OnClickListener positiveListener) {
            positiveText = (String)context.getText(resId);
            this.positiveListener = positiveListener;
            return this;
        }

        /**
         * Sets the negative button based upon an ID of a string.
         * @param resId
         * @param negativeListener
         * @return
         */
        public final Builder setNegativeButton(int resId, OnClickListener negativeListener) {
            negativeText = (String)context.getText(resId);
            this.negativeListener = negativeListener;
            return this;
        }

        /**
         * Each button is hidden unless its text is set. A message takes precedence over
         * customView, and if neither is set the layout's own content stays.
         */
        public final ThemedDialog create() {
            LayoutInflater inflater =
                    (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final ThemedDialog dialog = new ThemedDialog(context);
            final View layout = inflater.inflate(R.layout.alert_dialog_p1, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // set the title
            ((TextView) layout.findViewById(com.norrefen.common.R.id.alertTitle)).setText(title);

            // set buttons and listeners
            if (positiveText != null) {
                ((Button) layout.findViewById(R.id.positiveButton)).setText(positiveText);
                // With text but no listener, the button is shown but no click handler is attached
                // here.
                if (positiveListener != null) {
                    layout.findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener gets the dialog and BUTTON_POSITIVE. Nothing here
                            // dismisses the dialog, so the listener has to if that is wanted.
                            positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                    });
                }
            } else {
                // GONE rather than INVISIBLE, so a missing button takes no space in the layout.
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            }

            // set buttons and listeners
            if (negativeText != null) {
                ((Button) layout.findViewById(R.id.negativeButton)).setText(negativeText);
                if (negativeListener != null) {
                    layout.findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same contract as the positive button, reported as BUTTON_NEGATIVE.
                            negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                    });
                }
            } else {
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
            }

            // if we have a message, use it.  otherwise use the custom view specified
            if (message != null) {
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            } else if (customView != null) {
                ((FrameLayout) layout.findViewById(R.id.content)).removeAllViews();
                ((FrameLayout) layout.findViewById(R.id.content)).addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            // our fonts!
            FontHelper.applyFonts(layout, context.getAssets());

            // create it
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
