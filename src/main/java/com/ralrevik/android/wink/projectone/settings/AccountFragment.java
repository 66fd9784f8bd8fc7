/*
 * Shows the signed-in user's name and email as two detail rows, plus a third row that starts
 * deactivation. Name and email are copied from User.getAuthUser() into fields in onViewCreated,
 * and getRowView reads those fields when it draws rows. Tapping the deactivation row gives a new
 * DeactivateWinkFragment and its tag to the host's FragmentCallbacks, and the back button gives
 * this fragment's tag to the host's OnBackListener. onAttach requires the host activity to
 * implement both interfaces.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.FragmentCallbacks;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.FontHelper;

public class AccountFragment extends SectionListFragment {

	public static final String TAG = "AccountFragment";
	private OnBackListener mBackListener;
	private FragmentCallbacks mCallback;
	
	/**
	 * mUser is first and last name joined by a space, and mAccount is the email; both are empty
	 * strings when no user is signed in, and both are null until onViewCreated runs.
	 */
	private String mUser;
	private String mAccount;

	@Override
	public int getLayoutRes() {
		return R.layout.settings_main_layout;
	}

	@Override
	public void createSections() {
		addSection(new AboutSection(getActivity()));
	}

	private class AboutSection extends Section {

		/**
		 * Three rows, one per RowType constant.
		 */
		private final int ROW_COUNT = RowType.values().length;
		private String[] rowArray = new String[]{"IconTextDetailListViewItem-Horiz", 
				"TextIconArrow"};

		public AboutSection(Context context) {
			super(context);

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
			RowType type = RowType.fromInterger(position);
			
			// Only the deactivation row uses the arrow layout, matching the only row onItemClick
			// handles.
			switch (type) {
			case DEACTIVATE_ARROW:
				return "TextIconArrow";

			case NAME:
			case ACCOUNT:
			default:
				return "IconTextDetailListViewItem-Horiz";
			}
		}

		@Override
		public View getHeaderView(View convertView,	ViewGroup parent) {
			return mFactory.obtainHeaderItem(convertView);
		}

		@Override
		public View getRowView(int position, View convertView, ViewGroup parent) {
			View outView = null;
			RowType type = RowType.fromInterger(position);

			switch (type) {
			case DEACTIVATE_ARROW:
				outView = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.deactivate_wink), null, true);			
				break;
				
			case NAME:
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.name), mUser);				
				break;
				
			case ACCOUNT:
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.account), mAccount);				
				break;

			default:
				break;
			}

			return outView;
		}

		@Override
		public void onItemClick(boolean isHeader, int position) {
			RowType type = RowType.fromInterger(position);
			switch (type) {
				case DEACTIVATE_ARROW: {
					// Navigation is left to the host, which receives the new fragment together
					// with DeactivateWinkFragment.TAG.
					mCallback.onMenuSelected(new DeactivateWinkFragment(), DeactivateWinkFragment.TAG);
					break;
				}					
				default: {
					break;
				}					
			}
		}

		@Override
		public boolean isRowEnabled(int position) {
			return true;
		}
	}
	
	private enum RowType {
		NAME,
		ACCOUNT,
		DEACTIVATE_ARROW,
		
		;
		
		/**
		 * 0 maps to NAME and 1 to ACCOUNT; every other int, for example 2 or -1, maps to
		 * DEACTIVATE_ARROW, so this never returns null.
		 */
		public static RowType fromInterger(int x){
	    	RowType rowType = null;
	        switch(x){
		    	case 0:  {
		    		rowType = RowType.NAME;
		    		break;
		    	}
		    	
		    	case 1:  {
		    		rowType = RowType.ACCOUNT;
		    		break;
		    	}
		    	
		    	default:  {
		    		rowType = RowType.DEACTIVATE_ARROW;
		    		break;
		    	}
	        }
	        return rowType;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
	
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.account);
		Button doneButton = (Button) view.findViewById(R.id.settings_done);
		doneButton.setVisibility(View.GONE);
        doneButton.setEnabled(false);
        
        ColorableButton backButton = (ColorableButton) view.findViewById(R.id.settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBackListener.onBack(getTag());
			}
		});
        
        // Read when the view is created, so rows drawn later show the user who was signed in at
        // that moment.
        final User u = User.getAuthUser();
        if(u != null) {
        	mUser = u.first_name + " " + u.last_name;
        	mAccount = u.email;
        } else {
        	mUser = "";
        	mAccount = "";
        }
        
        FontHelper.applyFonts(view, getActivity().getAssets());
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// Both interfaces are checked here; a host missing either makes attach fail with a
			// ClassCastException.
			mCallback = (FragmentCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnSettingSelection");
		}
		
		try {
			mBackListener = (OnBackListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnBackListener");
		}		
	}
}
