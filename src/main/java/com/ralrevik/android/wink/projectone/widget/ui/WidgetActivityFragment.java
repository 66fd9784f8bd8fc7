/*
 * Placeholder fragment that inflates R.layout.fragment_widget without attaching it to the parent
 * and returns it. It keeps no state or logic, and it extends the framework Fragment rather than
 * the support Fragment that WidgetFragment uses.
 */
package com.ralrevik.android.wink.projectone.widget.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrevik.android.wink.projectone.R;

/**
 * A placeholder fragment containing a simple view.
 */
public class WidgetActivityFragment extends Fragment {

    public WidgetActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_widget, container, false);
        return rootView;
    }
}
