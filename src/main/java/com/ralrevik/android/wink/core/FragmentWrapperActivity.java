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

        // getFragment runs on every onCreate, including recreation, where its result replaces the
        // restored fragment. Its result is kept in mFragment.
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        mFragment = getFragment();
        transaction.replace(android.R.id.content, mFragment);
        transaction.commit();

        String customTitle = getActionBarTitle();
        if (customTitle != null) {
            setTitle(customTitle);
        }
    }

    public abstract Fragment getFragment();

    /**
     * May return null.
     */
    public abstract String getActionBarTitle();
}
