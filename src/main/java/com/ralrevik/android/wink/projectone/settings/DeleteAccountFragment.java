/*
 * Shows a confirmation screen for removing a linked third-party service, offered both by a
 * deactivate button and by a single action row in the list section. The LinkedService comes from a
 * cache, using the key in the fragment arguments. Both paths send a delete request for it and, on
 * a successful response, look for a system account whose type is the service's `service` field and
 * whose name is its `linked_service_id`. If one is found they remove it from AccountManager, and
 * drop the service from the stored list once removal reports true; if none is found they drop it
 * at once. Cancel and the button path pop the back stack; the row path pops it once the delete
 * request answers.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.ListViewItemFactory;

import java.io.IOException;
import java.util.List;

import app.logging.Logger;

public class DeleteAccountFragment extends SectionListFragment {

    public static final String TAG = "DeleteAccountFragment";
    /**
     * Argument key whose value is the cache key of the LinkedService to delete; onViewCreated
     * passes it to LinkedService.retrieve.
     */
    public static final String LINKED_SERVICE_CACHE_KEY_ARGUMENT = "linked_service_cache_key";

    private Button mDeactivateButton;
    private Button mNextButton;
    private Button mCancelButton;
    private LinkedService mLinkedService;
    private TextView mTitle;
    private TextView mDetail;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Requires arguments carrying the cache key; the retrieved object is cast to LinkedService
        // and used by both delete paths.
        mLinkedService = (LinkedService) LinkedService.retrieve(getArguments().getString(LINKED_SERVICE_CACHE_KEY_ARGUMENT));
        mTitle = (TextView) view.findViewById(R.id.title);
        mTitle.setText(R.string.delete_third_party_account);
        mDetail = (TextView) view.findViewById(R.id.detail);
        mDetail.setText(R.string.delete_third_party_account_detail);

        // This screen offers only the deactivate and cancel buttons, so the shared layout's back
        // and done buttons are hidden.
        ColorableButton backButton = (ColorableButton) view.findViewById(R.id.settings_back);
        backButton.setVisibility(View.GONE);

        Button doneButton = (Button) view.findViewById(R.id.settings_done);
        doneButton.setVisibility(View.GONE);
        doneButton.setEnabled(false);

        mDeactivateButton = (Button) view.findViewById(R.id.deactivate);
        mDeactivateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Delete the service through the API, then remove the matching system account
                // (or just drop the service from the stored list when no account exists)
                final LinkedService service = mLinkedService;
                final AccountManager manager = AccountManager.get(getContext());
                // The handler is bound to the main looper, so its success and failure callbacks
                // are delivered on the main thread.
                service.delete(getContext(), new BaseResponseHandler(Looper.getMainLooper()) {
                    @Override
                    public void onSuccess(String responseBody) {
                        boolean found = false;
                        // Only accounts whose type equals the service's `service` value are
                        // searched.
                        Account[] array = manager.getAccountsByType(service.service);
                        for (Account account : array) {
                            // An account matches when its name equals the linked service id.
                            if (account.name.equals(service.linked_service_id)) {
                                found = true;
                                AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
                                    @Override
                                    public void run(AccountManagerFuture<Boolean> future) {
                                        List<LinkedService> serviceList;
                                        try {
                                            // The stored list is rewritten only when
                                            // AccountManager reports the account as removed; a
                                            // false result or an exception only logs, leaving the
                                            // service in the list.
                                            if (future.getResult()) {
                                                Logger.log("Removed account from AccountManager OK");
                                                serviceList = LinkedService.retrieveAll();
                                                // List.remove matches by equals, so the entry
                                                // removed is the first one equal to this service.
                                                serviceList.remove(service);
                                                LinkedService.saveAll(serviceList);
                                            } else {
                                                Logger.log("Failed to remove account from AccountManager");
                                            }
                                        } catch (OperationCanceledException e) {
                                            Logger.log(e, "while removing account from AccountManager");
                                        } catch (IOException e) {
                                            Logger.log(e, "while removing account from AccountManager");
                                        } catch (AuthenticatorException e) {
                                            Logger.log(e, "while removing account from AccountManager");
                                        }
                                    }
                                };
                                // With a null handler, AccountManager runs the callback on the
                                // main thread once removal finishes.
                                manager.removeAccount(account, callback, null);
                                // Stops at the first match, so at most one account is removed per
                                // delete.
                                break;
                            }
                        }
                        // No matching account exists, so the service is dropped from the stored
                        // list straight away, with no AccountManager step.
                        if (!found) {
                            List<LinkedService> serviceList = LinkedService.retrieveAll();
                            serviceList.remove(service);
                            LinkedService.saveAll(serviceList);
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // An API failure only logs, and neither the accounts nor the stored list
                        // change.
                        Logger.log(error, "failed to delete linked service from API");
                    }
                });

                // The back stack is popped as soon as the request is sent; the response handler
                // above still runs later, after this screen is gone.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mDeactivateButton.setText(R.string.delete_third_party_account);
        mDeactivateButton.setVisibility(View.VISIBLE);
        mDeactivateButton.setEnabled(true);

        mNextButton = (Button) view.findViewById(R.id.next);
        mNextButton.setVisibility(View.GONE);
        mNextButton.setEnabled(false);


        mCancelButton = (Button) view.findViewById(R.id.cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves without deleting anything.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        mCancelButton.setVisibility(View.VISIBLE);
        mCancelButton.setEnabled(true);

        // Fonts are applied last, once every view has been set up.
        FontHelper.applyFonts(view, getActivity().getAssets());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.deactivate_wink;
    }

    @Override
    public void createSections() {
        // The list holds a single section, the confirm row.
        addSection(new ConfirmSection(getActivity()));
    }

    /**
     * One-row section whose only row is an action button that starts the delete.
     */
    private class ConfirmSection extends Section {

        public ConfirmSection(Context context) {
            super(context);
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }

        @Override
        public int getRowCount() {
            return 1;
        }

        @Override
        public String[] getRowViewTypes() {
            // Declares the single view type that getRowViewType returns for the one row.
            return new String[] {"ButtonListViewItem-Action"};
        }

        @Override
        public String getRowViewType(int position) {
            return "ButtonListViewItem-Action";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(int position, View convertView, ViewGroup parent) {
            return ListViewItemFactory.obtainActionButtonItem(mContext, convertView,
                    getString(R.string.delete_third_party_account), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The service is logged before the request is sent.
                            Logger.log("delete " + mLinkedService.toString());
                            // Only after this delete request succeeds does the nested
                            // remove-account sequence run, on its response.
                            mLinkedService.delete(mContext, new BaseResponseHandler() {
                                @Override
                                public void onSuccess(final String responseBody) {
                                    Logger.log("OK");
                                    // The service is captured into a final local so the account
                                    // callbacks below can refer to it.
                                    final LinkedService service = mLinkedService;
                                    // The section's context is the one captured when the row was
                                    // made, so leaving the screen does not take it away.
                                    final AccountManager manager = AccountManager.get(mContext);
                                    // The account lookup is wrapped in a handler object, and its
                                    // onSuccess is called directly with the outer response body.
                                    // It therefore runs at once, on the thread that delivered the
                                    // outer response, and this object's onFailure is never reached
                                    // from here.
                                    new BaseResponseHandler(Looper.getMainLooper()) {
                                        @Override
                                        public void onSuccess(String responseBody) {
                                            boolean found = false;
                                            Account[] array = manager.getAccountsByType(service.service);
                                            for (Account account : array) {
                                                if (account.name.equals(service.linked_service_id)) {
                                                    found = true;
                                                    AccountManagerCallback<Boolean> callback = new AccountManagerCallback<Boolean>() {
                                                        @Override
                                                        public void run(AccountManagerFuture<Boolean> future) {
                                                            List<LinkedService> serviceList;
                                                            try {
                                                                if (future.getResult()) {
                                                                    Logger.log("Removed account from AccountManager OK");
                                                                    serviceList = LinkedService.retrieveAll();
                                                                    serviceList.remove(service);
                                                                    LinkedService.saveAll(serviceList);
                                                                } else {
                                                                    Logger.log("Failed to remove account from AccountManager");
                                                                }
                                                            } catch (OperationCanceledException e) {
                                                                Logger.log(e, "while removing account from AccountManager");
                                                            } catch (IOException e) {
                                                                Logger.log(e, "while removing account from AccountManager");
                                                            } catch (AuthenticatorException e) {
                                                                Logger.log(e, "while removing account from AccountManager");
                                                            }
                                                        }
                                                    };
                                                    manager.removeAccount(account, callback, null);
                                                    break;
                                                }
                                            }
                                            if (!found) {
                                                List<LinkedService> serviceList = LinkedService.retrieveAll();
                                                serviceList.remove(service);
                                                LinkedService.saveAll(serviceList);
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable error, String content) {
                                            Logger.log(error, "failed to delete linked service from API");
                                        }
                                    }.onSuccess(responseBody);

                                    // isAdded guards getActivity, which would be null once the
                                    // fragment has been removed before the response arrives.
                                    if (isAdded()) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable error, String content) {
                                    // The screen is left whether or not the delete succeeded,
                                    // unless the user has left it already.
                                    Logger.log(error, "failed");
                                    if (isAdded()) {
                                        getActivity().getSupportFragmentManager().popBackStack();
                                    }
                                }
                            });
                        }
                    });
        }
    }
}
