/*
 * An API element that describes a version: image URL, md5, type and number, mandatory flag,
 * channel, rollout percentage, device model, payload and nested Notes. It adds only fields and
 * returns "versions" as its plural type.
 */
package com.ralrevik.android.wink.api;

import java.util.List;

public class Version extends CacheableApiElement {

	public String image_url;
	public String md5;
	public String version_type;
	public String version_number;
	public String upc_code;
	public Boolean mandatory;

    public String channel;

    public Double rollout_percentage;

	public String version_number_supplemental;
    public String manufacturer_device_model;
    public String prepackaged_upgrade_payload;
    public Notes notes;

    public class Notes extends ApiElement {
        public String manufacturer_device_model;
        public String long_description;
        public String model_name;
        public String short_description;
        /**
         * Each entry is itself a Notes object, so notes can nest to any depth.
         */
        public List<Notes> critical_manufacturer_device_models;
    }

	@Override
	public String getPluralType() {return "versions";}

}
