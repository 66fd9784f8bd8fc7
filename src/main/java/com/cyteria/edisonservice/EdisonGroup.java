/*
 * Describes a named group as an int id plus an ordered list of device ids, and parcels it as id,
 * name, count, then one long per device. The device list is private and is read only through
 * getDeviceCount and getDeviceId.
 */
package com.cyteria.edisonservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EdisonGroup implements Parcelable {
	public int id = 0;
	public String name;
	private List<Long> deviceIds;
	
	public EdisonGroup() {
		deviceIds = new ArrayList<Long>();
	}
	
	public final int getDeviceCount() {
		return deviceIds.size();
	}
	
	/**
	 * An out-of-range index returns 0L instead of throwing; for example, index 3 on a two-device
	 * group gives 0.
	 */
	public final Long getDeviceId(int index) {
		if(index >= 0 && index < getDeviceCount())
			return deviceIds.get(index);
		return 0L;
	}
	
	public static final Parcelable.Creator<EdisonGroup> CREATOR = new Parcelable.Creator<EdisonGroup> () {
        public EdisonGroup createFromParcel(Parcel in) {  
        	EdisonGroup group = new EdisonGroup();  
        	group.id = in.readInt();
        	group.name = in.readString();
            
            // Mirrors writeToParcel: reads a count, then that many longs, and adds them to the
            // list in order.
            int nL = in.readInt();
            for (int i = 0; i < nL; i++) {
            	long deviceId = in.readLong();
            	group.deviceIds.add(deviceId);
            }
  
            return group;  
        }  
  
        public EdisonGroup[] newArray(int size) {  
            return new EdisonGroup[size];  
        }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
        dest.writeString(name);
        
        int nL = getDeviceCount();
        dest.writeInt(nL);
        for(int i = 0; i < nL; i++) {
        	dest.writeLong(getDeviceId(i));
        }
	}
}
