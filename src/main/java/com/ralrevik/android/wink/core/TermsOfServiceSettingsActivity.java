/*
 * Shows the terms of service as a read-only screen. The accept/decline row, label and divider are
 * hidden, and the text is fetched through User.fetchTos and placed in the content view, or
 * replaced by an error string if the fetch fails. When the launching intent carries a "kiosk"
 * extra, the control bar, label and restyled text are shown, and the cancel button finishes the
 * activity. Without that extra the control bar is hidden.
 */
package com.ralrevik.android.wink.core;

import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

public class TermsOfServiceSettingsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getResources().getString(R.string.wink_core_terms_and_conditions);

        setContentView(R.layout.wink_core_terms_of_service);
        LinearLayout acceptanceLayout = (LinearLayout) findViewById(R.id.tos_accept_decline_layout);
        acceptanceLayout.setVisibility(View.GONE);
        TextView label = ((TextView) findViewById(R.id.tos_label));
        label.setVisibility(View.GONE);
        findViewById(R.id.divider_view).setVisibility(View.GONE);
        final TextView content = ((TextView) findViewById(R.id.tos_content));
        content.setTextColor(getResources().getColor(R.color.wink_dark_slate));

        // Show the Control Bar only in kiosk mode
        RelativeLayout controlBar = (RelativeLayout) findViewById(R.id.control_bar);
        // Only the presence of the "kiosk" extra is checked; its value is never read.
        if (getIntent() != null && getIntent().hasExtra("kiosk")) {
            controlBar.setVisibility(View.VISIBLE);
            controlBar.setBackgroundColor(getResources().getColor(R.color.p1_background));

            ((ImageView) findViewById(R.id.wink_logo)).setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
            label.setTextColor(getResources().getColor(R.color.p1_light_text));
            // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels, so the
            // default sp unit would scale the size a second time.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));
            content.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.regular_text_size));
            content.setTextColor(getResources().getColor(R.color.wink_grey));

            // Set the Cancel Button to Finish the Activity.
            ColorableImageView cancelButton = (ColorableImageView) controlBar.findViewById(R.id.control_bar_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        } else {
            controlBar.setVisibility(View.GONE);
        }

        // Both callbacks write into the content view captured above, which is why it is declared
        // final.
        User.fetchTos(this, new JsonResponseHandler() {
            @Override
            public void onSuccess(JsonObject result) {
                // The response must hold a string under "text"; the scrolling movement method lets
                // the TextView scroll long text itself.
                content.setText(result.get("text").getAsString());
                content.setMovementMethod(new ScrollingMovementMethod());
            }

            @Override
            public void onFailure(Throwable e, String errorMessage) {
                content.setText(TermsOfServiceSettingsActivity.this.getResources().getString(R.string.wink_core_terms_and_conditions_retrieve_error));
            }
        });

        // Fonts are applied over the whole window's view tree after the visibility and style
        // changes above.
        FontHelper.applyFonts(getWindow().getDecorView().getRootView(), getAssets());
    }
}
