/*
 * Asks for a Wi‑Fi password for a given SSID and security type, starts ConnectToWifiService, and
 * waits for its result on a local broadcast. The arguments set by getInstance are required, and
 * onViewCreated throws without them. Known networks and OPEN ones skip the password and connect
 * immediately. connectToWifi shows a waiting message and disables Done. SuccessRx, registered only
 * between onResume and onPause, either reports success to the activity or shows an error, counts
 * the failure and re-enables Done for another try.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.core.ui.EditTextWithButtonView;
import com.ralrevik.android.wink.core.ui.PasswordEditTextView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.WifiUtil;

public class WifiPasswordFragment extends BaseFragment implements EditTextWithButtonView.DoneListener  {

    public static final String SSID_ARG = "passwordfragment.ssid";
    public static final String SECURITY_ARG = "passwordfragment.security";

    public interface PasswordFragmentListener {
        public void onWifiConnected(boolean access);
        public void onPasswordCanceled();
    }

    /**
     * Called by the password field's done action. Unlike the action bar's Done, it also closes the
     * keyboard.
     */
    @Override
    public void onDone() {
        connectToWifi();
        hideKeyboard();
    }

    /**
     * Receives the service's reply on the connectwifi.response action. The outcome is read from a
     * boolean extra, and a missing extra counts as failure.
     */
    private class SuccessRx extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("connectwifi.response.extra", false);
            // Success hands off to the activity and leaves Done disabled; failure rebuilds the
            // error screen below.
            if (success) {
                // communicate back to activity
                mCallback.onWifiConnected(false);
            } else {
                // show that we errored
                mAttempts++;
                // mAttempts counts failures since this fragment instance was created. For example,
                // the first and second failures show only the connection error, while the third
                // and later ones also append the support line.
                String message = String.format(getString(R.string.error_connecting_wifi_subtitle), mSSID);

                if (mAttempts >= ATTEMPTS_BEFORE_SUPPORT) {
                    // ask for support if needed
                    String support = getString(R.string.support_number_display);
                    message += "\n" + String.format(getString(R.string.error_call_support_subtitle), support);
                }
                // send it back
                mPassword.setVisibility(View.VISIBLE);
                // Together with the password field above, restores the title that the
                // immediate-connect path in onViewCreated hides, so the user can now type a
                // password.
                mTitle.setVisibility(View.VISIBLE);
                mSubtitle.setText(message);
                mSubtitle.setTextColor(getResources().getColor(R.color.wink_red));

                // if you need help...
                mHelpHint.setText(getString(R.string.wifi_help));
                mHelpHint.setVisibility(View.VISIBLE);
                // Re-enables the Done that connectToWifi disabled, allowing another attempt.
                mActionBar.setDoneEnabled(true);
            }
        }
    }


    private int mAttempts = 0;
    /**
     * Failure count at which the error message starts to include the support number.
     */
    public static final int ATTEMPTS_BEFORE_SUPPORT = 3;
    private PasswordEditTextView mPassword;
    private TextView mSubtitle;
    private TextView mTitle;
    private String mSSID;
    private WifiUtil.SecurityType mSecurity;
    private WifiPasswordFragment.PasswordFragmentListener mCallback;
    /**
     * Created once in onAttach and reused for every resume/pause registration cycle.
     */
    private SuccessRx mSuccessRx;
    private TextView mHelpHint;
    private ConfigurableActionBar mActionBar;



    public static WifiPasswordFragment getInstance(String ssid, WifiUtil.SecurityType security) {
        Bundle args = new Bundle();
        args.putString(SSID_ARG, ssid);
        // The enum is stored as a Serializable and cast back in onViewCreated.
        args.putSerializable(SECURITY_ARG, security);

        WifiPasswordFragment fragment = new WifiPasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.enter_password, container, false);
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (PasswordFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement PasswordFragmentListener");
        }

        mSuccessRx = new SuccessRx();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPassword.requestFocus();

        // force the keyboard open
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mPassword, 0);
            }
        }

        // Registered only while resumed, so a reply broadcast while this fragment is paused is not
        // delivered to it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSuccessRx, new IntentFilter("connectwifi.response"));
    }

    @Override
    public void onPause() {
        super.onPause();

        hideKeyboard();
        if (mSuccessRx != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSuccessRx);
        }
    }

    private void hideKeyboard() {
        // hide the keyboard
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPassword = (PasswordEditTextView) view.findViewById(R.id.password);
        mPassword.setBackgroundResource(R.drawable.rounded_dark_button);
        mSubtitle = (TextView) view.findViewById(R.id.network_name);
        mTitle = (TextView) view.findViewById(R.id.wifi_title);


        Bundle args = getArguments();
        // Both arguments are mandatory; a fragment created without getInstance fails here with
        // IllegalArgumentException.
        if (args != null && args.containsKey(SSID_ARG)) {
            mSSID = args.getString(SSID_ARG);
        } else {
            throw new IllegalArgumentException("Must pass SSID");
        }

        if (args != null && args.containsKey(SECURITY_ARG)) {
            mSecurity = (WifiUtil.SecurityType) args.getSerializable(SECURITY_ARG);
        } else {
            throw new IllegalArgumentException("Must pass security type");
        }

        mHelpHint = (TextView)view.findViewById(R.id.help_hint);

        // set it up
        mActionBar = (ConfigurableActionBar) view.findViewById(R.id.custom_action_bar);
        mActionBar.setTextColor(getResources().getColor(R.color.p1_onboarding_foreground_color));
        mActionBar.setBackground(R.color.p1_background);
        mActionBar.setConfigurableActionBarListener(new ConfigurableActionBar.ActionListener() {
            @Override
            public void onCancel() {
                // go back
                mCallback.onPasswordCanceled();
            }

            @Override
            public void onDone() {
                connectToWifi();
            }

            @Override
            public void onEdit() {
                // nothing here
            }
        });

        mPassword.clearText();
        // Routes the field's own done action to onDone. It is attached before the possible
        // immediate connect below.
        mPassword.setDoneListener(this);
        String subtitle = String.format(getString(R.string.get_password_subtitle), mSSID); 
        mSubtitle.setText(subtitle);
        mSubtitle.setTextColor(getResources().getColor(R.color.p1_onboarding_foreground_color));
        mHelpHint.setVisibility(View.GONE);

        // known or open networks connect right away without the password entry field
        int networkId = WifiUtil.getNetworkId(getActivity(), mSSID);
        if (networkId >= 0 || mSecurity == WifiUtil.SecurityType.OPEN) {
            // connect
            mPassword.setVisibility(View.INVISIBLE);
            mTitle.setVisibility(View.INVISIBLE);
            connectToWifi();
        }


        FontHelper.applyFonts(view, getActivity().getAssets());

    }

    private void connectToWifi() {
        // show the please wait
        String subtitle = String.format(getString(R.string.connecting_wifi_subtitle), mSSID);
        mSubtitle.setText(subtitle);
        mSubtitle.setTextColor(getResources().getColor(R.color.p1_onboarding_foreground_color));
        mHelpHint.setVisibility(View.GONE);
        // Stays disabled while waiting so Done can't start a second service request; only a
        // failure reply turns it back on.
        mActionBar.setDoneEnabled(false);

        // start a service to handle things
        Intent intent = new Intent(getActivity(), ConnectToWifiService.class);
        intent.putExtra("connectwifi.ssid", mSSID);
        // The password is taken from the field at send time. On the immediate-connect path, that
        // is the field's content right after clearText.
        intent.putExtra("connectwifi.password", mPassword.getText().toString());
        intent.putExtra("connectwifi.security", mSecurity);
        // The reply arrives asynchronously on SuccessRx; this method returns as soon as the
        // service is started.
        getActivity().startService(intent);
    }
}
