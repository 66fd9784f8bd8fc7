/*
 * Hosts the app's main screen as a three-page vertical pager: a device-type list on page 0, a main
 * view on page 1 and an activity feed on page 2. The page views are filled from lists that this
 * fragment keeps up to date. onResume reloads the relay (hub) id, registers receivers and triggers
 * a refresh, and onPause unregisters those receivers. A refresh posts StringSet requests on
 * EventBus, and ElementCollection events rebuild the device, group and shortcut lists and push
 * them to the page views. Push-sourced ElementHolder events and a delayed check after the agent
 * connects fetch the relay hub, show the software-update button and reconcile the hub's stored
 * coordinates with the ones saved on the phone.
 */
package com.ralrevik.android.wink.projectone;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.common.collect.Sets;
import com.google.common.util.concurrent.RateLimiter;
import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Group;
import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.Scene;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.cache.ElementCollection;
import com.ralrevik.android.wink.api.cache.ElementHolder;
import com.ralrevik.android.wink.api.cache.StringSet;
import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.winkmicroapi.base.UpdateListener;
import com.ralrevik.android.wink.api.winkmicroapi.geocoder.Address;
import com.ralrevik.android.wink.api.winkmicroapi.geocoder.GeocoderClient;
import com.ralrevik.android.wink.api.winkmicroapi.geocoder.Location;
import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.onboarding.ShortcutOnboardingFragment;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.projectone.edison.api.Switch;
import com.ralrevik.android.wink.projectone.localcontrol.LocalControlService;
import com.ralrevik.android.wink.projectone.provisioning.LoginCreateAccountFragment;
import com.ralrevik.android.wink.projectone.settings.SoftwareUpdateFragment;
import com.ralrevik.android.wink.projectone.ui.VerticalViewPager;
import com.ralrevik.android.wink.projectone.view.ActivityFeedView;
import com.ralrevik.android.wink.projectone.view.DevicesView;
import com.ralrevik.android.wink.projectone.view.ProjectOneMainView;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.CrashTracker;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.P1FragmentWrapperActivity;
import com.ralrevik.android.wink.util.RelayLocationUpdater;
import com.ralrevik.android.wink.util.WifiUtil;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.norrefen.common.Analytics;
import com.norrefen.common.DeviceResources;
import com.norrefen.common.intercom.RecordingListener;

import app.logging.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Main Fragment
 */
public class ProjectOneMainFragment extends BaseFragment implements RecordingListener {
    /**
     * Tolerance below which a latitude or longitude counts as zero in checkLocationChange, so that
     * a default 0.0/0.0 location can be told apart from a real one.
     */
    private static final double ZERO_THRESHOLD = 1.0E-07d;

    // Delay before checking for a software update
    private static final long CHECK_UPDATE_DELAY = 10 * 1000l;
    /**
     * Bundle key that carries the deactivated flag from getInstance to onViewCreated.
     */
    private static final String DEACTIVATED_ARG = "deactivated";

    private ProjectOneMainView mProjectOneMainView;
    private DevicesView mDevicesView;
    private ActivityFeedView mActivityFeedView;
    /**
     * Device types shown on the devices page, in the order produced by sortNavigationTypes and
     * rebuilt by updateNavigationTypes.
     */
    private List<String> mNavigationTypes = new ArrayList<>();
    private MainPagerAdapter mAdapter;
    private VerticalViewPager mViewPager;
    private RelativeLayout mSettingsContainer;
    private LinearLayout mDeactivatedContainer;
    private LoginCreateAccountFragment.OnLoginSelection mLoginCallback;
    private FragmentCallbacks mSettingCallback;
    private Button mUpdateAvailable;

    private List<WinkDevice> mDevices = new ArrayList<>();
    private List<Scene> mShortcuts = new ArrayList<>();
    private List<Group> mGroups = new ArrayList<>();
    private List<ActivityElement> mAllActivity = new ArrayList<>();

