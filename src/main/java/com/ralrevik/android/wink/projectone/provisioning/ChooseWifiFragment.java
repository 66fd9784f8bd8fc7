/*
 * Lists nearby Wi-Fi networks during setup and reports the user's choice to the host activity
 * through OnWifiSelection. createSections switches Wi-Fi on if it is off, takes the results the
 * system already holds and adds two sections. onResume registers WifiRx and starts a scan, so it
 * needs createSections to have run first; onPause unregisters the receiver. Every scan broadcast
 * replaces mScanResults and, while fewer than RESCAN_TRIES empty results have been counted,
 * schedules another scan. Once that limit is reached, WifiSection shows nothing and NoWifiSection
 * shows a message and a retry button.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.ui.listviewitem.TextIconArrowListViewItem;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.WifiUtil;
import com.norrefen.common.Analytics;

import java.util.List;

public class ChooseWifiFragment extends SectionListFragment {

    public final static String FRAGMENT_TAG = "choose_wifi";

    /**
     * Callbacks the host activity must provide: a chosen network with its detected security type,
     * the advanced screen, and manual entry of another network.
     */
    public interface OnWifiSelection {

        /**
         * The second parameter carries only the security type derived from the scan's
         * capabilities, not a key.
         */
        void selectWifi(String ssid, WifiUtil.SecurityType password);

        void showAdvanced();

        void showOther();
    }

    OnWifiSelection mWifiSelection;
    OnBackListener mBackListener;
    /**
     * Created in createSections, registered in onResume and unregistered in onPause.
     */
    BroadcastReceiver mWifiRx;
    WifiManager mWifiManager;
    /**
     * Used by the receiver, both sections and onItemClick. It is replaced on each scan broadcast
     * and de-duplicated in WifiSection.getRowCount, so row positions refer to the de-duplicated
     * list.
     */
    List<ScanResult> mScanResults;
    WifiSection mWifiSection;

    /**
     * Delay in milliseconds before each follow-up scan.
     */
    private final static int RESCAN_TIMEOUT = 5000; // 5 sec
    /**
     * Number of empty scan results after which the network list gives way to the no-Wi-Fi section.
     */
    private final static int RESCAN_TRIES = 3;

    private final static String TITLE_ARG = "title";
    private final static String LAYOUT_ARG = "layout";

    /**
     * Incremented only on empty results and reset only by the retry button. Non-empty results in
     * between do not clear it, so three empty results in total switch the screen over.
     */
    private int mRescanTries = 0;

    /**
     * The layout and title resource ids travel as arguments and are read back in getLayoutRes and
     * onViewCreated. The no-argument getInstance falls back to the onboarding layout and the
     * choose-Wi-Fi title.
     */
    public static ChooseWifiFragment getInstance(int layoutRes, int titleRes) {
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ARG, layoutRes);
        args.putInt(TITLE_ARG, titleRes);
        ChooseWifiFragment instance = new ChooseWifiFragment();
        instance.setArguments(args);
        return instance;
    }

    public static ChooseWifiFragment getInstance() {
        return new ChooseWifiFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mWifiSelection = (OnWifiSelection) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnWifiSelection");
        }

        try {
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnBackListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView titleView = (TextView) view.findViewById(R.id.title);

        Bundle args = getArguments();
        if (args != null && args.containsKey(TITLE_ARG)) {
            titleView.setText(args.getInt(TITLE_ARG));
        } else {
            titleView.setText(R.string.choose_wifi);
        }

        // The extra-info view and the back button may be absent from the chosen layout, hence the
        // null checks. The done button must exist; it is hidden and disabled here.
        TextView extraInfoView = ((TextView) view.findViewById(R.id.extra_info));
        if (extraInfoView != null) {
            extraInfoView.setText(R.string.advanced_options);
            extraInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWifiSelection.showAdvanced();
                }
            });
            extraInfoView.setVisibility(View.VISIBLE);
        }

        Button button = (Button) view.findViewById(R.id.settings_done);
        button.setVisibility(View.GONE);
        button.setEnabled(false);

        Button buttonBack = (Button) view.findViewById(R.id.settings_back);
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mBackListener.onBack(getTag());
                }
            });
        }

        // Logs an analytics event each time the view is created, then applies fonts across the
        // whole view tree.
        Analytics.trackEvent("Opened Wi-Fi Settings");
        FontHelper.applyFonts(view, getActivity().getAssets());
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Listens both for finished scans and for Wi-Fi being switched on, since createSections
        // may have just enabled it.
        getActivity().registerReceiver(mWifiRx, filter);

        // Starts a fresh scan on every resume; its results arrive in WifiRx.
        mWifiManager.startScan();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWifiRx != null) {
            getActivity().unregisterReceiver(mWifiRx);
        }
    }

    @Override
    public int getLayoutRes() {
        Bundle args = getArguments();
        if (args != null && args.containsKey(LAYOUT_ARG)) {
            return args.getInt(LAYOUT_ARG);
        } else {
            return R.layout.onboard_listview;
        }
    }

    @Override
    public void createSections() {
        // Switches Wi-Fi on if it is off. When the radio reports enabled, WifiRx's state branch
        // starts another scan.
        mWifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);

        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
        mWifiRx = new WifiRx();
        // Seeds the list with the results the system already holds, so rows can appear before the
        // first new scan returns.
        mScanResults = mWifiManager.getScanResults();

        // WifiSection is kept in a field so the receiver can refresh it. NoWifiSection has rows
        // only after the retry limit is reached.
        addSection(mWifiSection = new WifiSection(getActivity()));
        addSection(new NoWifiSection(getActivity()));
    }

    /** Broadcast receiver for a WiFi scan result. Updates the section. **/
    private class WifiRx extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {

                // An empty or null result bumps the counter. For example, three empty results take
                // it from 0 to 3, and at 3 no further scan is scheduled.
                mScanResults = mWifiManager.getScanResults();
                if ((mScanResults == null) || (mScanResults.size() == 0)) {
                    mRescanTries++;
                }

                // Rescans are also scheduled after non-empty results, so the list keeps refreshing
                // every five seconds until the empty count reaches RESCAN_TRIES.
                if (mRescanTries < RESCAN_TRIES) {
                    getView().postDelayed(new Runnable() {
                        public void run() {
                            mWifiManager.startScan();
                        }
                    }, RESCAN_TIMEOUT);
                }
                mWifiSection.notifyDataSetChanged();
            } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra yields -1, which never equals WIFI_STATE_ENABLED, so no scan
                // starts.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                if (WifiManager.WIFI_STATE_ENABLED == state) {
                    mWifiManager.startScan();
                }
            }
        }
    }

    public class WifiSection extends Section {

        /**
         * The current connection's SSID as WifiInfo reports it. It is refreshed on each
         * getRowCount call and compared in getRowView against the scan SSID wrapped in quotes.
         */
        private String connectedSSID = "";

        public WifiSection(Context context) {
            super(context);
        }

        /**
         * Refreshes connectedSSID, then returns one of three counts. It returns 0 once the retry
         * limit is reached, and 1 (a scanning placeholder) when there are no results. Otherwise it
         * returns one row per unique network plus an "other network" row, so four unique SSIDs
         * give five rows.
         */
        @Override
        public int getRowCount() {
            WifiManager manager = (WifiManager) getActivity()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            if (wifiInfo != null && wifiInfo.getSSID() != null) {
                connectedSSID = wifiInfo.getSSID();
            } else {
                connectedSSID = "";
            }

            if (mRescanTries >= RESCAN_TRIES) { return 0; } // display "extra" wifi section

            // make sure there are no duplicate SSIDs
            mScanResults = AppHelper.removeDuplicateSsids(mScanResults);

            return (mScanResults == null || mScanResults.size() == 0) ? 1
                    : mScanResults.size() + 1;
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[] {
                    "TextIconArrow",
            };
        }

        @Override
        public String getRowViewType(int row) {
            return "TextIconArrow";
        }

        @Override
        public View getHeaderView(View recycleView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(recycleView);
        }

        @Override
        public boolean isRowEnabled(int row) {
            return true;
        }

        /**
         * A position below the result count picks that network. Any other position, either the
         * "other" row or the scanning placeholder at row 0, opens manual entry.
         */
        @Override
        public void onItemClick(boolean enabled, int position) {
            if (mScanResults != null && position < mScanResults.size()) {
                ScanResult result = mScanResults.get(position);
                String ssid = result.SSID;

                WifiUtil.SecurityType securityType = null;

                // Capabilities are checked in the order WEP, PSK, EAP, so a network that
                // advertises both PSK and EAP is treated as PSK. A network matching none of them
                // counts as OPEN.
                if (result != null) {
                    String capabilities = result.capabilities;
                    if (capabilities.contains("WEP")) {
                        securityType = WifiUtil.SecurityType.WEP;
                    } else if (capabilities.contains("PSK")) {
                        securityType = WifiUtil.SecurityType.PSK;
                    } else if (capabilities.contains("EAP")) {
                        securityType = WifiUtil.SecurityType.EAP;
                    } else {
                        securityType = WifiUtil.SecurityType.OPEN;
                    }
                }

                mWifiSelection.selectWifi(ssid, securityType);
            } else {
                mWifiSelection.showOther();
            }
        }

        @Override
        public View getRowView(int row, View recycleView, ViewGroup parent) {

            TextIconArrowListViewItem item = null;
            // A recycled view is cast to this item type, which relies on the section reporting a
            // single row view type.
            if (recycleView == null) {
                item = new TextIconArrowListViewItem(getActivity());
            } else {
                item = (TextIconArrowListViewItem) recycleView;
            }
            item.setBackground(R.drawable.p1_listview_item);

            if (!(mScanResults == null || mScanResults.size() == 0)) {
                // The row after the last result is the "other network" entry; with three results,
                // that is row 3.
                if (row == mScanResults.size()) {
                    item.setTitle(getString(R.string.wifi_other));
                    item.setTitleColorRes(R.color.p1_onboarding_foreground_color);
                    item.setSubTitle(null);
                    item.setIcon(0);
                    item.setLeftIcon(0);
                    item.showArrow(true);
                } else {
                    ScanResult result = mScanResults.get(row);

                    int iconRes = 0;
                    int level = 0;
                    // Signal strength is bucketed into three levels, 0 to 2, and each level gets
                    // its own icon.
                    level = WifiManager.calculateSignalLevel(result.level, 3);
                    switch (level) {
                        case 2:
                            iconRes = R.drawable.ic_wifi_full;
                            break;
                        case 1:
                            iconRes = R.drawable.ic_wifi_med;
                            break;
                        case 0:
                            iconRes = R.drawable.ic_wifi_low;
                            break;
                    }

                    item.setTitle(result.SSID);
                    item.setTitleColorRes(R.color.p1_onboarding_foreground_color);
                    // Adds double quotes around the scan SSID before comparing it with
                    // connectedSSID. A match is drawn in blue with a checkmark.
                    if (connectedSSID.equals("\"" + result.SSID + "\"")) {
                        item.setTitleColorRes(R.color.wink_blue);
                        item.setLeftIcon(R.drawable.ic_checkmark);
                        item.setLeftIconColorRes(R.color.wink_blue);
                    } else {
                        item.setTitleColorRes(R.color.p1_onboarding_foreground_color);
                        item.setLeftIcon(0);
                    }
                    item.setSubTitle(null);
                    item.setIcon(iconRes);
                    item.setIconColorRes(R.color.p1_onboarding_foreground_color);
                    item.showArrow(true);
                }
            } else {
                // Placeholder while there are no results. It shows no arrow, but a tap still
                // reaches showOther through onItemClick.
                item.setTitle(getString(R.string.scanning_wifi));
                item.setTitleColorRes(R.color.p1_onboarding_foreground_color);
                item.setSubTitle(null);
                item.setIcon(0);
                item.setLeftIcon(0);
                item.showArrow(false);
            }

            return item;
        }
    }

    public class NoWifiSection extends Section {

        /**
         * Row 0 holds the info message and row 1 the retry button.
         */
        private static final int NUM_ROWS = 2;
        private static final int INFO_ROW = 0;
        private static final int RETRY_ROW = 1;

        private static final String TEXT_VIEW_TYPE = "TextView.type";

        public NoWifiSection(Context context) {
            super(context);
        }

        @Override
        public int getRowCount() {
            // Has rows only when WifiSection returns none, so at any time exactly one of the two
            // sections shows content.
            return (mRescanTries >= RESCAN_TRIES) ? NUM_ROWS : 0;
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[] {
                    "ButtonListViewItem-Action",
                    TEXT_VIEW_TYPE
            };
        }

        @Override
        public String getRowViewType(int row) {
            switch (row) {
                case RETRY_ROW:
                    return "ButtonListViewItem-Action";
                case INFO_ROW:
                    return TEXT_VIEW_TYPE;
                default:
                    throw new IllegalArgumentException("invalid row");
            }
        }

        @Override
        public View getHeaderView(View recycleView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(recycleView);
        }

        @Override
        public View getRowView(int row, View recycleView, ViewGroup parent) {
            switch (row) {
                case INFO_ROW: {
                    TextView textView;
                    if (recycleView == null) {
                        textView = new TextView(getActivity());
                        recycleView = textView;
                    } else {
                        textView = (TextView) recycleView;
                    }
                    textView.setBackgroundColor(getResources().getColor(R.color.p1_background));
                    textView.setTextColor(getResources().getColor(R.color.p1_regular_text));
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(R.string.p1_no_wifi_scan_results);
                    break;
                }
                case RETRY_ROW: {
                    // Retry sets the empty count back to 0 and scans again. Notifying this section
                    // lets it recount to zero rows, and WifiRx refills the network list when
                    // results arrive.
                    recycleView = mFactory.obtainButtonItem(recycleView,
                            getString(R.string.reconnect_label),
                            R.layout.listview_item_action_button,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mRescanTries = 0;
                                    mWifiManager.startScan();
                                    notifyDataSetChanged();
                                }
                            });
                    break;
                }
                default:
                    throw new IllegalArgumentException("invalid row");
            }
            return recycleView;
        }

    }

}
