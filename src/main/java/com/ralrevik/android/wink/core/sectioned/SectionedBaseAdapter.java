package com.ralrevik.android.wink.core.sectioned;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;

import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.ui.SectionedListView;

/**
 * Flattens sections into list positions. A section with rows is a header followed by its rows; an
 * empty section shows only a header, and only when mShowEmptySectionHeaders is set. For row counts
 * [2,0,3] with the flag off, this gives header 0, rows at 1-2, header 2 at 3, rows at 4-6, and
 * getCount() returns 7.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {
	private static final String TAG = "SectionedBaseAdapter";
	/**
	 * Headers take view type 0 and row types are shifted up by one, so getRowViewType must return
	 * 0..getRowViewTypeCount()-1.
	 */
	private final int SectionHeaderType = 0;
	boolean mShowEmptySectionHeaders = false;
	private SectionedListViewItem.Style mStyle;

	public abstract int getSectionCount();

	public abstract int getRowCount(int section);

	public abstract View getHeaderView(int section, View convertView, ViewGroup parent);

	/**
	 * return the number of different view types to be passed into getRowView().
	 */
	public abstract int getRowViewTypeCount();

	/**
	 * return the view type (0..viewTypeCount) to be passed into getRowView().
	 */
	public abstract int getRowViewType(SectionRowIndex sectionRowIndex);

	/**
	 * get the view (a normal (non-header) view / row).
	 *
	 * @param sectionRowIndex
	 *            a SectionRowIndex with the section and row.
	 */
	public abstract View getRowView(SectionRowIndex sectionRowIndex, View convertView, ViewGroup parent);

	/**
	 * @return False if the row is a separator or should be shown differently than normal rows.
	 */
	public boolean isRowEnabled(SectionRowIndex sectionRowIndex) {
		return true;
	}

	/**
	 * Check if a row can be dragged and dropped.
	 *
	 * @param position
	 *            The position of the item in the list view.
	 * @return True if that item is draggable, false otherwise.
	 */
	public boolean draggingEnabled(int position) {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		SectionRowIndex sectionRowIndex = getSectionRowIndex(position);
		// Headers are never enabled.
		return sectionRowIndex.isHeader() ? false : isRowEnabled(sectionRowIndex);
	}

	@Override
	public int getCount() {
		int c = 0;
		int sectionCount = getSectionCount();
		for (int section = 0; section < sectionCount; section++) {
			int itemCount = getRowCount(section);
			if (itemCount > 0) {
				c += 1 + itemCount;
			} else if (mShowEmptySectionHeaders) {
				c += 1;
			}
		}

		return c;
	}

	@Override
	public int getViewTypeCount() {
		int rowViewTypeCount = getRowViewTypeCount();
		return 1 + rowViewTypeCount;
	}

	@Override
	public int getItemViewType(int position) {
		SectionRowIndex sectionRowIndex = getSectionRowIndex(position);
		return sectionRowIndex.isHeader() ? SectionHeaderType : getRowViewType(sectionRowIndex) + 1;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		// Ids equal positions, so they shift whenever sections change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SectionRowIndex sectionRowIndex = getSectionRowIndex(position);

		View view;
		if (sectionRowIndex.isHeader()) {
			view = getHeaderView(sectionRowIndex.section, convertView, parent);
		} else {
			view = getRowView(sectionRowIndex, convertView, parent);
		}

		if (mStyle != null && view instanceof SectionedListViewItem) {
			((SectionedListViewItem) view).configureStyle(mStyle, sectionRowIndex, this);
		}

		// Update the checked state of the view to reflect the state in the parent list
		if(parent instanceof SectionedListView){
			SectionedListView sectionView = (SectionedListView) parent;
			if(sectionView.isSectionChoiceEnabled(sectionRowIndex) && view instanceof Checkable){
				((Checkable)view).setChecked(sectionView.isSectionRowChecked(sectionRowIndex));
			}
		}

		return view;
	}

	// This walks all sections before the position, so callers that already know
	// the sectionRowIndex should use it directly.
	public SectionRowIndex getSectionRowIndex(int position) {
		int c = 0;
		int sectionCount = getSectionCount();
		for (int section = 0; section < sectionCount; section++) {
			int itemCount = getRowCount(section);
			if (itemCount > 0) {
				if (c == position) {
					return new SectionRowIndex(section, -1);
				}
				c++;
				int nextc = c + itemCount;
				if (position < nextc) {
					return new SectionRowIndex(section, position - c);
				}
				c = nextc;
			} else {
				if (mShowEmptySectionHeaders) {
					if (c == position) {
						return new SectionRowIndex(section, -1);
					}
					c++;
				}
			}
		}

		// Reached for any position at or beyond getCount().
		throw new IllegalStateException("couldn't find SectionRowIndex for position:" + position);
	}

	/**
	 * Get the index of an item into position for this adapter.
	 *
	 * @param item
	 *            The SectionRowIndex with the item.
	 * @return The index the item will show up in the list view with.
	 */
	public int getPosition(SectionRowIndex item) {
		int c = 0;
		// An empty section adds 1 + 0 when the flag is set, which matches getCount. For [2,0,3]
		// with the flag off, item (2,1) gives 3 + 1 + 1 = 5.
		for (int section = 0; section < item.section; section++) {
			int itemCount = getRowCount(section);
			if (itemCount > 0 || mShowEmptySectionHeaders) {
				c += 1 + itemCount;
			}
		}
		// A row of -1 yields the section's header position.
		c += 1 + item.row;
		return c;
	}

	public boolean isLastRow(SectionRowIndex sectionRowIndex) {
		// In a section with zero rows, the header (row -1) counts as the last row.
		return sectionRowIndex.row == (getRowCount(sectionRowIndex.section) - 1);
	}

	/**
	 * set whether or not to show the Section header, even if there are zero rows in that section.
	 */
	public void setShowEmptySectionHeaders(boolean showEmptySectionHeaders) {
		// Does not call notifyDataSetChanged; the caller must refresh the list.
		mShowEmptySectionHeaders = showEmptySectionHeaders;
	}

	public void setStyle(SectionedListViewItem.Style style) {
		this.mStyle = style;
		notifyDataSetChanged();
	}

	public static final class SectionRowIndex {
		public int section;
		public int row;

		public SectionRowIndex(int section, int row) {
			this.section = section;
			this.row = row;
		}

		public final boolean isHeader() {
			// The value -1 is the only row value that marks a header.
			return row == -1;
		}
	}
}
