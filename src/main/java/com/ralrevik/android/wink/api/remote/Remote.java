/*
 * Models a remote whose automation behaviour depends on its inherited radio_type: zigbee remotes
 * in shortcut assignment mode expose four fixed buttons as triggers, and other remotes defer to
 * the base class. hasTriggers decides which path each trigger method takes. The button index from
 * 0 to 3 ties getButtonName, getTriggers, filterTriggerRobots, getTriggerObservedField and
 * createTriggerRobot together.
 */
package com.ralrevik.android.wink.api.remote;

import android.content.Context;

import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Member;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Robot;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Remote extends WinkDevice {
    private Member[] members;
    private String remote_id;

    @Override
    public String getDisplayType() {
        return "remote";
    }

    @Override
    protected final String getDeprecatedId() {
        return remote_id;
    }

    @Override
    public boolean isCause() {
        return false;
    }

    @Override
    public boolean isEffect() {
        return false;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    @Override
    protected final String getDeprecatedType() {
        return "remote";
    }

    @Override
    public String getPluralType() {
        return "remotes";
    }

    /**
     * Putting the literal first in equals means a null radio_type reads as not zigbee instead of
     * throwing.
     */
    private boolean isZigbee() {
        return "zigbee".equals(radio_type);
    }

    @Override public boolean isLutronPicoRemote() { return "lutron".equals(radio_type); }

    /**
     * Zigbee remotes cannot be shared; any other radio type, including null, can.
     */
    @Override
    public boolean canBeShared(Context context) {
        return !isZigbee();
    }

    /**
     * Requires both a zigbee radio and the assignment_mode display value "shortcut"; if either
     * check fails, every trigger method goes to the base class.
     */
    @Override
    public boolean hasTriggers() {
        return isZigbee() && "shortcut".equals(getDisplayStringValue("assignment_mode"));
    }

    /**
     * Builds one true condition per button in index order 0 to 3, without checking hasTriggers.
     */
    @Override
    public List<Condition> getTriggers() {
        List<Condition> conditions = new ArrayList<Condition>();
        for (int i = 0; i < 4; ++i) {
            conditions.add(Condition.createTrue(this, getButtonName(i)));
        }
        return conditions;
    }

    @Override
    public Robot[] filterTriggerRobots(List<Robot> robots) {
        if (hasTriggers()) {
            Logger.log("filterTriggerRobots, hasTriggers!");
            // Slot i holds the robot for button i. Slots with no matching robot stay null, and a
            // later robot for the same button replaces an earlier one.
            Robot[] triggerRobots = new Robot[4];
            for (Robot robot : robots) {
                // Only robots in button mode that this remote causes are counted, and each one's
                // cause field is matched to a button name; for example, button_down_pressed lands
                // in slot 2.
                if ("button".equals(robot.automation_mode)) {
                    if (robot.isCausedBy(this)) {
                        String causeField = robot.getCauseField();

                        for (int i = 0; i < 4; ++i) {
                            if (getButtonName(i).equals(causeField)) {
                                triggerRobots[i] = robot;
                                Logger.log("found a robot for button index: " + i);
                                break;

                            }
                        }
                    }
                }
            }
            return triggerRobots;
        } else {
            return super.filterTriggerRobots(robots);
        }
    }

    @Override
    public CacheableApiElement getTriggerElement(int buttonIndex) {
        // In trigger mode the remote itself is the element for every button, so the index is
        // ignored.
        return hasTriggers() ? this : super.getTriggerElement(buttonIndex);
    }

    @Override
    public String getTriggerObservedField(int buttonIndex) {
        if (hasTriggers()) {
            return getButtonName(buttonIndex);
        } else {
            return super.getTriggerObservedField(buttonIndex);
        }
    }

    @Override
    public Robot createTriggerRobot(int buttonIndex) {
        if (hasTriggers()) {
            return Robot.createForRemoteButton(this, buttonIndex);
        } else {
            return super.createTriggerRobot(buttonIndex);
        }
    }

    /**
     * Zigbee remotes expose assignment_mode for automation; other remotes get an empty list, not
     * null.
     */
    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        List<String> fields = new ArrayList<String>();
        if (isZigbee()) {
            fields.add("assignment_mode");
        }
        return fields;
    }

    /**
     * Maps 0 to on, 1 to up, 2 to down and 3 to off; any other index throws
     * IndexOutOfBoundsException from List.get.
     */
    public static String getButtonName(int index) {
        return (String) Arrays.asList("button_on_pressed", "button_up_pressed",
                "button_down_pressed", "button_off_pressed").get(index);
    }
}
