/*
 * Builds and configures the row views shown in list screens, following the view-recycling pattern:
 * each obtain method takes the view a row showed before, reuses it when it is already the right
 * item type, and otherwise builds a new one from the context. Either way the method then sets the
 * title, colors, background, icon, listeners and fonts it controls, so a reused row does not keep
 * those values from its earlier content. Most methods are static and take the context on each
 * call. obtainHeaderItem and obtainButtonItem are instance methods that use the context stored by
 * the constructor. Linked-service rows look up their icon in a static table keyed by service id.
 */
package com.ralrevik.android.wink.util;

import android.content.Context;
import android.view.View;

import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.core.listviewitem.ButtonListViewItem;
import com.ralrevik.android.wink.core.listviewitem.CheckBoxListViewItem;
import com.ralrevik.android.wink.core.listviewitem.HeaderListViewItem;
import com.ralrevik.android.wink.core.listviewitem.IconTextDetailListViewItem;
import com.ralrevik.android.wink.core.listviewitem.RadioButtonListViewItem;
import com.ralrevik.android.wink.core.ui.WinkCheckBox;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.ui.listviewitem.ClockToggleListViewItem;
import com.ralrevik.android.wink.projectone.ui.listviewitem.ExistingAccountListViewItem;
import com.ralrevik.android.wink.projectone.ui.listviewitem.LockModeToggleListviewItem;
import com.ralrevik.android.wink.projectone.ui.listviewitem.ProximityToggleListViewItem;
import com.ralrevik.android.wink.projectone.ui.listviewitem.TextIconArrowListViewItem;
import com.ralrevik.android.wink.projectone.ui.listviewitem.WeatherListViewItem;
import com.ralrevik.android.wink.projectone.ui.listviewitem.WeatherToggleListViewItem;
import com.ralrevik.android.wink.util.weather.ToggleListener;
import com.ralrevik.android.wink.util.weather.WeatherInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * ListViewItemFactory. Factory for creating list items to show in ListViews.
 */
public final class ListViewItemFactory {

    /**
     * Only the two instance methods read this context. It is set by the constructor and is
     * publicly writable, so it must be non-null before they build a new view.
     */
    public Context mContext;
    /**
     * Maps a linked service's id to its drawable resource. It is filled once in the static block
     * and afterwards only read by obtainExistingAccountItem. Any id missing from the table gets
     * icon 0.
     */
    private static final Map<String, Integer> serviceIcons = new HashMap<>();
    static {
        serviceIcons.put("uber", R.drawable.ic_uber);
        serviceIcons.put("fitbit_oauth2", R.drawable.ic_fitbit);
        serviceIcons.put("flex_living", R.drawable.ic_flex_living_logo);
    }

    public ListViewItemFactory(Context context) {
        this.mContext = context;
    }


    /**
     * Builds a lock-mode toggle row with the given title: light gray title on the card background,
     * starting inactive and wired to the listener.
     */
    public static View obtainLockModeToggle(Context context, View item, String title, ToggleListener listener) {
        // The instanceof test already fails for null. A row of another type is not cast: passing a
        // ProximityToggleListViewItem, for example, yields a fresh LockModeToggleListviewItem and
        // leaves the passed view unused.
        LockModeToggleListviewItem actualItem = (item != null && item instanceof LockModeToggleListviewItem) ? (LockModeToggleListviewItem) item : new LockModeToggleListviewItem(context);
        actualItem.setTitle(title);
        actualItem.setTitleColor(context.getResources().getColor(R.color.light_gray));
        actualItem.setBackgroundColor(context.getResources().getColor(R.color.p1_card));
        // Forced inactive on every call, so a reused row does not show an earlier row's state. The
        // boolean overload then sets the real state.
        actualItem.setActive(false);
        actualItem.setOnToggleChangeListener(listener);
        return actualItem;
    }

