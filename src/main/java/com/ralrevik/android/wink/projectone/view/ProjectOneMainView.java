/*
 * Builds a home screen view with a clock, a weather summary that opens into an hourly forecast
 * list, a paged drag-and-drop grid of scene shortcuts (two per page), a push-to-talk intercom
 * button and a settings entry. Construction inflates the layout and wires the listeners. It then
 * starts the background work: a location lookup, a weather refresh every three hours, an SSDP scan
 * for intercom relays, and an app-widget shortcut host. Callers pass scenes to setShortcuts, which
 * runs sortShortcuts to merge them with the saved order and the hidden list into mShortcuts, then
 * builds a new ShortcutAdapter that pages that list. The mIsLocked and mIsDeactivated flags, set
 * by displayLockMode and displayDeactivatedMessage, decide whether the grid, the info text or the
 * unlock button is shown. Timers run on Handlers, and onDetachedFromWindow cancels the weather,
 * location-retry and intercom ones.
 */
package com.ralrevik.android.wink.projectone.view;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.logging.Logger;
import ca.lanteria.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.google.common.util.concurrent.RateLimiter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Scene;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.icon.Icon;
import com.ralrevik.android.wink.api.local.SsdpDiscovery;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionAdapter;
import com.ralrevik.android.wink.core.ui.SectionedListView;
import com.ralrevik.android.wink.core.ui.ThemedDialog;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.LockScreenActivity;
import com.ralrevik.android.wink.projectone.ProjectOneMainActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.SleepActivity;
import com.ralrevik.android.wink.projectone.settings.MainSettingsFragment;
import com.ralrevik.android.wink.projectone.ui.WinkTimeClock;
import com.ralrevik.android.wink.projectone.ui.WinkViewPagerIndicator;
import com.ralrevik.android.wink.projectone.ui.listviewitem.WeatherListViewItem;
import com.ralrevik.android.wink.projectone.ui.shortcuts.ShortcutGridIconView;
import com.ralrevik.android.wink.projectone.ui.shortcuts.ShortcutPage;
import com.ralrevik.android.wink.projectone.ui.shortcuts.ShortcutPagedDragDropGrid;
import com.ralrevik.android.wink.projectone.widget.LauncherAppWidgetHost;
import com.ralrevik.android.wink.projectone.widget.WidgetShortcutScene;
import com.ralrevik.android.wink.projectone.widget.WidgetUtil;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.AttemptCounter;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.RelayLocationUpdater;
import com.ralrevik.android.wink.util.WifiUtil;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.ralrevik.android.wink.util.weather.WeatherHelper;
import com.ralrevik.android.wink.util.weather.WeatherInfo;
import com.norrefen.common.Analytics;
import com.norrefen.common.intercom.IntercomService;
import com.norrefen.common.intercom.RecordingListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class ProjectOneMainView extends RelativeLayout {

    /**
     * When true, construction shows the deactivated message if ProjectOneMainActivity.isLoggedIn
     * reports false.
     */
    private static final boolean DEBUG = true;

    /**
     * Queried by getLocationFromIP. The JSON reply must carry status, lat, lon, city and timezone
     * members; a missing member throws inside the parse block and leads to a retry.
     */
    private static final String GET_LOCATION_URL = "http://ip-api.com/json";

    //  weather and location
    private TextView mInfoTitle;
    /**
     * mInfoTitle and mInfoMessage hold either the welcome/no-shortcut text or the deactivated
     * text. mInfoMessage gets LinkMovementMethod so its clickable info icon responds to taps.
     */
    private TextView mInfoMessage;

    private TextView mWeatherLocation;
    private TextView mWeatherTemperature;
    private ColorableImageView mWeatherIcon;
    private TextView mWeatherDescription;
    /**
     * Holds the clock and weather summary; it is made invisible while the forecast list is open.
     */
    private RelativeLayout mMainView;
    private WinkTimeClock mClock;

    //  intercom
    private ColorableImageView mPushToTalkIcon;
    private IntercomView mIntercomOverlay;

    //  on screen shortcuts
    private RelativeLayout mWeatherContainer;
    private RelativeLayout mShortcutContainer;
    /**
     * Scene keys in display order, persisted under the "scene" key by sortShortcuts and
     * swapItemsCompleted. After sortShortcuts, hidden keys stay in this list, so they keep their
     * place if later unhidden.
     */
    private List<String> mOrderedShortcuts;
    private ShortcutPagedDragDropGrid mShortcutGrid;
    /**
     * setShortcuts replaces this adapter. It copies mShortcuts into pages when created, so a
     * change to mShortcuts only shows once a new adapter is built.
     */
    private ShortcutAdapter mShortcutAdapter;

    //  on screen settings
    private RelativeLayout mSettingsContainer;
    private ColorableImageView mSettingsIcon;

    private Context mContext;

    private WinkViewPagerIndicator mViewPagerIndicator;

    private RecordingListener mAudioListener;
    /**
     * Intercom scans run since the last findIntercomRelay; another scan is posted only while this
     * is below INTERCOM_MAX_RETRY.
     */
    private int mIntercomScanRetry;
    /**
     * Detections counted within the current scan; each run of mIntercomScan resets it to zero.
     */
    private int mIntercomRelayCount;

    /**
     * The only SSDP device type the intercom scan searches for.
     */
    private static final List<String> RELAY_INTERCOM_TYPES = Collections.singletonList("urn:wink-com:device:relay:2");

    private FragmentCallbacks mSettingCallback;//Callback to move the setting view to the relay container

    private Handler mhandlerWeather;
    private Button mUnlockButton;
    /**
     * Failed location lookups so far. It starts at zero and is only ever incremented here, so at
     * most MAX_RETRY lookups are rescheduled over the view's lifetime.
     */
    private int mRetryCount = 0;

    private static final int MAX_RETRY = 3;
    /**
     * Milliseconds between location retries. At 5 s this is well above the one-per-second
     * mLocationRateLimit, so a retry is not refused by the limiter.
     */
    private static final int RETRY_INTERVAL = 5000;
    /**
     * 3,600,000 ms is one hour, so 3 × 3,600,000 = 10,800,000 ms, three hours between weather
     * refreshes.
     */
    private static final int WEATHER_UPDATE_INTERVAL = 3600000 * 3; // every 3 hours
    private static final int HOUR_INCREMENT = 3;
    private static final String ORDERED_SHORTCUT = "ordered_shortcuts";// save the order of shortcuts

    /**
     * Host id given to the LauncherAppWidgetHost that owns the shortcut widget; every
     * setupUberShortcut call uses the same id.
     */
    private static final int SHORTCUT_APPWIDGET_HOST_ID = 200;
    /**
     * 2 × 3,600,000 = 7,200,000 ms, the delay before the no-shortcut message switches to its
     * second wording.
     */
    private static final int NO_SHORTCUT_INTERVAL = 3600000 * 2; // every 2 hours

    //  weather listview
    private SectionedListView mWeatherListView;
    private SectionAdapter mWeatherListAdapter;
    private ColorableImageView mUpChevron;

    /**
     * Forecast rows for ForecastSection, with current conditions first; null until the first
     * weather response arrives.
     */
    private ArrayList<WeatherInfo> mForeCast = null;

    /**
     * Guava rate limiters granting one permit per second. tryAcquire returns false at once instead
     * of waiting, so a call that comes too soon is dropped and only logged.
     */
    private RateLimiter mLocationRateLimit = RateLimiter.create(1.0);
    private RateLimiter mWeatherRateLimit = RateLimiter.create(1.0);
    /**
     * Gates taps on shortcut icons in the grid click listener; a refused tap activates nothing.
     */
    private AttemptCounter mActivationRateLimit = new AttemptCounter();

    /**
     * 10,000 ms between intercom scans. With INTERCOM_MAX_RETRY at 12, one scan chain runs 13
     * times over about two minutes.
     */
    private static final int INTERCOM_SCAN_INTERVAL = 10000;// 10s
    private static final int INTERCOM_MAX_RETRY = 12;

    /**
     * The single host view for the widget shortcut. setupUberShortcut creates it and every
     * ShortcutAdapter reuses it.
     */
    private AppWidgetHostView mUberHostView;
    private WidgetShortcutScene mUberShortcut;

    /**
     * Either flag stops setShortcuts from rebuilding the grid; mIsDeactivated also stops
     * mShortcutRunnable from changing the message.
     */
    private boolean mIsDeactivated = false;
    private boolean mIsLocked = false;

    public ProjectOneMainView(Context context) {
        super(context);
        // All three constructors share initViews, so the view is set up the same way whether built
        // in code or inflated from XML.
        initViews(context);
    }

    public ProjectOneMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ProjectOneMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Field initialisers run before the constructor body, so this handler, the other
     * field-initialised handlers and the runnables all exist by the time initViews uses them. A
     * no-argument Handler binds to the looper of the constructing thread.
     */
    private Handler mIntercomHandler = new Handler();

    public void setAudioListener(RecordingListener listener) {
        mAudioListener = listener;
    }

    /**
     * True while the push-to-talk button is held; while it is set, the info-icon dialog does not
     * open.
     */
    boolean mRecording = false;

    public void setOnSettingSelection(FragmentCallbacks callback) {
        mSettingCallback = callback;
    }

    /**
     * Sorted, visible shortcuts. ShortcutAdapter reads this list by index, and sortShortcuts
     * refills it in place with clear and add.
     */
    private List<Scene> mShortcuts = new ArrayList<Scene>();

    /**
     * False shows the welcome wording; mShortcutRunnable sets it true after NO_SHORTCUT_INTERVAL.
     */
    private boolean mDisplayNewShortcutMessage = false; //  flag the first shortcut created , display differently
    /**
     * Created on the first displayNoShortcutMessage call; while it is non-null, no further timer
     * is scheduled.
     */
    private Handler mHandlerShortcutDelay = null;//  delay between the time user finished onboarding and create the next shortcut

    public synchronized void setShortcuts(List<Scene> shortcuts) {

        // A rebuild during a drag would swap the adapter out from under the grid, so updates are
        // dropped while rearranging.
        if (mShortcutGrid.isRearranging()) {
            return;
        }

        // Runs before the lock checks, so mShortcuts and the saved order are updated even when the
        // grid is not rebuilt.
        sortShortcuts(shortcuts);

        if (mIsDeactivated || mIsLocked) {
            return;
        }

        // Tests mShortcuts, the sorted result, not the argument: if every incoming scene is
        // hidden, the info text is left as it was.
        if ((mShortcuts != null) && (mShortcuts.size() > 0)) {
            mShortcutContainer.setVisibility(View.VISIBLE);
            mInfoTitle.setVisibility(View.GONE);
            mInfoMessage.setVisibility(View.GONE);
            // This cancels the pending message switch, but the handler field stays non-null, so
            // displayNoShortcutMessage will not schedule it again.
            if (mHandlerShortcutDelay != null) {
                mHandlerShortcutDelay.removeCallbacks(mShortcutRunnable);
            }
        }
        // The new adapter pages the current mShortcuts. Three scenes give ceil(3 / 2) = 2 pages,
        // so the indicator is set to two pages.
        mShortcutAdapter = new ShortcutAdapter();
        if (mShortcutGrid != null) {
            mShortcutGrid.setAdapter(mShortcutAdapter);
            mViewPagerIndicator.setNumberOfPages(mShortcutAdapter.pageCount());
        }
    }

    /**
     * Looks through installed widget providers for those that WidgetUtil.isWidgetShortcut accepts.
     * For each one it deletes every widget id already allocated to that provider, allocates a
     * fresh id, tries to bind it and builds the host view. If several providers match, the last
     * one's values remain in mUberShortcut and mUberHostView. This runs at the end of initViews,
     * and after that sortShortcuts can add mUberShortcut to the list.
     */
    private void setupUberShortcut() {
        AppWidgetManager manager = AppWidgetManager.getInstance(getContext());
        List<AppWidgetProviderInfo> widgets = manager.getInstalledProviders();
        for (AppWidgetProviderInfo appWidgetProviderInfo : widgets) {
            if (WidgetUtil.isWidgetShortcut(appWidgetProviderInfo)) {
                mUberShortcut = new WidgetShortcutScene(appWidgetProviderInfo);
                LauncherAppWidgetHost host = new LauncherAppWidgetHost(mContext, SHORTCUT_APPWIDGET_HOST_ID);
                // Old ids are deleted first, so repeated construction does not keep accumulating
                // allocated widget ids for the provider.
                int[] ids = manager.getAppWidgetIds(appWidgetProviderInfo.provider);
                for (int id : ids) {
                    Logger.debug(" deleting uber id: " + id);
                    host.deleteAppWidgetId(id);
                }
                int widgetId = host.allocateAppWidgetId();

                // bindAppWidgetIdIfAllowed returns false when the app may not bind widgets; the
                // view is still created and the result is only logged.
                boolean allowed = manager.bindAppWidgetIdIfAllowed(widgetId, mUberShortcut.appWidgetProviderInfo.provider);
                Logger.debug("bind uber id: " + widgetId + " status: " + allowed);

                mUberHostView = host.createView(mContext, widgetId, mUberShortcut.appWidgetProviderInfo);
                mUberHostView.setAppWidget(widgetId, mUberShortcut.appWidgetProviderInfo);
                // startListening lets the host receive updates for its widgets.
                host.startListening();
            }
        }
    }

    /**
     * Inflates center_card_view into this layout, looks up the children and wires the listeners.
     * It then sets the starting message state and starts the location, weather, intercom and
     * widget work. The listeners that use mMainView only run on a later click, after it has been
     * assigned below.
     */
    private void initViews(final Context context) {
        mContext = context;
        mhandlerWeather = new Handler(mContext.getMainLooper());
        LayoutInflater factory = LayoutInflater.from(context);

        // With attachToRoot true, the inflated views become children of this RelativeLayout, which
        // is what lets the findViewById calls below find them.
        factory.inflate(R.layout.center_card_view, this, true);
        mWeatherListView = (SectionedListView) findViewById(R.id.weather_listview);
        mWeatherContainer = (RelativeLayout) findViewById(R.id.weather_summary);
        mUpChevron = (ColorableImageView) findViewById(R.id.up_chevron);

        mSettingsIcon = (ColorableImageView) findViewById(R.id.settings);
        mClock = (WinkTimeClock) findViewById(R.id.clock);
        mIntercomOverlay = (IntercomView) findViewById(R.id.intercom_container);
        mPushToTalkIcon = (ColorableImageView) findViewById(R.id.push_to_talk);
        // Press and hold: ACTION_DOWN starts recording and hides the clock and weather summary;
        // ACTION_UP or ACTION_CANCEL stops recording and restores them. Handling CANCEL as well
        // means a touch taken over by a parent still ends the recording.
        mPushToTalkIcon.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mRecording = true;
                        Logger.debug("recordingMode: " + mRecording);
                        mSettingsIcon.setEnabled(!mRecording);
                        mWeatherContainer.setVisibility(mRecording ? INVISIBLE : VISIBLE);
                        mClock.setVisibility(mRecording ? INVISIBLE : VISIBLE);
                        if (mRecording) {
                            if (mAudioListener != null) {
                                mAudioListener.recordingStarted();
                            }
                            mIntercomOverlay.startRecording();
                        } else {
                            if (mAudioListener != null) {
                                mAudioListener.recordingStopped();
                            }
                            mIntercomOverlay.stopRecording();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        mRecording = false;
                        Logger.debug("recordingMode: " + mRecording);
                        mSettingsIcon.setEnabled(!mRecording);
                        mWeatherContainer.setVisibility(mRecording ? INVISIBLE : VISIBLE);
                        mClock.setVisibility(mRecording ? INVISIBLE : VISIBLE);
                        if (mRecording) {
                            if (mAudioListener != null) {
                                mAudioListener.recordingStarted();
                            }
                            mIntercomOverlay.startRecording();
                        } else {
                            if (mAudioListener != null) {
                                mAudioListener.recordingStopped();
                            }
                            mIntercomOverlay.stopRecording();
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, which is what lets this view receive the
                // later UP or CANCEL.
                return true;
            }
        });
        // Opens the forecast list. It requests a weather refresh, subject to the one-per-second
        // limit, then swaps the main view for the list and the up chevron and tells the callback.
        mWeatherContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getWeatherInfo();
                mPushToTalkIcon.setVisibility(GONE);
                mMainView.setVisibility(View.INVISIBLE);
                mWeatherListView.setVisibility(View.VISIBLE);
                mUpChevron.setVisibility(View.VISIBLE);
                mSettingsIcon.setVisibility(View.GONE);
                if (mSettingCallback != null) {
                    mSettingCallback.onWeatherSelected(true);
                }
            }
        });

        mWeatherContainer.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // is not an Activity.
                Intent sleepIntent = new Intent(ProjectOneMainView.this.getContext(), SleepActivity.class);
                sleepIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(sleepIntent);
                return true;
            }
        });

        // Undoes the weather click: shows the main view and icons again and tells the callback the
        // forecast is closed.
        mUpChevron.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPushToTalkIcon.setVisibility(VISIBLE);
                mMainView.setVisibility(View.VISIBLE);
                mWeatherListView.setVisibility(View.GONE);
                mUpChevron.setVisibility(View.GONE);
                mSettingsIcon.setVisibility(View.VISIBLE);
                if (mSettingCallback != null) {
                    mSettingCallback.onWeatherSelected(false);
                }
            }
        });

        mMainView = (RelativeLayout) findViewById(R.id.main_view);
        mWeatherTemperature = (TextView) findViewById(R.id.weather_temperature);
        mWeatherLocation = (TextView) findViewById(R.id.weather_location);
        mWeatherIcon = (ColorableImageView) findViewById(R.id.weather_icon);
        mWeatherDescription = (TextView) findViewById(R.id.weather_description);

        mInfoTitle = (TextView) findViewById(R.id.info_title);
        mInfoMessage = (TextView) findViewById(R.id.info_message);
        // Needed so the ClickableSpan on the info icon, added by displayNoShortcutMessage,
        // receives taps.
        mInfoMessage.setMovementMethod(LinkMovementMethod.getInstance());

        mViewPagerIndicator = (WinkViewPagerIndicator) findViewById(R.id.indicator);

        mShortcutGrid = (ShortcutPagedDragDropGrid) findViewById(R.id.shortcut_gridview);

        mSettingsContainer = (RelativeLayout) findViewById(R.id.settings_container_stub);
        mShortcutContainer = (RelativeLayout) findViewById(R.id.shortcuts_container);

        mUnlockButton = (Button) findViewById(R.id.unlock_button);
        // Hidden at first; displayLockMode shows it when the locked preference is set.
        mUnlockButton.setVisibility(View.GONE);
        mUnlockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens LockScreenActivity with lock_mode_key set to "unlock".
                Intent lockActivity = new Intent(getContext(), LockScreenActivity.class);
                lockActivity.putExtra("lock_mode_key", "unlock");
                getContext().startActivity(lockActivity);

            }
        });

        mShortcutAdapter = new ShortcutAdapter();
        mShortcutGrid.setAdapter(mShortcutAdapter);
        // A tap on a ShortcutGridIconView activates its scene if mActivationRateLimit allows. The
        // throbber runs between the callback's onStart and onFinish, and then the icon is redrawn.
        // Any other view in the grid is the widget host view, and its tap is passed on as a
        // broadcast with the widget's touch action.
        mShortcutGrid.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean approved;
                if (view instanceof ShortcutGridIconView) {
                    approved = mActivationRateLimit.tryAcquire();

                    if (approved) {
                        final ShortcutGridIconView selectedShortcut = (ShortcutGridIconView) view;
                        final Scene scene = selectedShortcut.getScene();
                        // An icon view with no scene set, such as one built for a null shortcut,
                        // does nothing when tapped.
                        if (scene != null) {
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("location_of_shortcut", "wink_relay");
                            Analytics.trackWithProperties("Shortcut Activated", map);
                            scene.activate(mContext, new Scene.SceneCallback() {
                                @Override
                                public void onStart() {
                                    selectedShortcut.startThrobber();
                                }

                                @Override
                                public void onFinish() {
                                    selectedShortcut.stopThrobber();
                                    selectedShortcut.setIcon();
                                }
                            });

                        }
                    }
                } else {
                    Logger.debug("Uber Shortcut clicked");
                    Intent i = new Intent();
                    i.setAction("com.norrefen.widget.uber.action_touch");
                    context.sendBroadcast(i);
                }
            }
        });

        // The adapter here is built before any scenes arrive, when mShortcuts is empty, so the
        // indicator starts at zero pages.
        mViewPagerIndicator.setNumberOfPages(mShortcutAdapter.pageCount());

        mShortcutGrid.setOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(PagedDragDropGrid pagedDragDropGrid, int pageIndex) {
                mViewPagerIndicator.setCurrentPosition(pageIndex);
            }
        });

        // Only acts once setOnSettingSelection has supplied a callback. It disables the settings
        // and push-to-talk icons until hideSettingContainer re-enables them, and when deactivated
        // it also makes the info message invisible.
        mSettingsIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettingCallback != null) {
                    mSettingsIcon.setEnabled(false);
                    mPushToTalkIcon.setEnabled(false);
                    mSettingsContainer.setVisibility(View.VISIBLE);
                    mSettingCallback.onMenuSelected(new MainSettingsFragment(), "MainSettingsFragment");
                    if (mIsDeactivated) {
                        mInfoMessage.setVisibility(INVISIBLE);
                    }
                }
            }
        });

        // With DEBUG true, a signed-out state shows the deactivated message before lock mode is
        // checked. If locked, displayLockMode then hides that info text.
        boolean loggedIn = ProjectOneMainActivity.isLoggedIn(context);
        if (DEBUG && !loggedIn) {
            displayDeactivatedMessage();
        }

        displayLockMode();

        // getLocation either uses the saved city or starts the IP lookup; setWeatherAlarm then
        // schedules the three-hourly refresh.
        getLocation();
        setWeatherAlarm();
        // The forecast list has one section whose rows come from mForeCast; it has no rows until a
        // response arrives.
        mWeatherListAdapter = new SectionAdapter(mWeatherListView);

        mWeatherListAdapter.addSection(new ForecastSection(mContext), null);

        mWeatherListView.setAdapter(mWeatherListAdapter);
        mWeatherListAdapter.attachSections();
        FontHelper.applyFonts(this, mContext.getAssets());

        findIntercomRelay();
        // This must have set mUberShortcut before the first setShortcuts call for the widget
        // shortcut to appear in the grid.
        setupUberShortcut();
        FontHelper.applyFonts(this, mContext.getAssets());
    }

    /**
     * Reverses the settings click: re-enables both icons, hides the settings container and shows
     * the shortcut container.
     */
    public void hideSettingContainer() {
        mSettingsIcon.setEnabled(true);
        mPushToTalkIcon.setEnabled(true);
        mSettingsContainer.setVisibility(View.GONE);
        mShortcutContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Sets mIsDeactivated, which blocks grid rebuilds in setShortcuts and the delayed message
     * switch, and shows the login text instead of shortcuts. No code in this class clears the
     * flag.
     */
    public void displayDeactivatedMessage() {
        mIsDeactivated = true;
        mInfoTitle.setVisibility(View.GONE);
        mInfoMessage.setVisibility(View.VISIBLE);
        mInfoMessage.setText(getResources().getString(R.string.relay_login_title));

        mShortcutContainer.setVisibility(View.GONE);
        mUnlockButton.setVisibility(View.GONE);
    }

    /**
     * Reads the locked preference and returns it. When locked, only the unlock button is shown.
     * When unlocked, the button is hidden and, if no shortcuts are loaded, the info text comes
     * back. The shortcut container reappears on the next setShortcuts call that brings scenes.
     */
    public boolean displayLockMode() {
        mIsLocked = WinkPreferences.isLocked(getContext());
        if (mIsLocked) {
            Logger.debug("displayLockMode");
            mInfoTitle.setVisibility(View.GONE);
            mInfoMessage.setVisibility(View.GONE);
            mShortcutContainer.setVisibility(View.GONE);
            mUnlockButton.setVisibility(View.VISIBLE);
        } else {
            mUnlockButton.setVisibility(View.GONE);
            if (mShortcuts.size() == 0) {// redisplay info when lock screen goes away and we have no shortcuts around
                mInfoTitle.setVisibility(View.VISIBLE);
                mInfoMessage.setVisibility(View.VISIBLE);
            }
        }
        return mIsLocked;
    }

    /**
     * Fires NO_SHORTCUT_INTERVAL after the first no-shortcut message and switches to the second
     * wording by setting mDisplayNewShortcutMessage and redisplaying. Because
     * mHandlerShortcutDelay is non-null by then, it does not schedule itself again.
     */
    Runnable mShortcutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!mIsDeactivated) {
                mDisplayNewShortcutMessage = true;
                displayNoShortcutMessage();
            }
        }
    };

    /**
     * Does nothing while locked. Otherwise it hides the shortcut grid, starts the two-hour timer
     * once and fills the info title and message. The message ends with an info icon that opens a
     * dialog; the set of strings depends on mDisplayNewShortcutMessage.
     */
    public void displayNoShortcutMessage() {
        if (mIsLocked) {
            return;
        }
        mShortcutContainer.setVisibility(View.GONE);
        if (mHandlerShortcutDelay == null) {
            Logger.debug("setNoShortcutAlarmTimer");
            mHandlerShortcutDelay = new Handler(mContext.getMainLooper());
            mHandlerShortcutDelay.postDelayed(mShortcutRunnable, NO_SHORTCUT_INTERVAL);
        }
        mInfoTitle.setVisibility(View.VISIBLE);
        mInfoMessage.setVisibility(View.VISIBLE);

        mUnlockButton.setVisibility(View.GONE);

        int iTitle;
        int iMsg;
        int iDialog;
        final String dialogText;
        // The first wording is used until mShortcutRunnable fires, the second after.
        if (!mDisplayNewShortcutMessage) {
            mInfoTitle.setText(getResources().getString(R.string.welcome_wink_relay));
            iTitle = R.string.how_to_customize_relay;
            iMsg = R.string.no_shortcut_msg;
            iDialog = R.string.steps_to_customize_relay;
        } else {
            mInfoTitle.setText(getResources().getString(R.string.shortcuts_will_appear));
            iTitle = R.string.what_are_shortcuts;
            iMsg = R.string.create_shortcut_msg;
            iDialog = R.string.shortcuts_enable_you;
        }

        final int dialogTitleRes = iTitle;
        String msg = getResources().getString(iMsg);
        // The two trailing spaces give the spans below a range to cover. For example, "Tap"
        // becomes "Tap  " (length 5), and the icon covers indices 3 to 5.
        msg += "  ";
        dialogText = getResources().getString(iDialog);

        SpannableString text = new SpannableString(msg);
        // mInfoMessage.setText is only called inside this branch, so when the drawable is null the
        // previous message text stays.
        Drawable info = getResources().getDrawable(R.drawable.ic_info);
        if (info != null) {
            int colorBlue = getResources().getColor(R.color.p1_regular_text);
            info.setColorFilter(colorBlue, PorterDuff.Mode.SRC_ATOP);
            // ImageSpan draws the drawable at its bounds, so the bounds are set to its intrinsic
            // size before use.
            info.setBounds(0, 0, info.getIntrinsicWidth(), info.getIntrinsicHeight());
            ImageSpan imageSpan = new ImageSpan(info, ImageSpan.ALIGN_BOTTOM);
            text.setSpan(imageSpan, msg.length() - 2, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ClickableSpan dialog = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Taps during push-to-talk are ignored.
                    if (!mRecording) {
                        ThemedDialog.Builder builder = new ThemedDialog.Builder(getContext());
                        builder.setTitle(dialogTitleRes);
                        builder.setMessage(dialogText);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };

                        builder.setPositiveButton(R.string.wink_core_network_ok_label, clickListener);
                        ThemedDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            };
            // The clickable span covers the same two characters as the image, so tapping the icon
            // opens the dialog.
            text.setSpan(dialog, msg.length() - 2, msg.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mInfoMessage.setText(text);
        }
    }

    /**
     * With inactive true, the weather summary stops responding to clicks. With false, it gets a
     * listener that opens the forecast list without requesting a refresh, so the list shows
     * whatever mForeCast already holds.
     */
    public void setInactive(boolean inactive) {
        mWeatherContainer.setOnClickListener(inactive ? null : new OnClickListener() {
            @Override
            public void onClick(View v) {
                mPushToTalkIcon.setVisibility(GONE);
                mMainView.setVisibility(View.INVISIBLE);
                mWeatherListView.setVisibility(View.VISIBLE);
                mUpChevron.setVisibility(View.VISIBLE);
                if (mSettingCallback != null) {
                    mSettingCallback.onWeatherSelected(true);
                }
            }
        });
    }

    // retries the IP based location lookup
    Handler mHandlerGetLocation = new Handler();
    /**
     * Posted through mHandlerGetLocation after a failed lookup; onDetachedFromWindow and any
     * response in onSuccess remove it.
     */
    Runnable mRetryGetLocation = new Runnable() {
        @Override
        public void run() {
            getLocationFromIP();
        }
    };

    /**
     * Looks up coordinates, city and timezone from the IP service, but only when
     * mLocationRateLimit grants a permit and WifiUtil.isConnected reports a connection; neither
     * refusal schedules a retry. A good reply saves the coordinates and city, sets the system time
     * zone, fetches weather and reports the position through RelayLocationUpdater. A failed
     * request or parse error reschedules the lookup 5 s later while mRetryCount is below
     * MAX_RETRY: failures one to three each schedule one retry, and the fourth does not.
     */
    private void getLocationFromIP() {
        if (mLocationRateLimit.tryAcquire()) {
            Logger.debug("getLocationFromIP");
            if (WifiUtil.isConnected(mContext)) {
                WinkRequests.get(mContext, GET_LOCATION_URL, new BaseResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // Any reply, even one that fails to parse, first cancels a pending retry;
                        // a parse failure then posts a new one.
                        mHandlerGetLocation.removeCallbacks(mRetryGetLocation);
                        try {
                            JsonParser parser = new JsonParser();
                            JsonObject result = parser.parse(response).getAsJsonObject();
                            // Gson's JsonObject.get returns null for an absent member, so a
                            // missing field throws here or below and lands in the catch block,
                            // which schedules a retry.
                            String status = result.get("status").getAsString();
                            if ("success".contains(status)) {
                                double lat = result.get("lat").getAsDouble();
                                double lon = result.get("lon").getAsDouble();
                                Logger.debug("getLocationFromIP lat lon: " + lat + " " + lon);
                                String location = result.get("city").getAsString();
                                String timezone = result.get("timezone").getAsString();
                                Logger.info("getLocationFromIP location: " + location + " timezone=" + timezone);
                                if (location != null) {
                                    WinkPreferences.saveCoordinates(mContext, lat, lon);
                                    WinkPreferences.saveLocationKey(mContext, location);
                                }
                                if (timezone != null) {
                                    AppHelper.setSystemTimeZone(mContext, timezone);
                                }
                                // The coordinates are saved above before this call because
                                // getWeatherInfo reads them back from preferences.
                                getWeatherInfo();
                                mWeatherLocation.setText(location);
                                RelayLocationUpdater.updateRelayLocation(mContext, lat, lon, null);
                            }
                        } catch (Exception e) {
                            Logger.warn("getLocationFromIP parse exception: " + e.getMessage());
                            if (mRetryCount < MAX_RETRY) {
                                mHandlerGetLocation.postDelayed(mRetryGetLocation, RETRY_INTERVAL);
                            }
                            mRetryCount++;
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        Logger.warn("getLocationFromIP onFailure: " + error.getMessage());
                        if (mRetryCount < MAX_RETRY) {
                            mHandlerGetLocation.postDelayed(mRetryGetLocation, RETRY_INTERVAL);
                        }
                        mRetryCount++;
                    }
                });
            }
        } else {
            Logger.warn("getLocationFromIP rate limited");
        }
    }

    /**
     * Prefers the saved city: it shows the city and fetches weather for the saved coordinates, and
     * with no saved city it starts the IP lookup. Afterwards, if a forecast is already held, its
     * first row (the current conditions) sets the temperature text.
     */
    public void getLocation() {
        String location = WinkPreferences.getLocationKey(mContext);
        if (location != null) {
            Logger.debug("getLocation retrieved: [" + location + "], current [" + mWeatherLocation.getText() + "]");
            mWeatherLocation.setText(location);
            getWeatherInfo();
        } else {
            Logger.debug("getLocation return null");
            getLocationFromIP();
        }
        if (mForeCast != null && mForeCast.size() > 0) {
            WeatherInfo info = mForeCast.get(0);
            if (info != null) {
                mWeatherTemperature.setText(info.getTemperatureString());
            }
        }
    }

    /**
     * Refreshes the weather and posts itself again through setWeatherAlarm, giving a repeating
     * three-hour cycle.
     */
    Runnable mRunnableWeather = new Runnable() {
        @Override
        public void run() {
            getWeatherInfo();
            setWeatherAlarm();
        }
    };

    /**
     * Removing before posting keeps a single pending refresh, even though both initViews and
     * onAttachedToWindow call this.
     */
    private void setWeatherAlarm() {
        Logger.debug("setWeatherAlarm");
        mhandlerWeather.removeCallbacks(mRunnableWeather);
        mhandlerWeather.postDelayed(mRunnableWeather, WEATHER_UPDATE_INTERVAL);// launch an alarm every 3 hours
    }

    @Override
    protected void onAttachedToWindow() {
        // Restarts the weather cycle and intercom scan that onDetachedFromWindow cancels.
        super.onAttachedToWindow();
        setWeatherAlarm();
        findIntercomRelay();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending weather, intercom and location-retry callbacks so none run while the
        // view is detached.
        mhandlerWeather.removeCallbacks(mRunnableWeather);
        mIntercomHandler.removeCallbacks(mIntercomScan);
        mHandlerGetLocation.removeCallbacks(mRetryGetLocation);
        super.onDetachedFromWindow();
    }

    /**
     * At most one request per second passes mWeatherRateLimit. Both saved coordinates must be
     * present, and the query is "lat,lon" built from the Double values; for example, 45.5 and
     * -73.6 give "45.5,-73.6". The reply goes to mResponseHandler.
     */
    private void getWeatherInfo() {
        if (mWeatherRateLimit.tryAcquire()) {
            Double[] coordinates = WinkPreferences.getSavedCoordinates(mContext);
            if (coordinates[0] != null && coordinates[1] != null) {
                String location = String.format("%s,%s", coordinates[0], coordinates[1]);
                Logger.debug("getWeatherInfo: " + location);
                WeatherHelper.fetchForecast(mContext, location, mResponseHandler);
            }
        } else {
            Logger.warn("getWeatherInfo rate limited");
        }
    }

    // insure the shortcuts are in the order expected
    private synchronized void sortShortcuts(List<Scene> shortcuts) {
        // Merges the incoming scenes into mShortcuts in the saved order, drops hidden keys and
        // saves the order under "scene". Keys already in the saved order come first, in that
        // order; other keys follow in incoming order and are appended to the saved order. Example:
        // saved [scene/b, scene/a], incoming scene/a, scene/b, scene/c, scene/d, hidden {scene/c}
        // gives mShortcuts [b, a, d] and order [scene/b, scene/a, scene/d]. The widget shortcut,
        // when present and not hidden, is appended to the caller's list.
        if ((mShortcuts == null) || (shortcuts == null)) {
            return;
        }

        // Copied into a set for the contains checks below.
        List<String> hiddenShortcut = WinkPreferences.getHiddenShortcuts(getContext());
        Set<String> hiddenSet = new HashSet<String>();
        for (String shortcutKey : hiddenShortcut) {
            hiddenSet.add(shortcutKey);
        }

        // get the order saved
        mOrderedShortcuts = CacheableApiElement.retrieveLocalOrder(getContext(), "scene");

        //check the new location is empty, convert to a new one
        if (mOrderedShortcuts.size() == 0) {
            // Falls back to the order saved under ORDERED_SHORTCUT, whose entries lack the
            // "scene/" prefix; each entry is prefixed so it matches the keys used now.
            Logger.debug("new order location is empty, convert");
            List<String> oldOrdered = CacheableApiElement.retrieveLocalOrder(getContext(), ORDERED_SHORTCUT);
            for (String key : oldOrdered) {
                mOrderedShortcuts.add("scene/" + key);
            }
        }

        // If nothing , create it , we want to keep the order for sure
        if (mOrderedShortcuts.isEmpty()) {
            // Seeds the order from the previous mShortcuts, not the incoming list, and saves it
            // immediately.
            Logger.debug("No order so populating it");
            for (Scene entry : mShortcuts) {
                if (!mOrderedShortcuts.contains(entry.getKey())) {
                    mOrderedShortcuts.add(entry.getKey());
                }
            }
            CacheableApiElement.persistLocalOrder(getContext(), "scene", mOrderedShortcuts, null);
        }

        // The widget shortcut is added unless its key is in the hidden list.
        if (mUberShortcut != null && !hiddenSet.contains("WidgetShortcut/.UberShortcutWidgetProvider")) {
            Logger.debug("Add uber shortcut");
            // this is the Uber widget shortcut
            shortcuts.add(mUberShortcut);
            // make sure we set an index for it in the ordered shortcuts
            if (!mOrderedShortcuts.contains("WidgetShortcut/.UberShortcutWidgetProvider")) {
                // A widget key not yet in the order goes to index 0, so it shows first.
                Logger.debug("index uber shortcut at the begining");
                mOrderedShortcuts.add(0, "WidgetShortcut/.UberShortcutWidgetProvider");
            }
        }

        // populate
        Map<String, Scene> map = new LinkedHashMap<String, Scene>();
        // LinkedHashMap keeps the incoming order for scenes left over after the ordered pass; for
        // a duplicate key, the last scene wins.
        for (Scene entry : shortcuts) {
            map.put(entry.getKey(), entry);
        }

        // If the order list is empty here, mShortcuts was already empty, because the seeding step
        // copies every key mShortcuts holds; so skipping the clear loses nothing.
        if ((mOrderedShortcuts != null) && !mOrderedShortcuts.isEmpty()) {
            mShortcuts.clear();
            // preserve the saved ordering of the shortcuts
            for (String key : mOrderedShortcuts) {
                // Hidden scenes stay both in the map and in the saved order, so they keep their
                // position if later unhidden; the next loop skips them too.
                if (map.containsKey(key)) {
                    if (!hiddenSet.contains(key)) {// remove hidden shortcuts
                        mShortcuts.add(map.get(key));
                        map.remove(key);
                    }
                }
            }
        }

        if (!map.isEmpty()) {
            // add anything new
            for (Scene scene : map.values()) {
                // New visible keys are appended to the saved order, so later calls keep them in
                // this position.
                if (!hiddenSet.contains(scene.getKey())) {// remove hidden shortcuts
                    mShortcuts.add(scene);
                    mOrderedShortcuts.add(scene.getKey());
                }
            }
        }

        //  update the order file after processing
        CacheableApiElement.persistLocalOrder(getContext(), "scene", mOrderedShortcuts, null);

    }

    /**
     * Pages mShortcuts two scenes per page, in one row of two columns, for the drag-and-drop grid.
     * The constructor copies the scenes into ShortcutPage objects, which the drag callbacks then
     * reorder. swapItemsCompleted writes the page contents back to the saved order.
     */
    private class ShortcutAdapter implements PagedDragDropGridAdapter {

        List<ShortcutPage> mPages = new ArrayList<ShortcutPage>();
        private static final int nRows = 1;
        private static final int nCols = 2;
        private static final int nSlots = 2;
        private static final int LEFT_INDEX = 0;
        private static final int RIGHT_INDEX = 1;

        public ShortcutAdapter() {
            // Example: five scenes give ceil(5 / 2.0) = 3 pages, holding indices 0–1, 2–3 and 4.
            // Dividing as a double gives the last odd scene its own page; no scenes means no
            // pages.
            int nPages = (int) Math.ceil(mShortcuts.size() / (double) nSlots);
            int j = 0;
            for (int i = 0; i < nPages; i++) {
                ShortcutPage page = new ShortcutPage();

                // Every page gets its first slot; the second is filled only while scenes remain.
                page.addItem(mShortcuts.get(j++));

                if (j < mShortcuts.size()) {
                    page.addItem(mShortcuts.get(j++));
                }
                mPages.add(page);
            }
        }

        public int pageCount() {
            return mPages.size();
        }

        /**
         * A page index past the end returns an empty list instead of throwing.
         */
        private List<Scene> getPageItems(int i) {
            if (mPages.size() > i) {
                List<Scene> items = mPages.get(i).getItems();
                return items;
            } else {
                return new ArrayList<Scene>();
            }
        }

        public int itemCountInPage(int page) {
            return getPageItems(page).size();
        }

        /**
         * The widget shortcut always maps to the one shared host view. It is first detached from
         * any previous parent, because Android will not add a view that already has a parent.
         * Every other scene gets a new icon view, with the icon URL and shortcut_default passed
         * when a URL resolves; a null scene gives an empty icon view.
         */
        private View getViewForShortcut(Scene shortcut) {

            if (shortcut instanceof WidgetShortcutScene) {
                // reparent view if already have
                ViewGroup parent = (ViewGroup) mUberHostView.getParent();
                if (parent != null) {
                    parent.removeView(mUberHostView);
                }
                return mUberHostView;
            }

            ShortcutGridIconView view = new ShortcutGridIconView(mContext);
            if (shortcut != null && shortcut.getIconId() != null) {
                String url = Icon.getIconUrl(getContext(), shortcut.getIconId());
                if(!TextUtils.isEmpty(url)) {
                    view.setIconUrl(url, R.drawable.shortcut_default);
                }
            }
            if (shortcut != null) {  //  shortcuts may have been deleted
                view.setScene(shortcut);
            }
            return view;
        }

        public int rowCount() {
            return nRows;
        }

        public int columnCount() {
            return nCols;
        }

        public void printLayout() {
        }

        /**
         * Reads mShortcuts directly at page × 2 + slot; for example, page 2, slot 0 is index 4.
         */
        public View view(int page, int slot) {
            Scene shortcut = mShortcuts.get(page * nSlots + slot);
            return getViewForShortcut(shortcut);
        }

        public void draggingStarted() {
        }

        private ShortcutPage getPage(int index) {
            return mPages.get(index);
        }

        public void swapItems(int page, int fromSlot, int toSlot) {
            getPage(page).swapItems(fromSlot, toSlot);

        }

        /**
         * Slot 1 is mapped to 0, so the dragged item is always taken from slot 0 of the source
         * page. It is exchanged with slot 1 of the previous page, and then the source page's two
         * slots are swapped. On the first page nothing happens.
         */
        public void moveItemToPreviousPage(int fromPage, int item) {

            if (item == 1) {
                item = 0;
            }

            int toPage = fromPage - 1;
            if (toPage >= 0) {
                ShortcutPage source = getPage(fromPage);
                ShortcutPage dest = getPage(toPage);
                Scene sourceShortcut = source.removeItem(item);
                Scene destShortcut = dest.removeItem(1);
                dest.addItem(sourceShortcut);
                source.addItem(destShortcut);

                // if source is now half empty, we need to swap item 0 and 1
                // e.g. if we move a card from the 'right' column to the
                // previous page, we need to make it the 'left' card
                if (item == 0) {
                    source.swapItems(0, 1);
                }
            }
        }

        /**
         * Slot 0 is mapped to 1, so the dragged item is always taken from slot 1 of the source
         * page and exchanged with slot 0 of the next page. On the last page nothing happens.
         */
        public void moveItemToNextPage(int fromPage, int item) {
            if (item == 0) {
                item = 1;
            }

            int toPage = fromPage + 1;
            if (toPage < pageCount()) {
                ShortcutPage source = getPage(fromPage);
                ShortcutPage dest = getPage(toPage);
                Scene sourceShortcut = source.removeItem(item);
                Scene destShortcut = dest.removeItem(0);
                dest.addItem(sourceShortcut);
                source.addItem(destShortcut);

            }
        }

        /**
         * Rebuilds the saved order from the pages, page by page with slot 0 before slot 1, and
         * saves it; the arguments are not used. Hidden keys are on no page, so they drop out of
         * the saved order here.
         */
        public void swapItemsCompleted(int fromPage, int toPage) {
            String list = "";

            mOrderedShortcuts.clear();
            for (int i = 0; i < pageCount(); i++) {
                for (int j = 0; j <= RIGHT_INDEX; j++) {
                    Scene scene = null;
                    List<Scene> scenes;
                    // Guards against short pages, so a page holding one scene contributes one key.
                    if ((i < mPages.size() && ((scenes = getPageItems(i)) != null)) && (j < scenes.size())) {
                        scene = scenes.get(j);
                    }
                    if (scene != null) {
                        mOrderedShortcuts.add(scene.getKey());
                        list += scene.name + ", ";
                    }
                }
            }

            Logger.debug("swapItemsCompleted : " + list);
            CacheableApiElement.persistLocalOrder(getContext(), "scene", mOrderedShortcuts, null);

        }

        @Override
        public void deleteItem(int page, int item) {
            ShortcutPage source = getPage(page);
            source.deleteItem(item);
        }

        @Override
        public int deleteDropZoneLocation() {
            return 2;
        }

        @Override
        public boolean showRemoveDropZone() {
            return false;
        }

        @Override
        public int getPageWidth(int page) {
            return 0;
        }

        /**
         * Unlike getPageItems, this throws for a missing page or position.
         */
        public Object getItemAt(int page, int pos) {
            List<Scene> pageItems = getPage(page).getItems();
            return pageItems.get(pos);
        }

        @Override
        public boolean disableZoomAnimationsOnChangePage() {
            return true;
        }
    }

    /**
     * Resets the retry count and, unless the intercom key is already enabled, restarts the scan
     * chain for a signed-in user. Removing first keeps a single chain pending when both initViews
     * and onAttachedToWindow call this.
     */
    public void findIntercomRelay() {
        Logger.debug("findIntercomRelay");
        mIntercomScanRetry = 0;

        boolean enabled = IntercomService.isIntercomKeyEnabled(getContext());

        if (enabled) {
            // nothing to do here
            Logger.debug("Intercom previously enabled");
        } else if (isUserSignedIn()) {
            mIntercomHandler.removeCallbacks(mIntercomScan);
            mIntercomHandler.post(mIntercomScan);
        }
    }

    /**
     * Signed in means User.getAuthUser returns non-null.
     */
    private static boolean isUserSignedIn() {
        return User.getAuthUser() != null;
    }

    /**
     * Runs one SSDP scan per call and posts itself again every 10 s while mIntercomScanRetry is
     * below 12. A second detection within the same scan, for a signed-in user, enables the
     * intercom key, cancels further scans and starts IntercomService. Later calls to
     * findIntercomRelay then skip scanning.
     */
    Runnable mIntercomScan = new Runnable() {
        @Override
        public void run() {
            Logger.debug("Scan for intercom: " + mIntercomScanRetry);
            mIntercomRelayCount = 0;
            SsdpDiscovery.startDiscovery(RELAY_INTERCOM_TYPES, new SsdpDiscovery.DetectionListener() {
                @Override
                public void onDetected(String s, final String uri, String uuid) {
                    Logger.debug("onDetected type=" + s + " uri=" + uri + " uuid=" + uuid);
                    mIntercomRelayCount++;
                    if (mIntercomRelayCount == 2) {

                        boolean userSignedIn = isUserSignedIn();
                        if(userSignedIn) {
                            // assume we have a relay that supports intercom
                            Logger.debug("Intercom feature enabled");
                            Analytics.trackEvent("Intercom detected");

                            IntercomService.enableIntercomKey(getContext());
                            mIntercomHandler.removeCallbacks(mIntercomScan);
                            IntercomService.start(getContext());
                        }
                    }
                }

                @Override
                public void onTimeout() {
                    Logger.debug("onTimeout");
                }
            });

            // The count is read before it is incremented, so runs 0 to 11 each post another and
            // run 12 ends the chain, 13 scans in all.
            if (mIntercomScanRetry < INTERCOM_MAX_RETRY) {
                mIntercomHandler.postDelayed(mIntercomScan, INTERCOM_SCAN_INTERVAL);
            }
            mIntercomScanRetry++;
        }
    };

    /**
     * Weather Section
     */
    public class ForecastSection extends Section {

        public ForecastSection(Context context) {
            super(context);
        }

        /**
         * Zero rows until the first weather response sets mForeCast.
         */
        @Override
        public int getRowCount() {
            return mForeCast != null ? mForeCast.size() : 0;
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[] {WeatherListViewItem.class.getSimpleName()};
        }

        @Override
        public String getRowViewType(int position) {
            return WeatherListViewItem.class.getSimpleName();
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        /**
         * Row 0 holds the current conditions that mResponseHandler puts first; it is tinted by
         * temperature and passed the location text through setTime. Other rows use the card
         * colour. Recycled views go to ListViewItemFactory.obtainWeather.
         */
        @Override
        public View getRowView(int position, View convertView, ViewGroup parent) {
            WeatherInfo info = mForeCast.get(position);
            WeatherListViewItem weatherListViewItem;
            if (position == 0) {
                weatherListViewItem = ListViewItemFactory.obtainWeather(mContext, convertView, info);
                weatherListViewItem.setBackgroundColor(WeatherHelper.getTemperatureColor(info.temperature));
                weatherListViewItem.setTime(mWeatherLocation.getText().toString());
                weatherListViewItem.setDescriptionColor(R.color.p1_light_text);
            } else {
                weatherListViewItem = ListViewItemFactory.obtainWeather(mContext, convertView, info);
                weatherListViewItem.setBackgroundColor(getResources().getColor(R.color.p1_card));
            }
            return weatherListViewItem;
        }

    }

    // Update the weather icon and forecast
    private BaseResponseHandler mResponseHandler = new BaseResponseHandler() {
        // Parses the forecast reply. Current conditions update the summary views, and the reply's
        // timezone becomes the system time zone. The hourly list, narrowed by getNextForecasts and
        // with current conditions at index 0, replaces mForeCast before the list is refreshed. A
        // reply that is not a JSON object fails the cast and is only logged, keeping the previous
        // forecast.
        @Override
        public void onSuccess(String response) {
            try {
                JsonParser parser = new JsonParser();
                JsonObject result = (JsonObject) parser.parse(response);
                if (result != null) {
                    WeatherInfo info = WeatherHelper.parseCurrentWeather(result);
                    if (info != null) {
                        mWeatherTemperature.setText(info.getTemperatureString());
                        mWeatherIcon.setImageResource(WeatherHelper.getFilledIcon(info.icon));
                        mWeatherDescription.setText(info.summary);
                    }
                    String timezone = WeatherHelper.getTimezone(result);
                    AppHelper.setSystemTimeZone(mContext, timezone);

                    mForeCast = WeatherHelper.parseHourlyWeather(result);
                    mForeCast = WeatherHelper.getNextForecasts(mForeCast);
                    if (info != null) {
                        // ForecastSection and getLocation read index 0 as the current conditions,
                        // which holds only because they are inserted first here.
                        mForeCast.add(0, info);
                    }
                    mWeatherListAdapter.notifyDataSetChanged();
                }
            } catch (Exception exception) {
                Logger.warn("getWeatherInfo exception: " + exception.getMessage());
            }
        }

        @Override
        public void onFailure(Throwable error, String content) {
            // Failures are only logged; the next attempt comes from the three-hour cycle or a
            // click on the weather summary.
            Logger.warn("getWeatherInfo onFailure: " + content);
        }
    };
}
