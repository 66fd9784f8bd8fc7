/*
 * Shows a sign-in screen that takes an email and password, logs the user in, hands the fetched
 * user to the host activity, and can request a password reset. onAttach reads the arguments and
 * binds the host as callback before onViewCreated wires the views, so showBackButton is already
 * settled when the layout is styled. A login tap passes one shared rate limiter, then runs
 * User.loginWithPassword, WinkRequests.saveAuth, User.fetchCurrentUser and finally
 * LoginCallback.userLoggedIn. Failures end in a wrong-credentials message, a server-error alert or
 * a no-internet alert, and setLoading swaps the button and loading views around the request.
 */
package com.ralrevik.android.wink.core.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.Logger;

import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.OAuth;
import com.ralrevik.android.wink.api.PendingRequestTracker;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.cache.NameSetHolder;
import com.ralrevik.android.wink.core.BaseActivity;
import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.ui.PasswordEditTextView;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.NetworkStatus;
import com.ralrevik.android.wink.util.StringUtils;
import com.norrefen.common.Analytics;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpResponseException;

import de.greenrobot.event.EventBus;

import java.util.concurrent.TimeUnit;

public final class LoginFragment2 extends BaseFragment implements TextWatcher {
    private BaseActivity baseActivity;
    protected LinearLayout buttonContainer;
    TextView emailField;
    protected TextView errorText;
    PasswordEditTextView passwordField;
    Button loginButton;
    protected View loadingView;
    LoginCallback loginCallback;
    private String savedEmail;
    /**
     * Allows one permit per second and is shared by the login and forgot-password taps. Because
     * tryAcquire never waits, a second tap of either kind within about a second of the first is
     * dropped, not queued.
     */
    RateLimiter rateLimiter = RateLimiter.create(1.0);
    String prefilledEmail;
    /**
     * Set only in onAttach from the arguments. When true, the activity's back button is shown and
     * progress is signalled through the login button's text and enabled state instead of the
     * loading views.
     */
    boolean showBackButton = false;
    OnBackListener backListener;

    public interface LoginCallback {
        void userLoggedIn(User u);
    }

