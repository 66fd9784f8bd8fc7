/*
 * Terms-of-service screen that shows the terms text and records the user's acceptance or decline.
 * The text comes from the launching intent or, if absent, from User.fetchTos. For Canadian English
 * or French locales, the first tap on Accept swaps the text for three acknowledgement options.
 * Acceptance is sent only once the third option is checked, and the click listener allows that
 * only after the first two. Accept calls User.acceptTos and closes on success, Decline deactivates
 * the app, and Back does nothing.
 */
package com.ralrevik.android.wink.core;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.ui.ThemedDialog;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

import java.util.Locale;

public class TermsOfServiceActivity extends BaseActivity {

    public static final String FULL_SCREEN_EXTRA                    = "full_screen";
    private ScrollView mRadioContainer;
    private Button mAcceptButton;
    private TextView mTitle;
    private TextView mTosContent;
    private ImageView mLogo;
    /**
     * Set in onCreate from the default locale; decides whether Accept first shows the
     * acknowledgement options.
     */
    private Boolean mIsCanadaTOS = false;
    /**
     * Indexes 0 to 2 map to radio_option1 to radio_option3. mRadioChecked tracks their state by
     * hand so that a tap can toggle an option off.
     */
    private RadioButton[] mRadioButton = new RadioButton[3];
    private boolean[] mRadioChecked = new boolean[3];
    private View.OnClickListener mClickListerner= new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap on option 3 before options 1 and 2 are both checked sets its flag to true, and
            // the toggle below flips it back to false, so it stays unchecked. With both checked it
            // toggles and enables Accept; if the toggle turned it off, the check below disables
            // Accept again.
            int i;
            if (view.getId() == R.id.radio_option2){
                i = 1;
            }
            else if (view.getId() == R.id.radio_option3 ){
                if(mRadioChecked[0] && mRadioChecked[1]) {
                    i = 2;
                    mAcceptButton.setEnabled(true);
                }else{
                    mRadioChecked[2] = true;
                    i = 2;
                }
            }else {
                i = 0;
            }
            // Toggles the tapped option and pushes the state to the button, because a radio button
            // on its own does not uncheck when tapped.
            mRadioChecked[i] = !mRadioChecked[i];
            mRadioButton[i].setChecked(mRadioChecked[i]);
            // Accept is disabled whenever option 3 is unchecked; a change to option 1 or 2 alone
            // does not touch it.
            if (!mRadioChecked[2]){
                mAcceptButton.setEnabled(false);
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Turned off so the show-TOS broadcast does not open another terms screen over this one.
        mShowTos = false;
        setContentView(R.layout.wink_core_terms_of_service);
        String tosUrl = getString(R.string.wink_core_terms_and_conditions);
        mTosContent = (TextView) findViewById(R.id.tos_content);
        // Existing accounts see the logout label in place of Decline and get a disclaimer dialog
        // once the text is set.
        final boolean isNewAccount = User.isNewAccount(this);
        mLogo = (ImageView) findViewById(R.id.wink_logo);
        mTitle = (TextView) findViewById(R.id.canada_tos_title);
        // Only exact matches of en_CA or fr_CA enable the acknowledgement step.
        if (Locale.getDefault().equals(Locale.CANADA) || Locale.getDefault().equals(Locale.CANADA_FRENCH)){
            mIsCanadaTOS = true;
        }
        mRadioContainer = (ScrollView) findViewById(R.id.radio_container);
        mRadioButton[0] = (RadioButton) findViewById(R.id.radio_option1);
        mRadioButton[1] = (RadioButton) findViewById(R.id.radio_option2);
        mRadioButton[2] = (RadioButton) findViewById(R.id.radio_option3);
        // Options start unchecked on every create, so checks are not restored after recreation.
        for (int i = 0; i < 3; i++){
            mRadioChecked[i] = false;
            mRadioButton[i].setOnClickListener(mClickListerner);
            mRadioButton[i].setChecked(false);
        }
        Button declineButton = (Button) findViewById(R.id.bttn_decline);
        declineButton.setText(isNewAccount ? R.string.wink_core_bttn_decline : R.string.wink_core_logout_positive_action);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeclineClicked();
            }
        });
        mAcceptButton = (Button) findViewById(R.id.bttn_accept);
        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In Canada the first Accept tap reveals the options and disables Accept until
                // option 3 is checked; a later tap with option 3 checked submits.
                if (mIsCanadaTOS && !mRadioButton[2].isChecked()){
                    mTitle.setVisibility(View.VISIBLE);
                    mRadioContainer.setVisibility(View.VISIBLE);
                    mAcceptButton.setEnabled(false);
                    mTosContent.setVisibility(View.GONE);
                    mLogo.setVisibility(View.GONE);
                }else {
                    onAcceptClicked();
                }
            }
        });

        FontHelper.applyFonts(this.getWindow().getDecorView().getRootView(), getAssets());

        // Text passed by the launcher skips the network fetch.
        final String tosText = getIntent().getStringExtra("com.ralrevik.wink.api.EXTRA_DATA");
        if (tosText != null) {
            mTosContent.setText(tosText);
            mTosContent.setMovementMethod(new ScrollingMovementMethod());
            if (!isNewAccount) {
                showAcceptedDisclaimer();
            }
        } else {
            User.fetchTos(this, new JsonResponseHandler() {
                @Override
                public void onSuccess(JsonObject response) {
                    // Reads the text string from the fetch response.
                    mTosContent.setText(response.get("text").getAsString());
                    mTosContent.setMovementMethod(new ScrollingMovementMethod());
                    if (!isNewAccount) {
                        showAcceptedDisclaimer();
                    }
                }

                @Override
                public void onFailure(Throwable exception, String errorResponse) {
                    // On failure an error message replaces the text and no disclaimer is shown.
                    mTosContent.setText(getResources().getString(R.string.wink_core_terms_and_conditions_retrieve_error));
                }
            });
        }

        final RelativeLayout controlBar = (RelativeLayout) findViewById(R.id.control_bar);
        // The control bar and logo are hidden on this screen, and the label is restyled in their
        // place.
        controlBar.setVisibility(View.GONE);

        mLogo.setVisibility(View.GONE);
        final TextView label = (TextView) findViewById(R.id.tos_label);
        label.setVisibility(View.VISIBLE);
        label.setTextColor(getResources().getColor(R.color.p1_light_text));
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));

        mTosContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.regular_text_size));
        mTosContent.setTextColor(getResources().getColor(R.color.wink_grey));

    }

    /**
     * Shown only for accounts that are not new, after the terms text is set.
     */
    private void showAcceptedDisclaimer() {
        if (isPresent()) {
            final ThemedDialog.Builder builder = new ThemedDialog.Builder(this);
            builder.setTitle(R.string.wink_core_terms_and_conditions);
            builder.setMessage(R.string.wink_core_terms_and_conditions_disclaimer);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Back is swallowed, so the user must accept or decline to leave.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sends acceptance to the server. On success with a signed-in user it marks tos_accepted,
     * saves the user, closes the screen and clears the new-account flag; with no signed-in user it
     * deactivates instead.
     */
    public void onAcceptClicked() {
        User.acceptTos(this, new JsonResponseHandler() {
            @Override
            public void onSuccess(JsonObject response) {
                if (isPresent()) {
                    final User user = User.getAuthUser();
                    if (user != null) {
                        user.tos_accepted = true;
                        user.saveAsAuthUser();
                        finish();
                        User.clearNewAccountFlag(getApplicationContext());
                    }
                    else {
                        ProjectOneMainActivity.deactivate(getApplicationContext());
                    }
                }
            }

            @Override
            public void onFailure(Throwable exception, String errorResponse) {
                // Failure keeps the screen open and shows a toast, so the user can retry.
                if (isPresent()) {
                    Toast.makeText(TermsOfServiceActivity.this, R.string.wink_core_terms_and_conditions_accept_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Declining deactivates the app and clears the new-account flag without calling the server.
     */
    public void onDeclineClicked() {
        ProjectOneMainActivity.deactivate(getApplicationContext());
        User.clearNewAccountFlag(getApplicationContext());
    }
}
