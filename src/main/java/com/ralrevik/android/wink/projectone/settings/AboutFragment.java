/*
 * Builds a settings list with one section of eight rows: relay name, app version, firmware ID,
 * Wi-Fi IP, Wi-Fi MAC, serial number, Bluetooth address and a terms-of-service link. Each row
 * position is turned into a RowType, and that constant picks both the row's layout name and the
 * value shown in it. The app version is read in onViewCreated and the relay name in onResume; both
 * go into fields that getRowView reads when it draws a row. Tapping the name row opens a name
 * editor and tapping the terms row opens the terms screen. The back button gives this fragment's
 * tag to the host activity, which onAttach requires to implement OnBackListener.
 */
package com.ralrevik.android.wink.projectone.settings;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.core.TermsOfServiceSettingsActivity;
import com.ralrevik.android.wink.core.OnBackListener;
import com.ralrevik.android.wink.core.sectioned2.Section;
import com.ralrevik.android.wink.core.sectioned2.SectionListFragment;
import com.ralrevik.android.wink.core.ui.colorable.ColorableButton;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.util.P1FragmentWrapperActivity;
import com.ralrevik.android.wink.util.ListViewItemFactory;
import com.ralrevik.android.wink.util.SystemPropertyReader;
import com.ralrevik.android.wink.util.WinkPreferences;
import com.ralrevik.android.wink.util.FontHelper;

/**
 * Settings screen listing relay, software and network details
 */
public class AboutFragment extends SectionListFragment {

	/**
	 * Used as the log tag when the version lookup fails.
	 */
	public static final String TAG = "AboutFragment";
	
	/**
	 * mAppVersion holds the package versionName and stays null if the lookup fails; mRelayName
	 * holds the name of the hub whose id is stored in preferences, and stays null until such a hub
	 * is found.
	 */
	private String mAppVersion, mRelayName;
	/**
	 * Set to the host activity in onAttach; the back button reports to it.
	 */
	private OnBackListener mBackListener;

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
		 * The row count follows the enum size, so a new constant adds a row, but it also needs a
		 * case in fromInterger and in getRowView, because fromInterger returns null for any
		 * position it has no case for.
		 */
		private final int ROW_COUNT = RowType.values().length;
		/**
		 * Layout names this section declares; getRowViewType must return one of these two strings.
		 */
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
			
