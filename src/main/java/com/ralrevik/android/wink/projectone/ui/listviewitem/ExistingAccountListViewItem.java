package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;

import com.ralrevik.android.wink.core.listviewitem.IconTextIconListViewItem;

/**
 * Row for an already linked third-party account: the service logo, its name and a hint line.
 */
public class ExistingAccountListViewItem extends IconTextIconListViewItem {

    public ExistingAccountListViewItem(Context context) {
        super(context);
    }

    public ExistingAccountListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 hides the subtitle.
     */
    public void setSubtitle(int subtitleRes) {
        setSubTitle(subtitleRes != 0 ? getContext().getString(subtitleRes) : null);
    }
}
