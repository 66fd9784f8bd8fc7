/*
 * Shows a two-row screen for on-tap screen wake-up: a toggle and a text row explaining it. The
 * toggle starts from WinkPreferences.isOnTapEnabled, the same check MainSettingsFragment uses to
 * show or hide its Screen Off row. Each change writes the "ontap" flag to the WinkPreferencesFile
 * shared preferences and passes it to the Edison receiver when one exists. Back navigation goes
 * through the host's OnBackListener.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.weather.ToggleListener;

public class ScreenWakeUpFragment extends SectionListFragment {

    public static final String TAG = "ScreenWakeUpFragment";
    private OnBackListener mBackListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.screen_wake_up);

        // Done is hidden and disabled here, so the back button is the way out of this screen.
        Button settingsDone = (Button) view.findViewById(R.id.settings_done);
        settingsDone.setVisibility(View.GONE);
        settingsDone.setEnabled(false);

        ((ColorableButton) view.findViewById(R.id.settings_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back one layer
                mBackListener.onBack(getTag());
            }
        });
        FontHelper.applyFonts(view, getActivity().getAssets());
    }

    @Override
    public void createSections() {
        addSection(new ScreenWakeUpSection(getActivity()));
    }

    private class ScreenWakeUpSection extends Section {

        /**
         * Two rows, one per RowType constant.
         */
        private final int ROW_COUNT;
        private String[] rowArray;

        public ScreenWakeUpSection(final Context context) {
            super(context);
            ROW_COUNT = RowType.values().length;
            rowArray = new String[]{"LockModeToggleListviewItem"};
        }

        @Override
        public boolean isRowEnabled(int pos) {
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
        public String getRowViewType(final int row) {
            return "LockModeToggleListviewItem";
        }

        @Override
        public View getHeaderView(final View convertView, final ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(final int row, final View convertView, final ViewGroup parent) {
            SectionedListViewItem item = null;

            // Row 0 is the toggle; every other index falls through to INFO.
            RowType rowType = RowType.fromInterger(row);
            switch (rowType) {
                case TOGGLE:
                    item = ListViewItemFactory.obtainLockModeToggle(mContext, convertView, WinkPreferences.isOnTapEnabled(mContext), new ToggleListener() {
                        @Override
                        public void onToggleChanged(boolean newState) {
                            // The flag is written with apply, so the preference is saved
                            // asynchronously while the receiver is told at once.
                            SharedPreferences pref = mContext.getSharedPreferences("WinkPreferencesFile",
                                    Activity.MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("ontap", newState);
                            editor.apply();
                            if(ProjectOneApplication.getEdisonReceiver() != null) {
                                ProjectOneApplication.getEdisonReceiver().setOnTap(newState);
                            }
                        }
                    });
                    break;
                case INFO:
                    item = ListViewItemFactory.obtainDetailItem(mContext, convertView, mContext.getString(R.string.screen_wake_up_info, R.color.wink_light_slate));
                    break;
                default:
                    break;
            }

            return item;
        }
    }

    private enum RowType {

        TOGGLE,
        INFO;

        /**
         * Any value other than 0, including negatives, maps to INFO, so this never returns null.
         */
        public static RowType fromInterger(int x) {
            switch (x) {
                case 0:
                    return TOGGLE;
            }
            return INFO;
        }
    }

    @Override
    public int getLayoutRes() {
        return R.layout.settings_main_layout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement OnBackListener; otherwise attaching fails with a
            // ClassCastException.
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnBackListener");
        }
    }
}