    private boolean mDeactivatedMode = false;
    /**
     * Set from ProjectOneMainView.displayLockMode; while true, pager scrolling stays off and
     * update and location checks are skipped.
     */
    private boolean mIsLocked = false;
    /**
     * Stays false until the first agent.connected broadcast, and checkSoftwareUpdate does nothing
     * while it is false.
     */
    private boolean mAgentConnected = false;
    private String mRelayId;
    /**
     * Guava RateLimiter at one permit per second: refreshDevices uses tryAcquire, which returns
     * false instead of waiting when no permit is free.
     */
    private RateLimiter mThrottle = RateLimiter.create(1.0);
    /**
     * Becomes true once at least one local switch has received its default state, so later device
     * collections no longer call updateDefaultSwitchState.
     */
    private boolean mLocalSwitchInitialized = false;
    /**
     * Non-null only while registered, which lets onPause unregister it exactly once and onResume
     * avoid registering it twice.
     */
    private NetworkReceiver mNetRx = null;

    /**
     * Receives the local agent.connected broadcast, registered in onResume and unregistered in
     * onPause. It marks the agent as connected, starts the local control service and schedules
     * checkSoftwareUpdate on the main looper after CHECK_UPDATE_DELAY, which is ten seconds.
     */
    BroadcastReceiver mAgentRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mAgentConnected = true;
            Logger.info("Agent connected");

            // Start local control service
            LocalControlService.start(getActivity());

