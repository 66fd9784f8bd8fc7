/*
 * Lets the user search for and pick a location. Typing is debounced and handed to a background
 * HandlerThread, which asks LocationSearchAdapter for matches; the adapter is the fragment's only
 * list section. Picking a result saves a shortened name and the coordinates to preferences,
 * updates the relay's location, refreshes the weather widget and finishes the activity. The worker
 * thread and its handler exist from onResume to onPause and are rebuilt on every resume.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralrevik.android.wink.api.winkmicroapi.geocoder.Location;
import com.ralrevik.android.wink.core.location.LocationSearchAdapter;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.RelayLocationUpdater;
import com.ralrevik.android.wink.util.WinkPreferences;

public class LocationFragment extends SectionListFragment {

    /**
     * Debounce delay in milliseconds between the last keystroke and the search.
     */
    protected static final int TYPING_DELAY = 300;
    protected EditText mLocationText;
    protected LocationSearchAdapter mAutoCompleteSection;
    /**
     * A single runnable instance, so removeCallbacks can cancel a pending search before a new one
     * is posted.
     */
    protected AutoComplete mAutoComplete = new AutoComplete();
    protected String mLocation;

    protected HandlerThread mWorker;
    protected Handler mHandler;

    /**
     * Creates the fragment with an empty arguments bundle.
     */
    public static LocationFragment newInstance() {
        Bundle args = new Bundle();
        LocationFragment fragment = new LocationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings_location, container, false);
        mLocationText = (EditText) v.findViewById(R.id.edit_text);
        // The field starts with the saved location name, or empty when none is saved.
        mLocation = WinkPreferences.getLocationKey(getActivity());
        if (mLocation != null) {
            mLocationText.setText(mLocation);
        } else {
            mLocationText.setText("");
        }
        mLocationText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Before onResume has created the handler, typing schedules no search.
                if (mHandler == null) {
                    return;
                }
                // Each change cancels the pending search and posts a new one when the text has at
                // least four characters. For example, typing "Oslo" quickly posts only the last
                // request, 300 ms after the final key.
                mHandler.removeCallbacks(mAutoComplete);
                if (text.length() > 3) {
                    mHandler.postDelayed(mAutoComplete, TYPING_DELAY);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        mAutoCompleteSection = new LocationSearchAdapter(getActivity());
        mAutoCompleteSection.resetHighlight();
        mAutoCompleteSection.listener = new LocationSearchAdapter.LocationSelectedListener() {
            @Override
            public void onResultSelected(final Location result) {
                // Results are ignored once the fragment is no longer present or when no result is
                // given.
                if (isPresent() && result != null) {
                    // The save and finish steps run on the UI thread, and presence is checked
                    // again there because the fragment may have gone by then.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String name = result.description;
                            final double lat = result.latitude;
                            final double lng =result.longitude;
                            if (isPresent()) {
                                if (name != null) {
                                    int comma = name.indexOf(",");
                                    // Only the part before the first comma is saved as the name;
                                    // for example "Paris, France" becomes "Paris", and a name with
                                    // no comma is kept whole.
                                    final String shortenedName = (comma >= 0) ? name.substring(0, comma) : name;
                                    WinkPreferences.saveLocationKey(getActivity(), shortenedName);
                                }
                                // Coordinates are saved and sent to the relay even when the result
                                // has no description.
                                WinkPreferences.saveCoordinates(getActivity(), lat, lng);
                                RelayLocationUpdater.updateRelayLocation(getActivity(),lat,lng,name);
                                AppHelper.sendWeatherWidgetUpdate(getContext(), true);
                                // Choosing a result ends the whole activity, so selection itself
                                // completes the screen.
                                getActivity().finish();
                            }
                        }
                    });
                }
            }
        };

        mActionBar = (ConfigurableActionBar) v.findViewById(R.id.custom_action_bar);
        mActionBar.setBackground(R.color.p1_background);
        // Done stays disabled and onDone does nothing, since choosing a result finishes the
        // activity; cancel finishes it without saving.
        mActionBar.setDoneEnabled(false);
        mActionBar.setConfigurableActionBarListener(new ConfigurableActionBar.ActionListener() {
            @Override
            public void onDone() {
            }

            @Override
            public void onCancel() {
                getActivity().finish();
            }

            @Override
            public void onEdit() {
            }
        });

        mLocationText.setBackgroundResource(R.drawable.rounded_dark_button);
        AppHelper.disableTextSelection(mLocationText);
        return v;
    }

    @Override
    public void createSections() {
        // The search adapter is the only section, so its results form the whole list.
        addSection(mAutoCompleteSection);
    }

    @Override
    public void onPause() {
        // Pending searches are cleared before the worker's looper is quit, so none runs after
        // pause.
        mHandler.removeCallbacksAndMessages(null);
        mWorker.quit();
        super.onPause();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden only when both the input service and the text field exist.
        if (imm != null && mLocationText != null) {
            imm.hideSoftInputFromWindow(mLocationText.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh worker thread is started on each resume, since onPause quits the previous one.
        mWorker = new HandlerThread("places worker");
        mWorker.start();
        mHandler = new Handler(mWorker.getLooper());
    }

    private class AutoComplete implements Runnable {

        @Override
        public void run() {
            // Runs on the worker thread and searches with the field's current text.
            mAutoCompleteSection.searchLocations(mLocationText.getText().toString());
        }
    }
}
