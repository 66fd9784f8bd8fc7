/*
 * Shows lock mode settings as a two-row section: a lock toggle and a row of explanatory text.
 * Turning the toggle on launches LockScreenActivity with a lock request. Any toggle change, on or
 * off, then waits 250 ms, tells the host activity that settings are done and hides the layout
 * container. The host must implement OnBackListener and FragmentCallbacks, which onAttach enforces
 * by casting.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.LockScreenActivity;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.FontHelper;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.weather.ToggleListener;

/**
 * Fragment to show lock mode setting options
 */
public class LockSettingFragment extends SectionListFragment {

    //Order is important!
    private enum RowType {
        LOCK_MODE,
        LOCK_INFO;

        /**
         * Position 0 maps to LOCK_MODE and every other value, negatives included, maps to
         * LOCK_INFO.
         */
        public static RowType fromInterger(int x) {
            switch (x) {
                case 0:
                    return LOCK_MODE;
            }
            return LOCK_INFO;
        }
    }

    private class LockModeSection extends Section {

        /**
         * Equals the number of enum constants, so the section always shows two rows.
         */
        private final int ROW_COUNT = RowType.values().length;
        /**
         * Both rows report the single "LockModeToggleListviewItem" view type.
         */
        private String[] rowArray = new String[1];

        public LockModeSection(Context ctx) {
            super(ctx);
            rowArray[0] = "LockModeToggleListviewItem";
        }

        @Override
        public boolean isRowEnabled(int position) {
            return true;
        }

        @Override
        public int getRowCount() {
            return ROW_COUNT;
        }

        @Override
        public String[] getRowViewTypes() {
            return rowArray;
        }

        @Override
        public String getRowViewType(int position) {
            return "LockModeToggleListviewItem";
        }

        @Override
        public View getHeaderView(View convertView, ViewGroup parent) {
            return mFactory.obtainHeaderItem(convertView);
        }

        @Override
        public View getRowView(int position, View convertView, ViewGroup parent) {
            View view = null;
            RowType type = RowType.fromInterger(position);
            switch (type) {
                case LOCK_MODE:
                    view = ListViewItemFactory.obtainLockModeToggle(mContext, convertView,
                            mContext.getString(R.string.lock_mode),
                            new ToggleListener() {
                                @Override
                                public void onToggleChanged(boolean on) {
                                    // Only switching the toggle on starts the lock screen;
                                    // switching it off skips straight to the delayed step.
                                    if (on) {
                                        Intent i = new Intent(getActivity(), LockScreenActivity.class);
                                        i.putExtra("lock_mode_key", "lock");
                                        getActivity().startActivity(i);
                                    }

                                    // After a 250 ms delay on the main looper, the host is told
                                    // the screen is done; this runs whether the toggle went on or
                                    // off.
                                    new Handler(mContext.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mCallback != null) {
                                                mCallback.onDonePressed();
                                            }

                                            // Relies on mContainer having been found in
                                            // onViewCreated before any toggle change.
                                            mContainer.setVisibility(View.INVISIBLE);
                                        }
                                    }, 250L);
                                }
                            });
                    break;
                case LOCK_INFO:
                    // The second row shows the lock mode explanation as a slate item.
                    view = ListViewItemFactory.obtainSlateItem(mContext, convertView,
                            mContext.getString(R.string.lock_mode_detail));
                    break;
            }
            return view;
        }


    }

    public static final String TAG = "LockSettingFragment";
    private FragmentCallbacks mCallback;
    private OnBackListener mBackListener;
    /**
     * Root layout of this screen, hidden by the toggle's delayed step.
     */
    private RelativeLayout mContainer;


    @Override
    public int getLayoutRes() {
        return R.layout.settings_main_layout;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Back presses are reported to the host, which must implement OnBackListener.
            mBackListener = (OnBackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnBackListener");
        }
        try {
            // The host must also implement FragmentCallbacks, which the toggle uses to signal
            // done.
            mCallback = (FragmentCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnSelectionListeners");
        }
    }


    @Override
    public void createSections() {
        addSection(new LockModeSection(this.getActivity()));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Kept in a field so the toggle's delayed step can hide it.
        mContainer = (RelativeLayout) view.findViewById(R.id.layout);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        titleTextView.setVisibility(View.VISIBLE);
        titleTextView.setText(R.string.lock_mode);

        Button doneButton = (Button) view.findViewById(R.id.settings_done);

        // Done is hidden and disabled; the toggle's delayed step reports done to the host.
        doneButton.setVisibility(View.GONE);
        doneButton.setEnabled(false);

        ColorableButton backButton = (ColorableButton) view.findViewById(R.id.settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is told which fragment is leaving by this fragment's tag.
                mBackListener.onBack(getTag());
            }
        });

        FontHelper.applyFonts(view, getActivity().getAssets());
    }

}
