/*
 * Models a device reported by a hub as a WinkDevice whose id comes from hub_device_id and whose
 * deprecated id comes from local_id. It has fixed type strings and no role as a robot cause or
 * effect.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import java.util.List;

    public class HubDevice extends WinkDevice {

        @Override
        protected final String getDeprecatedType() {
            return "hub_device";
        }

        @Override
        public String getPluralType() {
            return "hub_devices";
        }

        @Override
        protected final String getDeprecatedId() {
            return local_id;
        }

        @Override
        public String getId() {
            // Returns hub_device_id instead of the inherited id.
            return hub_device_id;
        }

        Long discovered_at;
        Long updated_at;

        @Override
        public List<String> automatedDesiredStateFields(Context context) {
            // No desired-state fields are automated for this kind of device.
            return null;
        }

        @Override
        public String getDisplayType() {
            // This kind of device has no display type.
            return null;
        }

        @Override
        public boolean isEffect() {
            return false;
        }

        @Override
        public boolean isCause() {
            return false;
        }

        @Override
        public boolean canCauseSelf() {
            return false;
        }

        String hub_device_id;
        String deviceName;
    }
