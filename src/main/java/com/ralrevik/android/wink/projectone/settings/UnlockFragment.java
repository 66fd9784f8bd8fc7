/*
 * Presents a four-box PIN screen that either checks an entered PIN against the one stored in the
 * "WinkPreferencesFile" shared preferences or, in setup mode, asks for a new PIN twice and stores
 * it. Setup mode is chosen from the "lock_mode_key" argument, where any value other than "unlock"
 * selects it. Results go to the host activity as a PinCallback, through onPinValidated,
 * onPinConfirmed or onCancel. A forgot-PIN link switches the screen to account-password entry,
 * after which the same link requests a password reset and the action bar's done button logs in
 * with the password. PIN digits can be submitted from the action bar's done button or from the
 * keyboard's done action on the fourth box, and both paths run the same checks.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.api.PendingRequestTracker;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.BaseActivity;
import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.login.ForgotPasswordDialog;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.core.ui.PasswordEditTextView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.PinCallback;
import com.ralrevik.android.wink.util.PinText;
import com.ralrevik.android.wink.util.SlashEditable;
import com.ralrevik.android.wink.util.StringUtils;

public class UnlockFragment extends BaseFragment {
    public static final String TAG = "UnlockFragment";

    /**
     * Tags set on the four PIN boxes, which the key listener reads to find which box a key event
     * came from.
     */
    private static final String PIN_1 = "PIN1";
    private static final String PIN_2 = "PIN2";
    private static final String PIN_3 = "PIN3";
    private static final String PIN_4 = "PIN4";
    private ConfigurableActionBar mActionBar;

    TextView mError;
    /**
     * Set from the host activity in onAttach, and every outcome of the screen is reported through
     * it.
     */
    PinCallback mLockCallback;

    private TextView mInfo;
    private PinText[] mPinEditText = new PinText[4];
    /**
     * True when setting up a new PIN and false when unlocking with the stored one.
     */
    private boolean mIsSetupMode = false;

    /**
     * Holds the first PIN typed during setup, stays null until the first full entry, and is
     * compared against the second entry.
     */
    private String mTentativePIN = null;
    /**
     * Index of the box the key listener moves focus to, which is shared with the delayed cursor
     * task posted on delete.
     */
    private int mIndexPin = 0;

    private PasswordEditTextView mPassword;
    private LinearLayout mPinContainer;
    private TextView mForgotText;
    String mUserEmail;

    /**
     * Set once the forgot link is tapped, and from then on the done button submits the account
     * password instead of the PIN boxes.
     */
    private boolean mPasswordMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.unlock_screen, container, false);
        Bundle args = getArguments();
        if (args != null) {
            // We want setup mode only if we open this fragment in any mode different than "unlock" mode
            if (!args.getString("lock_mode_key", "unlock").equals("unlock")) {
                mIsSetupMode = true;
            }
        }

        TextView title = (TextView) rootView.findViewById(R.id.title_pin);

        mInfo = (TextView) rootView.findViewById(R.id.info_pin);
        mError = (TextView) rootView.findViewById(R.id.error);
        mPinContainer = (LinearLayout) rootView.findViewById(R.id.pin_boxes);
        mPassword = (PasswordEditTextView) rootView.findViewById(R.id.password);
        mPassword.setBackgroundResource(R.drawable.rounded_dark_button);
        mForgotText = (TextView) rootView.findViewById(R.id.forgot_pin);
        // The first tap switches to password mode: it hides the PIN boxes, shows the password
        // field and the done button, and replaces this listener so the next tap requests a reset
        // instead.
        mForgotText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                mPasswordMode = true;
                mActionBar.setRightVisible(true);
                // The prompt includes the account email, which is assigned further down in
                // onCreateView before the view is returned and can be tapped.
                mInfo.setText(String.format(getString(R.string.enter_account_password), mUserEmail));
                mPinContainer.setVisibility(View.GONE);
                mPassword.setVisibility(View.VISIBLE);
                mForgotText.setText(R.string.wink_core_login_forgot_password);
                mForgotText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String emailAddress = mUserEmail;
                        // The matching onRequestFinished is called in onFinish, and only when the
                        // fragment is still present.
                        PendingRequestTracker.getInstance().onRequestStarted();
                        User.requestPasswordReset(emailAddress, getActivity(), new BaseResponseHandler() {
                            @Override
                            public void onSuccess(String successMessage) {
                                // Both outcomes show the same dialog type under the same tag and
                                // differ only in the message: success names the email, and failure
                                // includes the server's failure message.
                                if (isPresent()) {
                                    Bundle args = new Bundle();
                                    args.putString("text", getString(R.string.wink_core_login_forgot_password_content, emailAddress));
                                    ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog();
                                    forgotPasswordDialog.setArguments(args);
                                    forgotPasswordDialog.show(getChildFragmentManager(), "ForgotPasswordFragment");
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String failureMessage) {
                                if (isPresent()) {
                                    Bundle args = new Bundle();
                                    args.putString("text", getString(R.string.wink_core_login_forgot_password_fail_content, failureMessage));
                                    ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog();
                                    forgotPasswordDialog.setArguments(args);
                                    forgotPasswordDialog.show(getChildFragmentManager(), "ForgotPasswordFragment");
                                }
                            }

                            @Override
                            public void onFinish() {
                                if (isPresent()) {
                                    PendingRequestTracker.getInstance().onRequestFinished();
                                }
                            }
                        });
                    }
                });
            }
        });

        // In unlock mode the title and prompt are replaced and the forgot link is shown, while
        // setup mode keeps the layout's own text and link visibility.
        if (!mIsSetupMode) {
            title.setText(getString(R.string.unlock_relay));
            mInfo.setText(getString(R.string.enter_pin));
            mForgotText.setVisibility(View.VISIBLE);
        }

        // Each box gets the shared key and focus listeners and a tag, and only the fourth box also
        // gets the editor listener so the keyboard's done action submits from there. The first box
        // takes the initial focus.
        mPinEditText[0] = (PinText) rootView.findViewById(R.id.editText_pin1);
        mPinEditText[0].setOnKeyListener(mKeyListener);
        mPinEditText[0].setOnFocusChangeListener(mFocusListener);
        mPinEditText[0].setTag(PIN_1);
        mPinEditText[0].requestFocus();

        mPinEditText[1] = (PinText) rootView.findViewById(R.id.editText_pin2);
        mPinEditText[1].setOnKeyListener(mKeyListener);
        mPinEditText[1].setTag(PIN_2);
        mPinEditText[1].setOnFocusChangeListener(mFocusListener);

        mPinEditText[2] = (PinText) rootView.findViewById(R.id.editText_pin3);
        mPinEditText[2].setOnKeyListener(mKeyListener);
        mPinEditText[2].setTag(PIN_3);
        mPinEditText[2].setOnFocusChangeListener(mFocusListener);

        mPinEditText[3] = (PinText) rootView.findViewById(R.id.editText_pin4);
        mPinEditText[3].setOnKeyListener(mKeyListener);
        mPinEditText[3].setOnFocusChangeListener(mFocusListener);
        mPinEditText[3].setTag(PIN_4);
        mPinEditText[3].setOnEditorActionListener(mEditorListerner);

        // Disable text selection on all pin inputs
        for (PinText pinText :mPinEditText) {
            AppHelper.disableTextSelection(pinText);
        }

        mActionBar = (ConfigurableActionBar) rootView.findViewById(R.id.custom_action_bar);
        // The done button starts hidden and is made visible by the forgot link.
        mActionBar.setRightVisible(false);
        mActionBar.setBackground(R.color.p1_background);
        mActionBar.setConfigurableActionBarListener(new ConfigurableActionBar.ActionListener() {
            @Override
            public void onCancel() {
                hideKeyboard();
                // Cancel hides the keyboard and leaves the outcome to the host.
                mLockCallback.onCancel();
            }

            @Override
            public void onDone() {
                if (mPasswordMode) {
                    String passwordString = mPassword.getText().toString();
                    // A blank password does nothing: no request is sent and no error is shown.
                    if (!StringUtils.isBlank(passwordString)) {
                        hideKeyboard();
                        PendingRequestTracker.getInstance().onRequestStarted();
                        new User(mUserEmail).loginWithPassword(mPassword.getText().toString(),
                                getActivity(), new OAuth.OAuthResponseHandler() {
                            @Override
                            public void onSuccess(OAuth response) {
                                mError.setVisibility(View.INVISIBLE);
                                // The request counter is decremented only while the activity is
                                // present and the fragment attached, but onPinValidated is called
                                // either way.
                                if (getActivity() != null && ((BaseActivity) getActivity()).isPresent() &&
                                        !isDetached()) {
                                    PendingRequestTracker.getInstance().onRequestFinished();
                                }
                                mLockCallback.onPinValidated();
                            }

                            @Override
                            public void onFailure(Throwable error, String failureMessage) {
                                Log.e(TAG, "onFailure");
                                if (isPresent()) {
                                    PendingRequestTracker.getInstance().onRequestFinished();
                                    // A wrong password only shows the error view, and the password
                                    // field keeps its text for another try.
                                    mError.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }
                } else {
                    // Builds the PIN from the four boxes in order. For example, boxes
                    // "1","2","","4" give "124", which is three characters, so newPin is null and
                    // the only effect is hiding the keyboard.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i <mPinEditText.length; ++i) {
                        sb.append(mPinEditText[i].getText().toString());
                    }

                    String newPin = (sb.length() != mPinEditText.length)? null : sb.toString();

                    if (newPin != null) {
                        if (mIsSetupMode) {
                            // If tentative pin has not been set it is the first PIN input
                            if (mTentativePIN == null) {
                                mTentativePIN = newPin;
                                mInfo.setText(R.string.confirm_pin);
                                // The boxes are cleared so the same four boxes take the
                                // confirmation entry.
                                clearPinFields();
                            } else {
                                // On a match the PIN is saved with apply, which writes
                                // asynchronously, before the host is told.
                                if (newPin.equals(mTentativePIN)) {
                                    // We have a new PIN set up. We store the PIN in Shared Preference
                                    SharedPreferences prefs = getActivity().getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("lock_pin_key", newPin);
                                    editor.apply();
                                    mLockCallback.onPinConfirmed();
                                    hideKeyboard();
                                } else {
                                    // A mismatch clears the boxes but keeps mTentativePIN, so the
                                    // next entry is compared with the first one again rather than
                                    // starting over.
                                    mInfo.setText(getString(R.string.wrong_pin));
                                    clearPinFields();
                                }
                            }
                        } else {
                            SharedPreferences prefs = getActivity().getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
                            String lockPin = prefs.getString("lock_pin_key", null);
                            // An empty stored PIN is treated like no stored PIN, and because
                            // newPin is never null here, equals against null is false and every
                            // entry is rejected.
                            if (lockPin != null && lockPin.isEmpty()) {
                                lockPin = null;
                            }

                            if (newPin.equals(lockPin))  {
                                mLockCallback.onPinValidated();
                                hideKeyboard();
                            } else {
                                mInfo.setText(getString(R.string.wrong_pin));
                                clearPinFields();
                            }
                        }
                    }
                    // Runs on every done tap in PIN mode, including incomplete entries and wrong
                    // PINs.
                    hideKeyboard();
                }
            }

            @Override
            public void onEdit() {

            }
        });


        // The email fills the password prompt and is the account used for the reset request and
        // the login.
        mUserEmail = User.getAuthUser().email;


        if (getActivity() != null) {
            // Show keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Forces the soft keyboard open so the user can type into the first box straight
                // away.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that is not a PinCallback fails at attach time with a ClassCastException naming
        // the activity.
        super.onAttach(activity);
        try {
            mLockCallback = (PinCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement LockScreenListerner");
        }
    }

    View.OnKeyListener mKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            boolean consumeKey = false;
            // Enter on key-up sends focus back to the first box.
            if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)) {
                mPinEditText[0].requestFocus();
            } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Consume the separator character
                if (event.getUnicodeChar() == SlashEditable.separator.charAt(0)) {
                    // Only the separator key is consumed, and all other keys return false so the
                    // box that received them still handles them.
                    consumeKey = true;
                } else {
                    String tag = v.getTag().toString();
                    // The box is identified by its tag, and any tag that is not matched defaults
                    // to the first box.
                    mIndexPin = 0;
                    // Find pin position
                    if (PIN_4.equals(tag)) {
                        mIndexPin = 3;
                    } else if (PIN_3.equals(tag)) {
                        mIndexPin = 2;
                    } else if (PIN_2.equals(tag)) {
                        mIndexPin = 1;
                    }

                    // Handle delete press by navigating to the previous PIN field
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        // Delete on the first box does nothing here, and on any other box it moves
                        // focus one box back.
                        if (mIndexPin > 0) {
                            --mIndexPin;
                            // Set focus on the previous text box
                            mPinEditText[mIndexPin].requestFocus();
                            // After 300 ms the cursor is placed at the end of that box's text. The
                            // task reads mIndexPin when it runs, so a key event within that window
                            // changes which box it targets.
                            mPinEditText[mIndexPin].postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    mPinEditText[mIndexPin].setSelection(mPinEditText[mIndexPin].length());
                                }
                            }, 300);
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Any other key moves focus forward one box and stops at the fourth. For
                        // example, a key in box 2 (index 1) moves focus to box 3 (index 2).
                        if (mIndexPin < 3) {
                            ++mIndexPin;
                            mPinEditText[mIndexPin].requestFocus();
                        }
                    }
                }
            }
            return consumeKey;
        }
    };

    View.OnFocusChangeListener mFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(final View v, final boolean hasFocus) {
            // After 200 ms a focused box shows its digit in plain text and an unfocused box masks
            // it, with hasFocus captured at the moment of the change.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((EditText) v).setTransformationMethod(hasFocus? null : PasswordTransformationMethod.getInstance());
                }
            }, 200);
        }
    };

    TextView.OnEditorActionListener mEditorListerner = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Responds to the done action, or to IME_NULL, the id given when enter is pressed.
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i <mPinEditText.length; ++i) {
                    sb.append(mPinEditText[i].getText().toString());
                }

                // Follows the same rules as the done button, all four characters or nothing,
                // except that an incomplete entry here does not hide the keyboard.
                String newPin = (sb.length() != mPinEditText.length)? null : sb.toString();

                if (newPin != null) {
                    if (mIsSetupMode) {
                        // If tentative pin has not been set it is the first PIN input
                        if (mTentativePIN == null) {
                            mTentativePIN = newPin;
                            mInfo.setText(R.string.confirm_pin);
                            clearPinFields();
                        } else {
                            if (newPin.equals(mTentativePIN)) {
                                // We have a new PIN set up. We store the PIN in Shared Preference
                                SharedPreferences prefs = getActivity().getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("lock_pin_key", newPin);
                                editor.apply();
                                mLockCallback.onPinConfirmed();
                                hideKeyboard();
                            } else {
                                mInfo.setText(getString(R.string.wrong_pin));
                                clearPinFields();
                            }
                        }
                    } else {
                        SharedPreferences prefs = getActivity().getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
                        String lockPin = prefs.getString("lock_pin_key", null);
                        if (lockPin != null && lockPin.isEmpty()) {
                            lockPin = null;
                        }

                        if (newPin.equals(lockPin))  {
                            mLockCallback.onPinValidated();
                            hideKeyboard();
                        } else {
                            mInfo.setText(getString(R.string.wrong_pin));
                            clearPinFields();
                        }
                    }
                }
            }
            // The action is always reported as handled, whatever its id.
            return true;
        }
    };

    private void clearPinFields() {
        // Clears all four boxes without moving focus.
        for (int i = 0; i < mPinEditText.length; ++i) {
            mPinEditText[i].setText("");
        }
    }

    private void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the fourth box's window token, and the null check covers calls made before
            // onCreateView has filled the array.
            if (imm != null && mPinEditText[3] != null) {
                imm.hideSoftInputFromWindow(mPinEditText[3].getWindowToken(), 0);
            }
        }
    }
}
