/*
 * Joins an ordered list of Section objects into one sectioned ListView adapter. It also acts as
 * the list's click, long-click and drag-drop listener. Each call is turned into a section and row
 * index and handed to that section. View types are collected from each section's string keys into
 * shared integer ids. Sections are numbered by the order they are added, and that number is used
 * for choice modes and position lookups.
 */
package com.ralrevik.android.wink.core.sectioned2;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortListView;
import com.ralrevik.android.wink.core.listviewitem.HeaderListViewItem;
import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;
import com.ralrevik.android.wink.core.ui.SectionedListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class SectionAdapter extends SectionedBaseAdapter  implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        DragSortListView.DropListener {

    private List<Section> sections = new ArrayList<>();
    /**
     * Package-private so that Section can check and uncheck items on the same list.
     */
    ListView listView;
    /**
     * Maps each view-type key to an integer id. It is filled by getRowViewTypeCount and read by
     * getRowViewType.
     */
    private HashMap<String, Integer> viewTypeIndexes = new HashMap<>();

    public SectionAdapter(ListView listView) {
        this.listView = listView;
    }

    public final void addSection(Section section, Fragment host) {
        // The current size is the index the new section will take, so the section's number always
        // matches its place in the list.
        section.setSectionMetaData(sections.size(), this, host);
        int choiceMode = section.getChoiceMode();
        // A choice mode is set per section only when the list is a SectionedListView. On a plain
        // ListView the section's choice mode is ignored.
        if (choiceMode != ListView.CHOICE_MODE_NONE && listView instanceof SectionedListView) {
            ((SectionedListView) listView).setChoiceMode(sections.size(), choiceMode);

        }
        sections.add(section);
    }

    @Override
    public final void notifyDataSetChanged() {
        // Each section refreshes its own data first, so the list queries updated counts and views
        // when the base class notifies it.
        for (Section section : sections) {
            section.onNotifyDataSetChanged();
        }
        super.notifyDataSetChanged();
    }

    public final void attachSections() {
        for (Section section : sections) {
            section.onAdapterAttached();
        }
    }

    @Override
    public final boolean isRowEnabled(SectionRowIndex index) {
        int sectionNumber = index.section;
        return sections.get(sectionNumber).isRowEnabled(index.row);
    }

    @Override
    public final int getSectionCount() {
        return sections != null ? sections.size() : 0;
    }

    @Override
    public final int getRowCount(int section) {
        return sections != null && section < sections.size() && sections.get(section) != null ? sections.get(section)
                .getRowCount() : 0;
    }

    @Override
    public final int getRowViewTypeCount() {

        // Ids are given in order of first appearance, and a key used by several sections shares
        // one id. For example, sections with {"a","b"} and {"b","c"} give a=0, b=1, c=2, and a
        // count of 3.
        for (Section section : sections) {
            final String[] types = section.getRowViewTypes();
            if (types == null) {
                throw new IllegalStateException("getRowViewTypes can't return null");
            }
            for (int i = 0; i < types.length; i++) {
                final String type = types[i];
                if (!viewTypeIndexes.containsKey(type)) {
                    viewTypeIndexes.put(type, viewTypeIndexes.size());
                }
            }
        }
        return viewTypeIndexes.size();
    }

    @Override
    public final int getRowViewType(SectionRowIndex index) {
        final int section = index.section;
        final String type = sections.get(section).getRowViewType(index.row);
        if (type == null) {
            throw new IllegalStateException("getRowViewType can't return null");
        }
        // A key that getRowViewTypes did not declare has no id. It throws here instead of
        // returning a wrong type.
        Integer id = viewTypeIndexes.get(type);
        if (id == null) {
            throw new IllegalStateException("can't find " + type + " in mViewTypes: " + viewTypeIndexes.keySet());
        }
        return id;
    }

    @Override
    public final View getHeaderView(int section, View convertView, ViewGroup parent) {
        // A negative section index gets a fresh default header view instead of asking a section.
        if (section < 0) {
            return new HeaderListViewItem(listView.getContext());
        }
        return sections.get(section).getHeaderView(convertView, parent);
    }

    @Override
    public final View getRowView(SectionRowIndex index, View convertView, ViewGroup parent) {
        final int sectionNumber = index.section;
        Section section = sections.get(sectionNumber);
        return section.getRowView(index.row, convertView, parent);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SectionRowIndex index = getSectionRowIndex(position);
        final int section = index.section;
        sections.get(section).onItemClick(index.isHeader(), index.row);
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SectionRowIndex index = getSectionRowIndex(position);
        final int section = index.section;
        return sections.get(section).onLongItemClick(index.isHeader(), index.row);
    }

    @Override
    public final void drop(int from, int to) {
        SectionRowIndex fromIndex = getSectionRowIndex(from);
        SectionRowIndex toIndex = getSectionRowIndex(to);
        // A drop onto a header position is moved to the position just before it. That position is
        // the last row of the previous section, so dropping onto a following header is turned into
        // a cross-section drop.
        if (toIndex.isHeader()) {
            toIndex = getSectionRowIndex(to - 1);
        }
        // Drops that would move a row into a different section are ignored, and no section is told
        // about them.
        if (toIndex.section != fromIndex.section) {
            return;
        }

        sections.get(fromIndex.section).drop(fromIndex.row, toIndex.row);
    }
}
