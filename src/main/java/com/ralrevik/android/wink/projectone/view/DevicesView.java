/*
 * Shows the supported device types as a paged two-by-two grid of icons with a page indicator, and
 * opens the core app's activity for a type when its icon is tapped. setNavigationTypes merges the
 * given types with an order saved on the device, so types the user has arranged keep their places,
 * new types go to the end and dropped types vanish. DeviceImageAdapter reads mNavigationTypes
 * directly for page counts and icons. After a drag-and-drop swap, the order is rebuilt from the
 * grid's child views and saved under the same key for later merges.
 */
package com.ralrevik.android.wink.projectone.view;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import ca.lanteria.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGrid;
import ca.lanteria.mobile.pageddragdropgrid.PagedDragDropGridAdapter;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.projectone.ProjectOneApplication;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.ui.WinkViewPagerIndicator;
import com.ralrevik.android.wink.projectone.ui.devices.DeviceGridIconView;
import com.ralrevik.android.wink.projectone.ui.devices.DevicePagedDragDropGrid;
import com.ralrevik.android.wink.util.FontHelper;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DevicesView extends RelativeLayout {

    /**
     * Key under which the local icon order is retrieved and persisted.
     */
    private static final String PRODUCT_TYPE = "product_v1";

    private DeviceViewClickListener mOnItemClickListener;

    private WinkViewPagerIndicator mViewPagerIndicator;
    private DevicePagedDragDropGrid mGridView;
    private DeviceImageAdapter mAdapter;

    /**
     * Shared by the adapter and the swap handler; it starts empty, so the first adapter shows zero
     * pages until setNavigationTypes runs.
     */
    private List<String> mNavigationTypes = new ArrayList<>();
    private Context mContext;

    public DevicesView(Context context) {
        super(context);
        initViews(context);
    }

    public DevicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public DevicesView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public void setDeviceViewClickListener(DeviceViewClickListener clickListener) {
        mOnItemClickListener = clickListener;
    }

    /**
     * Merges the given types into the saved order: saved [c, a, b] and given [a, b, d] give
     * removed [c] and added [d], so the result is [a, b, d], which is then persisted.
     */
    public void setNavigationTypes(List<String> supportedOptions) {
        mNavigationTypes = supportedOptions;

        if (!mNavigationTypes.isEmpty()) {
            //Retrieve our local order if there is one
            List<String> localCachedOrder = CacheableApiElement.retrieveLocalOrder(getContext(), PRODUCT_TYPE);

            // With no saved order the given order is taken as is, and the diff below then finds
            // nothing to change.
            if (localCachedOrder.isEmpty()) {
                //Use the given order if there is no local one
                for (String option : mNavigationTypes) {
                    localCachedOrder.add(option);
                }
            }

            Collection<String> removed = new ArrayList<>(localCachedOrder);
            Collection<String> added = new ArrayList<>(mNavigationTypes);

            //Find any types removed and added, respectively
            removed.removeAll(mNavigationTypes);
            added.removeAll(localCachedOrder);

            //Remove the removed types from our local order and append the added ones
            for (String removedItem : removed) {
                // List.remove drops one occurrence per removed entry, while removeAll above
                // cleared every occurrence when building the diff.
                localCachedOrder.remove(removedItem);
            }
            for (String addedItem : added) {
                localCachedOrder.add(addedItem);
            }

            //Now use our local order, which reflects any additions/removals while preserving the order locally
            mNavigationTypes = localCachedOrder;

            //Persist the new local order
            CacheableApiElement.persistLocalOrder(getContext(), PRODUCT_TYPE, mNavigationTypes, null);
        }

        // A new adapter is built each time; the grid and indicator are updated only when the grid
        // view exists.
        mAdapter = new DeviceImageAdapter();
        if (mGridView != null) {
            mGridView.setAdapter(mAdapter);
            mViewPagerIndicator.setNumberOfPages(mAdapter.pageCount());
        }
    }

    /**
     * Maps a page and slot to an index into mNavigationTypes as page * 4 + position, reading the
     * list live, so it must be replaced after mNavigationTypes changes.
     */
    public class DeviceImageAdapter implements PagedDragDropGridAdapter {

        private static final int nCols = 2;
        private static final int nRows = 2;
        private static final int nSlots = nCols * nRows;
        /**
         * Bound to the main looper so the deferred swap handling runs on the UI thread.
         */
        private Handler mHandler;

        public DeviceImageAdapter() {
            mHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public int pageCount() {
            // Rounds up, so 5 types over 4 slots make 2 pages and 0 types make 0.
            return (int) Math.ceil(mNavigationTypes.size() / (double)nSlots);
        }

        @Override
        public int itemCountInPage(int page) {
            // Full pages hold 4; the last partial page holds the remainder. With 5 types page 0
            // has 4 and page 1 has 5 % 4 = 1; with 8 types, page 1 has 4 because 8 <= 8.
            return mNavigationTypes.size() == 0 ? 0 :
                    (page + 1) * nSlots <= mNavigationTypes.size() ? nSlots :
                            mNavigationTypes.size() % nSlots;
        }

        @Override
        public View view(int page, int position) {
            // For page 1, position 0 the index is 4, the fifth type.
            int index = page * nSlots + position;
            DeviceGridIconView icon = new DeviceGridIconView(mContext);
            String type = mNavigationTypes.get(index);
            icon.configure(type);
            // The type stored here is what the click handler and the swap handler read back.
            icon.setType(mNavigationTypes.get(index));
            icon.setTag(type);
            FontHelper.applyFonts(icon, mContext.getAssets());
            return icon;
        }

        @Override
        public Object getItemAt(int page, int position) {
            int index = page * nSlots + position;
            return mNavigationTypes.get(index);
        }

        @Override
        public int rowCount() {
            return nRows;
        }

        @Override
        public int columnCount() {
            return nCols;
        }

        @Override
        public boolean disableZoomAnimationsOnChangePage() {
            return true;
        }

        public void printLayout() {

        }

        @Override
        public void draggingStarted() {

        }

        @Override
        public void swapItems(int i, int i1, int i2) {

        }

        @Override
        public void swapItemsCompleted(int page, int position) {
            // Deferring by 100 ms on the main thread runs the rebuild after this callback returns,
            // reading the grid's children as they stand then.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mNavigationTypes.clear();
                    // The grid's child order becomes the new type order; each child is cast to
                    // DeviceGridIconView.
                    for (View v : mGridView.getChildViews()) {
                        mNavigationTypes.add(((DeviceGridIconView) v).getType());
                    }
                    Logger.log("swapItemsCompleted : " + mNavigationTypes.toString());
                    // Saved under the same key that setNavigationTypes reads, so the next merge
                    // keeps the user's arrangement.
                    CacheableApiElement.persistLocalOrder(getContext(), PRODUCT_TYPE, mNavigationTypes, null);
                }
            }, 100);

        }

        @Override
        public void moveItemToPreviousPage(int i, int i1) {

        }

        @Override
        public void moveItemToNextPage(int i, int i1) {

        }

        @Override
        public void deleteItem(int i, int i1) {

        }

        @Override
        public int deleteDropZoneLocation() {
            return 0;
        }

        @Override
        public boolean showRemoveDropZone() {
            return false;
        }

        @Override
        public int getPageWidth(int i) {
            return 0;
        }
    }

    /**
     * Inflates the layout into this view and wires the time card, the page indicator and icon taps
     * to the grid.
     */
    private void initViews(Context context) {
        mContext = context;
        LayoutInflater.from(context)
                .inflate(R.layout.device_grid_layout, this, true);
        mViewPagerIndicator = (WinkViewPagerIndicator) findViewById(R.id.indicator);
        mGridView = (DevicePagedDragDropGrid) findViewById(R.id.gridview);
        findViewById(R.id.time_card).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // setDeviceViewClickListener must be called before the time card can be tapped.
                mOnItemClickListener.onTimeCardClicked();
            }
        });

        mAdapter = new DeviceImageAdapter();
        mGridView.setAdapter(mAdapter);

        // mNavigationTypes is still empty here, so the indicator starts at zero pages until
        // setNavigationTypes resets it.
        mViewPagerIndicator.setNumberOfPages(mAdapter.pageCount());
        mGridView.setOnPageChangedListener(new OnPageChangedListener() {
            @Override
            public void onPageChanged(PagedDragDropGrid pagedDragDropGrid, int newPage) {
                mViewPagerIndicator.setCurrentPosition(newPage);
            }
        });

        mGridView.setClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(v != null) {
                    String type = ((DeviceGridIconView)v).getType();
                    try {
                        Intent intent = new Intent();
                        // Targets an explicit activity in the core app and passes the tapped type
                        // as object_type with kiosk set to true.
                        intent.setComponent(new ComponentName(ProjectOneApplication.CORE_APP_PACKAGE,
                                ProjectOneApplication.CORE_APP_ACTIVITY));
                        intent.putExtra("object_type", type);
                        intent.putExtra("kiosk", true);
                        context.startActivity(intent);
                    } catch(ActivityNotFoundException e) {
                        Logger.d("ActivityNotFoundException for " + type);
                    }
                }
            }
        });
    }


    public interface DeviceViewClickListener {
        public void onTimeCardClicked();
    }

}
