/*
 * Holds one device's identity fields and a list of named properties, and flattens both into a
 * Parcel so they can cross a process boundary. writeToParcel emits the five device fields, a
 * count, then six values per property, and CREATOR reads the same sequence back into a fresh
 * object. Both sides must keep the same field order, and that order differs between the device
 * header (name, address, model) and each property (name, model, address).
 */
package com.cyteria.edisonservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EdisonDevice implements Parcelable {
	/**
	 * Inner non-static class, so each instance is tied to an enclosing EdisonDevice; CREATOR
	 * builds them with device.new Property().
	 */
	public final class Property {
		public int id = 0;
		public String name;
		public String model;
		public String address;
		public String version;
		public String description;
	}
	
	public long id;
	public String name;
	public String address;
	public String model;
	public String version;
	
	public List<Property> properties;
	
	/**
	 * The list is created here so findProperty and the parcel code can use it without a null
	 * check; CREATOR relies on this constructor to get an empty list.
	 */
	public EdisonDevice() {
		properties = new ArrayList<Property>();
	}
	
	/**
	 * Linear scan that returns the first property whose name matches ignoring case, so with both
	 * "Power" and "power" present the earlier one wins; returns null when nothing matches.
	 */
	public final Property findProperty(String name) {
		for(int i = 0; i < properties.size(); i++)
			if(name.compareToIgnoreCase(properties.get(i).name) == 0)
				return properties.get(i);
		return null;
	}
	
	public static final Parcelable.Creator<EdisonDevice> CREATOR = new Parcelable.Creator<EdisonDevice> () {
        public EdisonDevice createFromParcel(Parcel in) {  
        	EdisonDevice device = new EdisonDevice();  
        	device.id = in.readLong();
            device.name = in.readString();
            device.address = in.readString();
            device.model = in.readString();
            device.version = in.readString();
            
            // nL is the property count written by writeToParcel, and the loop reads exactly that
            // many six-value records in the order they were written.
            int nL = in.readInt();
            for (int i = 0; i < nL; i++) {
            	int finger = in.readInt();
            	String name = in.readString();
            	String model = in.readString();
            	String address = in.readString();
            	String version = in.readString();
            	String description = in.readString();
            	
            	Property property = device.new Property();
            	property.id = finger;
            	property.name = name;
            	property.model = model;
            	property.address = address;
            	property.version = version;
            	property.description = description;
            	device.properties.add(property);
            }
  
            return device;  
        }  
  
        public EdisonDevice[] newArray(int size) {  
            return new EdisonDevice[size];  
        }
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(model);
        dest.writeString(version);
        
        int nL = properties.size();
        dest.writeInt(nL);
        for(int i = 0; i < nL; i++) {
        	Property property = properties.get(i);
        	dest.writeInt(property.id);
        	dest.writeString(property.name);
        	dest.writeString(property.model);
        	dest.writeString(property.address);
        	dest.writeString(property.version);
        	dest.writeString(property.description);
        }
        
	}
}
