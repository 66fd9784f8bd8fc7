/*
 * Wraps LocationFragment in FragmentWrapperActivity with a null action bar title, sliding in from
 * the bottom when opened and out to the bottom when finished.
 */
package com.ralrevik.android.wink.projectone;

import android.os.Bundle;

import com.ralrevik.android.wink.core.FragmentWrapperActivity;
import com.ralrevik.android.wink.projectone.settings.LocationFragment;

public class LocationSettingActivity extends FragmentWrapperActivity {

    @Override
    public LocationFragment getFragment() {
        return LocationFragment.newInstance();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.no_animation);
    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    @Override
    public void finish() {
        super.finish();
        // Set after super.finish so the slide-out applies to this closing transition.
        overridePendingTransition(R.anim.no_animation, R.anim.slide_out_bottom);
    }
}
