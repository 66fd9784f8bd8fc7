/*
 * Callbacks a hosting activity implements so its fragments can report a weather flag, completion,
 * a menu fragment with its tag, and deactivation.
 */
package com.ralrevik.android.wink.util;

import android.support.v4.app.Fragment;

public interface FragmentCallbacks {

    public void onWeatherSelected(boolean isF);

    public void onDonePressed();

    public void onMenuSelected(final Fragment fragment, String tag);

    public void onDeactivate();
}
