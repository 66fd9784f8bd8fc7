/*
 * Builds the top-level settings list: one section of nine text rows with arrows. Clicking a row
 * opens a sub-screen, shows a dialog, starts an activity or turns the screen off. Row positions
 * map to RowType constants by index, and that same mapping drives both getRowView and onItemClick,
 * so adding or reordering a row means editing the enum, fromInteger and both switches together.
 * onAttach keeps the host activity as FragmentCallbacks, and its onMenuSelected and onDonePressed
 * carry the in-app navigation. onViewCreated reads the current Wi-Fi name once into connectedSSID,
 * which the Wi-Fi row shows as its detail text.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.ConfigShortcutActivity;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.SleepActivity;
import com.ralrevik.android.wink.projectone.TouchDetectionService;
import com.ralrevik.android.wink.projectone.provisioning.ChooseWifiFragment;
import com.ralrevik.android.wink.util.WifiUtil;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.ralrevik.android.wink.util.FontHelper;

public class MainSettingsFragment extends SectionListFragment {

    public static final String TAG = "MainSettingsFragment";
    private FragmentCallbacks mCallback;
    private Button mSettingsDone;
    /**
     * Wi-Fi detail text: the SSID with quotes removed when connected, or the not-connected string
     * otherwise; it stays null if the device is connected but no SSID could be read.
     */
    private String connectedSSID;

    @Override
    public int getLayoutRes() {
        return R.layout.settings_main_layout;
    }

    @Override
    public void createSections() {
        addSection(new MainSettingSection(getActivity()));
    }

    private class MainSettingSection extends Section {

        /**
         * Number of RowType constants (nine); getRowCount may report one fewer.
         */
        private final int ROW_COUNT;
        /**
         * Single view type shared by every row, matching what getRowViewType returns.
         */
        private String[] rowArray;

        public MainSettingSection(Context context) {
            super(context);

            ROW_COUNT = RowType.values().length;
            rowArray = new String[]{"TextIconArrow"};
        }

        @Override
        public boolean isRowEnabled(int i) {
            return true;
        }

        /**
         * Maps the clicked row to a RowType and dispatches on it: sub-screens go through
         * mCallback.onMenuSelected with a tag, the volume row shows a dialog, and the widget and
         * shortcut rows start activities with NEW_TASK.
         */
        @Override
        public void onItemClick(boolean b, int i) {
            RowType rowType = RowType.fromInteger(i);
            switch (rowType) {
                case CLOCK_WEATHER_ARROW:
                    mCallback.onMenuSelected(new TimeWeatherFragment(), "TimeWeatherFragment");
                    break;
                case GENERAL_ARROW:
                    mCallback.onMenuSelected(new GeneralSettingsFragment(), "GeneralSettingsFragment");
                    break;
                case WIFI_ARROW:
                    // The Wi-Fi chooser is handed this screen's layout and a settings-specific
                    // title string.
                    mCallback.onMenuSelected(ChooseWifiFragment.getInstance(R.layout.settings_main_layout, R.string.choose_wifi_settings), "choose_wifi");
                    break;
                case VOLUME:
                    VolumeDialogFragment dialog = VolumeDialogFragment.newInstance();
                    dialog.show(getActivity().getSupportFragmentManager(), "VolumeDialogFragment");
                    break;
                case WIDGETS:
                    Intent sleep = new Intent(getActivity(), SleepActivity.class);
                    sleep.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The boolean extra is set to true to open SleepActivity in setting mode.
                    sleep.putExtra("com.norrefen.relay.SETTING_MODE", true);
                    getActivity().startActivity(sleep);
                    break;
                case SHORTCUTS:
                    Intent manageShortcuts = new Intent(getActivity(), ConfigShortcutActivity.class);
                    manageShortcuts.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity(manageShortcuts);
                    break;
                case THIRD_PARTY_ACCOUNTS:
                    mCallback.onMenuSelected(new ManageAccountsFragment(), "ManageAccountsFragment");
                    break;
                case SCREEN_WAKEUP:
                    mCallback.onMenuSelected(new ScreenWakeUpFragment(), "ScreenWakeUpFragment");
                    break;
                case SCREEN_OFF:
                    // Turning the screen off first signals done to the host, then tells the Edison
                    // service and the Edison receiver, each only if present, and finally notifies
                    // TouchDetectionService.
                    mCallback.onDonePressed();
                    if(ProjectOneApplication.getEdisonService() != null) {
                        ProjectOneApplication.getEdisonService().setScreenState(false);
                    }
                    if(ProjectOneApplication.getEdisonReceiver() != null) {
                        ProjectOneApplication.getEdisonReceiver().setScreenOn(false);
                    }
                    TouchDetectionService.sendScreenOFF(mContext);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getRowCount() {
            // With on-tap wake-up enabled all nine rows show; otherwise the count drops to eight,
            // and because SCREEN_OFF is the last constant (index 8) it is the row that disappears.
            if (WinkPreferences.isOnTapEnabled(mContext)) {
                return ROW_COUNT;
            } else {
                return ROW_COUNT - 1; //One less option is available
            }

        }

        @Override
        public String[] getRowViewTypes() {
            return rowArray;
        }

        @Override
        public String getRowViewType(final int row) {
            return "TextIconArrow";
        }

        @Override
        public View getHeaderView(final View convertView, final ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(final int row, final View convertView, final ViewGroup parent) {
            View item = null;
            // The row index is resolved the same way as in onItemClick, so the label shown and the
            // action run stay in step.
            RowType rowType = RowType.fromInteger(row);
            switch (rowType) {
                case CLOCK_WEATHER_ARROW:
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.clock_weather), null, true);
                    break;
                case GENERAL_ARROW:
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.general), null, true);
                    break;
                case WIFI_ARROW:
                    // Only row with detail text; it passes connectedSSID, which may be null.
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.wifi), connectedSSID, true);
                    break;
                case VOLUME:
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.volume), null, true);
                    break;
                case WIDGETS:
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.configure_widget), null, true);
                    break;
                case SHORTCUTS:
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.shortcuts), null, true);
                    break;
                case THIRD_PARTY_ACCOUNTS:
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, "Third Party Accounts", null, true);
                    break;
                case SCREEN_WAKEUP:
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.screen_wake_up), null, true);
                    break;
                case SCREEN_OFF:
                    // Only row that passes false as the factory's final flag.
                    item = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.screen_off), null, false);
                    break;
                default:
                    break;
            }
            return item;
        }
    }

    /**
     * Declaration order is the on-screen order, and ROW_COUNT is taken from the number of
     * constants.
     */
    private enum RowType {
        CLOCK_WEATHER_ARROW,
        WIFI_ARROW,
        GENERAL_ARROW,
        VOLUME,
        WIDGETS,
        SHORTCUTS,
        THIRD_PARTY_ACCOUNTS,
        SCREEN_WAKEUP,
        SCREEN_OFF;

        /**
         * Maps 0 to 8 onto the constants in declaration order and returns null for any other
         * index.
         */
        public static RowType fromInteger(int x) {
            switch (x) {
                case 0:
                    return CLOCK_WEATHER_ARROW;
                case 1:
                    return WIFI_ARROW;
                case 2:
                    return GENERAL_ARROW;
                case 3:
                    return VOLUME;
                case 4:
                    return WIDGETS;
                case 5:
                    return SHORTCUTS;
                case 6:
                    return THIRD_PARTY_ACCOUNTS;
                case 7:
                    return SCREEN_WAKEUP;
                case 8:
                    return SCREEN_OFF;
                default:
                    break;
            }
            return null;
        }
    }

    /**
     * Hides the shared layout's title and back button, which the sub-screens in this package show,
     * then reads the Wi-Fi state, wires Done and applies fonts.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.title)).setVisibility(View.GONE);
        ((ColorableButton) view.findViewById(R.id.settings_back)).setVisibility(View.GONE);

        // Get Connected Wifi
        if (WifiUtil.isConnected(getActivity())) {
            WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getSSID() != null) {
                // getSSID wraps the name in double quotes, so "Home" is stored here as Home.
                connectedSSID = info.getSSID().replace("\"", "");
            }
        } else {
            connectedSSID = getActivity().getString(R.string.not_connected);
        }

        mSettingsDone = (Button) view.findViewById(R.id.settings_done);
        // Done only forwards to the host through onDonePressed.
        mSettingsDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onDonePressed();
            }
        });
        FontHelper.applyFonts(view, getActivity().getAssets());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done is enabled while resumed and disabled again in onPause, so it responds only while
        // this fragment is in the foreground.
        mSettingsDone.setEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSettingsDone.setEnabled(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement FragmentCallbacks; otherwise attaching fails with a
            // ClassCastException that carries the activity's text.
            mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnWifiSelection");
        }
    }
}