            // Check for software update
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Logger.info("Agent connected delayed");
                    checkSoftwareUpdate();
                }
            }, CHECK_UPDATE_DELAY);
        }
    };

    /**
     * Stores the deactivated flag in the arguments bundle rather than in a field, so onViewCreated
     * can read it back from getArguments.
     */
    public static ProjectOneMainFragment getInstance(boolean deactivatedMode) {
        Bundle args = new Bundle();
        args.putBoolean(DEACTIVATED_ARG, deactivatedMode);
        ProjectOneMainFragment fragment = new ProjectOneMainFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host activity must implement both OnLoginSelection and FragmentCallbacks. If it does
     * not, the cast failure is rethrown as a ClassCastException that names the missing interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mLoginCallback = (LoginCreateAccountFragment.OnLoginSelection) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnLoginSelection");
        }

        try {
            mSettingCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnSelectionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.projectone_viewpager, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (VerticalViewPager) view.findViewById(R.id.view_pager);
        // With three pages and a limit of two, every page stays within range of the current one,
        // so all three views remain attached.
        mViewPager.setOffscreenPageLimit(2);
        mAdapter = new MainPagerAdapter();
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        // Starts on the middle page (the main view), so the devices page is one way and the
        // activity feed the other.
        mViewPager.setCurrentItem(1);

        mSettingsContainer = (RelativeLayout) view.findViewById(R.id.settings_container);
        mDeactivatedContainer = (LinearLayout) view.findViewById(R.id.deactivated_container);

        // Logged in?
        if (ProjectOneMainActivity.isLoggedIn(getContext())) {
            Logger.info("User logged in");
            mDeactivatedContainer.setVisibility(View.GONE);
        }

        ((Button) view.findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLoginCallback != null) {
                    mLoginCallback.selectLogin();
                }
            }
        });
        ((Button) view.findViewById(R.id.signup_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mLoginCallback != null) {
                    mLoginCallback.selectCreateAccount();
                }
            }
        });

        // Must run after the view lookups above, because setDeactivatedMode touches
        // mSettingsContainer, mViewPager and mDeactivatedContainer.
        mDeactivatedMode = getArguments().getBoolean(DEACTIVATED_ARG, false);
        if (mDeactivatedMode) {
            setDeactivatedMode();
        }

        mUpdateAvailable = (Button) view.findViewById(R.id.update_available);
        mUpdateAvailable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                args.putBoolean("update_available", true);
                P1FragmentWrapperActivity.launch(getActivity(), SoftwareUpdateFragment.class, args);
            }
        });
        AppHelper.updatePreferenceUnit(getActivity());

        FontHelper.applyFonts(view, getActivity().getAssets());

        SharedPreferences prefs = getContext().getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        // Shows the shortcut onboarding dialog only while this preference flag is unset. This
        // method does not set the flag.
        boolean onboardingShown = prefs.getBoolean("onboarding_show_key_2", false);
        if (!onboardingShown) {
            ShortcutOnboardingFragment.newInstance().show(getChildFragmentManager(), "onboard");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mNetRx != null) {
            getActivity().unregisterReceiver(mNetRx);
            mNetRx = null;
        }
        if (mAgentRx != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAgentRx);
        }
    }

    /**
     * Does nothing unless the fragment is present, not deactivated, on Wi-Fi and logged in, and it
     * also returns early when CrashTracker reports a crash. The throttle limits only the activity
     * fetch and the update check. The four StringSet posts run on every call that passes the
     * checks.
     */
    private void refreshDevices() {
        if (isPresent()) {
            if (!mDeactivatedMode && WifiUtil.isConnected(getActivity()) && User.isLoggedIn()) {
                // Loop of death
                if (CrashTracker.crashed) {
                    Logger.error("Loop Of Death detected!");
                    return;
                }

                Logger.info("refreshDevices");

                // Example: if onResume and a Wi-Fi broadcast call this within one second, the
                // second call skips the activity fetch and update check but still posts the
                // refresh requests.
                if (mThrottle.tryAcquire()) {
                    // Fetch new list of activity items
                    fetchActivityList();
                    checkSoftwareUpdate();
                } else {
                    Logger.warn("Throttling: ignore refresh");
                }

                // Refresh everything
                EventBus.getDefault().post(new StringSet(WinkDevice.DEVICE_TYPES));
                // Each post asks for one group of element types: all device types, then robots,
                // scenes and groups. The results come back as ElementCollection events.
                EventBus.getDefault().post(new StringSet("robot"));
                EventBus.getDefault().post(new StringSet("scene"));
                EventBus.getDefault().post(new StringSet("group"));
            }
        }
    }

    /**
     * Uses bringToFront so the button draws above the pager's other children. A null button,
     * before the view exists, is ignored.
     */
    private void showUpdateAvailable(boolean show) {
        if (mUpdateAvailable != null) {
            if (show) {
                mUpdateAvailable.setVisibility(View.VISIBLE);
                mUpdateAvailable.bringToFront();
            } else {
                mUpdateAvailable.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs only when the fragment is present, the user is logged in, Wi-Fi is up, the screen is
     * not locked and the agent has connected. With no saved relay id, it just hides the update
     * button.
     */
    public void checkSoftwareUpdate() {
        final Activity activity = getActivity();
        if (isPresent() && ProjectOneMainActivity.isLoggedIn(activity)
                && WifiUtil.isConnected(activity) && !mIsLocked && mAgentConnected) {
            if (mRelayId != null) {
                Logger.info("checkSoftwareUpdate: " + mRelayId);
                // Fetches the relay hub, persists it, shows the update button if the hub reports
                // update_needed, runs the location check and then asks APIService to refresh local
                // hubs. All of this is skipped if the fragment has gone or the fetch returned
                // null.
                WinkDevice.fetch("hubs", mRelayId, activity, new WinkDevice.DeviceCallback() {
                    @Override
                    public void onSuccess(WinkDevice device) {
                        Logger.info("onSuccess");
                        // Check if still on this screen and data was fetched successfully
                        if (isPresent() && device != null) {
                            Hub hub = (Hub) device;
                            device.persist(activity);

                            showUpdateAvailable(hub.getDisplayBooleanValue("update_needed"));
                            checkLocationChange(hub);

                            // Refresh the local hubs
                            Logger.info("refreshLocalHubs");
                            APIService.getInstance().refreshLocalHubs();
                        }
                    }
                });
            } else {
                showUpdateAvailable(false);
            }
        }
    }

    /**
     * Reloads the relay id on each resume, before refreshDevices and the agent receiver can use
     * it.
     */
    @Override
    public void onResume() {
        super.onResume();
        mRelayId = WinkPreferences.getHubId(getActivity());

        // Listen for Agent connection status
        IntentFilter agentFilter = new IntentFilter("agent.connected");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAgentRx, agentFilter);

        // The main view exists only after the pager has created page 1. On a later resume, it
        // switches to the inactive state when logged out, and otherwise reapplies the lock mode
        // and shortcuts.
        if (mProjectOneMainView != null) {
            if (!ProjectOneMainActivity.isLoggedIn(getActivity())) {
                mActivityFeedView.setVisibility(View.GONE);
                mDevicesView.setVisibility(View.GONE);
                mProjectOneMainView.setInactive(true);
                mProjectOneMainView.displayDeactivatedMessage();
            } else {
                mIsLocked = mProjectOneMainView.displayLockMode();
                enablePagerScrolling(!mIsLocked);
                mProjectOneMainView.setInactive(false);
                mProjectOneMainView.setShortcuts(mShortcuts);
                mProjectOneMainView.findIntercomRelay();
            }
        }

        // The network receiver is added only when Wi-Fi is down at resume time, so refreshDevices
        // can run later when Wi-Fi connects.
        if (!mDeactivatedMode) {
            refreshDevices();
        }

        // Add a network receiver
        if (isPresent() && !WifiUtil.isConnected(getActivity()) && mNetRx == null) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            mNetRx = new NetworkReceiver();
            getActivity().registerReceiver(mNetRx, filter);
        }
    }

    /**
     * Hides settings, switches the main view to its inactive message, locks the pager and shows
     * the login and sign-up container. Requires onViewCreated to have run, because it dereferences
     * the views found there.
     */
    public void setDeactivatedMode() {
        mDeactivatedMode = true;
        mSettingsContainer.setVisibility(View.GONE);
        if (mProjectOneMainView != null) {
            mProjectOneMainView.hideSettingContainer();
            mProjectOneMainView.setInactive(true);
            mProjectOneMainView.displayDeactivatedMessage();
        }
        mViewPager.enableScrolling(false);
        mDeactivatedContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The settings card disables pager scrolling while shown. Hiding it restores the lock screen
     * if locked, and restores scrolling only when not locked.
     */
    public void showSettings(boolean show) {
        if (isPresent()) {
            mSettingsContainer.setBackground(ActivityCompat.getDrawable(getActivity(), R.drawable.time_card));
            if (show) {
                mViewPager.enableScrolling(false);
                mSettingsContainer.setVisibility(View.VISIBLE);
                mDeactivatedContainer.setVisibility(View.INVISIBLE);

            } else {
                mSettingsContainer.setVisibility(View.GONE);
                mProjectOneMainView.hideSettingContainer();
                if (mIsLocked && mProjectOneMainView != null) {
                    mProjectOneMainView.displayLockMode();
                }
                enablePagerScrolling(!mIsLocked);
            }
        }
    }

    /**
     * The lock state wins over the argument. Example: recordingStopped passes true, but with
     * mIsLocked set, scrolling stays off.
     */
    public void enablePagerScrolling(boolean enable) {
        if (mIsLocked) {
            mViewPager.enableScrolling(false);
        } else {
            mViewPager.enableScrolling(enable);
        }
    }

    public void fetchActivityList() {
        // The activity API takes the current time in epoch seconds, hence the division of
        // milliseconds by 1000, and a limit of 50 items.
        long now = Calendar.getInstance().getTimeInMillis() / 1000;
        ActivityElement.fetchActivities(getActivity(), now, 50, mInitialListener);
    }

    /**
     * Replaces the whole activity list and pushes it to the feed view through the adapter's
     * notifyDataSetChanged. Results that arrive after the fragment is gone are dropped.
     */
    private ActivityElement.ActivityCallback mInitialListener = new ActivityElement.ActivityCallback() {
        @Override
        public void onSuccess(List<ActivityElement> activityElements) {
            if (isPresent()) {
                mAllActivity = activityElements;
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Merges devices and groups, asks WinkDevice for their navigation types and keeps only the
     * types found in DeviceResources.deviceTypes. The result is sorted by label, sent to Analytics
     * and pushed to the devices page.
     */
    private void updateNavigationTypes() {
        if (isPresent()) {
            Set<String> typeSet = new HashSet<>();
            List<WinkDevice> elements = new ArrayList<>();
            elements.addAll(mDevices);
            elements.addAll(mGroups);
            Set<String> types = WinkDevice.getNavigationTypes(elements);

            // The shared static list is filled only the first time it is found null. Its order
            // does not matter here, because sortNavigationTypes reorders the result.
            if (DeviceResources.deviceTypes == null) {
                DeviceResources.deviceTypes = new ArrayList<>();
                DeviceResources.deviceTypes.addAll(Arrays.asList(
                        "air_conditioner",
                        "bridge",
                        "shade",
                        "eggtray",
                        "energy_monitor",
                        "camera",
                        "door_bell",
                        "garage_door",
                        "hub",
                        "wink_hub2",
                        "binary_switch",
                        "light_bulb",
                        "lock",
                        "cloud_clock",
                        "powerstrip",
                        "piggy_bank",
                        "propane_tank",
                        "refrigerator",
                        "remote",
                        "smoke_detector",
                        "sprinkler",
                        "thermostat",
                        "water_heater",
                        "Relay",
                        "pella_bridge",
                        "gang",
                        "siren",
                        "sensor_pod",
                        "quirky_ge_spotter",
                        "quirky_ge_spotter_v2",
                        "canary",
                        "sonos_household",
                        "shutoff_value"));

                DeviceResources.deviceTypes.add("fan");
            }

            for (String type : DeviceResources.deviceTypes) {
                if (types.contains(type)) {
                    typeSet.add(type);
                }
            }

            // Analytics receives the unsorted set, while the devices page gets the label-sorted
            // list.
            mNavigationTypes = sortNavigationTypes(typeSet);

            Analytics.setDeviceProperties(new ArrayList<String>(typeSet));

            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps each type's localized label to the type, sorts the labels and returns the types in
     * label order. Two types with the same label collapse to one, because the later put overwrites
     * the earlier. Example: if lock and fan had labels Locks and Fans, the result would be fan,
     * lock.
     */
    private ArrayList<String> sortNavigationTypes(Set<String> typeSet) {
        Map<String, String> typeNavigationMap = new HashMap<>();
        for (String type : typeSet) {
            typeNavigationMap.put(getString(DeviceResources.getLabelRes(type)), type);
        }

        List<String> keys = new ArrayList<>();
        keys.addAll(typeNavigationMap.keySet());
        // Collections.sort compares strings case-sensitively, so capitalised labels sort before
        // lowercase ones.
        Collections.sort(keys);

        ArrayList<String> sortedTypes = new ArrayList<>();
        for (String key : keys) {
            sortedTypes.add(typeNavigationMap.get(key));
        }

        return sortedTypes;
    }

    /**
     * For each binary switch on the current relay with local id 1 (top) or 2 (bottom), it applies
     * the switch's default state to the matching local device and then assigns its API id. Needs a
     * live activity and a known relay id.
     */
    public void updateDefaultSwitchState() {
        Activity act = getActivity();
        if (act != null && !act.isFinishing() && mRelayId != null) {

            Logger.info("updateDefaultSwitchState");

            // Set Edison switch states based on default powering mode.
            List<BinarySwitch> binarySwitches = BinarySwitch.retrieveList();
            for (BinarySwitch binarySwitch : binarySwitches) {
                if (mRelayId.equals(binarySwitch.getHubId()) &&
                        ("1".equals(binarySwitch.getLocalId()) || "2".equals(binarySwitch.getLocalId()))) {

                    Logger.info(("1".equals(binarySwitch.getLocalId()) ? "Top" : "Bottom") + " switch powering_mode=" + binarySwitch.getPoweringMode());

                    // The lookup returns null when no attached device has that local id, and such
                    // a switch is skipped without marking initialization.
                    Switch localSwitch = (Switch) LocalAttachedDevices.attachedDeviceFromEdisonDevice(getActivity(), binarySwitch.getLocalId());

                    if (localSwitch != null) {
                        localSwitch.setDefault(binarySwitch);

                        // Now that the switch is in its default state, assign its API ID
                        localSwitch.setApiId(getActivity());

                        mLocalSwitchInitialized = true;
                    }
                }
            }

            // Buttons 4 and 5 get their API ids only after at least one local switch has been set
            // up, in this call or an earlier one.
            if (mLocalSwitchInitialized) {
                // Assign API IDs to Edison buttons 4 and 5
                Logger.info("Update buttons");
                com.ralrevik.android.wink.projectone.edison.api.Button relayButton4 =
                        (com.ralrevik.android.wink.projectone.edison.api.Button) LocalAttachedDevices.attachedDeviceFromEdisonDevice(getActivity(), "4");
                if (relayButton4 != null) {
                    relayButton4.setApiId(getActivity());
                }

                com.ralrevik.android.wink.projectone.edison.api.Button relayButton5 =
                        (com.ralrevik.android.wink.projectone.edison.api.Button) LocalAttachedDevices.attachedDeviceFromEdisonDevice(getActivity(), "5");
                if (relayButton5 != null) {
                    relayButton5.setApiId(getActivity());
                }
            }
        }
    }

    /**
     * Page adapter
     */
    private class MainPagerAdapter extends PagerAdapter {

        MainPagerAdapter() {
        }

        /**
         * The three fixed pages are: 0 for the devices list, 1 for the main view and 2 for the
         * activity feed.
         */
        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matching is by tag, which instantiateItem sets to the page position.
            return view.getTag() == ((View) object).getTag();
        }

        @Override
        public void notifyDataSetChanged() {
            // Besides the standard pager refresh, pushes the current navigation types, shortcuts
            // and activity to each page view that has already been created. Views created later
            // pick up the same lists in instantiateItem.
            super.notifyDataSetChanged();
            if (mDevicesView != null) {
                mDevicesView.setNavigationTypes(mNavigationTypes);
            }
            if (mProjectOneMainView != null) {
                mProjectOneMainView.setShortcuts(mShortcuts);
            }
            if (mActivityFeedView != null) {
                mActivityFeedView.setActivityElements(mAllActivity, false);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            // Each page view is built once and reused when the pager recreates the page. Only the
            // first creation wires listeners and loads the initial data.
            if (position == 0) {
                if (mDevicesView == null) {
                    mDevicesView = new DevicesView(getActivity());
                    mDevicesView.setNavigationTypes(mNavigationTypes);
                    mDevicesView.setDeviceViewClickListener(new DevicesView.DeviceViewClickListener() {
                        @Override
                        public void onTimeCardClicked() {
                            mViewPager.setCurrentItem(1, 1);
                        }
                    });
                }
                view = mDevicesView;
            } else if (position == 1) {
                if (mProjectOneMainView == null) {
                    mProjectOneMainView = new ProjectOneMainView(getActivity());
                    mProjectOneMainView.setOnSettingSelection(mSettingCallback);
                    mProjectOneMainView.setAudioListener(ProjectOneMainFragment.this);
                    mProjectOneMainView.setShortcuts(mShortcuts);
                    // Lock mode is read when the main view first exists, which can be before
                    // onResume sees a non-null view.
                    mIsLocked = mProjectOneMainView.displayLockMode();
                    enablePagerScrolling(!mIsLocked);
                }
                view = mProjectOneMainView;
            } else if (position == 2) {
                if (mActivityFeedView == null) {
                    mActivityFeedView = new ActivityFeedView(getActivity());
                    mActivityFeedView.setActivityElements(mAllActivity, false);
                    mActivityFeedView.setActivityClickListener(new ActivityFeedView.ActivityFeedViewClickListener() {
                        @Override
                        public void onTimeCardClicked() {
                            mViewPager.setCurrentItem(1, 200);
                        }
                    });

                }
                view = mActivityFeedView;
            }

            if (view != null) {
                // The tag is what isViewFromObject compares, so it must be set before the view is
                // returned.
                view.setTag(position);
                container.addView(view);
            }

            return view;
        }
    }

    /**
     * EventBus calls onEventMainThread methods on the main thread. A single collection can update
     * shortcuts, groups and devices, because each block checks its own types.
     */
    public void onEventMainThread(ElementCollection collection) {
        if (collection.containsType("scene")) {
            mShortcuts = collection.getElementsOfClass(Scene.class);
            Logger.info("shortcuts update # " + mShortcuts.size());
            mAdapter.notifyDataSetChanged();
            // The adapter update runs first, so an empty list reaches the main view before the
            // no-shortcut message is shown.
            if (mShortcuts.size() == 0 && mProjectOneMainView != null) {
                mProjectOneMainView.displayNoShortcutMessage();
            }
        }

        if (collection.containsType("group")) {
            mGroups = collection.getElementsOfClass(Group.class);
            Logger.info("groups update # " + mGroups.size());

            updateNavigationTypes();
        }

        // Devices are rebuilt only when the collection covers every type in DEVICE_TYPES, that is,
        // when nothing remains after removing the collection's types from the device types.
        if (Sets.difference(WinkDevice.DEVICE_TYPES, collection.types).size() == 0) {
            mDevices = CacheableApiElement.getFilteredElements(collection.elements, WinkDevice.DEVICE_TYPES, WinkDevice.class);
            Logger.info("devices update # " + mDevices.size());

            updateNavigationTypes();

            // Initialize local switches once the devices are known
            if (!mLocalSwitchInitialized) {
                // Local switch defaults are tried on each full device update until one succeeds.
                updateDefaultSwitchState();
            }
        }
    }

    /**
     * Only push-sourced updates are handled. Each element type takes a single branch.
     */
    public void onEventMainThread(ElementHolder holder) {
        /*
         * Handles Pubnub updates: checks for new firmware availability
         * and for relay location updates.
         */
        if (holder != null && holder.source == APIService.Source.REMOTE_PUBNUB) {

            // An update for this phone's relay refreshes the update button and location unless
            // locked. Any other relay hub prompts the main view to search for an intercom relay
            // again.
            if ("hub".equals(holder.element.getType())) {
                final Hub hub = (Hub) holder.element;
                if (holder.element != null && holder.element.getId().equals(mRelayId)) {
                    if (!mIsLocked) {
                        showUpdateAvailable(hub.getDisplayBooleanValue("update_needed"));
                        checkLocationChange(hub);
                    }
                } else if (hub.isRelay() && mProjectOneMainView != null) {
                    // Another relay was detected
                    Logger.info("Relay " + hub.getId() + " detected");
                    mProjectOneMainView.findIntercomRelay();
                }
            } else if ("binary_switch".equals(holder.element.getType())) {
                // Binary switch updates for local switches 1 and 2 on this relay are only logged
                // here.
                Logger.info("BinarySwitch update " + holder.element.getId());
                BinarySwitch binarySwitch = (BinarySwitch) holder.element;

                if (mRelayId != null && mRelayId.equals(binarySwitch.getHubId()) &&
                        ("1".equals(binarySwitch.getLocalId()) || "2".equals(binarySwitch.getLocalId()))) {

                    Switch localSwitch = (Switch) LocalAttachedDevices.attachedDeviceFromEdisonDevice(getActivity(), binarySwitch.getLocalId());

                    if (localSwitch != null) {
                        Logger.info("Local switch " + localSwitch.getId() + " powering_mode=" + binarySwitch.getPoweringMode()
                                + " powered=" + binarySwitch.getPowered());
                    }
                }
            } else if ("scene".equals(holder.element.getType())) {
                Logger.info("Scene update " + holder.element.getId());
                Scene updatedScene = (Scene) holder.element;
                // Replaces the cached shortcut that has the same id and stops at the first match.
                // A scene that is not already in mShortcuts is ignored.
                int index = 0;
                for (Scene scene : mShortcuts) {
                    if (scene.getId().equals(updatedScene.getId())) {
                        mShortcuts.set(index, updatedScene);
                        return;
                    }
                    index++;
                }
            } else if ("user".equals(holder.element.getType())) {
                // A user update refreshes the unit preference and the location shown on the main
                // view.
                Logger.info("User update");
                AppHelper.updatePreferenceUnit(getActivity());

                if (mProjectOneMainView != null) {
                    mProjectOneMainView.getLocation();
                }
            }
        }
    }

    /**
     * Does nothing while RelayLocationUpdater is locked. Otherwise it compares the hub's
     * coordinates with those saved on the phone. If the hub has both and the phone has none, or
     * they differ, the hub's values are saved and geocoded. If the hub has none, the phone's
     * values are pushed to the API. An array with exactly one null coordinate matches no branch
     * and is ignored.
     */
    private void checkLocationChange(Hub hub) {
        Logger.info("checkLocationChange");
        if (hub != null) {

            // Logs only. The checks below repeat the length test before indexing.
            if (hub.lat_lng != null && hub.lat_lng.length >= 2) {
                Logger.info("Relay pubnub [" + hub.lat_lng[0] + ", " + hub.lat_lng[1] + "]");
            }

            if (RelayLocationUpdater.isLocked()) {
                // Location updates are locked. Do nothing.
                Logger.info("Location locked");
            } else if (hub.lat_lng != null && hub.lat_lng.length >= 2 &&
                    hub.lat_lng[0] != null && hub.lat_lng[1] != null) {

                // We DO have lat/lng info in API
                Double[] locallatLng = WinkPreferences.getSavedCoordinates(getContext());
                // A phone with no saved coordinates adopts the hub's coordinates.
                if (locallatLng[0] == null || locallatLng[1] == null) {
                    Logger.info("local lat lon is null, use pub nub info " + hub.location);

                    WinkPreferences.saveCoordinates(getContext(), hub.lat_lng[0], hub.lat_lng[1]);

                    // Update display location
                    reverseGeocodeLocation(hub.lat_lng);
                } else {
                    Logger.info("Relay local  [" + locallatLng[0] + ", " + locallatLng[1] + "]");

                    // Example: hub [0.0, 0.0] and phone [40.7, -74.0]. Both hub values are under
                    // the threshold and both phone values are over it, so the phone's coordinates
                    // and saved location key are sent to the API instead of being overwritten.
                    if (Math.abs(hub.lat_lng[0]) < ZERO_THRESHOLD && Math.abs(hub.lat_lng[1]) < ZERO_THRESHOLD
                            && Math.abs(locallatLng[0]) > ZERO_THRESHOLD && Math.abs(locallatLng[1]) > ZERO_THRESHOLD) {
                        // API has a default 0.0 Lat/Lng
                        Logger.info("Fix Greenwich issue");

                        String locationKey = WinkPreferences.getLocationKey(getContext());

                        RelayLocationUpdater.updateRelayLocation(getContext(),
                                locallatLng[0], locallatLng[1], locationKey);
                    } else if (!hub.lat_lng[0].equals(locallatLng[0]) || !hub.lat_lng[1].equals(locallatLng[1])) {
                        // Reached when the coordinates differ by Double.equals, which is an exact
                        // comparison, so any tiny change re-saves and geocodes again.
                        Logger.info("Relay location=" + hub.location);

                        WinkPreferences.saveCoordinates(getContext(), hub.lat_lng[0], hub.lat_lng[1]);

                        // Update display location
                        reverseGeocodeLocation(hub.lat_lng);
                    }
                }
            } else if (hub.lat_lng != null && hub.lat_lng.length >= 2 && hub.lat_lng[0] == null && hub.lat_lng[1] == null) {
                // We do NOT have lat/lng info in API
                Double[] locallatLng = WinkPreferences.getSavedCoordinates(getContext());
                // The phone's coordinates are pushed only when both are known, with a null
                // location key.
                if (locallatLng[0] != null && locallatLng[1] != null) {
                    Logger.info("Update API with local  [" + locallatLng[0] + ", " + locallatLng[1] + "]");

                    RelayLocationUpdater.updateRelayLocation(getContext(),
                            locallatLng[0], locallatLng[1], null);
                }
            }
        }
    }

    /**
     * Voice recording callback
     */
    @Override
    public void recordingStarted() {
        // Blocks page swipes while audio is recording. recordingStopped re-enables them, still
        // subject to the lock state.
        enablePagerScrolling(false);
    }

    @Override
    public void recordingStopped() {
        enablePagerScrolling(true);
    }

    /**
     * Turns the coordinates into a locality key, with ", state" appended when a state is present.
     * The key is saved to preferences, and the main view then reloads its location. A result
     * without an address changes nothing.
     */
    private void reverseGeocodeLocation(Double[] lat_lng) {
        GeocoderClient wgc = GeocoderClient.getInstance();
        wgc.reverseGeocode(lat_lng[0], lat_lng[1], new UpdateListener<Location>() {
            @Override
            public void update(Location locationObject) {
                Address address = locationObject.address;

                if (address != null) {
                    String locationKey = locationObject.address.getLocality();

                    String state = address.getState();
                    if (state != null) {
                        locationKey += ", " + state;
                    }

                    if (locationKey != null) {
                        WinkPreferences.saveLocationKey(getContext(), locationKey);
                    }
                    if (mProjectOneMainView != null) {
                        mProjectOneMainView.getLocation();
                    }
                }
            }
        });
    }

    /**
     * Registered in onResume only while Wi-Fi is down, and stays registered until onPause. Each
     * connectivity broadcast that finds Wi-Fi up refreshes devices, checks for updates and reloads
     * location and intercom relay on the main view.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) && WifiUtil.isConnected(context)) {
                Logger.info("Wifi connected");
                // Refresh on wifi connection
                refreshDevices();
                // Called separately because refreshDevices may have skipped the update check due
                // to throttling or its own preconditions.
                checkSoftwareUpdate();

                if (mProjectOneMainView != null) {
                    mProjectOneMainView.getLocation();
                    mProjectOneMainView.findIntercomRelay();
                }
            }
        }
    }
}
