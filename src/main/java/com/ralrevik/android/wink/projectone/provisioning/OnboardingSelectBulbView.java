/*
 * Shows the given lights as checkable rows and reports the ticked ones when the button is pressed.
 * A Boolean list kept parallel to the light list holds each row's ticked state. Tapping a row
 * flips its flag and redraws the list, and drawing a row copies the flag into the list view's
 * checked state. The button walks the flags in order and passes the ticked lights to
 * RobotListener.createRobot, while reset clears every flag.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.core.listviewitem.CheckBoxListViewItem;
import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;
import com.ralrevik.android.wink.core.ui.SectionedListView;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.ListViewItemFactory;

import java.util.ArrayList;
import java.util.List;

public class OnboardingSelectBulbView extends FrameLayout {
    /**
     * Receives the ticked lights in the order they were passed in, or an empty list if none are
     * ticked.
     */
    public interface RobotListener {
        void createRobot(List<CacheableApiElement> lights);
    }

    private static final String TAG = "SelectBulb";
    private RobotListener mRobotListener;
    private TextView mTitleView;
    private Button mButton;
    private SectionedListView mListView;
    /**
     * One flag per light at the same index; its size must match mLights, or row lookups go out of
     * range.
     */
    private List<Boolean> mInclude = new ArrayList<Boolean>();
    private List<CacheableApiElement> mLights;
    private LightAdapter mAdapter;
    
    /**
     * Presents the lights as a single grouped section with one row type. List positions therefore
     * include the header and must be mapped to row numbers.
     */
    private class LightAdapter extends SectionedBaseAdapter {
        private ListViewItemFactory mFactory;
        
        public LightAdapter () {
            super();
            mFactory = new ListViewItemFactory(OnboardingSelectBulbView.this.getContext());
            setStyle(SectionedListViewItem.Style.GROUPED);
        }
                
        @Override
        public int getSectionCount() {
            return 1;
        }

        @Override
        public int getRowCount(int section) {
            return mLights.size();
        }

        @Override
        public int getRowViewTypeCount() {
            return 1;
        }
        
        @Override
        public int getRowViewType(SectionedBaseAdapter.SectionRowIndex sectionIndex) {
            return 0;
        }
        
        @Override
        public View getHeaderView(int section, View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }
        
        @Override
        public View getRowView(SectionedBaseAdapter.SectionRowIndex sectionIndex, View convertView, ViewGroup parent) {
            // The row number indexes both the light list and the flag list.
            int position = sectionIndex.row;            
            CacheableApiElement object = mLights.get(position);
            String name = object.getName();
            CheckBoxListViewItem item = ListViewItemFactory.obtainCheckBoxItem(OnboardingSelectBulbView.this.getContext(), convertView, name);
            boolean included = mInclude.get(position);
            
            item.setCheckboxEnabled(true);
            int color = OnboardingSelectBulbView.this.getResources().getColor(R.color.light_gray);
            item.setTitleColor(color);
            // The list view tracks checks by flat position, which counts the header, so the
            // section and row are converted back before the flag is applied.
            int index = getPosition(sectionIndex);
            mListView.setItemChecked(index, included);
            return item;
        }
    }

    
    public OnboardingSelectBulbView (Context context, List<CacheableApiElement> lights, RobotListener robotListener) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.provision_choose_smart, this, true);
        mTitleView = (TextView)findViewById(R.id.title);
        mListView = (SectionedListView)findViewById(R.id.listview);
        // multiple choice
        mListView.setChoiceMode(2);
        mButton = (Button)findViewById(R.id.button);
        // Walks the flags by index, so the reported lights keep the order of the list passed in.
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                List<CacheableApiElement> included = new ArrayList<CacheableApiElement>();
                for (int index = 0; index < mInclude.size(); index++) {
                    if (mInclude.get(index)) {
                        included.add(mLights.get(index));                        
                    }
                }
                mRobotListener.createRobot(included);
            }
        });

        mLights = lights;
        // Every light starts unticked.
        for (CacheableApiElement light : mLights) {
            mInclude.add(false);
        }
        mAdapter = new LightAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked position counts the header, so it is converted to a row before the
                // flags are indexed.
                SectionedBaseAdapter.SectionRowIndex index = mAdapter.getSectionRowIndex(position);
                position = index.row;
                boolean included = mInclude.get(position);
                included = !included;
                mInclude.set(position, included);
                // Redrawing reapplies every row's checked state from the flags.
                mAdapter.notifyDataSetChanged();
            }
        });
        mRobotListener = robotListener;
        FontHelper.applyFonts(this, context.getAssets());
    }

    /**
     * Clears and refills the same list, leaving one false flag per light.
     */
    public void reset() {
        mInclude.clear();
        for (CacheableApiElement light : mLights) {
            mInclude.add(false);
        }
        mAdapter.notifyDataSetChanged();
    }
    public void setTitle(int resId) {
        mTitleView.setText(resId);
    }   
    public void setButtonText(int resId) {
        mButton.setText(resId);
    }   
    /**
     * Replaces the button's own listener, so after this call the ticked lights are no longer
     * reported to the RobotListener.
     */
    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        mButton.setOnClickListener(listener);
    } 
}