    /**
     * The screen wake-up toggle, starting in the given state.
     */
    public static LockModeToggleListviewItem obtainLockModeToggle(Context context, View item, boolean isActive, ToggleListener listener) {
        // The cast cannot fail, because the String overload returns a LockModeToggleListviewItem
        // whether it reuses or builds one. The toggle is forced inactive there and set to isActive
        // here, so the caller's value is the final state.
        LockModeToggleListviewItem actualItem = (LockModeToggleListviewItem) obtainLockModeToggle(context, item, context.getString(R.string.screen_wake_up), listener);
        actualItem.setActive(isActive);
        return actualItem;
    }


    public static ProximityToggleListViewItem obtainProximityToggle(Context context, View item, boolean isLocked, ToggleListener listener) {
        ProximityToggleListViewItem actualItem = (item != null && item instanceof ProximityToggleListViewItem) ? (ProximityToggleListViewItem) item : new ProximityToggleListViewItem(context);
        // The row's enabled state follows isLocked: true enables the proximity toggle and false
        // disables it.
        actualItem.setEnabled(isLocked);
        actualItem.setOnToggleChangeListener(listener);
        return actualItem;
    }

    /**
     * Sets only the title and colors; no toggle listener is attached here.
     */
    public static View obtainClockToggle(Context context, View item, String title) {
        ClockToggleListViewItem actualItem = (item != null && item instanceof ClockToggleListViewItem) ? (ClockToggleListViewItem) item : new ClockToggleListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setBackgroundColor(context.getResources().getColor(R.color.p1_card));
        actualItem.setTitleColor(context.getResources().getColor(R.color.light_gray));
        return actualItem;
    }

    /**
     * Same styling as obtainClockToggle, applied to the weather toggle view type.
     */
    public static View obtainWeatherToggle(Context context, View item, String title) {
        WeatherToggleListViewItem actualItem = (item != null && item instanceof WeatherToggleListViewItem) ? (WeatherToggleListViewItem) item : new WeatherToggleListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setBackgroundColor(context.getResources().getColor(R.color.p1_card));
        actualItem.setTitleColor(context.getResources().getColor(R.color.light_gray));
        return actualItem;
    }

    public static WeatherListViewItem obtainWeather(Context context, View item, WeatherInfo weather) {
        WeatherListViewItem actualItem = (item != null && item instanceof WeatherListViewItem) ? (WeatherListViewItem) item : new WeatherListViewItem(context);
        // The row is filled from the WeatherInfo before fonts are applied to it through the
        // context's asset manager.
        actualItem.setWeatherData(weather);
        FontHelper.applyFonts(actualItem, context.getAssets());
        return actualItem;
    }

    /**
     * Text row with an optional subtitle and arrow, drawn on the list item drawable.
     */
    public static View obtainTextIconArrow(Context context, View item, String title, String subtitle, boolean showArrow) {
        TextIconArrowListViewItem actualItem = (item != null && item instanceof TextIconArrowListViewItem) ? (TextIconArrowListViewItem) item : new TextIconArrowListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setTitleColorRes(R.color.light_gray);
        actualItem.setSubTitle(subtitle);
        actualItem.setSubtitleColorRes(R.color.wink_grey);
        // Icon 0 is passed on every call. This overwrites the icon that obtainIconArrow sets on
        // the same view type when a row is reused between the two.
        actualItem.setIcon(0);
        actualItem.showArrow(showArrow);
        actualItem.setBackground(R.drawable.p1_listview_item);
        return actualItem;
    }

    /**
     * Same view type as obtainTextIconArrow, but with no subtitle, the onboarding page icon, the
     * arrow always shown and the card color as background.
     */
    public static View obtainIconArrow(Context context, View item, String title) {
        TextIconArrowListViewItem actualItem = (item != null && item instanceof TextIconArrowListViewItem) ? (TextIconArrowListViewItem) item : new TextIconArrowListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setTitleColorRes(R.color.light_gray);
        actualItem.setSubTitle(null);
        actualItem.setSubtitleColorRes(R.color.light_gray);
        actualItem.setIcon(R.drawable.onboard_page_off);
        actualItem.showArrow(true);
        // A color resource id goes to the same setBackground that obtainTextIconArrow calls with a
        // drawable id.
        actualItem.setBackground(R.color.p1_card);
        return actualItem;
    }

