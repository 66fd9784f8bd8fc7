package com.ralrevik.android.wink.projectone.ui.listviewitem;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.ui.colorable.ColorableImageView;
import com.ralrevik.android.wink.projectone.R;
import com.squareup.picasso.Picasso;

/**
 * Row for an already linked third-party account: the service logo, its name and a hint line.
 */
public class ExistingAccountListViewItem extends SectionedListViewItem {

    private TextView titleView;
    private TextView subtitleView;
    private ColorableImageView iconView;

    public ExistingAccountListViewItem(Context context) {
        this(context, (AttributeSet) null);
    }

    public ExistingAccountListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        createView(R.layout.listview_item_icon_text_icon);
        titleView = (TextView) findViewById(R.id.title);
        subtitleView = (TextView) findViewById(R.id.subtitle);
        iconView = (ColorableImageView) findViewById(R.id.icon);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * 0 hides the subtitle.
     */
    public void setSubtitle(int subtitleRes) {
        if (subtitleRes != 0) {
            subtitleView.setText(subtitleRes);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
    }

    /**
     * 0 hides the icon. Otherwise the image loads asynchronously.
     */
    public void setIcon(int iconResId) {
        if (iconResId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
            Picasso.with(getContext()).load(iconResId).into(iconView, null);
        }
    }
}
