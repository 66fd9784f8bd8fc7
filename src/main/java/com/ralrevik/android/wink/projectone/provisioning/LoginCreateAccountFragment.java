/*
 * Shows the login or sign-up choice screen and passes each button tap on to the host activity.
 * onAttach casts the activity to OnLoginSelection and OnBackListener, throwing at attach time if
 * either is missing. onViewCreated then connects the buttons to those two callbacks. The back
 * button is connected to report this fragment's tag but is hidden.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

public class LoginCreateAccountFragment extends BaseFragment{

    private OnLoginSelection mCallback;
    private OnBackListener mBackListener;
    /**
     * Tag string made public so callers can add this fragment under it or look it up by it.
     */
    public static final String FRAGMENT_TAG = "login_create";
    Button mLoginButton;
    Button mSignupButton;

    public static LoginCreateAccountFragment getInstance() {
        return new LoginCreateAccountFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; the container is passed only so its layout params apply.
        return inflater.inflate(R.layout.p1_login_signup_layout, container , false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mLoginButton = (Button) view.findViewById(R.id.login_button);
        mSignupButton = (Button) view.findViewById(R.id.signup_button);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mCallback is set in onAttach; the null check makes a tap do nothing if it was
                // never set.
                if(mCallback != null) {
                    mCallback.selectLogin();
                }
            }
        });

        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mCallback != null) {
                    mCallback.selectCreateAccount();
                }
            }
        });

        ColorableButton backButton = (ColorableButton) view.findViewById(R.id.back_text_button);
        // The back button stays in the layout but is hidden, so this screen shows no way back; if
        // it is clicked, the host receives getTag().
        backButton.setVisibility(View.INVISIBLE);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mBackListener.onBack(getTag());
            }
        });

        // Applies the app fonts to the whole inflated view tree, using the attached activity's
        // assets.
        FontHelper.applyFonts(view, getActivity().getAssets());
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A failed cast is thrown again with a message naming the missing interface, so a host
        // without it fails on attach rather than on the first tap.
        try {
            mCallback = (OnLoginSelection) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnLoginSelection");
        }

        try {
            mBackListener = (OnBackListener) activity;
        } catch(ClassCastException e) {
            throw new ClassCastException(activity.toString()
            + "must implement OnBackListener");
        }
    }

    /**
     * Implemented by the host activity to learn which path the user chose.
     */
    public interface OnLoginSelection {
        public void selectLogin();
        public void selectCreateAccount();
    }
}
