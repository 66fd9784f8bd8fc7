/*
 * Guides the user through deactivation as a four-state dialog inside one layout, recording
 * progress in a JSONObject that is sent to Analytics. Each tap on Next moves mCurrentState from
 * INTRO to GOODBYE to REASON to END, changes the title and which views are visible, and writes the
 * new step number into that object. While the reason list is visible, a single-choice pick sets
 * mReason and the object's "reason" value. The Deactivate button, made visible on entering END,
 * records a success outcome, sends the event and asks the host through FragmentCallbacks to
 * deactivate; Cancel sends the event as it stands and returns through OnBackListener.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.listviewitem.RadioButtonListViewItem;
import com.ralrevik.android.wink.core.ui.SectionedListView;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.FontHelper;
import com.norrefen.common.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

public class DeactivateWinkFragment extends SectionListFragment {
	public static final String TAG = "DeactivateWinkFragment";  

	/**
	 * Views found in onViewCreated; the Next handler toggles their visibility to move between
	 * dialog states.
	 */
	private RelativeLayout mContainer;
	private TextView mTitle;
	private TextView mDetail;
	private LinearLayout mProductImage;
	private Button mDeactivateButton;
	private SectionedListView mReasonListView;
	private Button mNextButton;

	private OnBackListener mBackListener;
	private FragmentCallbacks mCallback;

	/**
	 * Shared by the reason list and all three button handlers; each put replaces the earlier value
	 * for "step", "reason" or "outcome", so a sent event holds the latest of each.
	 */
	private JSONObject deactivateObject = new JSONObject();
	
	public class ReasonSection extends Section {

		/**
		 * Four rows, one per TypeReason constant.
		 */
		private final int ROW_COUNT = TypeReason.values().length;

		public ReasonSection(Context context) {
			super(context);
		}

		@Override
		public int getRowCount() {
			return ROW_COUNT;
		}

		@Override
		public String[] getRowViewTypes() {
			return new String [] {"RadioButtonListViewItem"};
		}

		@Override
		public String getRowViewType(int position) {
			return "RadioButtonListViewItem";
		}

		@Override
		public boolean isRowEnabled(int position) {
			return true;
		}

		@Override
		public int getChoiceMode() {
			// single choice
			return 1;
		}

		@Override
		public View getHeaderView(View convertView,	ViewGroup parent) {
			return mFactory.obtainHeaderItem(convertView);
		}

		@Override
		public View getRowView(final int position, View convertView, ViewGroup parent) {
			View view = null;
			TypeReason reason = TypeReason.fromInterger(position);

			Resources r = getActivity().getResources();
			
			switch (reason) {
			case ANOTHER_RELAY:
				view = ListViewItemFactory.obtainRadioButtonItem(getActivity(), convertView, r.getString(R.string.i_have_another_wink_relay));
				break;
			case DID_NOT_WORK:
				view = ListViewItemFactory.obtainRadioButtonItem(mContext, convertView, r.getString(R.string.my_wink_relay_did_not_work));
				break;
			case MOVING_OUT:
				view = ListViewItemFactory.obtainRadioButtonItem(mContext, convertView, r.getString(R.string.i_am_moving_out_of_my_home));
				break;
			case OTHER:
				view = ListViewItemFactory.obtainRadioButtonItem(mContext, convertView, r.getString(R.string.other));
				break;
			}

			// A row is checked only after some reason has been picked and that reason is this
			// row's; before any tap no row is checked, even though mReason starts as OTHER.
			// setItemChecked keeps the list's choice state matching the drawn radio button.
			boolean checked = deactivateObject.has("reason") && reason == mReason;
			((RadioButtonListViewItem) view).setChecked(checked);
			setItemChecked(position, checked);

			return view;
		}

		@Override
		public void onItemClick(boolean isHeader, int position) {

			// Example: tapping position 2 sets mReason to MOVING_OUT and "reason" to "moving".
			mReason = TypeReason.fromInterger(position);
			
			try {
				deactivateObject.put("reason", TypeReason.mixpanelReason(mReason));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Marks the tapped row as the list's checked item under single-choice mode.
			setItemChecked(position, true);
		}

	}

	/**
	 * Starts as OTHER, but only affects the checked state once "reason" has been written.
	 */
	private TypeReason mReason = TypeReason.OTHER;
	private enum TypeReason {
		ANOTHER_RELAY,
		DID_NOT_WORK,
		MOVING_OUT,
		OTHER;

		/**
		 * Maps 0 to 3 to the constants in declaration order; any other int returns null.
		 */
		static public TypeReason fromInterger(int x) {
			TypeReason reason = null;
			switch (x) {
			case 0:
				reason = ANOTHER_RELAY;
				break;
			case 1:
				reason = DID_NOT_WORK;
				break;
			case 2:
				reason = MOVING_OUT;
				break;
			case 3:
				reason = OTHER;
				break;

			}
			return reason;
		}
		
		/**
		 * Gives the analytics value for a reason; three are the lower-cased constant name, but
		 * MOVING_OUT becomes "moving".
		 */
		static public String mixpanelReason(TypeReason reason) {
			String r = null;
			
			
			switch (reason) {
			case ANOTHER_RELAY:
				r = "another_relay";
				break;
				
			case DID_NOT_WORK:
				r = "did_not_work";
				break;
				
			case MOVING_OUT:
				r = "moving";
				break;
				
			case OTHER:
				r = "other";
				break;

			}
			return r;
		}
	}

	/**
	 * Starts at INTRO and changes only in the Next handler; END has no case there, and Next is
	 * hidden on entering it.
	 */
	private DialogState mCurrentState = DialogState.INTRO;
	private enum DialogState {
		INTRO,
		GOODBYE,
		REASON,
		END;
	}

	@Override
	public int getLayoutRes() {
		return R.layout.deactivate_wink;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			mCallback = (FragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnSettingSelection");
		}

		try {
			mBackListener = (OnBackListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnBackListener");
		}


	}

	@Override
	public void createSections() {
		addSection(new ReasonSection(getActivity()));	
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mContainer = (RelativeLayout) view.findViewById(R.id.layout);	
		mTitle = (TextView) view.findViewById(R.id.title);
		mDetail = (TextView) view.findViewById(R.id.detail);
		mProductImage = (LinearLayout) view.findViewById(R.id.product_image);
		mReasonListView = (SectionedListView) view.findViewById(R.id.listview);
		ColorableButton back = (ColorableButton) view.findViewById(R.id.settings_back);
		back.setVisibility(View.GONE);

		Button doneButton = (Button) view.findViewById(R.id.settings_done);
		doneButton.setVisibility(View.GONE);
		doneButton.setEnabled(false);

		mDeactivateButton = (Button) view.findViewById(R.id.deactivate);
		mDeactivateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				try {
					// The outcome is written before tracking so that the sent event carries it.
					deactivateObject.put("outcome", "success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Analytics.trackWithJson("Deactivate", deactivateObject);

				// The dialog container is hidden before the host is asked to deactivate.
				mContainer.setVisibility(View.GONE);
				
				mCallback.onDeactivate();
			}

		});

		mNextButton = (Button) view.findViewById(R.id.next);

		mNextButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each state shows the next screen's content, records the step it reaches (1, 2 or
				// 3) and then advances the state.
				switch (mCurrentState) {
				case INTRO:
					mTitle.setText(getString(R.string.say_goodbye));
					mDetail.setText(getString(R.string.say_goodbye_detail));
					// The product image is shown only on the goodbye screen and hidden again on
					// the next tap.
					mProductImage.setVisibility(View.VISIBLE);

					try {
						deactivateObject.put("step", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					mCurrentState = DialogState.GOODBYE;

					break;

				case GOODBYE:
					mTitle.setText(getString(R.string.reason_for_leaving));
					// The reason screen replaces the detail text and image with the reason list.
					mDetail.setVisibility(View.GONE);
					mProductImage.setVisibility(View.GONE);
					mReasonListView.setVisibility(View.VISIBLE);

					try {
						deactivateObject.put("step", 2);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					mCurrentState = DialogState.REASON;

					break;

				case REASON:
					mTitle.setText(getString(R.string.are_you_sure_deactivate));
					mReasonListView.setVisibility(View.GONE);
					// Swapping Next for Deactivate means END can only be left through Deactivate
					// or Cancel.
					mDeactivateButton.setVisibility(View.VISIBLE);
					mNextButton.setVisibility(View.GONE);

					try {
						deactivateObject.put("step", 3);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					mCurrentState = DialogState.END;

					break;
				}
			}
		});
		
		try {
			// Step 0 is recorded when the view is created, so a cancel on the intro screen reports
			// step 0.
			deactivateObject.put("step", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Button cancelButton = (Button) view.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel sends the event as it stands, so the last step reached and any reason
				// picked show where the user stopped.
				Analytics.trackWithJson("Deactivate", deactivateObject);
				mBackListener.onBack(getTag());
			}
		});
		
		FontHelper.applyFonts(view, getActivity().getAssets());
	}	
}
