/*
 * Describes a device provisioning flow fetched as a cacheable API element: maker and model,
 * supported UPC codes, title, version and two arrays of FlowSlide media. It reports
 * "provisioning_flows" as its plural type, "provisioning_flow" as type and deprecated type, and
 * provisioning_flow_id as deprecated id.
 */
package com.ralrevik.android.wink.api;

public class ProvisioningFlow extends CacheableApiElement {
    private String feature_id;
    private String manufacturer_name;
    private String model_name;
    private FlowSlide[] onboarding_media;
    private String provisioning_flow_id;
    private FlowSlide[] provisioning_media;
    private String request_id;
    private String[] supported_upcs;
    private String title;
    private String upc_code;
    private String version;

    @Override
    public String getPluralType() {
        return "provisioning_flows";
    }

    @Override
    protected final String getDeprecatedId() {
        return this.provisioning_flow_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "provisioning_flow";
    }

    @Override
    public String getType() {
        return "provisioning_flow";
    }
}
