/*
 * Shows a read-only screen with four device details: the app version name, a firmware value, the
 * Wi-Fi MAC address and the serial number. onViewCreated reads the app version from the package
 * manager and the firmware value from a system property, and keeps both in fields. The single
 * AboutSection builds one row per RowType and reads the MAC address and serial number again each
 * time a row is drawn. The host activity must implement OnBackListener, which onAttach casts and
 * the back button calls.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.listviewitem.IconTextDetailListViewItem;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.SystemPropertyReader;

public class AdvancedInfoFragment extends SectionListFragment {

    public static final String TAG = "AdvancedInfoFragment";
    /**
     * Set in onViewCreated. It keeps its earlier value, null on first use, if the package lookup
     * throws NameNotFoundException.
     */
    private String mAppVersion;
    private String mFirmwareVersion;
    /**
     * Set from the host activity in onAttach. The back button's click handler calls it, so it must
     * be set before any tap.
     */
    private OnBackListener mBackListener;

    /**
     * Takes no arguments, because everything the screen shows is read from the system once the
     * view exists.
     */
    public static AdvancedInfoFragment getInstance() {
        AdvancedInfoFragment fragment = new AdvancedInfoFragment();
        return fragment;
    }

    /**
     * Declaration order is the row order: indexes 0 to 3 map to these constants, and
     * values().length sets the section's row count.
     */
    private enum RowType {
        SOFTWARE_VERSION,
        FIRMWARE_VERSION,
        MAC_ADDRESS,
        SERIAL_NUMBER;

        /**
         * Maps a row index to its constant, for example 2 gives MAC_ADDRESS. Any value outside 0
         * to 3 returns null, so callers must pass an index in that range.
         */
        public static RowType fromInteger(int x) {
            RowType rowType = null;
            switch (x) {
                case 0:
                    rowType = SOFTWARE_VERSION;
                    break;
                case 1:
                    rowType = FIRMWARE_VERSION;
                    break;
                case 2:
                    rowType = MAC_ADDRESS;
                    break;
                case 3:
                    rowType = SERIAL_NUMBER;
                    break;
            }
            return rowType;
        }
    }

    private class AboutSection extends Section {

        /**
         * One row per RowType constant, so four rows. Adding a constant adds a row, and
         * fromInteger needs a matching case for it.
         */
        private final int ROW_COUNT = RowType.values().length;
        /**
         * Reports a single view type, the same value getRowViewType returns, so a recycled view
         * from any row can be rebound to any other row.
         */
        private String[] rowArray = {"IconTextDetailListViewItem-Horiz"};

        public AboutSection(Context context) {
            super(context);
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
        public String getRowViewType(int row) {
            return "IconTextDetailListViewItem-Horiz";
        }

        @Override
        public View getHeaderView(View recycleView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(recycleView);
        }

        @Override
        public View getRowView(int row, View recycleView, ViewGroup parent) {

            IconTextDetailListViewItem item = null;
            // Depends on row lying in 0 to ROW_COUNT-1. A null RowType would make the switch below
            // throw.
            RowType rowType = RowType.fromInteger(row);
            switch (rowType) {
                case SOFTWARE_VERSION:
                    item = ListViewItemFactory.obtainDetailItemWithSubtitle(
                            mContext,
                            recycleView,
                            mContext.getString(R.string.software_version),
                            mAppVersion);
                    break;
                case FIRMWARE_VERSION:
                    item = ListViewItemFactory.obtainDetailItemWithSubtitle(
                            mContext,
                            recycleView,
                            mContext.getString(R.string.firmware_version),
                            mFirmwareVersion);
                    break;
                case MAC_ADDRESS:
                    // Looked up on every bind rather than cached, and shown in upper case. When
                    // there is no connection info or no address, a null subtitle is passed.
                    WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    String mac = (wifiInfo != null && wifiInfo.getMacAddress() != null)
                            ? wifiInfo.getMacAddress().toUpperCase() : null;
                    item = ListViewItemFactory.obtainDetailItemWithSubtitle(
                            mContext,
                            recycleView,
                            mContext.getString(R.string.mac_address),
                            mac);
                    break;
                case SERIAL_NUMBER:
                    // Read straight from a system property each time this row is drawn.
                    item = ListViewItemFactory.obtainDetailItemWithSubtitle(
                            mContext,
                            recycleView,
                            mContext.getString(R.string.serial_number),
                            SystemPropertyReader.readSystemProperty("ro.device.serialno"));
                    break;
            }
            return item;
        }
    }

    @Override
    public void createSections() {
        // Only one section. The activity is the Context the rows use for strings and system
        // services.
        addSection(new AboutSection(getActivity()));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time with a clearer message when the host cannot handle back events.
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnBackListener");
        }
    }
        @Override
    public int getLayoutRes() {
        return R.layout.onboard_listview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Filled here so both version fields are set once the view exists. A lookup failure is
        // only logged.
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(
                    getActivity().getPackageName(), 0);
            mAppVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }

        mFirmwareVersion = SystemPropertyReader.readSystemProperty("ro.build.edisonid");

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(R.string.advanced_options);

        ColorableButton buttonBack = (ColorableButton) view.findViewById(R.id.back_text_button);

        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this fragment's tag to the activity's back handler.
                mBackListener.onBack(getTag());
            }
        });
        buttonBack.setVisibility(View.VISIBLE);
    }

}
