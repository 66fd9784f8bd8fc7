/*
 * A fragment base class that shows a list of Sections. The layout is inflated in onCreateView, and
 * onViewCreated finds the list and the optional empty view, action bar and background. On every
 * onStart a new SectionAdapter is built, subclasses add sections in createSections, and the
 * adapter is then set on the list as its click listeners with GROUPED style. After that each
 * section is told it is attached.
 */
package com.ralrevik.android.wink.core.sectioned2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;

public abstract class SectionListFragment extends BaseFragment {

    private static final String TAG = "SectionalListFragment";
    protected ListView mListView;
    protected ViewGroup mEmptyView;
    protected RelativeLayout mMainBackground;
    protected SectionAdapter mAdapter;
    protected ConfigurableActionBar mActionBar;

    public abstract void createSections();

    /**
     * Only works once mAdapter exists, which means during createSections or later. Each call
     * refreshes the list at once.
     */
    public void addSection(Section section) {
        mAdapter.addSection(section, this);
        mAdapter.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    public int getLayoutRes() {
        return R.layout.listview_layout;
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.listview);
        mEmptyView = (ViewGroup) view.findViewById(R.id.empty_view);
        // The empty view is optional in the layout. When it is present it starts hidden.
        if (mEmptyView != null) {
            mEmptyView.setVisibility(View.GONE);
        }
        mActionBar = (ConfigurableActionBar) view.findViewById(R.id.custom_action_bar);
        mMainBackground = (RelativeLayout) view.findViewById(R.id.main_background);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new adapter is made on every start, so sections are built again each time the fragment
        // returns to the foreground.
        mAdapter = new SectionAdapter(mListView);
        createSections();

        int count = mAdapter.getSectionCount();
        // At least one section must be added by createSections. Otherwise starting the fragment
        // fails.
        if (count == 0) {
            throw new IllegalStateException("section count is 0");
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mAdapter);
        mListView.setOnItemLongClickListener(mAdapter);
        // The style is set after the adapter is attached to the list. attachSections runs last, so
        // sections can rely on the list being ready.
        mAdapter.setStyle(SectionedListViewItem.Style.GROUPED);
        mAdapter.attachSections();

        FontHelper.applyFonts(getView(), getResources().getAssets());
    }

    /**
     * Turns the section and row into a flat list position before checking the item.
     */
    public void setItemChecked(int section, int row, boolean checked) {
        int position = mAdapter.getPosition(new SectionedBaseAdapter.SectionRowIndex(section, row));
        mListView.setItemChecked(position, checked);
    }

    public String getActionBarTitle(Context context) {
        return null;
    }

    public Intent handleBackPress() {
        return null;
    }
}
