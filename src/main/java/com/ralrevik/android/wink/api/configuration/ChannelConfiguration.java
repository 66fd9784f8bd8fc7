/*
 * Plain data holder whose public fields describe a channel's settings: locale, timezone and units,
 * a place, a route with start and stop points and a travel mode, the recipients of messages, and
 * the linked services and Wink devices with a reading type. Fields never set stay null, false or
 * zero, so outlet_index starts at 0.
 */
package com.ralrevik.android.wink.api.configuration;

import com.ralrevik.android.wink.api.ApiElement;

public class ChannelConfiguration extends ApiElement {
    public String channel_id;
    public String name;
    public String locale;
    public String timezone;
    public UnitConfiguration units;

    // Location
    public String location;
    public double[] lat_lng;

    // Routes
    public boolean powered;
    public String start_location;
    public double[] start_lat_lng;
    public String stop_location;
    public double[] stop_lat_lng;
    public String transit_mode;

    // Recipients
    public String[] recipient_emails;
    public String[] recipient_phones;
    public String[] recipient_user_ids;

    public String[] linked_service_ids;
    public String[] linked_service_types;
    public String[] wink_device_ids;
    public String[] wink_device_types;
    public String reading_type;
    public int outlet_index;
}