    /**
     * Detail row with a light gray title; the subtitle is cleared on each call.
     */
    public static IconTextDetailListViewItem obtainDetailItem(Context context, View item, String title) {
        IconTextDetailListViewItem actualItem = (item != null && item instanceof IconTextDetailListViewItem) ? (IconTextDetailListViewItem) item : new IconTextDetailListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setSubtitle(null);
        actualItem.setBackground(R.drawable.p1_listview_item);
        actualItem.setTitleColor(context.getResources().getColor(R.color.light_gray));
        FontHelper.applyFonts(actualItem, context.getAssets());
        return actualItem;
    }

    /**
     * Same as obtainDetailItem except for the location background drawable and the medium slate
     * title color.
     */
    public static IconTextDetailListViewItem obtainLocationItem(Context context, View item, String title) {
        IconTextDetailListViewItem actualItem = (item != null && item instanceof IconTextDetailListViewItem) ? (IconTextDetailListViewItem) item : new IconTextDetailListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setSubtitle(null);
        actualItem.setBackground(R.drawable.p1_location_listview_item);
        actualItem.setTitleColor(context.getResources().getColor(R.color.wink_med_slate));
        FontHelper.applyFonts(actualItem, context.getAssets());
        return actualItem;
    }

    /**
     * Same as obtainDetailItem except for the light slate title color.
     */
    public static IconTextDetailListViewItem obtainSlateItem(Context context, View item, String title) {
        IconTextDetailListViewItem actualItem = (item != null && item instanceof IconTextDetailListViewItem) ? (IconTextDetailListViewItem) item : new IconTextDetailListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setSubtitle(null);
        actualItem.setBackground(R.drawable.p1_listview_item);
        actualItem.setTitleColor(context.getResources().getColor(R.color.wink_light_slate));
        FontHelper.applyFonts(actualItem, context.getAssets());

        return actualItem;
    }

    /**
     * Like obtainDetailItem, but shows the given subtitle in light slate.
     */
    public static IconTextDetailListViewItem obtainDetailItemWithSubtitle(Context context, View item, String title, String subtitle) {
        IconTextDetailListViewItem actualItem = (item != null && item instanceof IconTextDetailListViewItem) ? (IconTextDetailListViewItem) item : new IconTextDetailListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setSubtitle(subtitle);
        actualItem.setSubtitleColorRes(R.color.wink_light_slate);
        actualItem.setBackground(R.drawable.p1_listview_item);
        actualItem.setTitleColor(context.getResources().getColor(R.color.light_gray));
        FontHelper.applyFonts(actualItem, context.getAssets());
        return actualItem;
    }

    public static CheckBoxListViewItem obtainCheckBoxItem(Context context, View item, String title) {
        CheckBoxListViewItem actualItem = (item != null && item instanceof CheckBoxListViewItem) ? (CheckBoxListViewItem) item : new CheckBoxListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setBackground(R.color.p1_card);
        actualItem.setSubTitle(null);
        actualItem.setTitleColor(context.getResources().getColor(R.color.light_gray));
        // The round checkbox style is set on every call, whether the view is reused or new.
        actualItem.setCheckBoxStyle(WinkCheckBox.CheckBoxStyle.ROUND);
        return actualItem;
    }

    /**
     * The enabled state, icon, icon color and icon click listener are reset on each call. A caller
     * that customizes them after obtaining the row must set them again every time.
     */
    public static RadioButtonListViewItem obtainRadioButtonItem(Context context, View item, String title) {
        RadioButtonListViewItem actualItem = (item != null && item instanceof RadioButtonListViewItem) ? (RadioButtonListViewItem) item : new RadioButtonListViewItem(context);
        actualItem.setTitle(title);
        actualItem.setSubtitle(null);
        actualItem.setEnabled(true);
        actualItem.setIcon(0);
        actualItem.setIconColor(0);
        actualItem.setOnIconClickListener(null);
        actualItem.setBackground(R.drawable.p1_listview_item);
        actualItem.setTitleColor(context.getResources().getColor(R.color.light_gray));
        FontHelper.applyFonts(actualItem, context.getAssets());
        return actualItem;
    }

