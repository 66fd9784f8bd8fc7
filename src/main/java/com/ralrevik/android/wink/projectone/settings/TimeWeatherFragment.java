/*
 * Shows a clock and weather settings screen as a list with one section of three rows: a clock
 * toggle, a weather-units toggle, and a location row that opens LocationSettingActivity when
 * tapped. The host activity must implement OnBackListener, which onAttach stores, and the back
 * button passes this fragment's tag to it. Row positions map to RowType constants, and that
 * mapping decides each row's view type, its view and its click handling. User updates that arrive
 * in onEventMainThread refresh the weather toggle through the view reference that getRowView
 * keeps.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.logging.Logger;

import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.cache.ElementHolder;
import com.ralrevik.android.wink.api.configuration.UnitConfiguration;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.LocationSettingActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.ui.listviewitem.WeatherToggleListViewItem;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.norrefen.common.Analytics;

public class TimeWeatherFragment extends SectionListFragment {
    public static final String TAG = "TimeWeatherFragment";
    /**
     * Set in onAttach from the host activity, and the back button's click handler relies on it
     * being set.
     */
    private OnBackListener mBackListener;
    /**
     * Holds the last weather row view built by getRowView, and stays null until that row is first
     * drawn, which is why onEventMainThread checks it.
     */
    private View mWeatherToggle;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.clock_weather);
        // The shared settings layout has a done button, which this screen hides and disables so
        // only back is offered.
        Button doneButton = (Button) view.findViewById(R.id.settings_done);
        doneButton.setVisibility(View.GONE);
        doneButton.setEnabled(false);
        ColorableButton backButton = (ColorableButton) view.findViewById(R.id.settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackListener.onBack(getTag());
            }
        });

        Analytics.trackEvent("Opened Time and Weather");
        // Fonts are applied across the whole view tree after all the views above are configured.
        FontHelper.applyFonts(view, getActivity().getAssets());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement OnBackListener fails here at attach time with a message
        // naming the activity, rather than later on a back tap.
        try {
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnBackListener");
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.settings_main_layout;
    }

    @Override
    public void createSections() {
        addSection(new TimeWeatherSection(getActivity()));
    }

    // onEvent listeners
    public void onEventMainThread(ElementHolder holder) {
        // Only user elements matter here. The weather toggle is refreshed only once it has been
        // built by getRowView, because that is the only place mWeatherToggle is assigned.
        if ("user".equals(holder.element.getType())) {
            User userUpdate = (User) holder.element;
            if (userUpdate != null) {
                // The user's "units" display value is cast to UnitConfiguration so its temperature
                // setting can be logged.
                Logger.log("User update temp=" + ((UnitConfiguration) userUpdate.getDisplayValue("units")).temperature);
                if (mWeatherToggle != null) {
                    ((WeatherToggleListViewItem) mWeatherToggle).setState();
                }
            }
        }
    }

    // Private classes and enums
    private enum RowType {
        CLOCK_TOGGLE,
        WEATHER_TOGGLE,
        LOCATION_ARROW;

        /**
         * Maps a list position to a row in declaration order: 0 is the clock toggle, 1 the weather
         * toggle and 2 the location row, and any other value returns null.
         */
        public static RowType fromInterger(int x) {
            RowType ret = null;
            switch (x) {
                case 0:
                    ret = CLOCK_TOGGLE;
                    break;
                case 1:
                    ret = WEATHER_TOGGLE;
                    break;
                case 2:
                    ret = LOCATION_ARROW;
                    break;
            }

            return ret;
        }
    }

    private class TimeWeatherSection extends Section {
        /**
         * Three, one row per RowType constant, so adding a constant adds a row.
         */
        private final int ROW_COUNT = RowType.values().length;
        /**
         * Lists the same three view-type names that getRowViewType can return, in RowType order.
         */
        private String[] rowArray = {
                "ClockToggleListViewItem",
                "WeatherToggleListViewItem",
                "TextIconArrow"
        };

        public TimeWeatherSection(Context context) {
            super(context);
        }

        @Override
        public void onItemClick(boolean isEnabled, int index) {
            RowType rowType = RowType.fromInterger(index);
            switch (rowType) {
                case LOCATION_ARROW:
                    mContext.startActivity(new Intent(mContext, LocationSettingActivity.class));
                    break;
            }
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }

        @Override
        public int getRowCount() {
            return ROW_COUNT;
        }

        @Override
        public String[] getRowViewTypes() {
            return rowArray;
        }

        @Override
        public String getRowViewType(int position) {
            // Defaults to the arrow row type, so only the two toggle positions override it.
            String ret = "TextIconArrow";
            RowType rowType = RowType.fromInterger(position);
            switch (rowType) {
                case CLOCK_TOGGLE:
                    ret = "ClockToggleListViewItem";
                    break;
                case WEATHER_TOGGLE:
                    ret = "WeatherToggleListViewItem";
                    break;
            }
            return ret;
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(int position, View convertView, ViewGroup parent) {
            View item = null;
            RowType rowType = RowType.fromInterger(position);
            switch (rowType) {
                case CLOCK_TOGGLE:
                    item = ListViewItemFactory.obtainClockToggle(mContext, convertView, mContext.getString(R.string.time_display));
                    break;
                case LOCATION_ARROW:
                    // The location row is given its label and the location key read from
                    // WinkPreferences.
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.location),
                            WinkPreferences.getLocationKey(mContext), true);
                    break;
                case WEATHER_TOGGLE:
                    // The weather toggle is both returned and kept in mWeatherToggle so later user
                    // updates can refresh it, and a recycled convertView is passed in the same way
                    // as for the other rows.
                    mWeatherToggle = ListViewItemFactory.obtainWeatherToggle(mContext, convertView, mContext.getString(R.string.weather_units));
                    item = mWeatherToggle;
                    break;
            }
            return item;
        }
    }

}
