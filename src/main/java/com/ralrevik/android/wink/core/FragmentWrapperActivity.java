package com.ralrevik.android.wink.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

public abstract class FragmentWrapperActivity extends BaseActivity {

    private static final String TAG = "SectionalListFragment";

    protected Fragment mFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getFragment runs on every onCreate, including recreation. Its result is kept in
        // mFragment.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mFragment = getFragment();
        transaction.add(android.R.id.content, mFragment);
        transaction.commit();

        String customTitle = getActionBarTitle();
        if (customTitle != null) {
            getActionBarTitle();
        }
    }

    public abstract Fragment getFragment();

    /**
     * May return null.
     */
    public abstract String getActionBarTitle();
}
