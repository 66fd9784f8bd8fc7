/*
 * Shows one activity-feed entry as a list row: a description title, an optional content line, a
 * coloured circular icon, a subtitle with the time and an unviewed marker. The views are looked up
 * once in initViews from a fixed layout. setActivityModel then fills them for one item in a given
 * Style. LIGHT and LIGHT_DAY_TIME use dark text on white. DARK uses white text on a transparent
 * background. LIGHT_DAY_TIME also switches the subtitle to a time-and-day form.
 */
package com.ralrevik.android.wink.core.listviewitem;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralrevik.android.wink.api.base.BaseUtils;
import com.ralrevik.android.wink.core.ui.DrawableFactory;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.norrefen.common.ActivityFeedItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The separator below this row is always hidden.
 */
public class ActivityFeedListViewItem extends SectionedListViewItem {
    private TextView titleView;
    private TextView contentView;
    private ColorableImageView iconView;
    private TextView subtitleView;
    private View viewedView;


    /**
     * LIGHT_DAY_TIME is the only style that changes the subtitle. The other two differ only in
     * colours.
     */
    public enum Style {
        LIGHT, DARK, LIGHT_DAY_TIME
    }

    public ActivityFeedListViewItem(Context context) {
        super(context);
        initViews();
    }

    public ActivityFeedListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ActivityFeedListViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * Each constructor calls this after super, so the view fields are set before setActivityModel
     * can run. Fonts are applied after inflation so they reach the views just inflated.
     */
    private void initViews() {
        createView(R.layout.engine_activity_feed_listview_item);
        titleView = ((TextView) findViewById(com.norrefen.common.R.id.title));
        contentView = ((TextView) findViewById(R.id.content));
        iconView = ((ColorableImageView) findViewById(com.norrefen.common.R.id.icon));
        subtitleView = ((TextView) findViewById(R.id.subtitle));
        viewedView = findViewById(R.id.viewed);
        FontHelper.applyFonts(this, getContext().getAssets());
    }

    /**
     * This can be called again on a reused row. Every view it touches is set on each path,
     * including visibility and colour, so nothing is left over from an earlier item.
     */
    public void setActivityModel(ActivityFeedItem activityFeedItem, Style style) {
        titleView.setText(activityFeedItem.description);
        int titleColorRes = style.equals(Style.LIGHT) || style.equals(Style.LIGHT_DAY_TIME) ? R.color.wink_dark_slate : R.color.white;
        titleView.setTextColor(getContext().getResources().getColor(titleColorRes));

        int backgroundColorRes = style.equals(Style.LIGHT) || style.equals(Style.LIGHT_DAY_TIME) ? R.color.white : R.color.transparent;
        mContentLayout.setBackgroundColor(getContext().getResources().getColor(backgroundColorRes));

        if (style.equals(Style.LIGHT_DAY_TIME)) {
            Context context = getContext();
            Date createdAt = activityFeedItem.createdAt;
            String time;
            if (createdAt == null) {
                // A missing timestamp shows a fixed placeholder instead of a formatted time.
                time = "---";
            } else {
                time = BaseUtils.formatTime(createdAt);
                // Items not from today also show their day
                if (!DateUtils.isToday(createdAt.getTime())) {
                    String day;
                    if (DateUtils.isToday(createdAt.getTime())) {
                        day = context.getString(com.ralrevik.android.wink.api.R.string.today);
                    } else {
                        // The day uses the default locale and time zone, so a past item reads like
                        // the time followed by " on " and a short month and day.
                        SimpleDateFormat format = new SimpleDateFormat("MMM d", Locale.getDefault());
                        format.setTimeZone(TimeZone.getDefault());
                        day = format.format(createdAt);
                    }
                    time = String.format("%s on %s", time, day);
                }
            }
            subtitleView.setText(time);
        } else {
            if (activityFeedItem.actorName != null){
                // The colours and the format string come from the item's own context, not from
                // this view's context.
                Context context = activityFeedItem.context;

                String time = BaseUtils.formatTime(activityFeedItem.createdAt);
                // The resource format receives the time first and the actor name second.
                String subtitleText = String.format(context.getString(com.norrefen.common.R.string.activity_subtitle_format), time, activityFeedItem.actorName);
                Spannable spannableText = new SpannableString(subtitleText);
                int grayColor = context.getResources().getColor(com.norrefen.common.R.color.wink_light_slate);
                int color = context.getResources().getColor(activityFeedItem.colorResId);
                // A highlighted element replaces the item colour with blue for the part after the
                // time.
                if (activityFeedItem.activityElement.isHighlighted()) {
                    color = context.getResources().getColor(com.norrefen.common.R.color.wink_blue);
                }

                // The first time.length() + 2 characters are gray, and the rest is in the item
                // colour. For a time of "9:41 AM" (7 characters), characters 0 to 8 are gray and
                // the remaining text is coloured from index 9.
                spannableText.setSpan(new ForegroundColorSpan(grayColor), 0, time.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                spannableText.setSpan(new ForegroundColorSpan(color), time.length() + 2, spannableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                subtitleView.setText(spannableText);
            } else {
                // With no actor name, the subtitle is just the formatted time with no spans.
                subtitleView.setText(BaseUtils.formatTime(activityFeedItem.createdAt));
            }
        }

        // A plainIcon item goes through setImageResource. Any other item goes through
        // setImageResourceNoColor.
        if (!activityFeedItem.plainIcon) {
            iconView.setImageResourceNoColor(activityFeedItem.iconResId);
        } else {
            iconView.setImageResource(activityFeedItem.iconResId);
        }
        // The circle behind the icon is sized from the icon height dimension and filled with the
        // item colour.
        int width = (int) getContext().getResources().getDimension(R.dimen.activity_feed_icon_height);
        Drawable drawable = DrawableFactory.createCircleDrawable(getContext(), width, activityFeedItem.colorResId);
        AppHelper.setBackgroundCompat(iconView, drawable);

        if (activityFeedItem.title != null) {
            contentView.setText(activityFeedItem.title);
            contentView.setVisibility(View.VISIBLE);
        } else {
            contentView.setVisibility(View.GONE);
        }

        // The viewed marker is tinted with the item colour. It stays in the layout as INVISIBLE
        // rather than GONE, so the row keeps the same width whether or not the item was viewed.
        viewedView.getBackground().setColorFilter(getResources().getColor(activityFeedItem.colorResId), PorterDuff.Mode.SRC_ATOP);
        viewedView.setVisibility(activityFeedItem.viewed ? View.INVISIBLE : View.VISIBLE);

    }

    @Override
    protected final boolean shouldHideSeparator() {
        return true;
    }
}
