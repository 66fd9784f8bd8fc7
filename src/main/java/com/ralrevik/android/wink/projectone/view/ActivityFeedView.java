/*
 * Shows a feed of activity elements as a sectioned list, with a blank spacer row on top, one
 * section per calendar day (newest day first) and a "more activity" button at the bottom.
 * setActivityElements buckets every element it holds into mActivities by the midnight of its
 * creation day and orders the day keys in mSectionDates. createActivityAdapter then builds a fresh
 * SectionAdapter from those keys. The day sections read mActivities live when rows are drawn, so
 * the maps must be updated before the adapter is rebuilt. The load-more button fetches older
 * elements from mLastActivityDate, appends them and rebuilds the list without moving the scroll
 * position.
 */
package com.ralrevik.android.wink.projectone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.core.BaseActivity;
import com.ralrevik.android.wink.core.listviewitem.ActivityFeedListViewItem;
import com.ralrevik.android.wink.core.listviewitem.ButtonListViewItem;
import com.ralrevik.android.wink.core.listviewitem.HeaderListViewItem;
import com.ralrevik.android.wink.core.listviewitem.IconTextDetailListViewItem;
import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionAdapter;
import com.ralrevik.android.wink.core.ui.SectionedListView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.norrefen.common.ActivityFeedItem;
import com.norrefen.common.WordJoiner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ActivityFeedView extends RelativeLayout {

    private static final String HEADER_DATE_FORMAT = "EEEE, MMMM d";

    /**
     * Created_at of the oldest loaded element, used as the starting point for load-more fetches; 0
     * means there is nothing to continue from and the button does nothing.
     */
    private long mLastActivityDate = 0;
    private ActivityFeedViewClickListener mClickListener;

    private Context mContext;
    private View mTimeCard;
    private SectionedListView mActivityListView;

    private SectionAdapter mActivityListAdapter;

    private List<ActivityElement> mAllActivityElements = new ArrayList<ActivityElement>();
    /**
     * Day buckets keyed by the midnight Date of each element's creation day, rebuilt from
     * mAllActivityElements on every setActivityElements call.
     */
    private HashMap<Date, List<ActivityElement>> mActivities;
    private List<Date> mSectionDates;

    private WordJoiner mActivityFeedUtil = new WordJoiner();

    /**
     * Controls whether the load-more row is shown; set false when a fetch returns nothing and set
     * true again by a replacing setActivityElements.
     */
    private boolean mHasActivity = true;

    public ActivityFeedView(Context context) {
        super(context);
        initViews(context);
    }

    public ActivityFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ActivityFeedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void setActivityClickListener(ActivityFeedViewClickListener mClickListener) {
        this.mClickListener = mClickListener;
    }

    /**
     * Replaces the held elements or appends to them, then regroups the whole list into days; only
     * a replace rebuilds the adapter, while the append path expects its caller to rebuild it.
     */
    public void setActivityElements(List<ActivityElement> activityElements, boolean append) {

        if (append) {
            mAllActivityElements.addAll(activityElements);
        } else {
            // Keeps the caller's list object itself, so later appends add into that same list.
            mAllActivityElements = activityElements;
            // A fresh replace shows the load-more button again even after an earlier fetch came
            // back empty.
            mHasActivity = true;
        }

        // A new map each call, so the buckets always match the full element list and never hold
        // stale days.
        mActivities = new HashMap<Date, List<ActivityElement>>();

        for (ActivityElement activityElement : mAllActivityElements) {
            Date d = activityElement.getCreatedDate();
            // Truncates the timestamp to midnight in the device's default time zone, so elements
            // at 09:10 and at 14:35 on the same day share one key.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(d);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            Date dayOfEvent = calendar.getTime();
            List<ActivityElement> elementForDate = mActivities.get(dayOfEvent);

            if (elementForDate == null) {
                elementForDate = new ArrayList<ActivityElement>();
            }

            elementForDate.add(activityElement);

            mActivities.put(dayOfEvent, elementForDate);
        }

        // Sorting the day keys in reverse gives newest day first, which is the order the day
        // sections are added in.
        mSectionDates = new ArrayList<Date>(mActivities.keySet());
        Collections.sort(mSectionDates, Collections.reverseOrder());

        // Each day's list is sorted by the reverse of ActivityElement's natural ordering;
        // mAllActivityElements itself stays in its given order.
        Iterator<List<ActivityElement>> i = mActivities.values().iterator();
        while (i.hasNext()) {
            List<ActivityElement> elements = i.next();
            Collections.sort(elements, Collections.reverseOrder());
        }

        if (!append && mAllActivityElements != null && mAllActivityElements.size() > 0) {

            //Save the date of the oldest activity request
            mLastActivityDate = (long)mAllActivityElements.get(mAllActivityElements.size() - 1).created_at;

            createActivityAdapter();
        } else if (!append) {
            //An empty replace clears the cursor and the shown days
            mLastActivityDate = 0;

            createActivityAdapter();
        }
    }

    /**
     * Inflates the layout into this view and wires the time card; the first adapter holds only the
     * spacer because mActivities is still null.
     */
    private void initViews(Context context) {
        mContext = context;

        LayoutInflater.from(context)
                .inflate(R.layout.activity_feed_layout, this, true);
        mActivityListView = (SectionedListView) findViewById(R.id.activity_listview);
        mTimeCard = findViewById(R.id.time_card);
        mTimeCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // setActivityClickListener must be called before the time card can be tapped.
                mClickListener.onTimeCardClicked();
            }
        });

        createActivityAdapter();
    }

    /**
     * Always builds a new adapter; day sections and the load-more row are added only when there is
     * grouped data, so an empty feed shows only the spacer.
     */
    public void createActivityAdapter() {

        mActivityListAdapter = new SectionAdapter(mActivityListView);
        mActivityListAdapter.addSection(new SpacerSection(mContext), null);

        if (mActivities != null && mActivities.size() > 0 && mSectionDates != null) {
            // Sections are added in mSectionDates order, so the newest day sits directly under the
            // spacer.
            for (Date d : mSectionDates) {
                ActivityFeedSection sect = new ActivityFeedSection(mContext, d);
                mActivityListAdapter.addSection(sect, null);
            }

            //Add a button for loading more activity
            mActivityListAdapter.addSection(new LoadMoreSection(mContext), null);
        }

        mActivityListView.setAdapter(mActivityListAdapter);
        // The adapter also receives item clicks, so taps go through the sections it holds.
        mActivityListView.setOnItemClickListener(mActivityListAdapter);
        mActivityListAdapter.setStyle(SectionedListViewItem.Style.PLAIN_DARK);

        // Re-attach the new list of sections to the list view.
        mActivityListAdapter.attachSections();
    }

    /**
     * A one-row button section that fetches older activity; it hides its row once mHasActivity is
     * false.
     */
    private class LoadMoreSection extends Section {

        /**
         * Set by onStart and cleared by onFinish, so taps during a running fetch start no second
         * request.
         */
        private boolean mLoadingInProgress;

        private ActivityElement.ActivityCallback mLoadMoreListener = new ActivityElement.ActivityCallback() {
            @Override
            public void onStart() {
                // Starting to load activity
                mLoadingInProgress = true;
            }

            @Override
            public void onSuccess(List<ActivityElement> activityElements) {
               if (getContext() == null || !((BaseActivity)getContext()).isPresent()) {
                   //Return if the activity is no longer present
                   return;
               }

                if (activityElements == null || activityElements.size() == 0) {
                    //There is no more activity, toast
                    Toast.makeText(mContext, R.string.no_more_activity, Toast.LENGTH_SHORT).show();
                    // The rebuild below then hides the button because getRowCount returns 0.
                    mHasActivity = false;
                } else {
                    //Update the last date
                    mLastActivityDate = (long)activityElements.get(activityElements.size() - 1).created_at;
                    // Appending regroups the days but does not rebuild the adapter; that happens
                    // below for both branches.
                    setActivityElements(activityElements, true);
                }
                // Records the first visible row and its pixel offset, rebuilds, then restores
                // them; for row 7 with top -40 the list returns to row 7 at -40 rather than
                // jumping to the top.
                int index = mActivityListView.getFirstVisiblePosition();
                View v = mActivityListView.getChildAt(0);
                int top = (v == null) ? 0 : v.getTop();
                createActivityAdapter();
                mActivityListView.setSelectionFromTop(index, top);
            }

            @Override
            public void onFinish() {
                //Stopped loading activity
                mLoadingInProgress = false;
            }
        };

        public LoadMoreSection(Context context) {
            super(context);
        }

        @Override
        public int getRowCount() {
            return mHasActivity ? 1 : 0;
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[]{"ButtonListViewItem-Action"};
        }

        @Override
        public String getRowViewType(int section) {
            return "ButtonListViewItem-Action";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            convertView = mFactory.obtainHeaderItem(convertView);
            return convertView;
        }

        @Override
        public View getRowView(int section, View convertView, ViewGroup parent) {
            ButtonListViewItem button = mFactory.obtainButtonItem(
                    convertView,
                    getString2(R.string.more_activity),
                    R.layout.listview_item_outline_button,
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!mLoadingInProgress) {
                                // Fetches only when a feed is loaded and the cursor is set,
                                // passing mLastActivityDate and 30 with the callback above.
                                if (mActivities != null && mActivities.size() > 0 && mLastActivityDate > 0) {
                                    ActivityElement.fetchActivities(mContext, mLastActivityDate, 30, mLoadMoreListener);
                                }
                            }
                        }
                    });

            button.setIcon(R.drawable.ic_add);
            return button;
        }
    }

    /**
     * One section per day key; it holds only the Date and looks its rows up in mActivities
     * whenever it is asked, so it reflects the current grouping.
     */
    public class ActivityFeedSection extends Section {

        private Date mDate;

        public ActivityFeedSection(Context context, Date sectionDate) {
            super(context);
            mDate = sectionDate;
        }

        @Override
        public int getRowCount() {
            // Yields 0 rows when the map or the day's bucket is missing instead of failing.
            return mActivities != null && mActivities.get(mDate) != null ? mActivities.get(mDate).size() : 0;
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[]{"ActivityFeedListViewItem"};
        }

        @Override
        public String getRowViewType(int section) {
            return "ActivityFeedListViewItem";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            // Formats the header as the full weekday name, full month name and day number in the
            // default locale.
            SimpleDateFormat f = new SimpleDateFormat(HEADER_DATE_FORMAT);
            String headerText = f.format(mDate);
            if (!(convertView instanceof HeaderListViewItem)) {
                convertView = new HeaderListViewItem(mFactory.mContext);
            }

            HeaderListViewItem header = (HeaderListViewItem) convertView;
            // Every icon and button field is reset because convertView may be a recycled header
            // that showed other settings.
            header.setIconRes(0);
            header.setIconColor(0);
            header.setButtonOnClickListener(null);
            header.setButtonRes(0);
            header.setButtonColor(0);
            header.setButtonOnClickListener(null);
            header.setTitle(headerText);
            header.setTag(null);

            FontHelper.applyFonts(convertView, mFactory.mContext.getAssets());
            return convertView;
        }

        @Override
        public View getRowView(int section, View convertView, ViewGroup parent) {
            // A recycled view is reused only when it is already an activity row; anything else is
            // replaced.
            if (!(convertView instanceof ActivityFeedListViewItem)) {
                convertView = new ActivityFeedListViewItem(mContext);
            }

            ActivityFeedListViewItem item = (ActivityFeedListViewItem) convertView;

            // The section argument is used as the row index within this day's sorted list.
            ActivityElement ae = mActivities.get(mDate).get(section);
            item.setActivityModel(new ActivityFeedItem(mContext, ae),
                    ActivityFeedListViewItem.Style.DARK);

            FontHelper.applyFonts(convertView, mContext.getAssets());
            return convertView;
        }
    }

    /**
     * A single blank row shown at the top of the list above the first day.
     */
    public class SpacerSection extends Section {

        public SpacerSection(Context context) {
            super(context);
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[]{"IconTextDetailListViewItem-Horiz"};
        }

        @Override
        public String getRowViewType(int section) {
            return "IconTextDetailListViewItem-Horiz";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            convertView = mFactory.obtainHeaderItem(convertView);
            return convertView;
        }

        @Override
        public View getRowView(int section, View convertView, ViewGroup parent) {
            // All fields are set on each call because convertView may be recycled from another
            // row.
            String title = mFactory.mContext.getResources().getString(R.string.empty_string);
            if (!(convertView instanceof IconTextDetailListViewItem)) {
                convertView = new IconTextDetailListViewItem(mFactory.mContext, (byte) 0);
            }

            IconTextDetailListViewItem itdlvi = (IconTextDetailListViewItem) convertView;
            itdlvi.setTitle(title);
            itdlvi.setTitleGravity(Gravity.START);
            itdlvi.setTitleLineSpacingMultiplier(1f);
            itdlvi.setSubtitle(null);
            itdlvi.setIcon(0);
            itdlvi.setIconColorRes(R.color.wink_dark_slate);
            itdlvi.setTitleColor(mFactory.mContext.getResources().getColor(R.color.wink_dark_slate));
            itdlvi.setTitleTextSize(R.dimen.regular_text_size);
            itdlvi.setBackground(R.drawable.listview_item_background);

            FontHelper.applyFonts(convertView, mFactory.mContext.getAssets());
            // This later call sets the background that remains on the row.
            itdlvi.setBackground(R.color.p1_background);

            return convertView;
        }
    }

    /**
     * Receives taps on the time card; the view calls it without a null check.
     */
    public interface ActivityFeedViewClickListener {
        public void onTimeCardClicked();
    }
}