    /**
     * No title is given here: the icon, button, listeners, title and tag are all cleared, and the
     * caller fills in what the header needs. Clearing the tag drops anything a previous use
     * attached to the view.
     */
    public View obtainHeaderItem(View item) {
        HeaderListViewItem actualItem = (item != null && item instanceof HeaderListViewItem) ? (HeaderListViewItem) item : new HeaderListViewItem(mContext);
        actualItem.setIconRes(0);
        actualItem.setIconColor(0);
        actualItem.setButtonOnClickListener(null);
        actualItem.setButtonRes(0);
        actualItem.setButtonColor(0);
        actualItem.setButtonOnClickListener(null);
        actualItem.setTitle(null);
        actualItem.setTag(null);
        return actualItem;
    }

    public ButtonListViewItem obtainButtonItem(View item, String title, int style, View.OnClickListener btnClickListener) {
        // style is used only when a new ButtonListViewItem is built. A reused button keeps the
        // style it was built with.
        ButtonListViewItem actualItem = (item != null && item instanceof ButtonListViewItem) ? (ButtonListViewItem) item : new ButtonListViewItem(mContext, style);
        actualItem.setTitle(title);
        actualItem.setOnClickListener(btnClickListener);
        FontHelper.applyFonts(actualItem, mContext.getAssets());
        return actualItem;
    }

    /**
     * For an already linked service account
     */
    public static ExistingAccountListViewItem obtainExistingAccountItem(Context context, View item, LinkedService linkedService, View.OnClickListener listener) {
        ExistingAccountListViewItem actualItem = (item != null && item instanceof ExistingAccountListViewItem) ? (ExistingAccountListViewItem) item : new ExistingAccountListViewItem(context);
        actualItem.setEnabled(true);
        // linkedService must be non-null, since its service field is read directly. Example:
        // "fitbit_oauth2" gets the fitbit string resource as its title, while "uber" or any other
        // id is shown as the raw id.
        if ("fitbit_oauth2".equals(linkedService.service)) {
            actualItem.setTitle(context.getString(R.string.fitbit));
        } else if ("flex_living".equals(linkedService.service)) {
            actualItem.setTitle(context.getString(R.string.flex_living));
        } else {
            actualItem.setTitle(linkedService.service);
        }
        // The subtitle is the same select_to_remove string for every service.
        actualItem.setSubtitle(R.string.select_to_remove);

        int iconResId = 0;
        String service = linkedService.service;
        // Example: "fitbit_oauth2" maps to ic_fitbit, and "uber" maps to ic_uber while its title
        // stays the raw id. Any other id keeps 0. The containsKey guard stops get from returning
        // null, which would throw when unboxed into an int.
        if (serviceIcons.containsKey(service)) {
            iconResId = serviceIcons.get(service);
        }
        actualItem.setIcon(iconResId);

        FontHelper.applyFonts(actualItem, context.getAssets());
        actualItem.setOnClickListener(listener);
        return actualItem;
    }

    /**
     * For wink action buttons
     */
    public static ButtonListViewItem obtainActionButtonItem(Context context, View item, String title, View.OnClickListener listener) {
        // The layout resource goes into the constructor's style position, so it only applies to a
        // newly built view. A reused ButtonListViewItem keeps the layout it was built with.
        ButtonListViewItem actualItem = (item != null && item instanceof ButtonListViewItem) ? (ButtonListViewItem) item : new ButtonListViewItem(context, R.layout.listview_item_action_button);
        actualItem.setTitle(title);
        actualItem.setOnClickListener(listener);
        FontHelper.applyFonts(actualItem, context.getAssets());
        return actualItem;
    }
}
