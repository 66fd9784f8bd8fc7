/*
 * The account-creation screen: it collects first name, last name, email, email confirmation and
 * password, and enables the create button only while they pass validation. Tapping create runs a
 * chain of three requests: create the user, log in with the same email and password, then fetch
 * the current user. When the fetch succeeds, it hands the user to the host activity's
 * LoginCallback and posts a NameSetHolder event. On failure it restores the button and progress
 * views. A 422 reply saying the email is taken either switches to LoginFragment2 with the email
 * prefilled or, in back-button mode, shows a toast. The host activity must implement
 * LoginCallback, and OnBackListener when the showback argument is true; onAttach enforces both.
 */
package com.ralrevik.android.wink.core.login;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.ralrevik.android.wink.api.OAuth;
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

import cz.msebera.android.httpclient.client.HttpResponseException;
import de.greenrobot.event.EventBus;

public final class LoginFragment extends BaseFragment implements TextWatcher {
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    PasswordEditTextView passwordField;
    Button createButton;
    TextView errorView;
    LinearLayout progressLayout;
    private TextView progressText;
    private TextView emailConfirmationField;
    BaseActivity activity;
    /**
     * Set in onAttach from the host activity, which must implement this interface.
     */
    LoginFragment2.LoginCallback loginCallback;
    /**
     * Read from the showback argument in both onAttach and onViewCreated. When true, the progress
     * layout and overlay are never shown, and a back button is displayed.
     */
    boolean showBackButton = false;
    OnBackListener backListener;
    View overlayView;
    /**
     * Sets showback to true, so fragments made here show the back button. A fragment built with
     * the plain constructor has no arguments and keeps showBackButton false.
     */
    public static LoginFragment newInstance() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("com.ralrevik.android.wink.core.login.showback", true);
        LoginFragment loginFragment = new LoginFragment();
        loginFragment.setArguments(bundle);
        return loginFragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wink_core_login_create_account, container, false);
        return view;
    }

    @Override
    public final void onViewCreated(final View view, final Bundle savedInstanceState) {
        // Every lookup below goes through the activity, so each id resolves to the first match in
        // the activity's whole view hierarchy, not only this fragment's view.
        activity = (BaseActivity) getActivity();
        FontHelper.applyFonts(view, getActivity().getAssets());
        super.onViewCreated(view, savedInstanceState);
        ProjectOneApplication.enableProximity(true);

        firstNameField = (EditText)activity.findViewById(R.id.first_name);
        // Each input registers this fragment as its watcher, so any edit rechecks the create
        // button in onTextChanged.
        firstNameField.addTextChangedListener(this);
        lastNameField = (EditText)activity.findViewById(R.id.last_name);
        lastNameField.addTextChangedListener(this);
        emailField = (EditText)activity.findViewById(com.google.android.gms.R.id.email);
        emailField.addTextChangedListener(this);
        emailConfirmationField = (TextView) activity.findViewById(R.id.email_confirmation);
        emailConfirmationField.addTextChangedListener(this);

        passwordField = (PasswordEditTextView)activity.findViewById(R.id.password);
        passwordField.addTextWatcher(this);
        passwordField.setEditTextBackgroundResource(R.drawable.login_edit_text);

        createButton = (Button)activity.findViewById(R.id.create);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeyboard();
                // The field values are captured when the button is tapped. Later edits do not
                // affect the requests in flight, and the same email and password are reused for
                // the login step.
                final String password = passwordField.getText().toString();
                final String email = emailField.getText().toString();
                final String firstName = firstNameField.getText().toString();
                final String lastName = lastNameField.getText().toString();

                // The creating label is put back only in the creation failure branch below.
                createButton.setText(R.string.wink_core_login_creating_button_label);
                FontHelper.applyFonts(createButton, getResources().getAssets());

                User.createUser(email, password, firstName, lastName, activity, new User.UserResponseHandler(getActivity()) {
                    @Override
                    public void onStart() {
                        // Progress views are shown only when there is no back button. The same
                        // check guards each later onStart and every failure branch.
                        if(!showBackButton) {
                            createButton.setVisibility(View.INVISIBLE);
                            progressLayout.setVisibility(View.VISIBLE);
                            overlayView.setVisibility(View.VISIBLE);
                        }
                    }

                    @SuppressLint("NewApi")
                    @Override
                    public void onSuccess(final User user) {
                        // Each callback checks isPresent before touching views or the activity,
                        // since it can run after a request returns.
                        if (isPresent()) {
                            // A fresh User built from the form's email performs the login after
                            // the account is created.
                            final User loginUser = new User(email);
                            loginUser.loginWithPassword(password, activity, new OAuth.OAuthResponseHandler() {
                                @Override
                                public void onStart() {
                                    if (!showBackButton) {
                                        createButton.setVisibility(View.INVISIBLE);
                                        progressLayout.setVisibility(View.VISIBLE);
                                        overlayView.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onSuccess(final OAuth oAuth) {
                                    if (isPresent()) {
                                        // The email and token are saved before the current user is
                                        // fetched.
                                        WinkRequests.saveAuth(email, oAuth);
                                        User.fetchCurrentUser(getActivity(), new User.UserResponseHandler(activity) {
                                            @Override
                                            public void onStart() {
                                                if (!showBackButton) {
                                                    createButton.setVisibility(View.INVISIBLE);
                                                    progressLayout.setVisibility(View.VISIBLE);
                                                    overlayView.setVisibility(View.VISIBLE);
                                                }
                                            }

                                            @Override
                                            public void onSuccess(User user) {
                                                if (isPresent()) {
                                                    // The final step of the chain: the activity receives
                                                    // the fetched user, and other subscribers are
                                                    // notified through the default EventBus.
                                                    loginCallback.userLoggedIn(user);
                                                    EventBus.getDefault().post(new NameSetHolder());
                                                }
                                            }

                                            @Override
                                            public void onFailure(Throwable throwable, String s) {
                                                super.onFailure(throwable, s);
                                                if (isPresent()) {
                                                    if (!showBackButton) {
                                                        createButton.setVisibility(View.VISIBLE);
                                                        progressLayout.setVisibility(View.INVISIBLE);
                                                        overlayView.setVisibility(View.GONE);
                                                    }
                                                    // The failure toast formats the email into the
                                                    // localized login-failed string.
                                                    Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(R.string.wink_core_login_failed), email), Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                        });

                                    }
                                }

                                @Override
                                public void onFailure(final Throwable throwable, final String s) {
                                    super.onFailure(throwable, s);
                                    if (isPresent()) {
                                        if(!showBackButton) {
                                            createButton.setVisibility(View.VISIBLE);
                                            progressLayout.setVisibility(View.INVISIBLE);
                                            overlayView.setVisibility(View.GONE);
                                        }
                                        Toast.makeText(getActivity(), String.format(getActivity().getResources().getString(R.string.wink_core_login_failed), loginUser.email), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onFailure(final Throwable throwable, final String s) {
                        // This handles failure of the create request itself: the button label and
                        // font are restored before the error is examined.
                        super.onFailure(throwable, s);
                        if(isPresent()) {
                            createButton.setText(R.string.wink_core_login_create_button_label);
                            FontHelper.applyFonts(createButton, getResources().getAssets());
                            if(!showBackButton) {
                                createButton.setVisibility(View.VISIBLE);
                                progressLayout.setVisibility(View.INVISIBLE);
                                overlayView.setVisibility(View.GONE);
                            }
                            // A throwable that is not an HTTP response error shows the no-internet
                            // alert. An HTTP error with no usable message shows the server-error
                            // alert.
                            if (throwable instanceof HttpResponseException) {
                                boolean emailTaken = false;
                                String errorMessages = "";
                                // Only status 422 has its body parsed, as a JSON object with an
                                // "errors" array of strings. For example, {"errors":["Password is
                                // too short","Email has already been taken"]} with no back button
                                // sets emailTaken and collects "Password is too short\n", but the
                                // email-taken branch wins, so that text is never shown.
                                if (((HttpResponseException)throwable).getStatusCode() == 422) {
                                    JsonParser parser = new JsonParser();
                                    try {
                                        // A body that is not valid JSON throws
                                        // JsonSyntaxException, which is swallowed, so emailTaken
                                        // stays false and errorMessages stays empty, leading to
                                        // the server-error alert.
                                        JsonObject obj = s != null ? (JsonObject)parser.parse(s) : null;
                                        if (obj != null && obj.get("errors") != null) {
                                            for (JsonElement elem : obj.get("errors").getAsJsonArray()) {
                                                String json = elem.getAsString();
                                                if (json.equals("Email has already been taken")) {
                                                    emailTaken = true;
                                                    // In back-button mode, the first email-taken entry
                                                    // shows a toast and ends the handler, so no screen
                                                    // switch or error text follows.
                                                    if (isPresent() && showBackButton) {
                                                        Toast.makeText(getActivity(), getResources().getString(R.string.wink_core_user_already_registered), Toast.LENGTH_LONG).show();
                                                        return;
                                                    }
                                                } else {
                                                    errorMessages += json + "\n";
                                                }
                                            }
                                        }
                                    } catch (JsonSyntaxException ignore) {
                                    }
                                }

                                if (emailTaken) { // Switch to the login screen.
                                    // The login screen replaces this one in the container, with
                                    // the entered email prefilled.
                                    LoginFragment2 loginFragment2 = new LoginFragment2();
                                    if (email != null) {
                                        loginFragment2.prefilledEmail = email;
                                    }
                                    final FragmentTransaction transaction = activity.getSupportFragmentManager()
                                        .beginTransaction();
                                    transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                                        R.anim.slide_in_left, R.anim.slide_out_right);
                                    transaction.replace(R.id.container, loginFragment2);
                                    // Adding the transaction to the back stack lets back return to
                                    // this form, and the reverse animations play on pop.
                                    transaction.addToBackStack((String) null);
                                    // The commit runs only while the activity exists and is
                                    // present.
                                    if(activity!= null && activity.isPresent()) {
                                        // This commit may run after the activity has saved its
                                        // state, which a plain commit would reject.
                                        transaction.commitAllowingStateLoss();
                                    }

                                } else if (!TextUtils.isEmpty(errorMessages)) { // show an error in error view
                                    // Server messages are shown joined by newlines, each line
                                    // ending with a newline.
                                    errorView.setText(errorMessages);
                                } else {
                                    ((BaseActivity)getActivity()).showNoConnectionAlert(NetworkStatus.ConnectionStatus.SERVER_ERROR);
                                }
                            } else {
                                ((BaseActivity)getActivity()).showNoConnectionAlert(NetworkStatus.ConnectionStatus.NO_INTERNET);
                            }
                        }
                    }
                });
            }
        });

        activity.findViewById(R.id.under_thirteen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v)
            {
                // The dialog is shown through the child fragment manager, so it belongs to this
                // fragment.
                new UnderThirteenDialog().show(getChildFragmentManager(), "UnderThirteenFragment");
            }
        });

        final Bundle arguments = getArguments();

        if(arguments != null) {
            showBackButton = arguments.getBoolean("com.ralrevik.android.wink.core.login.showback", false);
        } else {
            showBackButton = false;
        }
        ColorableButton backButton = (ColorableButton)activity.findViewById(R.id.back_text_button);
        backButton.setVisibility(showBackButton ? View.VISIBLE : View.GONE);
        // Back-button mode changes the password background, wires the back button to report this
        // fragment's tag to the listener set in onAttach, disables text selection on the three
        // text fields, and clears the password.
        if (showBackButton) {
            passwordField.setBackgroundResource(R.drawable.rounded_dark_button);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (getActivity() != null) {
                        hideKeyboard();
                        backListener.onBack(getTag());
                    }
                }
            });
            AppHelper.disableTextSelection(firstNameField);
            AppHelper.disableTextSelection(lastNameField);
            AppHelper.disableTextSelection(emailField);
            passwordField.clearText();
        }

        // These views are looked up after the create listener is attached. They are used only in
        // request callbacks, which run after this method has finished.
        progressLayout = (LinearLayout)activity.findViewById(R.id.progress_layout);
        progressText = (TextView)activity.findViewById(R.id.progress_text);
        progressText.setText(R.string.creating_account);
        overlayView=activity.findViewById(R.id.overlay);
        // The overlay swallows all touches
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return true;
            }
        });
        // Server validation messages from a 422 reply are written into this view.
        errorView=(TextView)getActivity().findViewById(R.id.error);


    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);

        final Bundle arguments = getArguments();

        if(arguments != null) {
            showBackButton = arguments.getBoolean("com.ralrevik.android.wink.core.login.showback", false);
        } else {
            showBackButton = false;
        }

        if (showBackButton) {
            try {
                backListener = (OnBackListener)activity;
            } catch (ClassCastException e) {
                // The rethrown exception names the activity; the message has no space before
                // "must".
                throw new ClassCastException(activity.toString() + "must implement OnBackListener");
            }
        }

        // LoginCallback is required in every mode; an activity without it fails here with
        // IllegalArgumentException.
        if (!(activity instanceof LoginFragment2.LoginCallback)) throw new IllegalArgumentException("Activity does not implement LoginCallback");
        loginCallback = (LoginFragment2.LoginCallback) activity;
    }

    /**
     * The keyboard is hidden using the first-name field's window token. This does nothing when the
     * fragment is detached or the field has not been looked up yet.
     */
    final void hideKeyboard() {
        if(getActivity()!=null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && firstNameField != null) {
                imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
            }
        }
    }

    /**
     * Only onTextChanged does work; this callback and afterTextChanged are empty.
     */
    @Override
    public final void beforeTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {

    }

    @Override
    public final void onTextChanged(final CharSequence charSequence, final int i, final int i2, final int i3) {
        String firstName = firstNameField.getText().toString();
        String lastName = lastNameField.getText().toString();
        String email = emailField.getText().toString();
        String emailConfirmation = emailConfirmationField.getText().toString();
        String password = passwordField.getText().toString();

        createButton.setEnabled(!StringUtils.isBlank(firstName) && !StringUtils.isBlank(lastName) && AppHelper.isValidEmail(email) && !StringUtils.isBlank(password) && email.equals(emailConfirmation));
    }




    @Override
    public final void afterTextChanged(final Editable editable) {

    }

}
