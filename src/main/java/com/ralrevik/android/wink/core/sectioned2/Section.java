/*
 * A section is given its position, adapter and host fragment by SectionAdapter.addSection through
 * setSectionMetaData. After that, checked-state helpers and notifyDataSetChanged can reach the
 * shared ListView and adapter. Subclasses supply the row count, the views and string view-type
 * keys. They override the no-op hooks for clicks, drops, data refresh and attachment as needed.
 */
package com.ralrevik.android.wink.core.sectioned2;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;
import com.ralrevik.android.wink.util.ListViewItemFactory;

/**
 * One section of a SectionAdapter: supplies its header, rows and row view types and handles clicks on them.
 */
public abstract class Section {

    protected final Context mContext;
    protected final ListViewItemFactory mFactory;
    /**
     * This is the section's index in the adapter's list. It is used to turn row numbers into flat
     * list positions.
     */
    protected int mSectionNumber;
    protected SectionAdapter mAdapter;
    protected Fragment mHost;

    public Section(Context context) {
        mContext = context;
        mFactory = new ListViewItemFactory(mContext);
    }

    /**
     * Called by SectionAdapter.addSection with the index the section is about to take.
     */
    public void setSectionMetaData(int sectionNumber, SectionAdapter adapter, Fragment host) {
        mHost = host;
        mSectionNumber = sectionNumber;
        mAdapter = adapter;
    }

    public abstract int getRowCount();

    public int getChoiceMode() {
        // The default of 0 equals ListView.CHOICE_MODE_NONE, so the adapter sets no choice mode
        // for this section.
        return 0;
    }

    public boolean isRowEnabled(int row) {
        // By default no row can be selected or clicked.
        return false;
    }

    public abstract View getRowView(int row, View v, ViewGroup parent);

    public abstract String getRowViewType(int position);

    public abstract String[] getRowViewTypes();

    public abstract View getHeaderView(View v, ViewGroup parent);

    public void onItemClick(boolean isHeader, int row) {

    }

    public boolean onLongItemClick(boolean isHeader, int row) {
        return false;
    }

    public void drop(int from, int to) {

    }

    /**
     * Turns the row into a flat list position through the adapter, then sets the checked state on
     * the shared ListView. It needs setSectionMetaData to have run, because mAdapter is null
     * before that.
     */
    public void setItemChecked(int row, boolean checked) {
        final SectionAdapter adapter = mAdapter;
        int section = mSectionNumber;
        int position = adapter.getPosition(new SectionedBaseAdapter.SectionRowIndex(section, row));
        adapter.listView.setItemChecked(position, checked);
    }

    public boolean isItemChecked(int row) {
        final SectionAdapter adapter = mAdapter;
        int section = mSectionNumber;
        int position = adapter.getPosition(new SectionedBaseAdapter.SectionRowIndex(section, row));
        return adapter.listView.isItemChecked(position);
    }

    protected final String getString2(int stringRes) {
        return mContext.getString(stringRes);
    }

    protected final Context getContext2() {
        return mContext;
    }

    /**
     * Called by SectionAdapter for every section just before the list is refreshed. It is a place
     * to reload the section's data.
     */
    public void onNotifyDataSetChanged() {

    }

    public void notifyDataSetChanged() {
        // Before the section is added to an adapter this does nothing.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onAdapterAttached() {

    }
}
