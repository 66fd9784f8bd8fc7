/*
 * Runs first-run setup as a sequence of ViewPager slides. On resume it registers for a data-change
 * broadcast and fetches all devices. A successful fetch then asks for light bulbs and binary
 * switches, and both answers go through mListResponse; only after the second answer is the
 * OnboardingAdapter built, with or without smart-light slides. A physical button press advances
 * the pager from that button's press slide. The load-type slide then sets powering_mode on the
 * matching switch and, for smart loads, turns the chosen lights into toggle robots. Next on the
 * last page creates the queued robots on the server and finishes onboarding once every callback is
 * counted.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Member;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.Subscription;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.lightbulb.LightBulb;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Effect;
import com.ralrevik.android.wink.api.robot.Robot;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.Button;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.projectone.edison.api.Switch;

import app.logging.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OnboardingActivity extends Activity {

    private OnboardingAdapter mAdapter;
    private String mHubId;
    /**
     * The button whose press moved the pager forward. The load and robot listeners read it, so
     * they depend on handleButtonPress having set it first.
     */
    private Button mCurrentButton = null;
    /**
     * Lights a robot can toggle: binary switches whose radio_type is not project_one, and bulbs
     * with remote control. Filling and clearing are done under this list's own lock.
     */
    final List<CacheableApiElement> mSmartLights = new ArrayList<>();
    /**
     * Binary switches on the hub saved as myHub; the load choice writes their powering_mode.
     */
    final List<BinarySwitch> mSwitch = new ArrayList<>();
    /**
     * Robots built on the smart-light slides; they are only sent to the server from the last
     * page's next button.
     */
    private List<Robot> mRobots = new ArrayList<>();
    /**
     * Set when the robot for button "4" is queued, so the bottom select slide can tell whether a
     * single queued robot belongs to the top button.
     */
    private boolean mTopRobot = false;
    /**
     * Remaining device-fetch retries; once it reaches zero, the next failure finishes onboarding.
     */
    private int mRetryCount = 3;
    /**
     * Counts the light-bulb and binary-switch list answers; the adapter is built when it reaches
     * 2, and it is reset to 0 before each new pair of fetches.
     */
    int mResponses = 0;
    ViewPager mViewPager;
    /**
     * 1-based number of the robot callback being handled; when it equals the robot total, that
     * callback finishes onboarding.
     */
    int mRobotCount;

    /**
     * Moves forward one page, or on the last page creates every queued robot. With no robots
     * onboarding finishes at once; otherwise success and failure both count, and the callback
     * counted last finishes. For example, with 2 robots the first callback sees 1 and the second
     * sees 2 == size.
     */
    private View.OnClickListener mNextListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mViewPager.getCurrentItem() < (mAdapter.getCount() -1)) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() +1, true);
            } else {
                final int size = mRobots.size();
                mRobotCount = 1;
                if(mRobots.size() == 0){
                    finishOnboarding();
                } else {
                    for (Robot robot : mRobots) {
                        Logger.info("creating robot");
                        robot.create(OnboardingActivity.this, new Robot.RobotCallback() {
                            @Override
                            public void onSuccess(Robot instance) {
                                // Stores the robot returned by the server locally before counting
                                // it.
                                instance.persist(OnboardingActivity.this);
                                Logger.info(mRobotCount + " - onSuccess " + instance.getId());
                                if (mRobotCount == size) {
                                    finishOnboarding();
                                }
                                mRobotCount++;
                            }

                            @Override
                            public void onFailure(Throwable error, String error_message) {
                                Logger.info(mRobotCount + " - failure creating robot " + error_message);
                                if (mRobotCount == size) {
                                    finishOnboarding();
                                }
                                mRobotCount++;
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Builds one robot for mCurrentButton from the chosen lights. Each light becomes an effect
     * member setting powered to "!", and the single cause is that button's pressed field == true.
     */
    private OnboardingSelectBulbView.RobotListener mRobotListerner = new OnboardingSelectBulbView.RobotListener() {
        @Override
        public void createRobot(List<CacheableApiElement> lights) {
            Logger.info("Make robot for " + lights.size() + " lights, with trigger button + " + mCurrentButton.getId());
            Robot robot = new Robot();
            robot.setState("enabled", true);
            robot.automation_mode = "tapt";

            Effect effect = new Effect();
            for (CacheableApiElement light : lights) {
                ObjectState state = new ObjectState();
                state.setValue("powered", "!");
                effect.updateMember(new Member((WinkDevice) light, state));
            }
            // Copies effects into a list so the new effect is added after any existing ones.
            List<Effect> effectList = new ArrayList<>(Arrays.asList(robot.effects));
            effectList.add(effect);
            robot.effects = effectList.toArray(new Effect[effectList.size()]);
            // toArray(robot.causes) reuses the existing array if it is large enough, and otherwise
            // allocates one of the list's size.
            robot.causes = OnboardingActivity.causesForButtonType(mCurrentButton.getApiId(), "pressed", true).toArray(robot.causes);

            mRobots.add(robot);
            if("4".equals(mCurrentButton.getId())) {
                Logger.info("Top robot added");
                mTopRobot = true;
            }

            // Tells the adapter a smart selection was made, then advances one page.
            mAdapter.smartSelected();
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
        }
    };

    private BroadcastReceiver mEdisonRx = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only reason 103 is acted on. It reads attached buttons "5" and "4" and passes each
            // to handleButtonPress, which ignores a button that is not pressed or not on its
            // slide.
            if ("com.cyteria.edisonservice.DATA_CHANGE_NOTIFY".equals(intent.getAction())) {
                int reason = intent.getIntExtra("Reason", 0);
                switch (reason) {
                    case 103:

                        AttachedDevice detectSwitch = LocalAttachedDevices.attachedDeviceFromEdisonDevice(OnboardingActivity.this, "5");
                        if(detectSwitch != null) {
                            handleButtonPress((Button) detectSwitch);
                        }

                        AttachedDevice returnSwitch = LocalAttachedDevices.attachedDeviceFromEdisonDevice(OnboardingActivity.this, "4");
                        if(returnSwitch != null) {
                            handleButtonPress((Button) returnSwitch);
                        }
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Advances only when the button is pressed and the pager is on that button's press slide: "4"
     * on the top slide, "5" on the bottom one. It records the button and adds the load-type slide
     * before moving on, so a press on any other page does nothing.
     */
    public void handleButtonPress(Button button) {
        if (button != null && button.getPressed()) {
            int currentItem = mViewPager.getCurrentItem();
            if (mAdapter != null && (("4".equals(button.getId()) && ((currentItem == mAdapter.getPressTopSlideIndex())))
                    || ("5".equals(button.getId()) && (currentItem == mAdapter.getPressBottomSlideIndex())))) {
                mCurrentButton = button;
                mAdapter.addWhatTurnedOnSlide(mLoadListerner);
                mViewPager.setCurrentItem(currentItem + 1, true);
            }
        }
    }

    private CacheableApiElement.ElementArrayCallback mListResponse = new CacheableApiElement.ElementArrayCallback() {
        @Override
        public void onSuccess(CacheableApiElement[] elements) {
            for (CacheableApiElement element : elements) {
                if (element instanceof BinarySwitch) {
                    BinarySwitch binarySwitch = (BinarySwitch) element;
                    // A switch is kept for powering_mode updates only if it is on the saved hub.
                    // Separately, any switch whose radio_type is not project_one counts as a smart
                    // light, whatever its hub.
                    if (binarySwitch.hub_id != null && binarySwitch.hub_id.equals(mHubId)) {
                        mSwitch.add(binarySwitch);
                    }
                    if (!"project_one".equals(binarySwitch.radio_type)) {
                        synchronized (mSmartLights) {
                            mSmartLights.add(element);
                        }
                    }
                } else if (element instanceof LightBulb) {
                    LightBulb lightBulb = (LightBulb) element;
                    if (lightBulb.hasRemoteControl(OnboardingActivity.this)) {
                        synchronized (mSmartLights) {
                            mSmartLights.add(element);
                        }
                    }
                }
            }

            // Both fetches share this callback, so whichever answer arrives second builds the
            // adapter. With no lights the adapter has no smart slides.
            mResponses++;
            if (mResponses == 2) {
                boolean hasLights = (mSmartLights.size() != 0);
                mAdapter = new OnboardingAdapter(hasLights, OnboardingActivity.this, mNextListener);
                mViewPager.setAdapter(mAdapter);
                // Keeps up to 10 pages on each side created, so the page listener can find
                // neighbouring views by tag.
                mViewPager.setOffscreenPageLimit(10);
                mViewPager.setOnPageChangeListener(mPagerListener);
                // Runs the selection logic for page 0 after layout, because setting an adapter
                // sends no page-selected event for the first page.
                mViewPager.post(new Runnable() {
                    @Override
                    public void run() {
                        mPagerListener.onPageSelected(0);
                    }
                });

                // With no smart lights, every hub switch is set to dumb mode right away, and the
                // stored copy is saved on success.
                if (!hasLights) {
                    for (BinarySwitch binarySwitch : mSwitch) {
                        binarySwitch.setState("powering_mode", "dumb");
                        binarySwitch.update(OnboardingActivity.this, new WinkDevice.DeviceCallback() {
                            @Override
                            public void onSuccess(WinkDevice instance) {
                                super.onSuccess(instance);
                                instance.persist(OnboardingActivity.this);
                            }
                        });
                    }
                }
            }
        }
    };

    protected WinkDevice.DevicesCallback mDeviceListResponseHandler = new WinkDevice.DevicesCallback() {

        @Override
        public void onSuccess(WinkDevice[] devices, Subscription subscription) {
            // Resets the counter and both lists before the two element fetches, so a repeated
            // resume does not add duplicate entries.
            mResponses = 0;
            mSwitch.clear();
            synchronized (mSmartLights) {
                mSmartLights.clear();
            }

            LightBulb.fetchElements("light_bulbs", OnboardingActivity.this, mListResponse);
            BinarySwitch.fetchElements("binary_switches", OnboardingActivity.this, mListResponse);

        }

        @Override
        public void onFailure(Throwable error, String message) {
            Logger.error("ResponseHandler onFailure: " + message);
            // Waits one second and fetches again while retries remain; after that, onboarding
            // finishes anyway.
            if(mRetryCount > 0) {
                try { Thread.sleep(1000); } catch (InterruptedException ignored) { }
                mRetryCount--;
                WinkDevice.fetchAndPersistAll(OnboardingActivity.this, mDeviceListResponseHandler);
            } else {
                finishOnboarding();
            }
        }
    };

    OnboardingSelectSwitchView.LoadSelectListener mLoadListerner = new OnboardingSelectSwitchView.LoadSelectListener() {
        @Override
        public void onLoadSelect(OnboardingSelectSwitchView.LoadType loadType) {
            // The target page is computed before the adapter changes slides for the chosen load.
            int currentItem = mViewPager.getCurrentItem() + 1;
            Logger.info("onLoadSelect currentItem=" + mViewPager.getCurrentItem());
            String dumbSmart = "dumb";
            Switch edisonSwitch = (Switch) LocalAttachedDevices.attachedDeviceFromEdisonDevice(OnboardingActivity.this, mCurrentButton.getRelayId());
            // NONE maps to mode "none" with the relay off. REGULAR keeps "dumb" and leaves the
            // relay as it is. SMART maps to "smart", turns the relay on and adds the
            // light-selection slides.
            switch (loadType) {
                case NONE:
                    dumbSmart = "none";
                    mAdapter.selectNone();
                    edisonSwitch.setPowered(false);
                    break;
                case REGULAR:
                    mAdapter.selectRegular();
                    break;
                case SMART:
                    dumbSmart = "smart";
                    mAdapter.selectSmart(mSmartLights, mRobotListerner);
                    edisonSwitch.setPowered(true);
                    break;
            }

            // Only the switch whose local id matches the button's relay id gets the new
            // powering_mode; a button with no relay id updates none.
            for (BinarySwitch binarySwitch : mSwitch) {
                if(mCurrentButton.getRelayId() != null && mCurrentButton.getRelayId().equals(binarySwitch.getLocalId())) {
                    binarySwitch.setState("powering_mode", dumbSmart);
                    binarySwitch.update(OnboardingActivity.this, new WinkDevice.DeviceCallback() {
                        @Override
                        public void onSuccess(WinkDevice instance) {
                            super.onSuccess(instance);
                            instance.persist(OnboardingActivity.this);
                        }
                    });
                }
            }
            mViewPager.setCurrentItem(currentItem, true);
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Hub id used to filter switches; if no hub was saved it is null, and no switch passes the
        // filter.
        mHubId = prefs.getString("myHub", null);

        setContentView(R.layout.onboard_card);
        mViewPager = (ViewPager) findViewById(R.id.view_pager);


        // Give the view pager a scroller with a fixed scroll duration
        ViewPager pager = mViewPager;
        try {
            Field mScroller;
            // Replaces the pager's private scroller through reflection; if the field is missing or
            // not accessible, the default scroller stays.
            mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), new DecelerateInterpolator());
            mScroller.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException ignored) { }
    }

    ViewPager.OnPageChangeListener mPagerListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Returning to the top select slide drops all queued robots and resets the choices.
            // The bottom select slide drops only the bottom button's robot: the second of two, or
            // a single one not made for the top button. Neither case applies on the last page.
            if (position == mAdapter.getSelectTopSlideIndex() && (position < (mAdapter.getCount() - 1))) {
                Logger.info("clear robots");
                mRobots.clear();
                mAdapter.resetSelection(mViewPager, position);
                mTopRobot = false;
            } else if (position == mAdapter.getSelectBottomSlideIndex() && (position < (mAdapter.getCount() - 1))) {
                if(mRobots.size() == 2) {
                    Logger.info("remove last index");
                    mRobots.remove(mRobots.size() - 1);
                } else if(mRobots.size() == 1 && !mTopRobot){
                    Logger.info("remove first index");
                    mRobots.clear();
                }
                mAdapter.resetSelection(mViewPager, position);
            }

            // Pages are tagged with their position, so the next page's video starts as soon as
            // this page is selected.
            View nextView = mViewPager.findViewWithTag(position + 1);
            if(nextView instanceof OnboardingVideoView) {
                ((OnboardingVideoView) nextView).playVideo();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so the receiver is only active while the
        // activity is resumed.
        IntentFilter intentFilter = new IntentFilter("com.cyteria.edisonservice.DATA_CHANGE_NOTIFY");
        registerReceiver(mEdisonRx, intentFilter);
        APIService s = APIService.getInstance();
        s.resume();

        // Each resume starts a new device fetch, which rebuilds the lists and the adapter.
        WinkDevice.fetchAndPersistAll(this, mDeviceListResponseHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        APIService.getInstance().pause();
        if (mEdisonRx != null) {
            unregisterReceiver(mEdisonRx);
        }
    }

    /**
     * Marks onboarding as configured and first run as over, then opens the main screen and closes
     * this activity.
     */
    final void finishOnboarding() {
        ProjectOneApplication.setOnboardingConfigured(this, true);
        ProjectOneApplication.setFirstRun(this, false);
        startActivity(new Intent(this, ProjectOneMainActivity.class));
        finish();
    }

    /**
     * Builds a one-element condition list: object type button, the given field, the == operator,
     * and the value as "true" or "false". For example, ("12", "pressed", true) gives
     * observed_object_id 12 with pressed == true.
     */
    public static List<Condition> causesForButtonType(String object_id, String observedField, boolean value) {
        List<Condition> retList = new ArrayList<>();
        Condition condition = new Condition();
        condition.observed_object_id = object_id;
        condition.observed_object_type = "button";
        condition.observed_field = observedField;
        condition.operator = "==";
        condition.value = Boolean.toString(value);
        retList.add(condition);
        return retList;
    }

    /**
     * Scroller that runs every programmatic scroll over 750 ms, whatever duration is requested;
     * mDuration holds the same value.
     */
    public class FixedSpeedScroller extends Scroller {

        private final int mDuration;

        public FixedSpeedScroller(Context context) {
            super(context);
            mDuration = 750;
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
            mDuration = 750;
        }

        public FixedSpeedScroller(Context context, Interpolator interpolator, boolean flywheel) {
            super(context, interpolator, flywheel);
            mDuration = 750;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 750);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, 750);
        }
    }
}
