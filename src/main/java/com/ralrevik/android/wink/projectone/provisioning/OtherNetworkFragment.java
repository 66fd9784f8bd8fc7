/*
 * Collects a Wi‑Fi network name typed by the user, plus a security type, and hands both to the
 * host activity. The layout holds an SSID text field and a configurable action bar. Below them, a
 * one-row list shows the current security type and, when tapped, asks the activity to open the
 * picker. The security type is not passed in; it is read on each resume from the activity's
 * private preferences, where SecurityFragment stores the user's choice. Cancel and Done go
 * straight to the activity through OnOtherNetworkListener.
 */
package com.ralrevik.android.wink.projectone.provisioning;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.ui.listviewitem.TextIconArrowListViewItem;
import com.ralrevik.android.wink.util.AppHelper;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.WifiUtil;

public class OtherNetworkFragment extends SectionListFragment {

    public static final String SECURITY_TYPE = "security.type";

    /**
     * Host activity contract. onAttach casts the activity to it, so every callback below relies on
     * that cast having succeeded. Cancel and picker requests pass this fragment's tag so the
     * activity can tell which fragment asked.
     */
    public interface OnOtherNetworkListener {
        public void onCancel(String fragmentTag);
        public void onDone(String ssid, WifiUtil.SecurityType securityType);
        public void onSelectSecurity(String fragmentTag);
    }

    public static OtherNetworkFragment getInstance() {
        OtherNetworkFragment fragment = new OtherNetworkFragment();
        return fragment;
    }

    private OnOtherNetworkListener mCallback;
    private EditText mSSID;
    /**
     * Starts as OPEN and is overwritten in onResume from preferences. This one value is both shown
     * in the security row and returned by Done.
     */
    private WifiUtil.SecurityType mSecurityType = WifiUtil.SecurityType.OPEN;
    private ConfigurableActionBar mActionBar;


    /**
     * Single-row list section that shows the current security type as a subtitle and acts as the
     * button that opens the picker.
     */
    public class SecuritySection extends Section {

        public SecuritySection(Context context) {
            super(context);
        }

        @Override
        public int getRowCount() {
            return 1; // just a picker
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[]{"TextIconArrow"};
        }

        @Override
        public String getRowViewType(int row) {
            return "TextIconArrow";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(int position, View convertView, ViewGroup parent) {
            TextIconArrowListViewItem item;
            if (convertView == null) {
                item = new TextIconArrowListViewItem(getActivity());
            } else {
                item = (TextIconArrowListViewItem) convertView;
            }

            item.setTitle(mContext.getString(R.string.security));
            item.setLeftIcon(0);
            item.setBackground(R.drawable.p1_rounded_rect);
            // Reads the field at bind time, so a type changed in onResume appears only once the
            // list redraws this row.
            item.setSubTitle(mSecurityType.toPrettyString());
            item.setSubtitleColorRes(R.color.p1_onboarding_foreground_color);
            item.setTitleColorRes(R.color.p1_onboarding_foreground_color);
            item.showArrow(true);
            return item;
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }

        @Override
        public void onItemClick(boolean selected, int position) {
            // The tag identifies this fragment to the activity; the chosen type comes back later
            // through the preferences read in onResume.
            mCallback.onSelectSecurity(getTag());
        }
    }

    @Override
    public void createSections() {
        addSection(new SecuritySection(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain the network_id field and the custom_action_bar that
        // onViewCreated looks up.
        return inflater.inflate(R.layout.enter_network, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            mCallback = (OnOtherNetworkListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnOtherNetworkListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mSSID is set in onViewCreated, which runs before onResume, so focus and the soft
        // keyboard go to the network name field.
        mSSID.requestFocus();

        // force the keyboard open
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(mSSID, 0);
            }

            // make sure it has latest info
            SharedPreferences prefs = getActivity().getPreferences(Activity.MODE_PRIVATE);
            // valueOf expects an enum constant name. When the preference was never written, the
            // default OPEN is used; a stored string that matches no constant would throw
            // IllegalArgumentException.
            mSecurityType = WifiUtil.SecurityType.valueOf(prefs.getString(SecurityFragment.SECURITY_PREF, "OPEN"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // hide the keyboard
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when some view holds focus, because the window token is
            // taken from the focused view.
            if (imm != null && getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mSSID = (EditText) view.findViewById(R.id.network_id);

        // set it up
        mActionBar = (ConfigurableActionBar) view.findViewById(R.id.custom_action_bar);
        mActionBar.setTextColor(getResources().getColor(R.color.p1_onboarding_foreground_color));
        mActionBar.setBackground(R.color.p1_background);
        mActionBar.setConfigurableActionBarListener(new ConfigurableActionBar.ActionListener() {
            @Override
            public void onCancel() {
                // go back
                mCallback.onCancel(getTag());
            }

            @Override
            public void onDone() {
                // Sends the raw text, which may be empty, together with the security type last
                // loaded from preferences.
                mCallback.onDone(mSSID.getText().toString(), mSecurityType);
            }

            @Override
            public void onEdit() {
                // nothing here
            }
        });

        AppHelper.disableTextSelection(mSSID);

        FontHelper.applyFonts(view, getActivity().getAssets());
    }
}
