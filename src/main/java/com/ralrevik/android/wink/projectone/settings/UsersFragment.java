/*
 * Shows a users settings screen that reuses the software-update layout and sets its title, detail
 * text and main button label for users. The host activity must implement OnBackListener, and the
 * back button passes this fragment's tag to it.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.core.BaseFragment;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;

public class UsersFragment extends BaseFragment {
    private OnBackListener mBackListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without OnBackListener fails at attach time with a ClassCastException naming
            // the activity.
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnBackListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The software-update layout is reused, and its detail text and update button are
        // relabelled below.
        View rootView = inflater.inflate(R.layout.software_update, container, false);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.users);

        TextView detailText = (TextView) rootView.findViewById(R.id.detail);
        detailText.setText(getString(R.string.users_detail));


        ColorableButton backButton = (ColorableButton) rootView.findViewById(R.id.settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBackListener.onBack(getTag());
            }
        });

        Button doneButton = (Button) rootView.findViewById(R.id.settings_done);
        // The done button is hidden and disabled, leaving back as the screen's navigation button.
        doneButton.setVisibility(View.GONE);
        doneButton.setEnabled(false);

        // The layout's update button serves as the add-user button.
        Button addUserButton = (Button) rootView.findViewById(R.id.update_software);
        addUserButton.setText(getString(R.string.add_user));
        addUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return rootView;
    }
}
