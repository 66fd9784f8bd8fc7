/*
 * Models a camera whose behaviour splits on two checks, Canary and Canary Flex, against every
 * other camera. Canary-family devices are hidden, never start automations, expose only mode to
 * robots and navigate under canary. Other cameras can start automations, including ones on
 * themselves, and expose capturing_video. No camera is ever an effect or nameable.
 */
package com.ralrevik.android.wink.api.camera;

import android.content.Context;

import com.ralrevik.android.wink.api.WinkDevice;

import java.util.Arrays;
import java.util.List;

/**
 * Camera API Element
 */
public class Camera extends WinkDevice {
    private static final String MANUFACTURER_DEVICE_MODEL_CANARY = "canary";
    private static final String UPC_ID_CANARY_FLEX = "canary_flex";
    public String camera_id;

    @Override
    public String getDisplayType() {
        if (isCanary()) {
            return "Canary";
        } else if (isCanaryFlex()) {
            return "Canary Flex";
        }
        return "Camera";
    }

    @Override
    protected final String getDeprecatedId() {
        return camera_id;
    }

    @Override
    public boolean isCause() {
        return !isCanary() && !isCanaryFlex();
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    protected final String getDeprecatedType() {
        return "camera";
    }

    @Override
    public String getPluralType() {
        return "cameras";
    }

    @Override
    public boolean isNameable() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return !isCanary() && !isCanaryFlex();
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        if (isCanary() || isCanaryFlex()) {
            return Arrays.asList("mode");
        }
        return Arrays.asList("capturing_video");
    }

    /**
     * A Flex may also report the canary model, so the UPC test keeps it out of this branch: model
     * canary with UPC canary_flex gives false here and true in isCanaryFlex.
     */
    private boolean isCanary() {
        return MANUFACTURER_DEVICE_MODEL_CANARY.equals(manufacturer_device_model) &&
                !UPC_ID_CANARY_FLEX.equals(upc_code);
    }

    /**
     * Decided by UPC alone, whatever the model.
     */
    private boolean isCanaryFlex() {
        return UPC_ID_CANARY_FLEX.equals(upc_code);
    }

    @Override
    public boolean shouldDisplay() {
        return !isCanary() && !isCanaryFlex() && super.shouldDisplay();
    }

    @Override
    public String getNavigationType() {
        if (isCanary() || isCanaryFlex()) {
            return MANUFACTURER_DEVICE_MODEL_CANARY;
        }
        return super.getNavigationType();
    }
}
