/*
 * Fragment that fills a WidgetContainer with app widget host views. In setting mode, the user can
 * reorder them by drag and drop or drop them on a remove area. onViewCreated reads the mode from
 * its arguments, wires the drag listeners and then calls addConfiguredWidgets. On first run, that
 * method adds whichever of the three default providers are installed; later runs read the saved
 * ItemInfo list, clear the store and re-add each entry, and each re-added entry is stored again on
 * attach. Ids are allocated and bound through the owning WidgetActivity's manager and host, and a
 * bind that needs user permission finishes in WidgetActivity.onActivityResult. mDraggedView and
 * mOriginalLayout carry drag state from the long-click listener to the remove area's drag-ended
 * handler.
 */
package com.ralrevik.android.wink.projectone.widget.ui;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.logging.Logger;

import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.widget.ItemInfo;
import com.ralrevik.android.wink.projectone.widget.LauncherAppWidgetInfo;
import com.ralrevik.android.wink.projectone.widget.WidgetPersistence;
import com.ralrevik.android.wink.projectone.widget.WidgetUtil;

import java.util.List;

/**
 * A fragment hosting the user's app widgets in a widget container.
 * <p/>
 * When nothing is configured yet, the clock, weather and indoor widgets are added by default.
 * <p/>
 * In setting mode:
 * - widgets can be reordered by dragging them
 * - widgets can be removed by dropping them on the remove area
 */
public class WidgetFragment extends Fragment {

    // Default provider
    public static final String CLOCK_WIDGET = "com.norrefen.widget.clock.ClockWidgetProvider";
    /**
     * Provider class names compared with ComponentName.getClassName when choosing defaults.
     */
    public static final String WEATHER_WIDGET = "com.norrefen.widget.weather.WeatherWidgetProvider";
    public static final String INDOOR_WIDGET = "com.norrefen.widget.indoor.IndoorWidgetProvider";

    /**
     * Read from the arguments in onViewCreated; it decides whether drag listeners are installed on
     * the container, the remove area and each host view.
     */
    private boolean mSettingMode;

    private WidgetContainer mWidgetContainer;
    /**
     * Set on each long click together with mOriginalLayout; both are cleared only when the remove
     * area sees a drag end whose drop was not handled.
     */
    private View mDraggedView;
    private ViewGroup.LayoutParams mOriginalLayout;

    /**
     * The flag travels in the arguments Bundle, which the fragment manager keeps when it recreates
     * the fragment; onViewCreated reads it back under the same key.
     */
    public static WidgetFragment newInstance(boolean settingMode) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(WidgetActivity.SETTING_MODE, settingMode);

        WidgetFragment fragment = new WidgetFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.widget_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getArguments is non-null only for fragments built through newInstance.
        mSettingMode = getArguments().getBoolean(WidgetActivity.SETTING_MODE);
        Logger.debug("onViewCreated: " + mSettingMode);