    /**
     * Writes both flags explicitly. The first one makes onAttach set showBackButton and require
     * the host to implement OnBackListener.
     */
    public static LoginFragment2 newInstance() {
        Bundle args = new Bundle();
        args.putBoolean("com.ralrevik.android.wink.core.login.wink_relay", true);
        args.putBoolean("com.ralrevik.android.wink.core.login.email", false);
        LoginFragment2 fragment = new LoginFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wink_core_login, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // The host is cast to BaseActivity without a check. The failure handlers below also cast
        // it to show the connection alerts.
        baseActivity = (BaseActivity) getActivity();
        FontHelper.applyFonts(view, getActivity().getAssets());
        super.onViewCreated(view, savedInstanceState);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Null when no email is stored under this key. It is used only when prefilledEmail is
        // null.
        savedEmail = settings.getString("com.ralrevik.android.wink.core.login.pref.EMAIL", null);

        ProjectOneApplication.enableProximity(true);

        errorText = (TextView) view.findViewById(R.id.error);

        emailField = (EditText) view.findViewById(R.id.email);
        emailField.addTextChangedListener(this);

        passwordField = (PasswordEditTextView) view.findViewById(R.id.password);
        passwordField.addTextWatcher(this);
        passwordField.setEditTextBackgroundResource(R.drawable.login_edit_text);


        loginButton = (Button) view.findViewById(R.id.login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (rateLimiter.tryAcquire()) {
                    Logger.debug("login");
                } else {
                    Logger.debug("login rate limited");
                    return;
                }

                hideKeyboard();
                final String email = emailField.getText().toString();
                final String pass = passwordField.getText().toString();

                // With showBackButton, the button text changes to the logging-in string and the
                // fonts are reapplied. Otherwise the start is reported to PendingRequestTracker.
                if (showBackButton) {
                    loginButton.setText(R.string.logging_in);
                    FontHelper.applyFonts(loginButton, getResources().getAssets());
                } else {
                    PendingRequestTracker.getInstance().onRequestStarted();
                }

                User user = new User(email);
                user.loginWithPassword(pass, getActivity(), new OAuth.OAuthResponseHandler() {
                    @Override
                    public void onStart() {
                        // setLoading(false) hides the login button and shows the loading views, or
                        // only disables the button when showBackButton is set. onFinish and the
                        // failure paths undo this with setLoading(true).
                        setLoading(false);
                    }

                    @Override
                    public void onSuccess(OAuth oAuth) {
                        // The token is saved before the isPresent check, so the login is stored
                        // even if the fragment has gone away by the time the response arrives.
                        WinkRequests.saveAuth(email, oAuth);

                        if (!isPresent()) {
                            return;
                        }

                        User.fetchCurrentUser(getActivity(), new User.UserResponseHandler(getActivity()) {
                            @SuppressLint("NewApi")
                            @Override
                            public void onSuccess(User user) {
                                if (!isPresent()) {
                                    return;
                                }

                                Analytics.trackEvent("Login");
                                Logger.info("userLoggedIn");

                                // Non-null here, because onAttach either binds the host as
                                // LoginCallback or throws.
                                loginCallback.userLoggedIn(user);

                                EventBus.getDefault().post(new NameSetHolder());

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                                // On a 401, isAccountLocked is called, which only returns false.
                                // The base handler still runs afterwards.
                                if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                                    isAccountLocked();
                                }
                                super.onFailure(statusCode, headers, responseBody, error);
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                super.onFailure(error, content);
                                if (isPresent()) {
                                    // Restores the button after the user fetch fails, because the
                                    // login request itself already succeeded.
                                    setLoading(true);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        if (!isPresent()) {
                            return;
                        }

                        // Undoes whichever progress signal the click handler set: the button text
                        // when showBackButton is set, otherwise the loading views.
                        if (showBackButton) {
                            loginButton.setText(R.string.login);
                            FontHelper.applyFonts(loginButton, getResources().getAssets());
                        } else {
                            setLoading(true);
                        }

                        // Only HTTP error responses have a body that is parsed. Any other
                        // throwable is treated as no internet.
                        if (error instanceof HttpResponseException) {
                            JsonParser jsonParser = new JsonParser();

                            String errorDescription = "";
                            boolean isUserInputError = false;

                            try {
                                // Example: a body of {"error_description":"Either your email or
                                // password is incorrect"} sets isUserInputError. Null content,
                                // non-object JSON, or a missing or null description leaves
                                // errorDescription empty, and the code falls through to the
                                // server-error alert. Malformed JSON is logged and handled the
                                // same way.
                                JsonElement root = content != null ? jsonParser.parse(content) : null;
                                if (root != null) {
                                    if (root instanceof JsonObject) {
                                        JsonObject obj = (JsonObject) root;
                                        JsonElement description = obj.get("error_description");
                                        if (description != null && !description.isJsonNull()) {
                                            errorDescription = description.getAsString();
                                        }
                                        if (errorDescription.equals("Either your email or password is incorrect")) {
                                            isUserInputError = true;
                                        }
                                    }
                                }
                            } catch (JsonSyntaxException e) {
                                Logger.error("JsonSyntaxException: " + e.toString());
                            }

                            if (isUserInputError) {
                                // The red inline message is set only while the fragment is added,
                                // because getResources and getString need an attached context.
                                if (isAdded()) {
                                    errorText.setTextColor(getResources().getColor(R.color.wink_red));
                                    errorText.setText(getString(R.string.wink_core_login_error));
                                }
                            } else {
                                ((BaseActivity)getActivity()).showNoConnectionAlert(NetworkStatus.ConnectionStatus.SERVER_ERROR);
                            }
                        } else {
                            ((BaseActivity)getActivity()).showNoConnectionAlert(NetworkStatus.ConnectionStatus.NO_INTERNET);
                        }
                    }

                    @Override
                    public void onFinish() {
                        setLoading(true);
                    }
                });
            }
        });

        // Looked up through the activity rather than the fragment's view, as the back button is
        // below.
        TextView forgotPassword = (TextView)getActivity().findViewById(R.id.forgot_password);
        forgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.debug("sendForgottenPassword");

                if (rateLimiter.tryAcquire()) {

                    final String email = emailField.getText().toString();
                    final Bundle args = new Bundle();
                    // If the user entered no email
                    if (StringUtils.isBlank(email)) {
                        args.putString("text", getString(R.string.wink_core_login_forgot_password_null_email_content));
                        ForgotPasswordDialog fragment = new ForgotPasswordDialog();
                        fragment.setArguments(args);
                        fragment.show(getChildFragmentManager(), "ForgotPasswordFragment");
                    } else if (!AppHelper.isValidEmail(email)) {//If user entered Invalid Email
                        args.putString("text", getString(R.string.invalid_email_title));
                        ForgotPasswordDialog confirmPopUpFragment = new ForgotPasswordDialog();
                        confirmPopUpFragment.setArguments(args);
                        confirmPopUpFragment.show(getChildFragmentManager(), "ForgotPasswordFragment");
                    } else {//User entered a valid Email so we request a password reset
                        // The email is captured so the success message can name it. On failure,
                        // the dialog text includes the response content instead.
                        User.requestPasswordReset(email, getActivity(), new BaseResponseHandler() {
                            @Override
                            public void onSuccess(String response) {
                                Logger.debug("passwordReset success");
                                if (!isPresent()) {
                                    return;
                                }
                                //If it worked display a pop up letting the user know that an email has been sent.
                                Bundle args = new Bundle();
                                args.putString("text", getString(R.string.wink_core_login_forgot_password_content,
                                        email));
                                ForgotPasswordDialog fragment = new ForgotPasswordDialog();
                                fragment.setArguments(args);
                                // All three dialogs use the same tag, ForgotPasswordFragment, in
                                // the child fragment manager.
                                fragment.show(getChildFragmentManager(), "ForgotPasswordFragment");
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                                Logger.debug("passwordReset onFailure");
                                if (!isPresent()) {
                                    return;
                                }
                                Bundle args = new Bundle();
                                args.putString("text", getString(R.string.wink_core_login_forgot_password_fail_content, content));
                                ForgotPasswordDialog confirmPopUpFragment = new ForgotPasswordDialog();
                                confirmPopUpFragment.setArguments(args);
                                confirmPopUpFragment.show(getChildFragmentManager(), "ForgotPasswordFragment");
                            }
                        });
                    }
                } else {
                    Logger.debug("Send password rate Limited");
                }
            }
        });

        // prefilledEmail takes precedence over the saved email and also shows an informational
        // message in white. setText fires onTextChanged, so the login button's enabled state is
        // computed from the filled-in value.
        if (prefilledEmail != null) {
            emailField.setText(prefilledEmail);

            errorText.setTextColor(getResources().getColor(R.color.white));
            errorText.setText(getString(R.string.wink_core_login_exists_description, prefilledEmail));
        } else {
            emailField.setText(savedEmail);
        }

        ColorableButton backButton = (ColorableButton) baseActivity.findViewById(R.id.back_text_button);

        // The back button belongs to the activity, so its visibility is set here on every view
        // creation, in both modes.
        backButton.setVisibility(showBackButton ?View.VISIBLE:View.GONE);
        // The extra styling is applied only when showBackButton is set: left-aligned, resized
        // error text, a different password background, no text selection on the email, and a
        // cleared password.
        if (showBackButton) {
            errorText.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
            errorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.regular_text_size));

            passwordField.setBackgroundResource(R.drawable.rounded_dark_button);

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Acts only while attached. The listener receives this fragment's tag, so the
                    // host can tell which fragment asked to go back.
                    if (getActivity() != null) {
                        hideKeyboard();
                        backListener.onBack(getTag());
                    }
                }
            });
            AppHelper.disableTextSelection(emailField);
            passwordField.clearText();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();
        // Missing arguments leave showBackButton false, so no OnBackListener is required in that
        // case.
        showBackButton = args != null && args.getBoolean("com.ralrevik.android.wink.core.login.wink_relay", false);
        if (showBackButton) {
            try {
                backListener = (OnBackListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + "must implement OnBackListener");
            }
        }

        // The host must implement LoginCallback in every mode; otherwise attaching fails
        // immediately instead of failing later at login.
        if (activity instanceof LoginCallback) {
            loginCallback = (LoginCallback) activity;
        } else {
            throw new IllegalArgumentException("Activity does not implement LoginCallback");
        }
    }

    /**
     * Uses the email field's window token. Does nothing before the view is bound or once the
     * fragment is detached.
     */
    final void hideKeyboard() {
        if (getActivity() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && emailField != null) {
                inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
            }
        }
    }

    /**
     * Returns false without reading any account state.
     */
    protected static boolean isAccountLocked()
    {
        // There's no account locking
        return false;
    }

    /**
     * A load of true means idle: the login button is visible and the container and loading views
     * are gone. A load of false hides the button with INVISIBLE, so its layout space is kept, and
     * shows the other two views, which are null-checked because they may be unset. With
     * showBackButton, only the button's enabled state changes.
     */
    protected final void setLoading(boolean load) {
        if (!showBackButton) {
            loginButton.setVisibility(load ? View.VISIBLE : View.INVISIBLE);
            if (buttonContainer != null) {
                buttonContainer.setVisibility(load ? View.GONE : View.VISIBLE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(load ? View.GONE : View.VISIBLE);
            }
        } else {
            loginButton.setEnabled(load);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        // Both fields register this watcher, so an edit in either one re-evaluates both current
        // values on every change.
        loginButton.setEnabled(AppHelper.isValidEmailAndNotEmpty(email, password));
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // do nothing
    }
}
