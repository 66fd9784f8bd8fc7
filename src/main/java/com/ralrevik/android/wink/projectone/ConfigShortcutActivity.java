/*
 * Lets the user reorder scene shortcuts in a two-column draggable grid and mark each one hidden or
 * visible. onCreate loads the scenes and adds an UberShortcutScene entry when the widget info is
 * available. It then sorts them by the locally saved "scene" order and wraps each in a
 * RearrangeItem whose hidden flag comes from preferences. Taps flip that flag and long presses
 * start a drag inside DynamicGridView. Only the action bar's done button writes anything back,
 * saving the visible keys as the new order and the hidden keys to preferences; cancel and back
 * discard the changes.
 */
package com.ralrevik.android.wink.projectone;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import timber.log.Timber;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Scene;
import com.ralrevik.android.wink.api.icon.Icon;
import com.ralrevik.android.wink.core.BaseActivity;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.core.ui.DraggableGridIconView;
import com.ralrevik.android.wink.core.ui.DrawableFactory;
import com.ralrevik.android.wink.core.ui.DynamicGridView;
import com.ralrevik.android.wink.core.ui.ReorderableItemAdapter;
import com.ralrevik.android.wink.projectone.widget.UberShortcutScene;
import com.ralrevik.android.wink.projectone.widget.WidgetUtil;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.WinkPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigShortcutActivity extends BaseActivity {

    private ConfigurableActionBar mActionBar;
    /**
     * Scenes in display order; replaced by the sorted copy when a saved order exists.
     */
    private List<Scene> mElementsList;
    ElementGridAdapter mGridAdapter;
    private int mColumnSpacing = 0;
    private int mNumColumns = 1;
    /**
     * Keys read from preferences in onCreate, held as a set so populateRearrangeItems can test
     * each scene in constant time.
     */
    private Set<String> mHiddenHash = new HashSet<String>();

    DynamicGridView mGridView;

    /**
     * Built by populateRearrangeItems and handed to the adapter; the item click listener flips the
     * hidden flag on these objects.
     */
    List<RearrangeItem> mRearrangeItems;

    /**
     * Adapter item pairing a scene with its hidden flag; the flag starts from saved preferences
     * and is flipped by taps.
     */
    class RearrangeItem {
        public Scene element;
        public boolean hidden;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);

        // Fixed at two columns, replacing the field's initial 1, before the column width below is
        // computed from it.
        mNumColumns = 2;

        mColumnSpacing = getResources().getDimensionPixelSize(R.dimen.spacing_xlarge);

        List<String> hiddenKeys = WinkPreferences.getHiddenShortcuts(this);
        Timber.v("initElements: hiddenKeys: "+hiddenKeys);
        for (String hiddenKey : hiddenKeys){
            mHiddenHash.add(hiddenKey);
        }

        // Fresh list of scenes; the UberShortcutScene entry is appended to it, so it comes last
        // unless the saved order places it.
        mElementsList = Scene.retrieveList();

        if (WidgetUtil.isUberWidgetInstalled(this)){
            Timber.v("initElements: uber installed");
            AppWidgetProviderInfo uberWidgetInfo = WidgetUtil.getUberWidgetInfo(this);

            if (uberWidgetInfo!=null) {
                Timber.v("initElements: add uber shortcut");
                UberShortcutScene uberShortcutScene = new UberShortcutScene(uberWidgetInfo, this);
                mElementsList.add(uberShortcutScene);
            }
        }

        List<String> order = CacheableApiElement.retrieveLocalOrder(this, "scene");

        List<Scene> tempList = new ArrayList<Scene>();
        // A null or empty order keeps the retrieved order. Otherwise each saved key picks the
        // first element with that key, then every element not yet picked is appended in its
        // current order: for elements A, B, C and saved order C, X, A the result is C, A, B, and
        // the unknown key X is skipped.
        if (order != null && order.size() > 0) {
            // Order the list
            for (String uuid : order) {
                for (Scene elem : mElementsList) {
                    if (elem.getKey().equals(uuid)) {
                        tempList.add(elem);
                        break;
                    }
                }
            }

            // Add objects not added yet
            for (Scene tElem : mElementsList) {
                boolean found = false;
                for (int i = 0; i < tempList.size(); i++) {
                    Scene temp = tempList.get(i);
                    if (temp != null && tElem.getKey().equals(temp.getKey())) {
                        found = true;
                        break;
                    }
                }

                // onDone leaves hidden keys out of the order it persists, so hidden elements
                // normally reach the list through this append.
                if (!found) {
                    tempList.add(tElem);
                }
            }

            mElementsList = tempList;
        }

        // Must run after the sorting so the RearrangeItems follow the final order.
        populateRearrangeItems();


        setContentView(R.layout.draggable_grid);

        mGridView = (DynamicGridView) findViewById(R.id.gridview);

        mActionBar = (ConfigurableActionBar) findViewById(R.id.custom_action_bar);
        mActionBar.setLeftVisible(true);
        mActionBar.setTitle(getString(R.string.drag_to_rearrange));
        mActionBar.setSubTitle(getString(R.string.click_to_enable));
        mActionBar.setBackgroundColor(getResources().getColor(R.color.p1_card));
        // Cancel and done both clear any drag before finishing, but only done persists anything.
        mActionBar.setConfigurableActionBarListener(new ConfigurableActionBar.ActionListener() {
            @Override
            public void onEdit() {}

            @Override
            public void onCancel() {
                mGridView.resetDrag();
                finish();
            }

            @Override
            public void onDone() {

                // Double cast through the raw List because the adapter returns its items untyped;
                // every item was added as a RearrangeItem.
                List<RearrangeItem> rearrangeItems = (List<RearrangeItem>) (List) mGridAdapter.getItems();

                List<String> newOrderedKeys = new ArrayList<String>();
                List<String> hiddenKeys = new ArrayList<String>();
                // Items are read in the adapter's order, which becomes the saved order; a repeated
                // key is kept only at its first occurrence in either list.
                for (RearrangeItem item : rearrangeItems){
                    String key = item.element.getKey();

                    if (item.hidden){
                        if (!hiddenKeys.contains(key)){
                            hiddenKeys.add(key);
                        }
                    }
                    else {
                        if (!newOrderedKeys.contains(key)) {
                            newOrderedKeys.add(key);
                        }
                    }
                }

                Timber.v("onDone:newOrderedKeys : "+newOrderedKeys);
                // Hidden keys are kept out of this order and saved only as the hidden set below.
                CacheableApiElement.persistLocalOrder(ConfigShortcutActivity.this, "scene", newOrderedKeys, null);

                Timber.v("onDone:hiddenKeys : "+hiddenKeys);
                WinkPreferences.saveHiddenShortcuts(ConfigShortcutActivity.this, hiddenKeys);

                mGridView.resetDrag();
                finish();
            }
        });

        // One column's width after removing spacing at both edges and between columns: with a 1080
        // px screen, 48 px spacing and 2 columns, (1080 - 3 × 48) / 2 = 468 px, and integer
        // division drops any remainder.
        int columnWidth = ((AppHelper.getScreenWidth(this) - (mNumColumns + 1) * mColumnSpacing) / mNumColumns);
        mGridView.setNumColumns(mNumColumns);
        mGridView.setColumnWidth(columnWidth);
        mGridView.setWobbleInEditMode(false);

        mGridAdapter = new ElementGridAdapter(this, mRearrangeItems, mNumColumns);
        mGridView.setAdapter(mGridAdapter);
        mGridAdapter.notifyDataSetChanged();

        mGridView.setOnDragListener(new DynamicGridView.DragListener() {
            @Override
            public void onDragStarted(int position) {

            }

            @Override
            public void onDragPositionsChanged(int oldPosition, int newPosition) {

            }
        });

        mGridView.setOnDropListener(new DynamicGridView.DropListener() {
            @Override
            public void onActionDrop() {
                mGridView.resetDrag();
            }
        });


        // Starts the drag by hand on a long press; returning true consumes the event so the click
        // listener's hidden toggle does not also fire.
        mGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                DynamicGridView gridView = mGridView;

                if (gridView.dragEnabled) {
                    // Stops parent views from intercepting the touch stream while the item is
                    // dragged.
                    gridView.requestDisallowInterceptTouchEvent(true);
                    if (DynamicGridView.isWobbleSupported() && gridView.wobbleEnabled) {
                        gridView.startWobble();
                    }

                    if (position != AdapterView.INVALID_POSITION) {
                        // startDrag runs only when the grid has a drag listener, but dragging is
                        // set to true either way.
                        if (gridView.dragListener != null) {
                            gridView.startDrag(position);
                        }
                    }

                    gridView.dragging = true;
                }

                return true;
            }
        });

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Finds the tapped item through the key that getView stored as the view's tag,
                // flips every item with that key, and updates the view's hidden look at once.
                for (RearrangeItem item : mRearrangeItems){
                    if (view.getTag().equals(item.element.getKey())){
                        item.hidden = !item.hidden;
                        Timber.v("onClick: " +view.getTag()+" hidden? "+item.hidden);

                        ((DraggableGridIconView) view).setHidden(item.hidden);
                    }
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Builds one RearrangeItem per scene in mElementsList order, marked hidden when its key is in
     * mHiddenHash.
     */
    private void populateRearrangeItems(){
        mRearrangeItems = new ArrayList<RearrangeItem>();

        for (Scene scene : mElementsList){
            RearrangeItem item = new RearrangeItem();
            item.element = scene;
            item.hidden = mHiddenHash.contains(scene.getKey());
            mRearrangeItems.add(item);
        }
    }

    /**
     * Renders each RearrangeItem as a DraggableGridIconView with the scene name, its hidden state
     * and an icon on a circular background.
     */
    public class ElementGridAdapter extends ReorderableItemAdapter {

        public ElementGridAdapter(Context context, List<RearrangeItem> items, int numColumns) {
            super(context, items, numColumns);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            RearrangeItem item = (RearrangeItem) getItem(position);
            Scene element = item.element;

            DraggableGridIconView hiddenViewWr;
            if (convertView == null) {
                hiddenViewWr = new DraggableGridIconView(parent.getContext());
            } else {
                // Recycled views are cast directly, since this adapter only ever creates
                // DraggableGridIconView.
                hiddenViewWr = (DraggableGridIconView) convertView;
            }

            // The item click listener relies on this key tag to find the matching RearrangeItem.
            hiddenViewWr.setTag(element.getKey());

            int winkColor = R.color.wink_blue, size = 120;
            Context clContext = parent.getContext();
            // The background circle is 120 dp converted to pixels for the current screen density.
            size = AppHelper.dpToPx(clContext, size);

            hiddenViewWr.setTitle(element.getName());

            hiddenViewWr.setHidden(item.hidden);

            // UberShortcutScene gets its fixed drawable on the p1_background circle. Other scenes
            // use the wink_blue circle and the icon URL for their icon id, falling back to
            // shortcut_default when the id is null or the URL is empty.
            if (element instanceof UberShortcutScene){
                hiddenViewWr.setIconBackground(DrawableFactory.createCircleDrawable(parent.getContext(), size, R.color.p1_background));
                hiddenViewWr.setIconUrl(R.drawable.ic_shortcut_uber, R.drawable.shortcut_default);
            }
            else {
                hiddenViewWr.setIconBackground(DrawableFactory.createCircleDrawable(parent.getContext(), size, winkColor));

                if (element.getIconId() != null) {
                    String iconUrl = Icon.getIconUrl(this.mContext, element.getIconId());

                    if (!TextUtils.isEmpty(iconUrl)) {
                        hiddenViewWr.setIconUrl(iconUrl, R.drawable.shortcut_default);
                    } else {
                        hiddenViewWr.setIconUrl(R.drawable.shortcut_default, R.drawable.shortcut_default);
                    }
                } else {
                    hiddenViewWr.setIconUrl(R.drawable.shortcut_default, R.drawable.shortcut_default);
                }
            }

            return hiddenViewWr;
        }
    }

    /**
     * The exit slide pairs with the slide-in set in onCreate and is set after super.finish so it
     * applies to this closing transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_bottom);
    }

    @Override
    public void onBackPressed() {
        // Clears the drag state before the default back handling closes the activity without
        // saving.
        mGridView.resetDrag();
        super.onBackPressed();
    }
}