			// NAME and TOS use the arrow layout because they are the rows onItemClick acts on;
			// every other row, including BLUETOOTH, which has no case of its own, falls to the
			// detail layout.
			switch (type) {
			case NAME:
			case TOS:
				return "TextIconArrow";

			case SOFTWARE_VERSION:
			case FIRMWARE_VERSION:
			case IP_ADDRESS:
			case MAC_ADDRESS:
			case SERIAL_NUMBER:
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
			case NAME:
				outView = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.relay_name), mRelayName, true);				
				break;
				
			case SOFTWARE_VERSION:
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.software_version), mAppVersion);
				break;

			case FIRMWARE_VERSION:
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.firmware_version), SystemPropertyReader.readSystemProperty("ro.build.edisonid"));				
				break;

			case IP_ADDRESS:
				WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				// When connection info exists, formatIpAddress turns the int, which stores the
				// first octet in its lowest byte, into dotted text; otherwise the row shows N/A.
				String ip = wm.getConnectionInfo() != null ? Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress()) : "N/A";
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.ip_address), ip);				
				break;

			case MAC_ADDRESS:
				WifiManager guessWmMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				String macAddress = "N/A";
				// The MAC stays N/A unless the manager, its connection info and the MAC string are
				// all non-null; hex letters are shown upper-cased.
				if (guessWmMan != null) {
					WifiInfo wifiInfo = guessWmMan.getConnectionInfo();
					if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
						macAddress = wifiInfo.getMacAddress().toUpperCase();
					}
				}
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.mac_address), macAddress);				
				break;
				
			case SERIAL_NUMBER:
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.serial_number), SystemPropertyReader.readSystemProperty("ro.device.serialno"));				
				break;
				
			case BLUETOOTH:
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				// getDefaultAdapter returns null on hardware without Bluetooth, which shows as
				// N/A.
				String btAddress = btAdapter != null ? btAdapter.getAddress() : "N/A";
				outView = ListViewItemFactory.obtainDetailItemWithSubtitle(mContext, convertView, mContext.getString(R.string.bluetooth), btAddress);				
				break;
				
			case TOS:
				// The terms row has a label and arrow but passes null for its detail text.
				outView = ListViewItemFactory.obtainTextIconArrow(mContext, convertView, mContext.getString(R.string.device_action_tos), null, true);
				break;

			default:
				break;
			}

			return outView;
		}

		@Override
		public void onItemClick(boolean isHeader, int position) {
			// Positions map to constants in the same way as in getRowView, so each click matches
			// the row that was drawn.
			RowType type = RowType.fromInterger(position);
			switch (type) {
				case NAME: {
					// Opens NameEditFragment inside the wrapper activity with no arguments;
					// onResume reloads the relay name when this screen returns.
					P1FragmentWrapperActivity.launch(getActivity(), NameEditFragment.class, null);
					break;
				}
				
				case TOS: {
					Intent tos = new Intent(getActivity(), TermsOfServiceSettingsActivity.class);
					// The terms screen receives a "kiosk" extra set to true.
					tos.putExtra("kiosk", true);
					getActivity().startActivity(tos);
				}
				
				default: {
					break;
				}					
			}
		}

		@Override
		public boolean isRowEnabled(int position) {
			// Every row reports enabled, so taps on detail rows still reach onItemClick, which
			// ignores them.
			return true;
		}
	}
	
	private enum RowType {
		NAME,
		SOFTWARE_VERSION,
		FIRMWARE_VERSION,
		IP_ADDRESS,
		MAC_ADDRESS,
		SERIAL_NUMBER,
		BLUETOOTH,
		TOS;
		
		/**
		 * Maps 0 to 7 to the constants in declaration order, for example 6 to BLUETOOTH; any other
		 * int returns null.
		 */
		public static RowType fromInterger(int x){
	    	RowType rowType = null;
	        switch(x){
		    	case 0:  {
		    		rowType = RowType.NAME;
		    		break;
		    	}
		    		
		        case 1:  {
		        	rowType = RowType.SOFTWARE_VERSION;
		        	break;
		        }
		        
		        case 2:  {
		        	rowType = RowType.FIRMWARE_VERSION;
		        	break;
		        }
		        
		        case 3:  {
		        	rowType = RowType.IP_ADDRESS;
		        	break;
		        }
		        
		        case 4:  {
		        	rowType = RowType.MAC_ADDRESS;
		        	break;
		        }
		        
		        case 5:  {
		        	rowType = RowType.SERIAL_NUMBER;
		        	break;
		        }
		        
		        case 6: {
		        	rowType = RowType.BLUETOOTH;
		        	break;
		        }
		        
		        case 7: {
		        	rowType = RowType.TOS;
		        	break;
		        }
	        }
	        return rowType;
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		try {
			// Reads this app's own package info with no extra flags, only to get its versionName.
			PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
			mAppVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the error is logged and mAppVersion keeps its earlier value, null the
			// first time.
			Log.e(TAG, e.getMessage());
		}
	
		// The shared settings layout is reused: its title is shown with this screen's name, and
		// its done button is hidden and disabled because this screen has nothing to confirm.
		TextView title = (TextView) view.findViewById(R.id.title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.about);
		Button doneButton = (Button) view.findViewById(R.id.settings_done);
		doneButton.setVisibility(View.GONE);
        doneButton.setEnabled(false);
        
        ColorableButton backButton = (ColorableButton) view.findViewById(R.id.settings_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this fragment's tag so the host activity knows which screen asked to go
				// back.
				mBackListener.onBack(getTag());
			}
		});
        
        FontHelper.applyFonts(view, getActivity().getAssets());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The hub is looked up again on each resume, so a name changed in the editor is in
		// mRelayName on return; if no hub matches the stored id, the field keeps its earlier
		// value.
		String id = WinkPreferences.getHubId(getActivity());
		Hub relay = Hub.getById(id);
		
		if(relay != null) {
			mRelayName = relay.getName();
			new StringBuilder()
				.append("onResume ")
				.append(mRelayName);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host that does not implement OnBackListener makes attach fail with a
			// ClassCastException that names the activity.
			mBackListener = (OnBackListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnBackListener");
		}		
	}
}
