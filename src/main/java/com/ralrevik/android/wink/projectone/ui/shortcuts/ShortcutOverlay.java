/*
 * Shows a short-lived overlay with up to two shortcut views for attached buttons 4 and 5, each
 * telling what a press of that button does. displayShortcut records the on/off state and hands
 * each attached button to showButton, which ignores buttons that are not pressed. For a pressed
 * button it prefers the scene of a matching "tapt" robot and otherwise falls back to the switch on
 * the button's relay. A shown view and the overlay then fade out after a fixed delay. The fades
 * use animations that onFinishInflate caches in view tags.
 */
package com.ralrevik.android.wink.projectone.ui.shortcuts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.ralrevik.android.wink.api.binaryswitch.BinarySwitch;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Robot;
import com.ralrevik.android.wink.projectone.R;
import com.ralrevik.android.wink.projectone.edison.api.AttachedDevice;
import com.ralrevik.android.wink.projectone.edison.api.Button;
import com.ralrevik.android.wink.projectone.edison.api.LocalAttachedDevices;
import com.ralrevik.android.wink.projectone.edison.api.Switch;
import com.ralrevik.android.wink.util.FontHelper;

import java.util.Collections;
import java.util.List;

public class ShortcutOverlay extends LinearLayout {
    private static final String TAG = "ShortcutOverlay";
    private static final int FADE_DURATION = 500;
    /**
     * 500 ms * 6 = 3000 ms: a shown view stays fully visible for three seconds before its
     * half-second fade begins.
     */
    private static final int FADE_DELAY = FADE_DURATION * 6;
    private ShortcutView mButton1;
    private ShortcutView mButton2;
    private Boolean mState;

    public ShortcutOverlay(Context context) {
        super(context);
    }

    public ShortcutOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShortcutOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mButton1 = (ShortcutView) findViewById(R.id.button1);
        setFadeAnimation(mButton1);
        mButton2 = (ShortcutView) findViewById(R.id.button2);
        setFadeAnimation(mButton2);
        // The overlay itself gets a fade too, so it hides on the same schedule as the buttons.
        setFadeAnimation(ShortcutOverlay.this);
    }

    private void showButton(final Button button) {
        boolean shown = true;
        if (button.getPressed()) {
            final String k = "Button " + button.getId();
            ShortcutView buttonView;
            // Button "4" goes to the first view; every other id, including "5", goes to the
            // second.
            if (button.getId().equals("4")) {
                buttonView = mButton1;
            } else {
                buttonView = mButton2;
            }
            List<Robot> robots = Robot.getByAutomationMode(Collections.singletonList("tapt"));
            boolean robotFound = false;
            // A robot matches when any cause observes an object of type "button" with this
            // button's API id and its first effect carries a scene. The break leaves only the
            // causes loop, so later robots are still checked, and a later match calls setScene
            // again.
            for (Robot robot : robots) {
                if (robot != null && robot.causes != null) {
                        for (Condition condition : robot.causes) {
                            if (condition.observed_object_type != null && condition.observed_object_id != null) {
                                if (condition.observed_object_type.equals("button") && condition.observed_object_id.equals(button.getApiId())) {
                                    if (robot.effects != null && robot.effects.length > 0 && robot.effects[0].scene != null) {
                                        buttonView.setScene(robot.effects[0].scene, null, mState);
                                        robotFound = true;
                                        break;
                                    }
                                }
                            }
                        }
                }
            }
            // With no robot, a relay switch is shown only when it reports powering_mode "dumb";
            // any other or missing mode hides the button. If no switch or no BinarySwitch is
            // found, the view is still shown with a null scene and null switch, giving the default
            // icon and an empty title.
            if (!robotFound) {
                BinarySwitch binarySwitch = null;
                Switch localSwitch = (Switch) LocalAttachedDevices.attachedDeviceFromEdisonDevice(getContext(), button.getRelayId());
                if (localSwitch != null) {
                    binarySwitch = BinarySwitch.retrieve(localSwitch.getApiId());
                    if(binarySwitch != null) {
                        String mode = binarySwitch.getDisplayStringValue("powering_mode");
                        if (mode == null || !"dumb".equals(mode)) {
                            binarySwitch = null;
                            shown = false;
                        }
                    }
                }
                buttonView.setScene(null, binarySwitch, mState);
            }

            if (shown) {
                FontHelper.applyFonts(buttonView, getContext().getAssets());
                buttonView.setVisibility(VISIBLE);
                ShortcutOverlay.this.setVisibility(VISIBLE);

                // Animate
                buttonView.clearAnimation();
                buttonView.startAnimation((Animation) buttonView.getTag(R.id.animation_key));
                ShortcutOverlay.this.clearAnimation();
                ShortcutOverlay.this.startAnimation((Animation) ShortcutOverlay.this.getTag(R.id.animation_key));
            }
        }
    }

    private void setFadeAnimation(final View view) {
        // The tag check gives each view a single Animation instance, which every later press
        // reuses.
        if (view.getTag(R.id.animation_key) == null) {
            Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            animation.setDuration(FADE_DURATION);
            animation.setStartOffset(FADE_DELAY);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The fade ends with INVISIBLE rather than GONE, so the view keeps its place
                    // in the layout; showButton sets it VISIBLE again.
                    view.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.setTag(R.id.animation_key, animation);
        }
    }

    /**
     * mState is shared by both showButton calls that follow. Button 5 is handled before button 4.
     */
    public synchronized void displayShortcut(Boolean newState) {
        mState = newState;
        AttachedDevice btn5 = LocalAttachedDevices.attachedDeviceFromEdisonDevice(getContext(), Integer.parseInt("5"));
        if (btn5 != null) {
            showButton((Button) btn5);
        }

        AttachedDevice mBtn4 = LocalAttachedDevices.attachedDeviceFromEdisonDevice(getContext(), Integer.parseInt("4"));
        if (mBtn4 != null) {
            showButton((Button) mBtn4);
        }
    }
}