        mWidgetContainer = (WidgetContainer) view.findViewById(R.id.widget_list);
        final LinearLayout removeContainer = (LinearLayout) view.findViewById(R.id.remove_container);
        if (mSettingMode) {
            // A drop on the container itself, not on a widget, moves the dragged view to the end.
            // For example, dragging A over empty space in A, B, C gives B, C, A. Position tags and
            // the store catch up when WidgetDragListener handles ACTION_DRAG_ENDED.
            mWidgetContainer.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View container, DragEvent event) {
                    int action = event.getAction();

                    switch (action) {
                        case DragEvent.ACTION_DROP:
                            Logger.debug("mWidgetContainer ACTION_DROP");

                            // Dropped on the container: move the view to the end
                            View action_view = (View) event.getLocalState();
                            ViewGroup owner = (ViewGroup) action_view.getParent();
                            owner.removeView(action_view);
                            mWidgetContainer.addView(action_view);
                            action_view.setVisibility(View.VISIBLE);
                            break;
                    }
                    // Returning true, including for ACTION_DRAG_STARTED, is what makes the view
                    // receive the later events of the same drag.
                    return true;
                }
            });

            removeContainer.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View removeContainer, DragEvent event) {

                    // get drag event action
                    int action = event.getAction();

                    // The highlight drawable is loaded again on every drag event this area
                    // receives.
                    Drawable enterShape = ContextCompat.getDrawable(getActivity(), R.drawable.shape_droptarget);

                    switch (action) {
                        case DragEvent.ACTION_DRAG_STARTED:
                            //Drag started
                            break;

                        case DragEvent.ACTION_DROP:
                            Logger.debug("mRemoveContainer ACTION_DROP");

                            //Drop above delete area
                            View action_show = (View) event.getLocalState();
                            Logger.debug("view " + action_show.getTag(R.id.widget_position));
                            ViewGroup owner = (ViewGroup) action_show.getParent();
                            // The view is detached here because removeItemInfo only clears the
                            // table, the store and the widget id.
                            owner.removeView(action_show);

                            WidgetActivity activity = (WidgetActivity)getActivity();
                            AppWidgetHost host = activity.getAppWidgetHost();

                            mWidgetContainer.removeItemInfo(action_show, host);
                            break;

                        case DragEvent.ACTION_DRAG_ENTERED: {
                            removeContainer.setBackground(enterShape);
                            break;
                        }

                        case DragEvent.ACTION_DRAG_EXITED:
                            removeContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.p1_card));
                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            removeContainer.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.p1_card));

                            // drop was not handled: restore the dragged view
                            if (!event.getResult() && mDraggedView != null) {
                                mDraggedView.setLayoutParams(mOriginalLayout);
                                mDraggedView.setVisibility(View.VISIBLE);

                                mDraggedView = null;
                                mOriginalLayout = null;
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
        } else {
            // Outside setting mode the remove area is hidden and no drag listeners are set.
            removeContainer.setVisibility(View.GONE);
        }

        // Runs on every view creation, after the container reference is set, since attaching needs
        // it.
        addConfiguredWidgets();
    }

    /**
     * In setting mode each attached host view gets new long-click and drag listeners; addWidget
     * sets them too, and setting them again just replaces them. Null info is returned unchanged,
     * and a missing container only logs.
     */
    public ItemInfo attachWidget(ItemInfo info) {
        Logger.debug("attachWidget " + info);
        if (info != null) {
            if (mWidgetContainer != null) {
                if (mSettingMode) {
                    info.getHostView().setOnLongClickListener(new WidgetLongClickListener());
                    info.getHostView().setOnDragListener(new WidgetDragListener());
                }
                mWidgetContainer.addItemInfo(info);

            } else {
                Logger.debug("Didn't instantiate widgetContainer properly");
            }
        }
        return info;
    }

    /**
     * Uses mWidgetContainer, so it is meaningful only after onViewCreated.
     */
    public boolean isWidgetPresent(String provider) {
        return mWidgetContainer.isWidgetAlreadyAdded(provider);
    }

    /**
     * Needs the activity to be a WidgetActivity, since it uses its manager and host; if the
     * fragment is detached, it does nothing.
     */
    private void addConfiguredWidgets() {
        if(getActivity() != null) {
            Logger.debug("addConfiguredWidget");
            WidgetActivity activity = (WidgetActivity) getActivity();
            AppWidgetManager appWidgetManager = activity.getAppWidgetManager();
            AppWidgetHost appWidgetHost = activity.getAppWidgetHost();

            // Loading widgets
            List<AppWidgetProviderInfo> allWidgetInfos = appWidgetManager.getInstalledProviders();
            // Runs before the saved ids are read. On the run that deletes them, getAppWidgetInfo
            // returns null for each saved id, so every saved widget takes the addProvider path
            // below with a fresh id.
            cleanWidget(allWidgetInfos);

            // Defaults are added in the order the installed-provider list returns them, each
            // through addProvider; providers that are not installed are skipped.
            if (!WidgetPersistence.isConfigured(getActivity())) {
                // none configured. Add default widget from the list
                for (AppWidgetProviderInfo widgetInfo : allWidgetInfos) {
                    Logger.debug("- " + widgetInfo.provider.getClassName());
                    if (widgetInfo.provider.getClassName().equals(CLOCK_WIDGET)) {
                        Logger.debug("Add default Clock");
                        addProvider(activity, appWidgetHost, appWidgetManager, widgetInfo);
                    } else if (widgetInfo.provider.getClassName().equals(WEATHER_WIDGET)) {
                        Logger.debug("Add default Weather");
                        addProvider(activity, appWidgetHost, appWidgetManager, widgetInfo);
                    } else if (widgetInfo.provider.getClassName().equals(INDOOR_WIDGET)) {
                        Logger.debug("Add default Indoor");
                        addProvider(activity, appWidgetHost, appWidgetManager, widgetInfo);
                    }
                }
            } else {
                // Read from persistency store
                List<ItemInfo> widgets = WidgetPersistence.getWidgets(getContext());

                // We have now the widgets in hand. Let's clean the persistency store for a fresh start
                WidgetPersistence.clearWidgets(getContext());

                Logger.debug("saved widgets: " + widgets);

                // Each saved widget is matched against installed providers by class name. After
                // the clear above, WidgetContainer.addItemInfo writes every re-attached widget
                // back, so saved entries whose provider is missing or skipped drop out of the
                // store.
                for (ItemInfo widget : widgets) {
                    // Null when the saved id is no longer bound to any provider.
                    AppWidgetProviderInfo entry = appWidgetManager.getAppWidgetInfo(widget.appWidgetId);
                    Logger.debug(" - Loading widget id= " + widget.appWidgetId + " provider: [" + widget.provider + "]");
                    for (AppWidgetProviderInfo widgetInfo : allWidgetInfos) {
                        if (widgetInfo.provider.getClassName().equals(widget.provider)) {
                            // The saved list can name one provider twice; only the first is
                            // attached.
                            if (isWidgetPresent(widgetInfo.provider.getClassName())) {
                                Logger.debug("Widget already added " + widget);
                            } else if (entry == null) {
                                // Saved id is no longer bound, re-add it from the provider list
                                Logger.debug("provider is null: " + widgetInfo.provider.getClassName());
                                if (WidgetUtil.isWidgetShortcut(widgetInfo)) {
                                    // shortcuts are not re-added
                                } else if (WidgetUtil.isFitbitWidget(widgetInfo)) {
                                    // For widgets accepted by WidgetUtil.isFitbitWidget, the saved
                                    // id is replaced only when isFitbitAccountLinked finds a
                                    // matching service; otherwise the widget is skipped and, with
                                    // the store cleared, forgotten.
                                    if(isFitbitAccountLinked()) {
                                        activity.getAppWidgetHost().deleteAppWidgetId(widget.appWidgetId);
                                        addProvider(activity, appWidgetHost, appWidgetManager, widgetInfo);
                                    }
                                } else {
                                    activity.getAppWidgetHost().deleteAppWidgetId(widget.appWidgetId);
                                    addProvider(activity, appWidgetHost, appWidgetManager, widgetInfo);
                                }
                            } else {
                                // Re-add widget if possible
                                if (WidgetUtil.isWidgetShortcut(entry)) {
                                    // shortcuts are not re-added
                                } else if (WidgetUtil.isFitbitWidget(entry)) {
                                    if(isFitbitAccountLinked()) {
                                        // The saved id is still bound, so it is reused: no new
                                        // allocation and no bind step.
                                        addWidget(widget.appWidgetId, appWidgetHost, entry, widgetInfo);
                                    }
                                } else {
                                    addWidget(widget.appWidgetId, appWidgetHost, entry, widgetInfo);
                                }
                            }
                            // Stops at the first installed provider whose class name matches.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans every LinkedService record and returns true at the first one whose service field
     * equals the literal below; with no records, it returns false.
     */
    private static boolean isFitbitAccountLinked() {
        boolean linked = false;
        for (LinkedService service : LinkedService.retrieveAll()) {
            if ("fitbit_oauth2".equals(service.service)) {
                linked = true;
                break;
            }
        }
        Logger.debug("Fibit account exists: " + linked);
        return linked;
    }

    /**
     * Allocates a new id and tries to bind it without asking the user. On success the widget is
     * attached at once. Otherwise the system bind activity is started with the id and provider,
     * and WidgetActivity.onActivityResult finishes the job under REQUEST_BIND_APPWIDGET. An
     * IllegalArgumentException from binding releases the id.
     */
    public void addProvider(WidgetActivity activity, AppWidgetHost appWidgetHost,
                            AppWidgetManager appWidgetManager, AppWidgetProviderInfo widgetInfo) {
        Logger.debug("addProvider");
        // obtain the id of the widget instance to be created
        int appWidgetId = appWidgetHost.allocateAppWidgetId();

        // attempt to bind it
        try {
            if (appWidgetManager.bindAppWidgetIdIfAllowed(appWidgetId, widgetInfo.provider)) {
                AppWidgetProviderInfo appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId);
                addWidget(appWidgetId, appWidgetHost, appWidgetInfo, widgetInfo);
            } else {
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, widgetInfo.provider);
                activity.startActivityForResult(intent, WidgetActivity.REQUEST_BIND_APPWIDGET);
            }
        } catch (IllegalArgumentException e) {
            Logger.error("addProvider:  " + e);
            appWidgetHost.deleteAppWidgetId(appWidgetId);
        }
    }

    /**
     * The view is created from widgetInfo, the installed-provider entry, while setAppWidget and
     * the stored class name use appWidgetInfo, the info for the bound id.
     */
    private void addWidget(int appWidgetId, AppWidgetHost appWidgetHost,
                           AppWidgetProviderInfo appWidgetInfo, AppWidgetProviderInfo widgetInfo) {

        Logger.debug("addWidget id=" + appWidgetId + " widget provider=" + appWidgetInfo.provider.getClassName());
        AppWidgetHostView hostView = appWidgetHost.createView(getActivity(), appWidgetId, widgetInfo);
        LauncherAppWidgetInfo launcherInfo = new LauncherAppWidgetInfo(appWidgetId, appWidgetInfo.provider.getClassName());
        launcherInfo.setHostView(hostView);
        launcherInfo.getHostView().setAppWidget(appWidgetId, appWidgetInfo);

        if (mSettingMode) {
            hostView.setOnLongClickListener(new WidgetLongClickListener());
            hostView.setOnDragListener(new WidgetDragListener());
        }

        attachWidget(launcherInfo);

        // Called after each attach so the host delivers updates to the new view.
        appWidgetHost.startListening();
    }

    /**
     * Runs at most once while ProjectOneApplication reports the cleaned flag as false. It deletes
     * every id getAppWidgetIds reports for each non-shortcut installed provider, then sets the
     * flag. The caller must have a WidgetActivity attached, because the cast and the manager come
     * from it.
     */
    public void cleanWidget(List<AppWidgetProviderInfo> providerInfoList) {
        // Done once: deletes all ids bound to the installed non-shortcut providers
        if(!ProjectOneApplication.isWidgetCleaned()) {
            Logger.debug("cleanWidget");
            WidgetActivity activity = (WidgetActivity) getActivity();
            AppWidgetManager appManager = activity.getAppWidgetManager();
            for (AppWidgetProviderInfo providerInfo : providerInfoList) {
                if (WidgetUtil.isWidgetShortcut(providerInfo)) {
                    // shortcuts are kept
                } else {
                    int[] ids = appManager.getAppWidgetIds(providerInfo.provider);
                    for (int appWidgetId : ids) {
                        Logger.debug("- deleting " + providerInfo.provider.getClassName() + " id: " + appWidgetId);
                        activity.getAppWidgetHost().deleteAppWidgetId(appWidgetId);
                    }
                }
            }
            ProjectOneApplication.setWidgetCleaned(true);
        } else {
            Logger.debug("Widget already cleaned");
        }
    }

    /**
     * Starts a drag whose local state is the pressed host view, so the ClipData stays empty. The
     * view is hidden only after startDrag, and INVISIBLE keeps its slot in the layout while the
     * shadow moves.
     */
    class WidgetLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {

            // data to be dragged
            ClipData data = ClipData.newPlainText("", "");

            // create drag shadow
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(v);

            // set drag state
            mDraggedView = v;

            // Hold original layout parameters to restore them if needed
            mOriginalLayout = v.getLayoutParams();

            Logger.debug("onLongClick " + v.getTag(R.id.widget_position));

            v.startDrag(data, shadowBuilder, v, 0);

            // hide view - we operate on original one, not the clone
            v.setVisibility(View.INVISIBLE);
            return true;
        }
    }

    class WidgetDragListener implements View.OnDragListener {

        /**
         * Loaded once per listener when it is built, which needs the fragment attached to reach
         * its resources.
         */
        Drawable enterShape = getResources().getDrawable(R.drawable.shape_droptarget);

        @Override
        public boolean onDrag(View hostView, DragEvent event) {
            int action = event.getAction();

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    // do nothing
                    break;
                case DragEvent.ACTION_DROP:
                    Logger.debug("hostView ACTION_DROP: " + hostView.getTag(R.id.widget_position) + " result=" + event.getResult());
                    // The target index comes from the drop target's position tag, which is still
                    // from the last reindex. For example, dropping A on the view tagged 2 in A, B,
                    // C removes A to give B, C, then inserts at 2 to give B, C, A.
                    int addPos = Integer.valueOf(hostView.getTag(R.id.widget_position).toString());

                    //Drop above other widget. Insert it at the correct position
                    View action_show = (View) event.getLocalState();
                    ViewGroup owner = (ViewGroup) action_show.getParent();

                    Logger.debug("remove=" + action_show.getTag(R.id.widget_position) + " add=" + addPos);
                    owner.removeView(action_show);
                    mWidgetContainer.addView(action_show, addPos);
                    action_show.setVisibility(View.VISIBLE);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    Logger.debug("hostView ACTION_DRAG_ENDED tag=" + hostView.getTag(R.id.widget_position) + " result=" + event.getResult());
                    //set background color back to default
                    hostView.setBackground(null);
                    // Every host view that accepted ACTION_DRAG_STARTED gets ACTION_DRAG_ENDED, so
                    // the reindex runs once per such view per drag. Each run rewrites the store
                    // and the tags in the current child order.
                    mWidgetContainer.reIndexWidgets();
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    //set background color back to default
                    hostView.setBackground(null);
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    hostView.setBackground(enterShape);
                    break;
                default:
                    break;
            }

            return true;
        }
    }
}
