/*
 * Edits the name of the hub whose id is stored in WinkPreferences, and of the relay sensor pod
 * tied to that hub. onViewCreated loads the hub, fills the text field with its name and finds the
 * matching pod. Saving, through the action bar's Done or the keyboard's Done or Enter, writes the
 * same text into both objects, calls update and persist on each, hides the keyboard and goes back
 * via OnBackListener. Cancel only hides the keyboard and goes back. The soft keyboard is forced
 * open while the view is built.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.spotter.SensorPod;
import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.ralrevik.android.wink.util.AppHelper;

public class NameEditFragment extends BaseFragment {

    private static final String TAG = NameEditFragment.class.getName();
    private EditText mNameEditText;
    private ConfigurableActionBar mActionBar;
    private OnBackListener mBackListener;
    /**
     * Hub loaded in onViewCreated; it is null when no hub matches the stored id, and then saving
     * changes nothing.
     */
    private Hub mRelay;
    /**
     * The sensor pod reporting isRelay whose hub id equals mRelay's id; it is looked up only when
     * mRelay is non-null.
     */
    private SensorPod mRelaySensor;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnBackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_name, container, false);
        mActionBar = (ConfigurableActionBar) v.findViewById(R.id.custom_action_bar);
        mActionBar.setBackground(R.color.p1_background);
        mActionBar.setDoneEnabled(true);

        mActionBar.setConfigurableActionBarListener(new ConfigurableActionBar.ActionListener() {
            @Override
            public void onEdit() {
            }

            @Override
            public void onCancel() {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
                mBackListener.onBack(getTag());
            }

            @Override
            public void onDone() {
                // Saves by setting the name, then calling update, then persist, hub first and pod
                // second; mEditorListerner repeats these steps exactly, so change both together.
                if (mRelay != null) {
                    mRelay.name = mNameEditText.getText().toString();
                    mRelay.update(getActivity(), null);
                    mRelay.persist(getActivity());
                    new StringBuilder("Update Relay").append(mRelay.name);
                }
                if (mRelaySensor != null) {
                    mRelaySensor.name = mNameEditText.getText().toString();
                    mRelaySensor.update(getActivity(), null);
                    mRelaySensor.persist(getActivity());
                    new StringBuilder("Update Relay SensorPod=").append(mRelaySensor.name);
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
                mBackListener.onBack(getTag());
            }
        });

        mNameEditText = (EditText) v.findViewById(R.id.edit_text);
        mNameEditText.setBackgroundResource(R.drawable.rounded_dark_button);
        mNameEditText.setOnEditorActionListener(mEditorListerner);

        AppHelper.disableTextSelection(mNameEditText);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the soft keyboard as the view is created, and onViewCreated also
        // requests it for the text field.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRelay = Hub.getById(WinkPreferences.getHubId(getActivity()));
        if (mRelay != null) {
            mNameEditText.setText(mRelay.getName());
            new StringBuilder("Relay id=").append(mRelay.getName());
        }

        // Scans every pod; if several match the hub, the last match in the list wins.
        for (SensorPod sensor : (SensorPod.retrieveList())) {
            if (sensor.isRelay()) {
                if (mRelay != null) {
                    if (mRelay.getId().equals(sensor.getHubId())) {
                        mRelaySensor = sensor;
                        new StringBuilder("Relay SensorPod=").append(mRelaySensor.getName());
                    }
                }
            }
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mNameEditText, 0);
    }

    // Listens for the "Done" action or the Enter key.
    TextView.OnEditorActionListener mEditorListerner = new TextView.OnEditorActionListener() {
        // Acts on IME_ACTION_DONE and on IME_NULL, which Enter sends. Any other action is consumed
        // but does nothing, since both paths return true.
        @Override
        public boolean onEditorAction(final TextView v, final int actionId,
                                      final KeyEvent event) {
            // Save the new name, hide the keyboard and go back
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                if (mRelay != null) {
                    mRelay.name = mNameEditText.getText().toString();
                    mRelay.update(getActivity(), null);
                    mRelay.persist(getActivity());
                    new StringBuilder("Update Relay").append(mRelay.name);
                }
                if (mRelaySensor != null) {
                    mRelaySensor.name = mNameEditText.getText().toString();
                    mRelaySensor.update(getActivity(), null);
                    mRelaySensor.persist(getActivity());
                    new StringBuilder("Update Relay SensorPod=").append(mRelaySensor.name);
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNameEditText.getWindowToken(), 0);
                mBackListener.onBack(getTag());
                return true;
            }
            return true;
        }
    };
}
