package com.ralrevik.android.wink.core;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.PendingRequestTracker;
import com.ralrevik.android.wink.projectone.R;

import de.greenrobot.event.EventBus;
import app.logging.Logger;

public abstract class BaseFragment extends Fragment {

    // De-Registering the Listener
    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    // Registering the Listener
    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy()  {
        super.onDestroy();
    }

    /**
     * Deprecated: Use the hideFragment method supplied by BaseFragment.
     */
    @Deprecated
    protected void popFragment() {
        if (isPresent()) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(this);
            ft.commitAllowingStateLoss();
        }
    }

    public void hideChildFragments() {
        Logger.log("hideChildFragments");
        if (isPresent()) {
            FragmentManager fm = getChildFragmentManager();

            // The body is intentionally empty. fm.popBackStackImmediate() is called repeatedly until it returns false.
            while(fm.popBackStackImmediate()) {
                // repeat until the child back stack is empty
            }
        }
    }

    /**
     * Helper method to remove the backstack entry from the fragment manager that contains a fragment.
     */
    public void hideFragment()  {
        if (isPresent()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // A false result and an IllegalStateException both end by finishing the host activity.
            try {
                boolean isPopped = fm.popBackStackImmediate();
                if (!isPopped) {
                    getActivity().finish();
                }
            } catch (IllegalStateException e) {
                getActivity().finish();
            }
        }
    }

    /**
     * Helper method to add a fragment to back stack.
     * Slides up from below
     */
    public void pushFragment(Fragment toPush) {
        pushFragment(toPush, null);
    }

    /**
     * Helper method to add a fragment to back stack.
     * Slides up from below.
     */
    public void pushFragment(Fragment toPush, String tag) {
        // There is no isPresent check here. The fragment must be attached, or getActivity()
        // returns null and this line throws.
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_top);
        transaction.replace(android.R.id.content,toPush,tag);
        transaction.addToBackStack((String) null);
        transaction.commitAllowingStateLoss();
    }

    public boolean isPresent() {
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        BaseActivity act = (BaseActivity)getActivity();
        return (act != null && act.isPresent() && !isDetached());
    }

    public void onEventMainThread(PendingRequestTracker.PendingCountEvent event) {
        // Any positive count shows the progress; zero or a negative count hides it. Both paths are
        // skipped when there is no support action bar.
        if(event.count>0) {
            // show progress bar
            if(isPresent()){
                BaseActivity activity = (BaseActivity)getActivity();
                if (activity.getSupportActionBar() != null) {
                    activity.showToolbarProgress();
                }
            }
        } else {
            // hide Progress bar
            if(isPresent()){
                BaseActivity activity = (BaseActivity)getActivity();
                if (activity.getSupportActionBar() != null) {
                    activity.hideToolbarProgress();
                }
            }
        }
    }

    /**
     * Each rate-limit event calls showServerErrorFragment with null, but only while the fragment
     * is present.
     */
    public void onEventMainThread(BaseResponseHandler.RateLimitEvent event){
        if(isPresent()){
            BaseActivity activity = (BaseActivity)getActivity();
            activity.showServerErrorFragment(null);
        }
    }

}
