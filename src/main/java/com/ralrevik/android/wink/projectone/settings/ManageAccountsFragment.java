/*
 * Lists linked third-party services and lets the user pick one to delete. On attach it collects
 * every account authenticator type on the device except "wink", then filters
 * LinkedService.retrieveAll() against those types. onEventMainThread repeats the filter when an
 * ElementCollection with linked services arrives. setLinkedServices replaces mLinkedServices and
 * calls notifyDataSetChanged, and the section then renders either one placeholder row or one row
 * per service. Tapping a service row opens DeleteAccountFragment through the host's
 * FragmentCallbacks, and the back button goes through OnBackListener.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.logging.Logger;

import com.ralrevik.android.wink.api.cache.ElementCollection;
import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.listviewitem.SectionedListViewItem;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.FontHelper;
import com.norrefen.common.Analytics;

import java.util.ArrayList;
import java.util.List;

public class ManageAccountsFragment extends SectionListFragment {

    public static final String TAG = "ManageAccountsFragment";

    private AccountManager mAccountManager;
    /**
     * Authenticator types other than "wink", filled in onAttach; they must exist before
     * setLinkedServices runs, since its filter reads them.
     */
    private List<String> mRelevantServiceTypes;
    /**
     * Filtered services shown as rows; each refresh replaces the list rather than mutating it.
     */
    private List<LinkedService> mLinkedServices;
    private FragmentCallbacks mCallback;
    private OnBackListener mBackListener;

    @Override
    public int getLayoutRes() {
        return R.layout.settings_main_layout;
    }

    @Override
    public void createSections() {
        addSection(new AccountsSection(getActivity()));
    }

    private class AccountsSection extends Section {

        public AccountsSection(Context context) {
            super(context);
        }

        @Override
        public boolean isRowEnabled(int i) {
            return true;
        }

        @Override
        public int getRowCount() {
            // An empty list still yields one row for the no-linked-accounts message, so zero
            // services give 1 row and three give 3.
            return (mLinkedServices.size() == 0) ? 1 : mLinkedServices.size();
        }

        @Override
        public String[] getRowViewTypes() {
            return new String[]{"ExistingAccountListViewItem", "IconTextDetailListViewItem-Horiz"};
        }

        @Override
        public String getRowViewType(int row) {
            // The view type follows the same empty check as getRowCount and getRowView.
            return mLinkedServices.isEmpty() ? "IconTextDetailListViewItem-Horiz" : "ExistingAccountListViewItem";
        }

        @Override
        public View getHeaderView(final View convertView, final ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(int row, final View convertView, final ViewGroup parent) {
            SectionedListViewItem item = null;

            if (mLinkedServices.isEmpty()) {
                item = ListViewItemFactory.obtainDetailItem(mContext, convertView, getString(R.string.no_linked_accounts));
            } else if (row < mLinkedServices.size()) {
                final LinkedService linkedService = mLinkedServices.get(row);

                // Each account row's click puts the service's cache key into the arguments under
                // "linked_service_cache_key" and navigates to DeleteAccountFragment via the host.
                item = ListViewItemFactory.obtainExistingAccountItem(mContext, convertView, linkedService, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.log("delete " + linkedService.toString() + ", cache key " + linkedService.getKey());
                        DeleteAccountFragment deleteAccountFragment = new DeleteAccountFragment();
                        Bundle args = new Bundle();
                        args.putString("linked_service_cache_key", linkedService.getKey());
                        deleteAccountFragment.setArguments(args);
                        mCallback.onMenuSelected(deleteAccountFragment, "DeleteAccountFragment");
                    }
                });
            }

            return item;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Unlike the top-level screen, this one shows its title and back button and hides and
        // disables Done.
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.third_party_accounts);

        Button settingsDone = (Button) view.findViewById(R.id.settings_done);
        settingsDone.setVisibility(View.GONE);
        settingsDone.setEnabled(false);

        ((ColorableButton) view.findViewById(R.id.settings_back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back one layer
                mBackListener.onBack(getTag());
            }
        });
        Analytics.trackEvent("Opened Third-party accounts");
        FontHelper.applyFonts(view, getActivity().getAssets());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnBackListener");
        }
        try {
            mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnSelectionListener");
        }

        // The relevant-type list is built before services are loaded, because setLinkedServices
        // filters against it.
        mAccountManager = AccountManager.get(activity);
        AuthenticatorDescription[] types = mAccountManager.getAuthenticatorTypes();
        mRelevantServiceTypes = new ArrayList<String>();
        for (AuthenticatorDescription authenticator : types) {
            // With the constant first, equals cannot throw on a null type; such a type is simply
            // added.
            if (!"wink".equals(authenticator.type)) {
                mRelevantServiceTypes.add(authenticator.type);
            }
        }
        setLinkedServices(LinkedService.retrieveAll());

    }

    /**
     * Refreshes only when the collection includes linked_service elements; other updates are
     * ignored.
     */
    public void onEventMainThread(ElementCollection element) {
        if (element.containsType("linked_service")) {
            setLinkedServices(element.getElementsOfClass(LinkedService.class));
        }
    }

    /**
     * Keeps a service if its service field is a relevant type, or otherwise if the part of its
     * account before the first colon is one. For example, account "typeA:abc" is kept when typeA
     * is registered. A service with an unmatched service field and a null account is dropped.
     */
    public void setLinkedServices(List<LinkedService> linkedServices) {
        Logger.log("setLinkedServices " + linkedServices.toString());
        List<LinkedService> relevantLinkedServices = new ArrayList<LinkedService>();
        for (LinkedService ls : linkedServices) {
            if (mRelevantServiceTypes.contains(ls.service)) {
                relevantLinkedServices.add(ls);
            } else if (ls.account != null) {
                if (mRelevantServiceTypes.contains(ls.account.split(":")[0])) {
                    relevantLinkedServices.add(ls);
                }
            }
        }
        mLinkedServices = relevantLinkedServices;
        notifyDataSetChanged();
    }

}
