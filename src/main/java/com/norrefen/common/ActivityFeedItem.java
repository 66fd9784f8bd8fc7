/*
 * Turns one ActivityElement from the activity feed into display-ready values: a description
 * sentence, an actor name, an icon resource, a color resource, a viewed flag and a tint flag. The
 * constructor computes all of them in a fixed order: description, actor, icon, color, then the two
 * flags, the last of which reads the icon chosen earlier. For ordinary device changes, the
 * description is built by testing the action state for many known keys and collecting one phrase
 * per key, then joining the phrases after the object name. The icon comes from home-alert state or
 * from the cached device object, with further fallbacks based on action-state keys and on a lazily
 * filled static table of outlined icons kept on DeviceResources. The viewed flag compares the
 * element's creation time with a timestamp stored in SharedPreferences.
 */
package com.norrefen.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.collect.Sets;
import com.ralrevik.android.wink.api.Button;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Capabilities;
import com.ralrevik.android.wink.api.FieldType;
import com.ralrevik.android.wink.api.Gang;
import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.activity.ActivityElement;
import com.ralrevik.android.wink.api.base.TemperatureUnits;
import com.ralrevik.android.wink.api.configuration.UnitConfiguration;
import com.ralrevik.android.wink.api.robot.Robot;
import com.ralrevik.android.wink.api.spotter.SensorPod;
import com.ralrevik.android.wink.api.thermostat.Thermostat;
import com.norrefen.common.sensor.OpenedSensor;
import com.norrefen.common.text.WordFormatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The ActivityFeedItem class is generated from an ActivityElement. It generates the
 * strings/icons/etc. for the ActivityFeed UI.
 */
public final class ActivityFeedItem {

    /**
     * Source element for every derived field below; the fields are computed once in the
     * constructor, so changing this later does not refresh the description, actor, icon, color or
     * flags.
     */
    public ActivityElement     activityElement;
    /**
     * Kept after construction because isViewed reads it to open SharedPreferences; isViewed
     * returns false when it is null.
     */
    public Context             context;
    public String              title;
    /**
     * For device changes this is the object name followed by the joined phrases, or the object
     * name plus a generic was-changed phrase when no phrase applies; for a notification it is null
     * when there is no first note.
     */
    public String              description;
    /**
     * Chosen by priority in the constructor; stays null when neither the context's initial actor
     * nor its triggering object supplies a name.
     */
    public String              actorName;
    /**
     * Copied from getCreatedDate at construction; isViewed compares the raw created_at value
     * instead.
     */
    public Date                createdAt;
    public int                 iconResId;   // the resource ID of the item's icon
    /**
     * Starts as the blue color and is replaced, in priority order, for home alerts, smoke or CO
     * detection, robot actions and schedule actions.
     */
    public int                 colorResId;
    /**
     * Set to true at the start of the constructor, which makes the icon come from the cached
     * device object rather than from the notification, key, sign-up or action-state branches.
     */
    private boolean            useElementIcon;
    public boolean             viewed;      // true if the current user has viewed this in the feed
    public boolean             plainIcon;   // true if the rendered icon doesn't need a tint added to it

