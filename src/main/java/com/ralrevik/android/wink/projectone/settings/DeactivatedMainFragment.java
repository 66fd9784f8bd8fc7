/*
 * Shows the main screen in its deactivated form. onCreateView builds a ProjectOneMainView in code,
 * gives it the host's FragmentCallbacks for settings selection, asks it to show the deactivated
 * message, and then applies fonts. The callback is set in onAttach, which Android runs before
 * onCreateView, so the view receives the host activity as its callback.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.projectone.view.ProjectOneMainView;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.FontHelper;

public class DeactivatedMainFragment extends BaseFragment {
      
    private FragmentCallbacks mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	ProjectOneMainView view =  new ProjectOneMainView(getActivity());
    	view.setOnSettingSelection(mCallback);
    	view.displayDeactivatedMessage();
		FontHelper.applyFonts(view, getActivity().getAssets());
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // This makes sure that the container activity has implemented the callback interface. If not, it throws an exception
        try {
            mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnSettingSelection");
        }
    }	
}
