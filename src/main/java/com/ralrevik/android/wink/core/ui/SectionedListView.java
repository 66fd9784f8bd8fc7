package com.ralrevik.android.wink.core.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;

import com.ralrevik.android.wink.core.sectioned.SectionedBaseAdapter;

/**
 * ListView that can keep checked rows per section. getAdapter() must be a SectionedBaseAdapter, or
 * the casts below throw ClassCastException.
 */
public class SectionedListView extends ListView {

    /**
     * Maps section to choice mode. A section never set reads as 0, which is CHOICE_MODE_NONE.
     */
    private SparseIntArray choiceModes = new SparseIntArray();
    /**
     * Maps section to a row-to-checked map.
     */
    private SparseArray<SparseBooleanArray> checkedStates = new SparseArray<>();

    public SectionedListView(Context context) {
        super(context);
    }

    public SectionedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionedListView(
            Context context, AttributeSet attrs, int defStyle
    ) {
        super(context, attrs, defStyle);
    }

    /** Instead of 0 or 1 of getListView().setChoiceMode (which sets the single
     *  choice mode for the entire list), this sets it on a per-section
     *  basis. Default is none, and CHOICE_MODE_NONE disables it.
     *
     * @param sectionIndex The section index to set.
     * @param choiceMode The choice mode to set, either
     *      {@link ListView#CHOICE_MODE_NONE} or {@link ListView#CHOICE_MODE_SINGLE}
     */
    public void setChoiceMode(int sectionIndex, int choiceMode) {
        choiceModes.put(sectionIndex, choiceMode);
    }

    /**
     * Whether a given item is checked. If the index is in a section with
     * no enabled checking, this behaves like the default implementation.
     *
     * @param position The position within this list.
     * @return whether or not the item is checked.
     */
    @Override
    public boolean isItemChecked(int position) {
        SectionedBaseAdapter.SectionRowIndex index_
            = ((SectionedBaseAdapter)
                getAdapter()).getSectionRowIndex(position);
        if (!isSectionChoiceEnabled(index_)) {
            return super.isItemChecked(position);
        } else {
            return isSectionRowChecked(index_);
        }
    }

    /**
     * Whether the given section/row is checked in its section.
     * @param index The section/row to check.
     * @return whether or not the row is checked.
     */
    public final boolean isSectionRowChecked(SectionedBaseAdapter.SectionRowIndex index) {
        SparseBooleanArray marked = checkedStates.get(index.section);
        // A section with no entry has no checked row.
        return marked != null ? marked.get(index.row) : false;
    }

    @Override
    public void setItemChecked(int position, boolean value) {
        SectionedBaseAdapter.SectionRowIndex index_
            = ((SectionedBaseAdapter) getAdapter()).getSectionRowIndex(position);
        if (isSectionChoiceEnabled(index_)) {
            setItemChecked(index_, value);
        } else {
            super.setItemChecked(position, value);
        }
    }

    public void setItemChecked(SectionedBaseAdapter.SectionRowIndex index, boolean value) {
        int choiceMode = choiceModes.get(index.section);
        // This section is disabled and cannot have any checked row
        if (choiceMode == CHOICE_MODE_NONE) {
            return;
        }
        switch (choiceMode) {
        // Single choice keeps at most one checked row per section
        case CHOICE_MODE_SINGLE:
            // The default array is fresh and not yet stored; the put below stores it.
            SparseBooleanArray marked = checkedStates.get(
                    index.section, new SparseBooleanArray()
            );
            // Clears when checking a row, or when unchecking the row that is checked. Unchecking a
            // row that is not checked leaves the other row checked.
            if (value || marked.get(index.row)) {
                marked.clear();
            }
            if (value) {
                marked.put(index.row, true);
            }
            checkedStates.put(index.section, marked);
            // Only the visible children are updated; rows bound later must read isItemChecked().
            updateCheckedViews();
            break;
        default:
            // Other choice modes are not handled
        }
    }

    private void updateCheckedViews() {
        int childCount = getChildCount();
        int position = getFirstVisiblePosition();
        SectionedBaseAdapter adapter = (SectionedBaseAdapter) getAdapter();
        // Also stops at the adapter count, so a child past the last adapter position is never
        // mapped.
        for (int i = 0; i < childCount && (position + i) < adapter.getCount(); i++) {
            View view = getChildAt(i);
            SectionedBaseAdapter.SectionRowIndex index_
                = adapter.getSectionRowIndex(position + i);
            SparseBooleanArray marked = checkedStates.get(
                index_.section, new SparseBooleanArray()
            );
            boolean isChecked = marked.get(index_.row);
            if (view instanceof Checkable) {
                ((Checkable) view).setChecked(isChecked);
            }
        }
    }

    public final boolean isSectionChoiceEnabled(SectionedBaseAdapter.SectionRowIndex index) {
        int choiceMode = choiceModes.get(index.section);
        int listChoiceMode = getChoiceMode();
        // Per-section choice applies only while the list-wide mode is NONE. Once
        // setChoiceMode(int) is set, ListView's own tracking handles every row.
        return listChoiceMode == ListView.CHOICE_MODE_NONE && choiceMode != ListView.CHOICE_MODE_NONE;
    }
}
