/*
 * Builds the general settings menu as one list section of arrow rows for About, Software Update,
 * Lock Mode and Account, each opening its sub-screen through the host activity's
 * FragmentCallbacks. The host must implement both FragmentCallbacks and OnBackListener, and
 * onAttach throws otherwise. Row positions map straight to enum ordinals, so the row count set by
 * login state, lock state and a feature flag hides rows from the end of the list. The Software
 * Update row's look depends on mUpdateNeeded, which onViewCreated reads from the current hub's
 * display values.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.norrefen.common.Analytics;

/**
 * Fragment to show General Setting options
 */
public class GeneralSettingsFragment extends SectionListFragment {

    //Order is important!
    private enum RowType {

        /**
         * Each ordinal equals the list position of its row, and getRowCount trims rows from the
         * end, which is why the order matters.
         */
        ABOUT_ARROW,
        SOFTWARE_UPDATE_ARROW,
        LOCK_MODE_ARROW,
        ACCOUNT;

        /**
         * Maps a list position to its row: 0 to ABOUT_ARROW through 3 to ACCOUNT, and null for any
         * other value.
         */
        public static RowType fromInterger(int x) {
            switch (x) {
                case 0:
                    return ABOUT_ARROW;
                case 1:
                    return SOFTWARE_UPDATE_ARROW;
                case 2:
                    return LOCK_MODE_ARROW;
                case 3:
                    return ACCOUNT;
            }
            return null;
        }
    }

    private class GeneralSettingSection extends Section {

        /**
         * Equals the number of enum constants, 4, which is the full menu.
         */
        private final int ROW_COUNT = RowType.values().length;
        /**
         * Every row uses the one "TextIconArrow" view type set in the constructor.
         */
        private String[] rowArray = new String[1];

        public GeneralSettingSection(Context ctx) {
            super(ctx);
            rowArray[0] = "TextIconArrow";
        }

        @Override
        public void onItemClick(boolean enabled, int position) {

            Fragment f;
            RowType type = RowType.fromInterger(position);
            switch (type) {
                case ABOUT_ARROW:
                    f = new AboutFragment();
                    // Each row builds a new sub-fragment and hands it to the host with a tag
                    // naming it; the Lock Mode row uses LockSettingFragment.TAG.
                    mCallback.onMenuSelected(f, "AboutFragment");
                    break;
                case SOFTWARE_UPDATE_ARROW:
                    f = new SoftwareUpdateFragment();
                    mCallback.onMenuSelected(f, "SoftwareUpdateFragment");
                    break;
                case LOCK_MODE_ARROW:
                    f = new LockSettingFragment();
                    mCallback.onMenuSelected(f, LockSettingFragment.TAG);
                    break;
                case ACCOUNT:
                    f = new AccountFragment();
                    mCallback.onMenuSelected(f, "AccountFragment");
                    break;
            }
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }

        @Override
        public int getRowCount() {
            // Logged out or locked shows a single row, position 0, which is About.
            if (!ProjectOneMainActivity.isLoggedIn(getActivity()) || (WinkPreferences.isLocked(getActivity()))) {
                return 1;
            }
            int count = ROW_COUNT;
            // Called before the feature flag check; its return value is not used.
            User.getAuthUser();
            if (User.hasFeatureFlag("partner_demo")) {
                // With the partner_demo flag only positions 0 and 1 are shown, About and Software
                // Update, so Lock Mode and Account are hidden.
                count = 2;
            }
            return count;
        }

        @Override
        public String[] getRowViewTypes() {
            return rowArray;
        }

        @Override
        public String getRowViewType(int position) {
            return "TextIconArrow";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(int position, View convertView, ViewGroup parent) {
            View view = null;
            RowType type = RowType.fromInterger(position);
            switch (type) {
                case ABOUT_ARROW:
                    view = ListViewItemFactory.obtainTextIconArrow(mContext, convertView,
                            mContext.getString(R.string.about), null, true);
                    break;
                case SOFTWARE_UPDATE_ARROW:
                    // When the hub reports an update is needed, the row uses the icon-arrow item
                    // in place of the text-icon-arrow item.
                    if (mUpdateNeeded) {
                        view = ListViewItemFactory.obtainIconArrow(mContext, convertView,
                                mContext.getString(R.string.activity_software_title));
                    } else {
                        view = ListViewItemFactory.obtainTextIconArrow(mContext, convertView,
                                mContext.getString(R.string.activity_software_title), null, true);
                    }
                    break;
                case LOCK_MODE_ARROW:
                    view = ListViewItemFactory.obtainTextIconArrow(mContext, convertView,
                            mContext.getString(R.string.lock_mode), null, true);
                    break;
                case ACCOUNT:
                    view = ListViewItemFactory.obtainTextIconArrow(mContext, convertView,
                            mContext.getString(R.string.account), null, true);
                    break;
            }
            return view;
        }


    }

    public static final String TAG = "GeneralSettingsFragment";
    private FragmentCallbacks mCallback;
    private OnBackListener mBackListener;
    /**
     * Stays false unless onViewCreated finds the hub and it reports an update.
     */
    private boolean mUpdateNeeded = false;

    @Override
    public int getLayoutRes() {
        return R.layout.settings_main_layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity receives the menu selections, so it must implement
            // FragmentCallbacks.
            mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnSettingSelection");
        }

        try {
            // The back button reports to the host, so it must also implement OnBackListener.
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnBackListener");
        }
    }

    @Override
    public void createSections() {
        addSection(new GeneralSettingSection(getActivity()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.general);

        Button doneButton = (Button) view.findViewById(R.id.settings_done);
        doneButton.setVisibility(View.GONE);
        doneButton.setEnabled(false);

        ColorableButton backButton = (ColorableButton) view.findViewById(R.id.settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told which fragment is leaving by this fragment's tag.
                mBackListener.onBack(getTag());
            }
        });

        Analytics.trackEvent("Opened General Settings");

        FontHelper.applyFonts(view, getActivity().getAssets());

        // The hub is looked up by the stored hub id; when none is found, mUpdateNeeded keeps its
        // false default.
        Hub hub = Hub.getById(WinkPreferences.getHubId(getActivity()));
        if (hub != null) {
            mUpdateNeeded = hub.getDisplayBooleanValue("update_needed");
        }
    }


}