    /**
     * Computes every display field in one pass. The local name used in the description can be
     * replaced by later checks before it is formatted, and iconResId must be final before
     * isPlainIcon runs at the end.
     */
    public ActivityFeedItem(Context context, ActivityElement item) {
        this.context = context;
        activityElement = item;
        useElementIcon = true;

        createdAt = activityElement.getCreatedDate();

        // The cached object may be null; the key-added and key-removed branches then use the
        // generic lock label in place of the object's name.
        CacheableApiElement element = activityElement.getCachedObject();
        String newDescription;
        // These description branches are exclusive and tested in this order; a home alert whose
        // action state has neither enabled nor dismissed falls through to the generic sentence
        // builder in the final else.
        if (activityElement.isNotification()) {
            // Only the first note is used; a null context, a null notes array or an empty array
            // leaves the description null.
            newDescription = activityElement.context != null && activityElement.context.notes != null && activityElement.context.notes.length > 0 ? activityElement.context.notes[0] : null;
        }
        else if (activityElement.isKeyAdded()) {
            if (element != null){
                // Format arguments are the key name, then the cached object's name.
                newDescription = context.getString(R.string.activity_key_added, activityElement.getKeyName(), element.name);
            }else{
                newDescription = context.getString(R.string.activity_key_added, activityElement.getKeyName(),context.getString(R.string.lock));
            }
        }else if (activityElement.isKeyRemoved()) {
            if (element != null){
                newDescription = context.getString(R.string.activity_key_removed, activityElement.getKeyName(), element.name);
            }else{
                newDescription = context.getString(R.string.activity_key_removed, activityElement.getKeyName(), context.getString(R.string.lock));
            }
        }else if (activityElement.isUserSignUp()) {
            newDescription = context.getString(R.string.activity_welcome_to_wink);
        }
        else if (activityElement.isHomeAlert() && activityElement.getActionState() != null && activityElement.getActionState().hasValue("enabled")) {
            // enabled true gives the on wording and false the off wording, each formatted with the
            // object name.
            newDescription = activityElement.getActionState().getBoolean("enabled") ? context.getString(R.string.x_on, activityElement.getObjectName()) : context.getString(R.string.x_off, activityElement.getObjectName());
        }
        else if (activityElement.isHomeAlert() && activityElement.getActionState() != null && activityElement.getActionState().hasValue("dismissed")) {
            newDescription = context.getString(R.string.dismissed_alerts);
        } else {
                // Generic path: each recognised key in the action state adds one phrase to
                // sentences, in the order of the checks below, and the phrases are joined after
                // the object name at the end.
                ObjectState state = activityElement.getActionState();
                List<String> sentences = new ArrayList<String>();
                // Sharing, unsharing and provisioning phrases depend only on the category, so they
                // are added first and lead the joined description, even when the action state is
                // null.
                if ("device_sharing".equals(activityElement.category)) { // kickoff sharing
                    sentences.add(String.format(context.getString(R.string.shared_with_x), activityElement.getTargetActorName()));
                }
                if ("device_unsharing".equals(activityElement.category)) {  // cancel sharing
                    sentences.add(String.format(context.getString(R.string.unshared_from_x), activityElement.getTargetActorName()));
                }
                if ("device_provisioning".equals(activityElement.category)) { // added to account
                    sentences.add(context.getString(R.string.added_to_account));
                }
                // Subject of the final sentence; it may later be replaced by the home-location
                // label or the smart-switch label.
                String name = activityElement.getObjectName();
                if (state != null) {
                    // An explicit powered value of false reports only turned-off and skips every
                    // power-dependent phrase in this block; the checks from users_away onward
                    // still run either way.
                    if (state.hasValue("powered") && !state.getBoolean("powered")) {
                        sentences.add(context.getString(R.string.activity_device_turned_off));
                    } else {
                        if (state.hasValue("powered")) {
                            sentences.add(context.getString(R.string.activity_device_turned_on));
                        }
                        // Any one of the five set-point keys enters this block; which values are
                        // shown depends on the object type.
                        if (state.hasValue("set_point") || state.hasValue("max_set_point") ||
                                state.hasValue("min_set_point") || state.hasValue("freezer_set_point") ||
                                state.hasValue("refrigerator_set_point")) {
                            List<String> setPoints = new ArrayList<String>();
                            Double setPoint = state.getDoubleObject("set_point");
                            Double minSetPoint = state.getDoubleObject("min_set_point");
                            Double maxSetPoint = state.getDoubleObject("max_set_point");
                            // The converted values are what gets displayed, while the raw values
                            // decide which branch applies and whether min equals max.
                            Double convertedTemp = TemperatureUnits.convertForUser(setPoint);
                            Double minTemp = TemperatureUnits.convertForUser(minSetPoint);
                            Double maxTemp = TemperatureUnits.convertForUser(maxSetPoint);
                            String setTo = context.getString(R.string.activity_device_set_to);
                            String objectType = activityElement.getObjectType();
                            if ("thermostat".equals(objectType)) {
                                if (minSetPoint != null && maxSetPoint != null) {
                                    // Compared on raw values: min 20.0 with max 20.0 shows one
                                    // temperature, and min 18.0 with max 22.0 shows both; each
                                    // shown value is converted, then rounded with Math.round.
                                    if (minSetPoint.compareTo(maxSetPoint) == 0) {
                                        setPoints.add(context.getString(R.string.activity_device_single_temp, Math.round(minTemp)));
                                    } else {
                                        setPoints.add(context.getString(R.string.activity_device_min_and_max_temp, Math.round(minTemp), Math.round(maxTemp)));
                                    }
                                } else if (minSetPoint != null) {
                                    setPoints.add(context.getString(R.string.activity_device_single_temp, Math.round(minTemp)));
                                } else if (maxSetPoint != null) {
                                    setPoints.add(context.getString(R.string.activity_device_single_temp, Math.round(maxTemp)));
                                }
                            } else if ("refrigerator".equals(objectType)) {
                                // Each compartment present becomes its lowercase name, a space,
                                // and the set-to phrase wrapping the rounded temperature; either
                                // compartment may be missing.
                                Double freezerSetPoint = TemperatureUnits.convertForUser(state.getDoubleObject("freezer_set_point"));
                                Double refrigeratorSetPoint = TemperatureUnits.convertForUser(state.getDoubleObject("refrigerator_set_point"));
                                String freezer = context.getString(R.string.freezer).toLowerCase();
                                String refrigerator = context.getString(R.string.refrigerator).toLowerCase();
                                if (freezerSetPoint != null) {
                                    setPoints.add(freezer + " " + String.format(setTo, context.getString(R.string.activity_device_single_temp, Math.round(freezerSetPoint))));
                                }
                                if (refrigeratorSetPoint != null) {
                                    setPoints.add(refrigerator + " " + String.format(setTo, context.getString(R.string.activity_device_single_temp, Math.round(refrigeratorSetPoint))));
                                }
                            } else {
                                // Other devices prefer the converted max set point and otherwise
                                // use the converted set point; intValue truncates, so 21.7 shows
                                // as 21 here, while the thermostat branch would round it to 22.
                                if (maxTemp != null) {
                                    setPoints.add(context.getString(R.string.activity_device_single_temp, maxTemp.intValue()));
                                } else if (setPoint != null) {
                                    setPoints.add(context.getString(R.string.activity_device_single_temp, convertedTemp.intValue()));
                                }
                            }
                            // All set-point phrases become a single entry in sentences; the list
                            // can be empty, for example when a thermostat reports only set_point.
                            sentences.add(WordJoiner.joinWords(setPoints));
                        }
                        if (state.hasValue("mode")) {
                            // The stored mode value is used as is for the fan_only test and
                            // lowercased for the other comparisons.
                            String temp = activityElement.getActionState().getString("mode");
                            String modeName = null;
                            // An exact fan_only value is described by getFanSpeedText from
                            // fan_speed and skips the set-to wrapping below; a differently cased
                            // value such as FAN_ONLY is lowercased and gets the plain fan label
                            // instead.
                            if ("fan_only".equals(temp)) {
                                modeName = getFanSpeedText(context, activityElement.getActionState().getDouble("fan_speed"));
                            } else {
                                // A null mode string leaves modeName null, which becomes the
                                // generic mode-changed phrase.
                                if (temp != null) {
                                    temp = temp.toLowerCase();
                                    if ("cool_only".equals(temp)) {
                                        modeName = context.getString(R.string.cool);
                                    } else if ("auto_eco".equals(temp)
                                            || "eco".equals(temp)) {
                                        modeName = context.getString(R.string.eco);
                                    } else if ("fan_only".equals(temp)) {
                                        modeName = context.getString(R.string.fan);
                                    } else if ("performance".equals(temp)) {
                                        modeName = context.getString(R.string.performance);
                                    } else if ("auto".equals(temp)) {
                                        // The wording for auto depends on the object type:
                                        // thermostats get heat-cool or auto wording from the
                                        // cached Thermostat's isNest() check (auto when nothing is
                                        // cached), fans get breeze wording and anything else gets
                                        // the plain auto label.
                                        if ("thermostat".equals(activityElement.getObjectType())) {
                                            // The cast relies on the thermostat object type having
                                            // a Thermostat as its cached object.
                                            Thermostat thermostat = (Thermostat) activityElement.getCachedObject();
                                            modeName = context.getString((thermostat != null && thermostat.isNest()) ? R.string.mode_heat_cool : R.string.mode_auto);
                                        } else if ("fan".equals(activityElement.getObjectType())) {
                                            modeName = context.getString(R.string.mode_breeze);
                                        } else {
                                            modeName = context.getString(R.string.auto);
                                        }
                                    } else if ("heat_only".equals(temp)) {
                                        modeName = context.getString(R.string.heat);
                                    } else if ("aux".equals(temp)) {
                                        modeName = context.getString(R.string.aux);
                                    } else if ("siren_and_strobe".equals(temp)) {
                                        modeName = context.getString(R.string.siren_and_strobe);
                                    } else if ("siren_only".equals(temp)) {
                                        modeName = context.getString(R.string.siren_only);
                                    } else if ("strobe_only".equals(temp)) {
                                        modeName = context.getString(R.string.strobe_only);
                                    } else if ("away".equals(temp)) {
                                        modeName = context.getString(R.string.away);
                                    } else if ("home".equals(temp)) {
                                        modeName = context.getString(R.string.home);
                                    } else if ("night".equals(temp)) {
                                        modeName = context.getString(R.string.night);
                                    } else if ("lowest".equals(temp)) {
                                        // The four speed levels map to numbered mode labels; for
                                        // fan objects the label is also wrapped in the speed
                                        // format, so low becomes the mode_2 label inside the speed
                                        // phrase.
                                        modeName = context.getString(R.string.mode_1);
                                        if ("fan".equals(activityElement.getObjectType())) {
                                            modeName = context.getString(R.string.speed, modeName);
                                        }
                                    } else if ("low".equals(temp)) {
                                        modeName = context.getString(R.string.mode_2);
                                        if ("fan".equals(activityElement.getObjectType())) {
                                            modeName = context.getString(R.string.speed, modeName);
                                        }
                                    } else if ("medium".equals(temp)) {
                                        modeName = context.getString(R.string.mode_3);
                                        if ("fan".equals(activityElement.getObjectType())) {
                                            modeName = context.getString(R.string.speed, modeName);
                                        }
                                    } else if ("high".equals(temp)) {
                                        modeName = context.getString(R.string.mode_4);
                                        if ("fan".equals(activityElement.getObjectType())) {
                                            modeName = context.getString(R.string.speed, modeName);
                                        }
                                    }
                                }
                                // Recognised modes become the set-to phrase around the label;
                                // unrecognised or null modes become the generic mode-changed
                                // phrase.
                                modeName = modeName != null ? context.getString(R.string.activity_device_set_to, modeName) : context.getString(R.string.activity_mode_changed);
                            }
                            sentences.add(modeName);
                        }
                        if (state.hasValue("fan_mode")) {
                            // fan_mode is inserted as stored, without translation.
                            String mode = state.getString("fan_mode");
                            sentences.add(context.getString(R.string.activity_fan_set_to, mode));
                        } else {
                            // fan_speed on its own is described only when neither fan_mode nor
                            // mode is present; with mode fan_only, the speed already appears in
                            // the mode phrase.
                            if (state.hasValue("fan_speed") && !state.hasValue("mode")) {
                                sentences.add(getFanSpeedText(context, state.getDouble("fan_speed")));
                            }
                        }
                        if (state.hasValue("fan_timer_active")) {
                            // Each pickString call gets the flag, then the on phrase and then the
                            // off phrase.
                            sentences.add(WordJoiner.pickString(context, state.getBoolean("fan_timer_active"), R.string.activity_state_fan_timer_on, R.string.activity_state_fan_timer_off));
                        }
                        if (state.hasValue("refrigerator_ice_maker_enabled")) {
                            sentences.add(WordJoiner.pickString(context, state.getBoolean("refrigerator_ice_maker_enabled"), R.string.activity_state_refrigerator_ice_maker_on, R.string.activity_state_refrigerator_ice_maker_off));
                        }

                        if (state.hasValue("freezer_ice_maker_enabled")) {
                            sentences.add(WordJoiner.pickString(context, state.getBoolean("freezer_ice_maker_enabled"), R.string.activity_state_freezer_ice_maker_on, R.string.activity_state_freezer_ice_maker_off));
                        }
                        if (state.hasValue("sabbath_mode_enabled")) {
                            sentences.add(WordJoiner.pickString(context, state.getBoolean("sabbath_mode_enabled"), R.string.activity_state_sabbath_mode_on, R.string.activity_state_sabbath_mode_off));
                        }
                        if (state.hasValue("brightness")) {
                            // Light bulbs show brightness as a percentage: 0.456 times 100 is
                            // 45.6, which rounds to 46 and shows as 46%. Other devices get only on
                            // or off wording from getBrightnessText.
                            if ("light_bulb".equals(activityElement.getObjectType())) {
                                double brightness = state.getDouble("brightness") * 100.0d;
                                sentences.add(context.getString(R.string.activity_light_brightness, String.valueOf(Math.round(brightness) + "%")));
                            } else {
                                sentences.add(getBrightnessText(context, state.getDouble("brightness")));
                            }
                        }
                        // Any of the three color keys adds one generic color phrase; the color
                        // values themselves are not shown.
                        if (state.hasValue("color") || state.hasValue("color_x") || state.hasValue("hue")) {
                            sentences.add(context.getString(R.string.activity_color));
                        }
                        if (state.hasValue("color_temperature")) {
                            sentences.add(context.getString(R.string.activity_color_temperature));
                        }

                        if (state.hasValue("private")) {
                            // The privacy wording is lowercased so that it reads naturally
                            // mid-sentence.
                            sentences.add(WordJoiner.pickString(context, state.getBoolean("private"), R.string.privacy_on, R.string.privacy_off).toLowerCase());
                        }
                    }
                    // From here on, the checks run whatever the powered value.
                    if (state.hasValue("users_away")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("users_away"), R.string.activity_state_away, R.string.activity_state_home));
                    }

                    if (state.hasValue("schedule_enabled")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("schedule_enabled"), R.string.activity_state_schedule_enabled, R.string.activity_state_schedule_disabled));
                    }

                    if (state.hasValue("position")) {
                        // position is a fraction: exactly 0.0 is closed and exactly 1.0 is opened;
                        // anything else becomes a truncated percentage, so 0.375 gives 37.5 and
                        // then 37%.
                        Double position = state.getDouble("position");
                        String sentence;
                        if(position == 0.0d) {
                            sentence = context.getString(R.string.activity_state_position_closed);
                        }else if(position == 1.0d) {
                            sentence = context.getString(R.string.activity_state_position_opened);
                        }else{
                            position = position * 100.0d;
                            sentence = context.getString(R.string.activity_state_position_opened_percent, String.valueOf(position.intValue() + "%"));
                        }
                        sentences.add(sentence);
                    }

                    if (state.hasValue("group_volume")) {
                        // The volume is read as an int and passed straight into the format.
                        sentences.add(context.getString(R.string.activity_state_volume_changed, state.getInt("group_volume")));
                    }

                    if (state.hasValue("muted")) {
                        sentences.add(state.getBoolean("muted")?context.getString(R.string.activity_state_muted):context.getString(R.string.activity_state_unmuted));
                    }

                    // The playback state string is inserted as stored, and the phrase is skipped
                    // when that string is null.
                    if (state.hasValue("playback_state") && state.getString("playback_state") != null) {
                        sentences.add(context.getString(R.string.activity_state_playing_state_changed, state.getString("playback_state")));
                    }

                    if (state.hasValue("locked")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("locked"), R.string.activity_state_locked, R.string.activity_state_unlocked));
                    }

                    if (state.hasValue("capturing_video")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("capturing_video"), R.string.activity_state_capturing_video_started, R.string.activity_state_capturing_video_stopped));
                    }

                    if (state.hasValue("capturing_audio")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("capturing_audio"), R.string.activity_state_capturing_audio_started, R.string.activity_state_capturing_audio_stopped));
                    }

                    if (state.hasValue("pairing_mode")) {
                        String pairingMode = state.getString("pairing_mode");
                        long pairingModeDuration = state.getLong("pairing_mode_duration");
                        // idle means pairing stopped; for any other mode, a duration of 0 gives
                        // the entered phrase, and any other duration is passed into the started
                        // phrase, so 30 formats the started text with 30.
                        String pairingModeFormat = "idle".equals(pairingMode)?context.getString(R.string.activity_state_pairing_mode_stopped):pairingModeDuration == 0?context.getString(R.string.activity_state_pairing_mode_entered):context.getString(R.string.activity_state_pairing_mode_started, pairingModeDuration);
                        sentences.add(pairingModeFormat);
                    }

                    if (state.hasValue("discovery_mode")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("discovery_mode"), R.string.activity_state_discovery_mode_started, R.string.activity_state_discovery_mode_stopped));
                    }

                    if (state.hasValue("units")) {
                        // units holds a UnitConfiguration; a temperature letter of c in either
                        // case picks celsius and anything else picks fahrenheit, and the label is
                        // lowercased inside the sentence.
                        String temperature = ((UnitConfiguration) state.getValue("units")).getTemperature();
                        temperature = temperature.equalsIgnoreCase("c")?context.getString(R.string.celsius):context.getString(R.string.fahrenheit);
                        sentences.add(context.getString(R.string.activity_display_units_set_to, temperature.toLowerCase()));
                    }

                    // The keys outlet_0 and outlet_1 appear as outlets 1 and 2 in the text; with
                    // outlet 0 on and outlet 1 off, the result is the on phrase for 1, the spaced
                    // conjunction, then the off phrase for 2.
                    if (state.hasValue("outlet_0_powered") || state.hasValue("outlet_1_powered")){
                        Boolean outlet0Powered = state.getBooleanObject("outlet_0_powered");
                        Boolean outlet1Powered = state.getBooleanObject("outlet_1_powered");
                        String outletName = "";
                        StringBuilder outletStateSentence = new StringBuilder(outletName);
                        if(outlet0Powered != null) {
                            if(outlet0Powered.booleanValue()) {
                                outletStateSentence.append(context.getString(R.string.activity_ppg_outlet_on, 1));
                            } else {
                                outletStateSentence.append(context.getString(R.string.activity_ppg_outlet_off, 1));
                            }
                        }
                        if(outlet1Powered != null) {
                            // The conjunction is added only when the first outlet already produced
                            // a phrase.
                            if(outlet0Powered != null) {
                                outletStateSentence.append(" " + context.getString(R.string.activity_device_conjunction) + " ");
                            }
                            if(outlet1Powered.booleanValue()) {
                                outletStateSentence.append(context.getString(R.string.activity_ppg_outlet_on, 2));
                            } else {
                                outletStateSentence.append(context.getString(R.string.activity_ppg_outlet_off, 2));
                            }
                        }
                        sentences.add(outletStateSentence.length() > 0 ? outletStateSentence.toString() : "");
                    }

                    if (state.hasValue("enabled")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("enabled"), R.string.activity_state_enabled, R.string.activity_state_disabled));
                    }

                    if (state.hasValue("sleep_mode")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("sleep_mode"), R.string.activity_state_sleep_mode_on, R.string.activity_state_sleep_mode_off));
                    }

                    if (state.hasValue("buzzer_volume")) {
                        double volume = state.getDouble("buzzer_volume");

                        // The volume is tested against the ObjectState thresholds from NORMAL
                        // downward, and the first one it meets or exceeds wins; when it is below
                        // all three, buzzerResId stays 0.
                        int buzzerResId = 0;
                        if (volume >= ObjectState.BUZZER_VOLUME_NORMAL) {
                            buzzerResId = R.string.normal;
                        } else if (volume >= ObjectState.BUZZER_VOLUME_QUIET) {
                            buzzerResId = R.string.quiet;
                        } else if (volume >= ObjectState.BUZZER_VOLUME_OFF) {
                            buzzerResId = R.string.off;
                        }
                        // The chosen level name is lowercased with Locale.US before it is
                        // formatted into the buzzer phrase.
                        sentences.add(buzzerResId != 0 ? String.format(context.getString(R.string.activity_state_buzzer_volume_format), context.getString(buzzerResId).toLowerCase(Locale.US)) : null);
                    }

                    // For smoke detectors, each active alarm, test or low-battery condition adds
                    // its phrase and clears allIsWell; only when none of them applies is the
                    // all-is-well phrase added.
                    boolean allIsWell = true;
                    if ("smoke_detector".equals(activityElement.getObjectType())) {
                        if (state.hasValue("co_detected") && state.getBoolean("co_detected")) {
                            sentences.add(context.getString(R.string.activity_smoke_detector_co_detected));
                            allIsWell = false;
                        }
                        if (state.hasValue("smoke_detected") && state.getBoolean("smoke_detected")) {
                            sentences.add(context.getString(R.string.activity_smoke_detector_smoke_detected));
                            allIsWell = false;
                        }
                        if (state.hasValue("test_activated") && state.getBoolean("test_activated")) {
                            sentences.add(context.getString(R.string.activity_smoke_detector_test_activated));
                            allIsWell = false;
                        }
                        if (state.hasValue("battery") && state.getDouble("battery") <= ObjectState.LOW_BATTERY_ALERT_THRESHOLD) {
                            sentences.add(context.getString(R.string.activity_battery));
                            allIsWell = false;
                        }
                        if (allIsWell) {
                            sentences.add(context.getString(R.string.activity_all_is_well));
                        }
                    } else if (state.hasValue("battery") && state.getDouble("battery") <= ObjectState.LOW_BATTERY_ALERT_THRESHOLD) {
                        sentences.add(context.getString(R.string.activity_battery));
                    }


                    // Generic sensor pod states
                    if (state.hasValue("vibration")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("vibration"), R.string.activity_sensor_vibration_started, R.string.activity_sensor_vibration_stopped));
                    }
                    if (state.hasValue("motion")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("motion"), R.string.activity_sensor_motion_started, R.string.activity_sensor_motion_stopped));
                    }
                    // Non-bulb brightness of a powered-off device uses on/off wording here. Otherwise
                    // it, and light bulbs as a percentage, are described inside the powered branch.
                    if (state.hasValue("brightness") && !"light_bulb".equals(activityElement.getObjectType()) && state.hasValue("powered") && !state.getBoolean("powered")) { // light bulbs handled elsewhere
                        // Uses the same on or off rule as getBrightnessText: any positive
                        // brightness counts as on.
                        sentences.add(getBrightnessText(context, state.getDouble("brightness")));
                    }
                    if (state.hasValue("loudness")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("loudness"), R.string.activity_sensor_loudness_started, R.string.activity_sensor_loudness_stopped));
                    }
                    if (state.hasValue("temperature") && state.getDoubleObject("temperature") != null) {
                        // The sensor temperature is rounded, so 21.6 shows as 22, and unlike the
                        // set points it is not passed through TemperatureUnits.convertForUser.
                        double temperature = state.getDoubleOrNull("temperature");
                        sentences.add(context.getString(R.string.activity_sensor_temperature, Math.round(temperature)));
                    }
                    if (state.hasValue("humidity") && state.getDoubleObject("humidity") != null) {
                        double humidity = state.getDouble("humidity");
                        // humidity is multiplied by 100 and a percent sign appended to the
                        // double's text, so 0.5 shows as 50.0%.
                        sentences.add(context.getString(R.string.activity_sensor_humidity,  String.valueOf(humidity * 100 + "%")));
                    }
                    if (state.hasValue("liquid_detected")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("liquid_detected"), R.string.activity_sensor_liquid_detected, R.string.activity_sensor_liquid_not_detected));
                    }
                    if (state.hasValue("identify_mode")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("identify_mode"), R.string.activity_sensor_started_blinking, R.string.activity_sensor_stopped_blinking));
                    }
                    if (state.hasValue("opened")) {
                        // opened reuses the position wording, so it reads the same as a fully
                        // opened or closed position.
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("opened"), R.string.activity_state_position_opened, R.string.activity_state_position_closed));
                    }
                    if (state.hasValue("tamper_detected")) {
                        // Presence of tamper_detected adds the tamper phrase whatever its value.
                        sentences.add(context.getString(R.string.activity_sensor_tamper));
                    }
                    if (state.hasValue("refrigerator_left_door_ajar") ||
                            state.hasValue("refrigerator_right_door_ajar")) {
                        // A single phrase covers both doors: opened if either door reports ajar,
                        // closed otherwise.
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("refrigerator_right_door_ajar") || state.getBoolean("refrigerator_left_door_ajar"), R.string.activity_refrigerator_door_opened, R.string.activity_refrigerator_door_closed));
                    }

                    if (state.hasValue("beeper_enabled")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("beeper_enabled"), R.string.activity_state_beeper_enabled, R.string.activity_state_beeper_disabled));
                    }

                    if (state.hasValue("occupied")) {
                        sentences.add(WordJoiner.pickString(context, state.getBoolean("occupied"), R.string.activity_state_occupied, R.string.activity_state_unoccupied));
                    }

                    if (state.hasValue("profile")) {
                        // The profile value is placed into the set-to phrase as stored.
                        sentences.add(String.format(context.getString(R.string.activity_device_set_to), state.getString("profile")));
                    }

                    if (state.hasValue("energy_ratio")) {
                        // energy_ratio is a fraction shown as a rounded whole percentage: 0.874
                        // gives 87.4, which rounds to 87.
                        sentences.add(String.format(context.getString(R.string.had_energy_ratio), (int) Math.round(100.0 * state.getDouble("energy_ratio"))));
                    }

                    if (state.hasValue("net_power_export")) {
                        // The net power values go into their formats unrounded, so the format
                        // strings decide the precision.
                        sentences.add(String.format(context.getString(R.string.had_power_surplus), state.getDouble("net_power_export")));
                    }

                    if (state.hasValue("net_power_import")) {
                        sentences.add(String.format(context.getString(R.string.had_power_deficit), state.getDouble("net_power_import")));
                    }

                    if (state.hasValue("activity_detected")) {
                        // Presence alone adds the used phrase; the value is not read.
                        sentences.add(context.getString(R.string.activity_used));
                    }

                    if (state.hasValue("last_event")) {
                        // Only the four listed event values produce a phrase; any other value adds
                        // nothing.
                        String last_event_text = null;
                        String last_event_key = state.getString("last_event");
                        if (last_event_key.equals("monthly_cycle_start")) {
                            last_event_text = context.getString(R.string.monthly_cycle_started);
                        } else if (last_event_key.equals("monthly_cycle_success")) {
                            last_event_text = context.getString(R.string.monthly_cycle_completed);
                        } else if (last_event_key.equals("monthly_cycle_skipped")) {
                            last_event_text = context.getString(R.string.monthly_cycle_skipped);
                        } else if (last_event_key.equals("valve_operation_failure")) {
                            last_event_text = context.getString(R.string.failed_to_operate);
                        }
                        if (last_event_text != null) {
                            sentences.add(last_event_text);
                        }
                    }

                    if (state.hasValue("button_pressed")) {
                        // button_pressed and kidde_radio_code each add their phrase on presence
                        // alone.
                        sentences.add(context.getString(R.string.call_button_pressed));
                    }
                    if (state.hasValue("kidde_radio_code")) {
                        sentences.add(context.getString(R.string.activity_radio_code_set));
                    }

                    if (state.hasValue("active")) {
                        // active reuses the turned-on and turned-off phrases used for powered.
                        int resId = state.getBoolean("active") ? R.string.activity_device_turned_on : R.string.activity_device_turned_off;
                        sentences.add(context.getString(resId));
                    }

                    //fusion
                    if(state.hasValue("home_geofence_id")) {
                        // Setting the home location replaces the subject with the home-location
                        // label, so the description names the location rather than the object.
                        name = context.getString(R.string.activity_home_location);
                        sentences.add(context.getString(R.string.activity_set));
                    }
                    if(state.hasValue("current_location")) {
                        // Only the two known location values add a phrase; other values add
                        // nothing.
                        String location = state.getString("current_location");
                        if("wink_fusion_home".equals(location)) {
                            sentences.add(context.getString(R.string.came_home));
                        }else if("wink_fusion_away".equals(location)){
                            sentences.add(context.getString(R.string.left_home));
                        }
                    }
                    if (state.hasValue("activate_chime")){
                        String chime = state.getString("activate_chime");
                        // The chime name is passed through WordFormatter.formatWords before it
                        // goes into the phrase.
                        sentences.add(context.getString(R.string.activity_activate_chime, WordFormatter.formatWords(chime)));
                    }
                }

                // Runs after all state checks, so for a gang whose cached object passes isTapt()
                // the smart-switch label wins even over the home-location rename.
                if(activityElement.getObjectType().equals("gang")) {
                    Gang gang = (Gang) activityElement.getCachedObject();
                    if(gang != null && gang.isTapt()) {
                        name = context.getString(R.string.smart_switch);
                    }
                }
                // With phrases, the result is the name, a space and the joined phrases; with none,
                // it is the name and the generic was-changed phrase.
                newDescription = sentences.size() > 0 ? String.format("%s %s", name, WordJoiner.joinWords(sentences)) : String.format("%s %s", name, context.getResources().getString(R.string.activity_was_changed));
        }

        description = newDescription;

        // Set actor name
        String newActorName = null;
        String oauthClientName = null;
        // Actor priority: the one OAuth client named below, then a tapt or button initial actor,
        // then the triggering object's name, then the initial actor's full name, then its single
        // name.
        if (activityElement.context != null && activityElement.context.initial_actor != null) {
            oauthClientName = ActivityElement.InitialActor.getOauthClientName(activityElement.context.initial_actor);
        }
        // Only this one client name gets the client wording; other OAuth clients fall through to
        // the remaining checks.
        if ("Alexa".equals(oauthClientName)) {
            newActorName = context.getString(R.string.activity_actor_client, oauthClientName);
        } else if (activityElement.context != null && activityElement.context.initial_actor != null
                && Sets.newHashSet("tapt", "button").contains(ActivityElement.InitialActor.getType(activityElement.context.initial_actor))) {
            newActorName = context.getString(R.string.activity_button_pressed);
        } else if(activityElement.context != null) {
            // A triggering object takes precedence over any person on the initial actor, even when
            // its own name is null.
            if(activityElement.context.triggering_object != null) {
                newActorName = ActivityElement.TriggeringObject.getName(activityElement.context.triggering_object);
            } else if(activityElement.context.initial_actor != null){
                // The full name is used only when both first and last names are non-null;
                // otherwise the single name is tried.
                if(ActivityElement.InitialActor.getFirstName(activityElement.context.initial_actor) != null && ActivityElement.InitialActor.getLastName(activityElement.context.initial_actor) != null) {
                    newActorName = ActivityElement.InitialActor.getFirstName(activityElement.context.initial_actor) + " " +
                            ActivityElement.InitialActor.getLastName(activityElement.context.initial_actor);
                } else if(ActivityElement.InitialActor.getName(activityElement.context.initial_actor) != null){
                    newActorName = ActivityElement.InitialActor.getName(activityElement.context.initial_actor);
                }
            }
        }
        actorName = newActorName;

        int newIconResId;
        ObjectState state = activityElement.getActionState();

        // The assignment inside the condition keeps a nonzero home-alert icon; a home alert with
        // no recognised state key gets 0 back and continues to the element-icon branch.
        if (activityElement.isHomeAlert() && (newIconResId = getIconForHomeAlert()) != 0) {
            iconResId = newIconResId;
        }
        else if (useElementIcon) {
            Object cachedObject = activityElement.getCachedObject();
            // The second-generation sensor pod test comes before the WinkDevice branch, which
            // would otherwise send a SensorPod that is a WinkDevice to getSensorIcon.
            if (cachedObject != null && cachedObject instanceof SensorPod
                    && ((SensorPod) cachedObject).isSpotterV2()) {
                iconResId = R.drawable.ic_device_spotteruniq_fill;
            }
            else if (cachedObject != null && cachedObject instanceof Button){
                Button button = (Button) cachedObject;
                // Numeric-id buttons use the top relay button icon and all others the bottom one.
                if(button.isNumericId()){
                    iconResId = R.drawable.ic_button_relay_top_smart_button;
                }else{
                    iconResId = R.drawable.ic_button_relay_bottom_smart_button;
                }
            }
            else if (cachedObject != null && cachedObject instanceof WinkDevice && (((WinkDevice) cachedObject).isOutlinkDevice() || ((WinkDevice) cachedObject).isIHomeSwitch())) {
                iconResId = R.drawable.ic_device_pivotpower_fill;
            }
            else if (cachedObject != null && cachedObject instanceof WinkDevice){
                if(cachedObject instanceof Hub){
                    Hub hub = (Hub) cachedObject;
                    // A hub with this UPC code is looked up under the wink_hub2 key; other hubs
                    // use their navigation type.
                    if("wink_hub_2".equals(hub.primary_upc_code)){
                        iconResId = DeviceResources.getIconRes("wink_hub2");
                    }else{
                        iconResId = DeviceResources.getIconRes(((WinkDevice) cachedObject).getNavigationType());
                    }
                }else if(cachedObject instanceof SensorPod){
                    iconResId = getSensorIcon();
                }else {
                    iconResId = DeviceResources.getIconRes(((WinkDevice) cachedObject).getNavigationType());
                }
            }
            else if ("robot".equals(activityElement.getObjectType()) && cachedObject != null && "schedule".equals(((Robot) cachedObject).automation_mode)) {
                iconResId = R.drawable.ic_schedule;
            }
            else
            {
                // Anything not matched above is looked up by the element's object type.
                iconResId = DeviceResources.getIconRes(activityElement.getObjectType());
            }
        } else if (activityElement.isNotification()) {
            // Notifications from a doorman action get the lock icon; all other notifications get
            // the note icon.
            if (activityElement.action != null && "doorman".equals(ActivityElement.Action.getType(activityElement.action))) {
                iconResId = R.drawable.ic_device_locks_stroke;
            } else {
                iconResId = R.drawable.ic_note;
            }
        } else if (activityElement.isKeyRemoved() || activityElement.isKeyAdded()) {
            iconResId = R.drawable.ic_device_locks_stroke;
        } else if (activityElement.isUserSignUp()){
            iconResId = R.drawable.ic_user;
        }
        else if (state == null || (iconResId = getIconForActionState(state)) == 0) {
            final String objectType = activityElement.getObjectType();
            CacheableApiElement device = activityElement.getCachedObject();
            String navigationType;
            if(device != null && device instanceof WinkDevice) {
                WinkDevice winkDevice = (WinkDevice) device;
                navigationType = winkDevice.getNavigationType();
            } else {
                navigationType = objectType;
            }
            // This local shadows the field, so the field is written through this.iconResId; when
            // no fallback matches, the field stays 0.
            int iconResId = DeviceResources.getIconRes(navigationType);
            if (iconResId != 0) {
                this.iconResId = iconResId;
            } else if (activityElement.isScheduleAction()) {
                this.iconResId = R.drawable.ic_schedule;
            } else if (activityElement.isRobotAction()) {
                this.iconResId = R.drawable.ic_robot_on;
            } else if (activityElement.context != null && activityElement.context.triggering_object != null
                    && "scene".equals(ActivityElement.TriggeringObject.getType(activityElement.context.triggering_object))) {
                this.iconResId = R.drawable.ic_shortcut;
            } else if(device != null && device instanceof Button){
                Button button = (Button) device;
                if(button.isNumericId()){
                    this.iconResId = R.drawable.ic_button_relay_top_smart_button;
                }else{
                    this.iconResId = R.drawable.ic_button_relay_bottom_smart_button;
                }
            }

        }

        // set default color resource ID
        int newColorResId = R.color.wink_blue;
        // Priority is home alert, then smoke or CO detected in the action state, then robot
        // action, then schedule action; blue applies otherwise.
        if (activityElement.isHomeAlert()) {
            newColorResId = getActionColor();
        } else if (activityElement.getActionState() != null && isSmokeOrCoDetected(activityElement.getActionState())) {
            newColorResId = R.color.wink_red;
        } else if (activityElement.isRobotAction()) {
            newColorResId = R.color.wink_robot_green;// this is defined in the colors.xml
        } else if (activityElement.isScheduleAction()) {
            newColorResId = R.color.wink_orange;
        }

        colorResId = newColorResId;

        // Both flags are computed last because isPlainIcon reads iconResId, which is final only
        // after the icon branches above.
        viewed = isViewed();
        plainIcon = isPlainIcon();
    }
    private int getActionColor() {
        // Works from the action's reading: enabled true gives yellow and false the disabled color,
        // dismissed gives green, and a null reading or one with neither key gives bronze.
        final ObjectState reading = ActivityElement.Action.getReading(activityElement.action);
        if (reading != null && reading.hasValue("enabled")) {
            return reading.getBooleanOrDefault("enabled", false) ? R.color.wink_yellow : R.color.lookout_disabled;
        } else if (reading != null && reading.hasValue("dismissed")) {
            return R.color.wink_green;
        } else {
            return R.color.bronze;
        }
    }
    private boolean isViewed() {
        // An item counts as viewed when the stored last_viewed_item_at is at or after its
        // created_at; with nothing stored the default 0 is used, so only a created_at of 0 or less
        // counts as viewed.
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences("WinkPreferencesFile", Context.MODE_PRIVATE);
        long lastViewedItemAt = prefs.getLong("last_viewed_item_at", 0);
        return lastViewedItemAt >= activityElement.created_at;
    }

    private boolean isPlainIcon() {
        //returns true if the rendered icon doesn't need a tint added to it
        return  iconResId != R.drawable.sensors_small_waxman_wet
                && iconResId != R.drawable.sensors_small_waxman_dry
                && iconResId != R.drawable.sensors_small_occupancy_occupied
                && iconResId != R.drawable.sensors_small_occupancy_unoccupied
                && iconResId != R.drawable.ic_button_relay_top_smart_button
                && iconResId != R.drawable.ic_button_relay_bottom_smart_button;
    }

    /**
     * A pod with an opened capability and a known category uses OpenedSensor's icon for that
     * category and the opened reading; otherwise the outlined icon for its navigation type or
     * object type, or 0 when the table has no entry.
     */
    private int getSensorIcon() {
        SensorPod sensorPod = (SensorPod) activityElement.getCachedObject();
        if (sensorPod != null) {
            Capabilities caps= sensorPod.getCapabilities();
            // A null fields list is treated as empty, so the loop is skipped and the table lookup
            // decides.
            List<FieldType> field_types = caps.fields != null ? caps.fields : new ArrayList<>();
            for (FieldType fieldType : field_types) {
                // The field name match ignores case; when the category is null the loop continues
                // and may reach the table lookup.
                if ("opened".equalsIgnoreCase(fieldType.field)) {
                    final ObjectState reading_source = ActivityElement.Action.getReading(activityElement.action);
                    // A missing reading or a missing opened key counts as closed.
                    boolean opened = reading_source != null && reading_source.hasValue("opened") ? reading_source.getBooleanOrDefault("opened", false) : false;
                    String category = sensorPod.getCategory(context);
                    if (category != null) {
                        return OpenedSensor.getIconResource(category, opened);
                    }
                }
            }
        }
        String objectType = ActivityElement.ObjectElement.getObjectType(activityElement.object);
        String navigationType;
        CacheableApiElement device = activityElement.getCachedObject();
        // The navigation type of a cached WinkDevice takes precedence over the element's object
        // type.
        if(device != null && device instanceof WinkDevice) {
            navigationType = ((WinkDevice) device).getNavigationType();
        } else {
            navigationType = objectType;
        }
        // lazily fill the shared table of outlined device icons
        if (DeviceResources.strokeIcons == null) {
            DeviceResources.strokeIcons = new HashMap<>();
            DeviceResources.strokeIcons.put("air_conditioner", R.drawable.ic_device_ac_stroke);
            DeviceResources.strokeIcons.put("binary_switch", R.drawable.ic_device_lights_stroke);
            DeviceResources.strokeIcons.put("shade", R.drawable.ic_device_blinds_stroke);
            DeviceResources.strokeIcons.put("bridge", R.drawable.ic_device_translator_stroke);
            DeviceResources.strokeIcons.put("camera", R.drawable.ic_device_camera_stroke);
            DeviceResources.strokeIcons.put("cloud_clock", R.drawable.ic_device_nimbus_stroke);
            DeviceResources.strokeIcons.put("door_bell", R.drawable.ic_device_ring_stroke);
            DeviceResources.strokeIcons.put("eggtray", R.drawable.ic_device_eggminder_stroke);
            DeviceResources.strokeIcons.put("energy_monitor", R.drawable.ic_device_flex_living_stroke);
            DeviceResources.strokeIcons.put("refrigerator", R.drawable.ic_device_fridge_stroke);
            DeviceResources.strokeIcons.put("garage_door", R.drawable.ic_device_garagedoor_stroke);
            DeviceResources.strokeIcons.put("group", R.drawable.ic_group);
            DeviceResources.strokeIcons.put("light_bulb", R.drawable.ic_device_lights_stroke);
            DeviceResources.strokeIcons.put("lock", R.drawable.ic_device_locks_stroke);
            DeviceResources.strokeIcons.put("key", R.drawable.ic_device_locks_stroke);
            DeviceResources.strokeIcons.put("piggy_bank", R.drawable.ic_device_porkfolio_stroke);
            DeviceResources.strokeIcons.put("powerstrip", R.drawable.ic_device_pivotpower_stroke);
            DeviceResources.strokeIcons.put("propane_tank", R.drawable.ic_device_refuel_stroke);
            DeviceResources.strokeIcons.put("robot", R.drawable.ic_robot_on);
            DeviceResources.strokeIcons.put("scene", R.drawable.ic_shortcut);
            DeviceResources.strokeIcons.put("sensor_pod", R.drawable.ic_device_sensors_stroke);
            DeviceResources.strokeIcons.put("smoke_detector", R.drawable.ic_device_smokealarm_stroke);
            DeviceResources.strokeIcons.put("sprinkler", R.drawable.ic_device_sprinkler_stroke);
            DeviceResources.strokeIcons.put("thermostat", R.drawable.ic_device_thermostat_stroke);
            DeviceResources.strokeIcons.put("user", R.drawable.ic_user);
            DeviceResources.strokeIcons.put("zone", R.drawable.ic_device_sprinkler_stroke);
            DeviceResources.strokeIcons.put("outlet", R.drawable.ic_device_pivotpower_stroke);
            DeviceResources.strokeIcons.put("remote", R.drawable.ic_device_pico_stroke);
            DeviceResources.strokeIcons.put("water_heater", R.drawable.ic_device_waterheater_stroke);
            DeviceResources.strokeIcons.put("hub", R.drawable.ic_device_hub_stroke);
            DeviceResources.strokeIcons.put("wink_hub2", R.drawable.ic_device_hub2_stroke);
            DeviceResources.strokeIcons.put("email", R.drawable.ic_email);
            DeviceResources.strokeIcons.put("push", R.drawable.ic_notification);
            DeviceResources.strokeIcons.put("geofence", R.drawable.ic_location_current);
            // HashMap lookups are exact, so this capitalised key matches only the same
            // capitalisation.
            DeviceResources.strokeIcons.put("Relay", R.drawable.ic_device_projectone_stroke);
            DeviceResources.strokeIcons.put("pella_bridge", R.drawable.ic_device_pella_bridge_stroke);
            DeviceResources.strokeIcons.put("unknown_device", R.drawable.ic_device_pella_bridge_stroke);
            DeviceResources.strokeIcons.put("gang", R.drawable.ic_device_tapt_stroke);
            DeviceResources.strokeIcons.put("siren", R.drawable.ic_device_wink_siren_stroke);
            DeviceResources.strokeIcons.put("quirky_ge_spotter_v2", R.drawable.ic_device_spotteruniq_stroke);
            DeviceResources.strokeIcons.put("quirky_ge_spotter", R.drawable.ic_device_spotter_stroke);
            DeviceResources.strokeIcons.put("fan", R.drawable.ic_device_fan_stroke);
            DeviceResources.strokeIcons.put("quirky_ge_gateway", R.drawable.ic_device_ge_link_hub_stroke);
            DeviceResources.strokeIcons.put("canary", R.drawable.ic_device_canary_stroke);
            DeviceResources.strokeIcons.put("canary_flex", R.drawable.ic_device_canary_flex_stroke);
            DeviceResources.strokeIcons.put("shutoff_value", R.drawable.ic_device_waterplumbng_stroke);
            DeviceResources.strokeIcons.put("dome_switch", R.drawable.ic_device_pivotpower_stroke);
            DeviceResources.strokeIcons.put("routine", R.drawable.ic_device_sprinkler_stroke);
            DeviceResources.strokeIcons.put("somfy_bridge", R.drawable.ic_device_translator_stroke);
            DeviceResources.strokeIcons.put("speaker", R.drawable.ic_device_sonos_stroke);
            DeviceResources.strokeIcons.put("sonos_household", R.drawable.ic_device_sonos_stroke);
        }
        // A missing key, including a null navigation type, returns 0.
        Integer resourceId = DeviceResources.strokeIcons.get(navigationType);
        return resourceId != null ? resourceId : 0;
    }
    /**
     * Returns the first match in priority order: power off or video capture, CO, smoke, test,
     * tamper, low battery, any temperature key, then mode, fan, schedule and position, then the
     * remaining single-key checks; it returns 0 when nothing matches.
     */
    private int getIconForActionState(ObjectState state) {
        int iconResId = 0;
        // A missing powered key counts as on, so only an explicit false selects the power icon
        // here; capturing_video also selects it whatever its value.
        if (!state.getBooleanOrDefault("powered", true) || state.hasValue("capturing_video")) {
            iconResId = R.drawable.ic_power;
        } else if (state.hasValue("co_detected") && state.getBoolean("co_detected")) {
            iconResId = R.drawable.ic_smokealarm_co;
        } else if (state.hasValue("smoke_detected") && state.getBoolean("smoke_detected")) {
            iconResId = R.drawable.ic_smokealarm_smoke;
        } else if (state.hasValue("test_activated") && state.getBoolean("test_activated")) {
            iconResId = R.drawable.ic_smokealarm_hush;
        } else if (state.hasValue("tamper_detected") && state.getBoolean("tamper_detected")) {
            iconResId = R.drawable.ic_danger;
        } else if (state.hasValue("battery") && state.getDouble("battery") <= ObjectState.LOW_BATTERY_ALERT_THRESHOLD) {
            iconResId = R.drawable.ic_battery_low;
        } else if (state.hasValue("max_set_point") || state.hasValue("min_set_point")
                || state.hasValue("set_point") || state.hasValue("refrigerator_set_point")
                || state.hasValue("freezer_set_point") || state.hasValue("temperature")) {
            iconResId = R.drawable.ic_temperature;
        } else {
            // Fan objects skip mode icons, so a fan's mode falls through to the fan_speed check;
            // mode is compared here without lowercasing.
            if (state.hasValue("mode") && !activityElement.getObjectType().equals("fan")) {
                String mode = state.getString("mode");
                if ("cool_only".equals(mode)) {
                    iconResId = R.drawable.ic_cool;
                } else if ("auto_eco".equals(mode) || "eco".equals(mode)) {
                    iconResId = R.drawable.ic_eco;
                } else if ("fan_only".equals(mode)) {
                    iconResId = R.drawable.ic_fan;
                } else if ("performance".equals(mode)) {
                    iconResId = R.drawable.ic_energy;
                } else if ("auto".equals(mode)) {
                    // auto shares the eco icon.
                    iconResId = R.drawable.ic_eco;
                } else if ("heat_only".equals(mode) || "aux".equals(mode)) {
                    iconResId = R.drawable.ic_heat;
                }
            }
            // an unknown mode or position falls through to the remaining checks
            if (iconResId == 0) {
                if (state.hasValue("fan_speed") || state.hasValue("fan_timer_active")) {
                    iconResId = R.drawable.ic_fan;
                } else if (state.hasValue("schedule_enabled")) {
                    iconResId = R.drawable.ic_schedule;
                } else if (state.hasValue("position")) {
                    double position = state.getDouble("position");
                    String objectType = activityElement.getObjectType();
                    // A position of exactly 0.0 shows closed for garage doors and shades, and any
                    // other value, even 0.1, shows open; other object types leave 0 and move on to
                    // the next group.
                    if (position == 0.0d) {
                        if (objectType.equals("garage_door")) {
                            iconResId = R.drawable.ic_garage_1;
                        } else if (objectType.equals("shade")) {
                            iconResId = R.drawable.ic_blinds_closed;
                        }
                    } else {
                        if (objectType.equals("garage_door")) {
                            iconResId = R.drawable.ic_garage_5;
                        } else if (objectType.equals("shade")) {
                            iconResId = R.drawable.ic_blinds_open;
                        }
                    }
                }
            }
            if (iconResId == 0) {
                // Light keys are tested first in this last group, so a state with both brightness
                // and locked gets the light icon.
                if (state.hasValue("hue") || state.hasValue("saturation") || state.hasValue("brightness")  || state.hasValue("color")) {
                    iconResId = R.drawable.ic_light;
                } else if (state.hasValue("locked")) {
                    iconResId = state.getBoolean("locked") ? R.drawable.sensors_small_locks_locked : R.drawable.sensors_small_locks_unlocked;
                } else if (state.hasValue("enabled")) {
                    iconResId = state.getBoolean("enabled") ? R.drawable.ic_robot_on : R.drawable.ic_robot_off;
                } else if ("smoke_detector".equals(activityElement.getObjectType())) {
                    iconResId = R.drawable.ic_checkmark;
                } else if (state.hasValue("vibration")) {
                    iconResId = R.drawable.sensors_small_vibration;
                } else if (state.hasValue("motion")) {
                    iconResId = R.drawable.ic_device_motion_fill;
                } else if (state.hasValue("humidity")) {
                    iconResId = R.drawable.ic_water;
                } else if (state.hasValue("loudness")) {
                    iconResId = R.drawable.ic_sound;
                } else if (state.hasValue("liquid_detected")) {
                    iconResId = state.getBoolean("liquid_detected") ? R.drawable.sensors_small_waxman_wet : R.drawable.sensors_small_waxman_dry;
                } else if(state.hasValue("opened") && "sensor_pod".equals(activityElement.getObjectType())) {
                    iconResId = getSensorIcon();
                } else if(state.hasValue("occupied")) {
                    iconResId = state.getBoolean("occupied") ? R.drawable.sensors_small_occupancy_occupied : R.drawable.sensors_small_occupancy_unoccupied;
                } else if (state.hasValue("powered")) {
                    iconResId = R.drawable.ic_power;
                } else if (state.hasValue("energy_ratio")) {
                    iconResId = R.drawable.ic_energy_ratio;
                } else if (state.hasValue("net_power_import")) {
                    iconResId = R.drawable.ic_power_deficit;
                } else if (state.hasValue("net_power_export")) {
                    iconResId = R.drawable.ic_energy;
                }
            }
        }

        return iconResId;
    }

    /**
     * Returns 0 when the alert has no state or the state has none of these keys, which sends the
     * caller to the element icon.
     */
    private int getIconForHomeAlert() {
        int iconResId = 0;
        ObjectState state = activityElement.getActionState();
        if (state == null) {
            return iconResId;
        }
        // enabled takes priority over dismissed, which takes priority over motion.
        if (state.hasValue("enabled")) {
            iconResId = state.getBoolean("enabled") ? R.drawable.ic_notification : R.drawable.ic_notification_off;
        } else if (state.hasValue("dismissed")) {
            iconResId = R.drawable.ic_checkmark;
        } else if (state.hasValue("motion")) {
            iconResId = R.drawable.ic_device_motion_stroke;
        }
        return iconResId;
    }
    /**
     * Maps fan_speed bands: up to 0.331 is low, up to 0.661 medium and up to 1.001 high, so 0.5
     * gives medium and negative values count as low; above 1.001, or NaN, leaves speedString null
     * and yields the set-to-fan wording.
     */
    private static String  getFanSpeedText(Context context, double fanSpeed) {
        String speedString = null;
        if (fanSpeed <= 0.331d) {
            speedString = context.getString(R.string.fan_low).toLowerCase();
        } else if (fanSpeed <= 0.661d) {
            speedString = context.getString(R.string.fan_med).toLowerCase();
        } else if (fanSpeed <= 1.001d) {
            speedString = context.getString(R.string.fan_high).toLowerCase();
        }

        String sentence = speedString != null ? context.getString(R.string.activity_mode_fan_mode, speedString) : context.getString(R.string.activity_device_set_to, context.getResources().getString(R.string.fan));
        return sentence;
    }

    private static String getBrightnessText(Context context, double brightness) {
        // Any positive brightness picks the on phrase; zero or a negative value picks off.
        return WordJoiner.pickString(context, brightness > 0.0d, R.string.activity_sensor_brightness_on, R.string.activity_sensor_brightness_off);
    }

    private static boolean isSmokeOrCoDetected(ObjectState state) {
        // Missing keys count as false, so only an explicit true for smoke or CO selects the red
        // color.
        return state.getBooleanOrDefault("smoke_detected", false) || state.getBooleanOrDefault("co_detected", false);
    }
}
