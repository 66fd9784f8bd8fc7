/*
 * Lists every WifiUtil.SecurityType as a row and marks the current one with a blue checkmark. A
 * tapped choice is saved to the activity's private preferences under SECURITY_PREF. The selected
 * type is loaded from those preferences in onResume, with OPEN as the fallback, and is rewritten
 * on each tap before the list redraws. OtherNetworkFragment reads the same key on its own resume,
 * which is how the choice travels back without a direct callback. The back button only notifies
 * the host activity through OnBackListener.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.listviewitem.IconTextIconListViewItem;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.WifiUtil;

public class SecurityFragment extends SectionListFragment {

    /**
     * Preference key shared with OtherNetworkFragment. Both fragments use
     * getActivity().getPreferences, so they see the same value only while hosted by the same
     * activity.
     */
    public static final String SECURITY_PREF = "security";
    public static final String FRAGMENT_TAG = "SecurityFrag";
    private OnBackListener mBackListener;

    /**
     * Null until onResume runs; while it is null no row matches, so no checkmark is drawn.
     */
    private WifiUtil.SecurityType mSecurityType;


    public static SecurityFragment getInstance(WifiUtil.SecurityType type) {
        Bundle args = new Bundle();

        SecurityFragment fragment = new SecurityFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutRes() {
        // The layout must provide the title and back_text_button views that onViewCreated looks
        // up.
        return R.layout.onboard_listview;
    }

    @Override
    public void createSections() {
        addSection(new SecuritySection(getActivity()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.security);

        ColorableButton customActionBarBackButton = (ColorableButton) view.findViewById(R.id.back_text_button);
        customActionBarBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back
                mBackListener.onBack(getTag());
            }
        });
        customActionBarBackButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mBackListener = (OnBackListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnBackListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // make sure it has latest info
        SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
        mSecurityType = WifiUtil.SecurityType.valueOf(prefs.getString(SECURITY_PREF, "OPEN"));
    }

    public class SecuritySection extends Section {

        public SecuritySection(Context context) {
            super(context);
        }

        @Override
        public int getRowCount() {
            // One row per enum constant, in declaration order. getRowView and onItemClick both
            // index values() with the same position, e.g. position 0 is the first declared
            // constant.
            return WifiUtil.SecurityType.values().length;
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[]{"ICON_ICON"};
        }

        @Override
        public String getRowViewType(int position) {
            // Return which type it will be at this row number
            return "ICON_ICON";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(int position, View convertView, ViewGroup parent) {
            // Return the view for this row
            WifiUtil.SecurityType security = WifiUtil.SecurityType.values()[position];

            int color = R.color.p1_onboarding_foreground_color;
            int icon = 0;
            // Identity comparison on the enum. Only the stored type gets the blue title and
            // checkmark; every other row keeps the foreground color and no icon.
            if (security == mSecurityType) {
                // the chosen one
                color = R.color.wink_blue;
                icon = R.drawable.ic_checkmark;
            }
            ListViewItemFactory factory = mFactory;
            // Reuses convertView only if it is already this item type; otherwise builds a new item
            // from the factory's context.
            IconTextIconListViewItem item = (IconTextIconListViewItem) (convertView != null
                    && convertView instanceof IconTextIconListViewItem ? convertView : new IconTextIconListViewItem(factory.mContext));
            item.setTitle(security.toPrettyString());
            // Every property is reset on each bind, because a recycled view may still carry the
            // checkmark or colors of another row.
            item.setSubTitle(null);
            item.setIcon(0);
            item.setIconColor(0);
            item.setRightIcon(icon);
            item.setRightIconColor(color);
            item.setRightIconClickListener(null);
            FontHelper.applyFonts(item, factory.mContext.getAssets());
            item.setTitleColorRes(color);
            item.setBackground(R.drawable.p1_listview_item);
            return item;
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }

        @Override
        public void onItemClick(boolean selected, int position) {
            // put the latest in prefs
            mSecurityType = WifiUtil.SecurityType.values()[position];
            SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
            // apply() writes to disk asynchronously but updates the in-memory preferences at once,
            // so OtherNetworkFragment's next onResume reads the new value.
            prefs.edit().putString(SECURITY_PREF, mSecurityType.toString()).apply();

            // Redraws the rows so the checkmark moves to the tapped type.
            notifyDataSetChanged();
        }
    }
}
