/*
 * Models a robot: cause conditions, effects and restrictions with an enabled state, and the
 * requests that create, save and activate it. Static finders filter the robot list by automation
 * mode or by device type. The find-or-create helpers reuse a robot that already pushes to the
 * signed-in user for the same device field, or else build a disabled one. applyPowerState toggles
 * the lights reached through effect members and groups: isMixedPower picks the target, each light
 * is updated, and a shared request counter in onRequestFinished sends one activation after every
 * light request and the loop itself have finished.
 */
package com.ralrevik.android.wink.api.robot;

import android.content.Context;

import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.Group;
import com.ralrevik.android.wink.api.Hub;
import com.ralrevik.android.wink.api.HubDevice;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.LocalWinkHub;
import com.ralrevik.android.wink.api.Member;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.ObjectWithState;
import com.ralrevik.android.wink.api.Subscription;
import com.ralrevik.android.wink.api.User;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.WinkObjectReference;
import com.ralrevik.android.wink.api.WinkObjectTypes;
import com.ralrevik.android.wink.api.UniqueIdGenerator;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.local.RemoteActivation;
import com.ralrevik.android.wink.api.reading.BooleanAggregation;
import com.ralrevik.android.wink.api.remote.Remote;
import app.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class Robot extends ObjectWithState {

    /**
     * Types counted as locally controllable lights; both power helpers select effect members and
     * group members by these types.
     */
    private static Set<String> mLocalControlTypes = WinkObjectTypes.equivalentTypes("light_bulb");

    public String robot_id;
    public String creating_actor_type;
    public String creating_actor_id;
    public String automation_mode;

    /**
     * Start empty so the loops over causes and effects in this class can run on a freshly
     * constructed robot.
     */
    public Condition[] causes = new Condition[0];
    public Effect[] effects = new Effect[0];
    public Condition[] restrictions;

    /**
     * The base class's legacy id and type come from robot_id and the fixed type "robot".
     */
    @Override
    protected final String getDeprecatedId() {
        return robot_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "robot";
    }

    @Override
    public String getPluralType() {
        return "robots";
    }

    /**
     * Receives robot API responses; subclasses override the typed onSuccess overloads, and the
     * JSON overload parses the response and forwards to them.
     */
    public static class RobotCallback extends JsonResponseHandler {
        public void onSuccess(Robot robot) {

        }
        /**
         * By default this forwards to the one-argument overload, so a subclass may override either
         * one.
         */
        public void onSuccess(Robot robot, Subscription subscription) {
            onSuccess(robot);
        }
        public void onUpdate(Robot robot, Object extra) {}

        @Override
        public void onSuccess(JsonObject response, Subscription subscription) {
            // The parsed element is cast to Robot, so a response that does not describe a robot
            // throws ClassCastException.
            Robot robot = (Robot) CacheableApiElement.fromJSON(response);
            onSuccess(robot, subscription);
        }

        @Override
        public void onFailure(Throwable error, String json) {
        }
    }

    /**
     * New robots start enabled; the find-or-create helpers switch this off for the robots they
     * build.
     */
    public Robot() {
        setState("enabled", true);
    }

    @Override
    public List<String> automatedDesiredStateFields(Context context) {
        return Arrays.asList("enabled");
    }

    public final void save(Context context, RobotCallback callback) {
        // A robot with no id has not been stored, so it is created under the current user instead;
        // with id 42 the update goes to /robots/42.
        if (getId() == null) {
            create(context, callback);
            return;
        }
        String relPath = String.format("/%s/%s", getPluralType(), getId());
        WinkRequests.postElementNewNonce(context, relPath, this, callback);
    }

    public final void create(Context context, RobotCallback callback) {
        // Posts to the current user's collection, /users/me/robots/.
        String path = String.format("/users/me/%s/", getPluralType());
        WinkRequests.postElementDefault(context, path, this, callback);
    }

    /**
     * Get all robots that have a cause or effect matching the given types, an observed
     * cause object and an effect with members or a recipient
     */
    private static List<Robot> findByTypes(Collection<String> causeEffectTypes, String localType) {
        List<Robot> robots = new ArrayList<Robot>();
        List<Robot> userRobots = (List) retrieveList("robot");
        for (Robot r : userRobots) {
            // A robot qualifies only when it involves one of the types, has a first cause naming
            // both an object type and an id, and has either a first effect with scene members or
            // any effect with a recipient.
            boolean hasTypes = r.hasCauseOrEffectOfTypes(causeEffectTypes, localType);

            boolean hasObservedObject = hasTypes && r.getCauseObjectType() != null;
            boolean hasCause = r.causes != null && r.causes.length > 0
                    && r.causes[0] != null
                    && r.causes[0].observed_object_type != null
                    && r.causes[0].observed_object_id != null;

            if (hasObservedObject && hasCause) {
                // Scene members are checked only on effects[0], while hasRecipient looks at every
                // effect.
                boolean hasEffect = r.effects != null && r.effects.length > 0;
                boolean hasEffectObject = hasEffect && r.effects[0].scene != null
                        && r.effects[0].scene.members != null && r.effects[0].scene.members.length > 0;

                boolean hasRecipient = r.hasRecipient();
                boolean hasDevice = hasEffect && (hasEffectObject || hasRecipient);
                if (hasDevice) {
                    robots.add(r);
                }
            }
        }
        return robots;
    }

    @Override
    public String getDisplayType() {
        return "Robot";
    }

    /**
     * Fixed flags: a robot can act as an effect but not as a cause, and it cannot cause itself.
     */
    @Override
    public boolean isCause() {
        return false;
    }

    @Override
    public boolean isEffect() {
        return true;
    }

    @Override
    public boolean canCauseSelf() {
        return false;
    }

    /**
     * Does the robot have a cause or effect with the given type?
     */
    private boolean hasCauseOrEffectOfTypes(Collection<String> causeEffectType, String localType) {
        // Returns on the first cause whose observed type is in the set. Otherwise it falls back to
        // any effect scene holding a member of those types, passing localType through to the scene
        // check.
        for (Condition c : causes) {
            if (c.observed_object_type != null && causeEffectType.contains(c.observed_object_type)) {
                return true;
            }
        }
        for (Effect e : effects) {
            if (e.scene != null && e.scene.hasMemberOfTypes(causeEffectType, localType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get robots whose automation mode is one of the given modes.
     */
    public static List<Robot> getByAutomationMode(List<String> automationModes) {
        List<Robot> robots = new ArrayList<Robot>();
        // A null mode list gives an empty result rather than every robot; a robot with a null
        // automation_mode is kept only if the list contains null.
        if (automationModes != null) {
            for (Robot r : (List<Robot>) (List) retrieveList(Collections.singletonList("robot"))) {
                if (automationModes.contains(r.automation_mode)) {
                    robots.add(r);
                }
            }
        }
        return robots;
    }

    public static List<Robot> getAll() {
        return (List<Robot>)retrieveList("robot");
    }

    private String getCauseObjectType() {
        // Returns the type of the first cause that names one, or null when none does or causes is
        // empty.
        for (Condition c : causes) {
            if (c.observed_object_type != null) {
                return c.observed_object_type;
            }
        }
        return null;
    }

    public final String getCauseField() {
        // Uses the same first-non-null rule as getCauseObjectType, applied to the observed field.
        for (Condition c : causes) {
            if (c.observed_field != null) {
                return c.observed_field;
            }
        }
        return null;
    }

    /**
     * @return whether the given object is a cause of this robot
     */
    public final boolean isCausedBy(CacheableApiElement object) {
        for (Condition c : causes) {
            // Causes missing a type or an id are skipped; a match needs both the type and the id
            // to equal the object's.
            if (c.observed_object_type != null && c.observed_object_id != null) {
                if (c.observed_object_type.equals(object.getType())
                        && c.observed_object_id.equals(object.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get all members matching the given types
     */
    private List<Member> getEffectMembersOfTypes(Collection<String> types) {
        List<Member> members = new ArrayList<>();
        // Members are concatenated across effects in order, so a member listed in two effects
        // appears twice; the power helpers dedupe by object_id.
        for (Effect e : effects) {
            List<Member> m = e.getMembersOfTypes(types);
            if (m.size() > 0) {
                members.addAll(m);
            }
        }
        return members;
    }

    /**
     * Get all members of all effects
     */
    public final List<Member> getEffectMembers() {
        List<Member> members = new ArrayList<>();
        // Returns a new list on each call; an effect without a scene contributes nothing.
        for (Effect e : effects) {
            List<Member> m = e.getMembers();
            if (m.size() > 0) {
                members.addAll(m);
            }
        }
        return members;
    }

    private static Effect findPushEffect(List<Effect> effects, String userId) {
        // Returns the first effect that is a push notification to this user id with actor type
        // "user", or null.
        for (Effect e : effects) {
            if ("push".equals(e.notification_type)) {
                if (e.recipient_actor_id != null && e.recipient_actor_id.equals(userId)) {
                    if (e.recipient_actor_type != null && e.recipient_actor_type.equals("user")) {
                        return e;
                    }
                }
            }
        }
        return null;
    }

    private boolean hasRecipient() {
        // True as soon as one effect has a notification type, a recipient id and a recipient type,
        // whatever the notification type is.
        if (effects != null && effects.length != 0) {
            for (Effect e : effects) {
                if (e.notification_type != null && e.recipient_actor_id != null) {
                    if (e.recipient_actor_type != null) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static Robot findOrCreateForDevice(Condition condition, WinkDevice device) {
        // See if there are any robots like this already
        Robot robot = null;
        // The signed-in user's id decides which existing push effect counts as a match, and it is
        // the recipient of any new push.
        User user = User.getAuthUser();
        String userId = user.user_id;
        String field = condition.observed_field;
        // With no device the search is skipped and a new robot is always built.
        if (device != null) {
            List<Robot> robots = findByTypes(WinkObjectTypes.equivalentTypes(device.getType()),
                    device.getNavigationType());
            outer:
            for (Robot r : robots) {
                // An existing robot is reused when any of its causes watches the same field on the
                // same device id and type and the robot already pushes to this user. The labelled
                // break stops at the first such robot.
                for (Condition c : r.causes) {
                    if (c.observed_field.equals(field) && c.observed_object_id.equals(device.getId())
                            && c.observed_object_type.equals(device.getType())
                            && findPushEffect(Arrays.asList(r.effects), userId) != null) {
                        robot = r;
                        break outer;
                    }
                }
            }
        }

        // A new robot is disabled, has the given condition as its only cause and a push to the
        // user as its only effect; it is not saved here.
        if (robot == null) {
            Effect pushEffect = Effect.createPush(user.user_id);
            robot = new Robot();
            robot.setState("enabled", false);
            robot.causes = new Condition[] { condition };
            robot.effects = new Effect[] { pushEffect };
        }

        return robot;
    }

    /**
     * Works like findOrCreateForDevice, except a matching cause must also use the given operator,
     * so robots that differ only by operator stay separate.
     */
    public static Robot findOrCreateForDeviceOperator(Condition condition, String operator,
                                                      WinkDevice device)
    {
        // See if there are any robots like this already
        User user = User.getAuthUser();
        String userId = user.user_id;
        String field = condition.observed_field;
        Robot robot = null;
        if (device != null) {
            List<Robot> robots = Robot.findByTypes(WinkObjectTypes.equivalentTypes(device.getType()),
                    device.getNavigationType());
            outer:
            for (Robot r : robots) {
                for (Condition c : r.causes) {
                    if (c.observed_field.equals(field) && c.observed_object_id.equals(device.getId())
                            && c.observed_object_type.equals(device.getType())
                            && c.operator.equals(operator) && findPushEffect(Arrays.asList(r.effects), userId) != null) {
                        robot = r;
                        break outer;
                    }
                }
            }
        }

        // The fallback robot is built exactly as in findOrCreateForDevice.
        if (robot == null) {
            Effect pushEffect = Effect.createPush(user.user_id);
            robot = new Robot();
            robot.setState("enabled", false);
            robot.causes = new Condition[] { condition };
            robot.effects = new Effect[] { pushEffect };
        }

        return robot;
    }

    private void activate(Context context, RemoteActivation activation, String requestId) {
        // Posts with the caller's request id as the nonce and no callback, so the outcome is not
        // reported back; onRequestFinished passes a null activation when no light was activated
        // locally.
        String path = String.format("/robots/%s/activate", getId());
        WinkRequests.postElementWithNonce(context, path, activation, requestId, null);
    }

    /**
     * Create a new robot for the a button on a Remote.
     */
    public static Robot createForRemoteButton(Remote remote, int buttonIndex) {
        // A button robot fires when the named button field equals "true"; no effect is added here.
        Robot newRobot = new Robot();
        newRobot.automation_mode = "button";
        newRobot.setState("enabled", true);
        String buttonName = Remote.getButtonName(buttonIndex);
        Condition c = Condition.createTrue(remote, buttonName);
        newRobot.causes = new Condition[] { c };
        return newRobot;
    }

    /**
     * Create a new robot for the a button on the Hub.
     */
    public static Robot createForHubButton(Hub hub, int buttonIndex) {
        Robot newRobot = new Robot();
        newRobot.automation_mode = "tapt";
        newRobot.setState("enabled", true);
        // buttonIndex indexes hub.getButtons() directly, so it must lie within that array; the
        // cause watches the button's "pressed" field.
        Condition c = Condition.createTrue(hub.getButtons()[buttonIndex], "pressed");
        newRobot.causes = new Condition[] { c };
        return newRobot;
    }

    /**
     * Holds the outstanding light requests plus one for applyPowerState itself; it is reset on
     * each call and decremented under the robot's lock in onRequestFinished.
     */
    private int mRequestCount;

    /**
     * Active the robot, toggling the powered state.
     * @return the power state that was applied
     */
    public final boolean applyPowerState(final Context context) {
        /**
         * Toggle the state of the robot by
         * - iterating over each object in this robot
         * - if any light in this robot is off, set all lights to be on
         * - otherwise, turn off all lights.
         */
        final HashMap<String,Member> members = new HashMap<>();
        // Filled from request callbacks with references to lights that accepted the new state,
        // then sent along with the activation.
        final List<WinkObjectReference> locallyActivated = new ArrayList<>();

        // True when some light is off, in which case every light is switched on; otherwise all are
        // switched off. Example: 3 lights with 2 on give trueCount 2 of 3, so mixed is true and
        // all three are powered on.
        final boolean mixed = isMixedPower();

        // Collect the lights controlled by this robot, including those in groups
        for (Member m : getEffectMembersOfTypes(mLocalControlTypes)) {
            members.put(m.object_id, m);
        }
        for (Member m : getEffectMembersOfTypes(Collections.singletonList("group"))) {
            Group g = Group.retrieveGroup(m.object_id);
            if (g != null) {
                for (Member c : g.getMembersOfTypes(mLocalControlTypes)) {
                    if (!members.containsKey(c.object_id)) {
                        members.put(c.object_id, c);
                    }
                }
            }
        }
        // The extra count is released by the call after the loop, so the activation cannot fire
        // while requests are still being issued, even if callbacks return early. With 2 lights the
        // count is 3, and the activation goes out on the third decrement.
        mRequestCount = members.size() + 1;

        for (Member member : members.values()) {
            WinkDevice light = (WinkDevice) member.getObject();
            if (light != null) {
                // The target power is mixed itself, so true means switch on.
                light.setState("powered", mixed);
                if (mixed && light.supportsField("brightness")) {
                    double brightness = light.getDisplayDoubleValue("brightness");
                    Logger.log("brightness: " + brightness);
                    // A light switched on from zero brightness is set to 1.0 instead of staying at
                    // 0.
                    if (brightness == 0.0) {
                        brightness = 1.0;
                    }
                    light.setState("brightness", brightness);
                }
                Logger.log("Activate member " + light.getId() + " " + light.getType() + " " + mixed);
                // Each overridden callback here, on success or failure, ends with
                // onRequestFinished so the counter can reach zero.
                light.updateState(context, new WinkDevice.DeviceCallback() {
                    @Override
                    public void onSuccess(WinkDevice winkDevice) {
                        super.onSuccess(winkDevice);
                        Logger.log("WinkDevice success: " + winkDevice.getId() + " : " + winkDevice.getType()
                                + " " + winkDevice.getDisplayBooleanValue("powered"));
                        // For hub devices, record the reference known to the local hub instead
                        if (winkDevice instanceof HubDevice) {
                            WinkObjectReference actual = LocalWinkHub.findReference(light.getHubId(), winkDevice.getId());
                            if (actual != null) {
                                Logger.log("convert to " + actual.object_id + " " + actual.object_type);
                                locallyActivated.add(actual);
                            }
                        } else {
                            locallyActivated.add(winkDevice.getReference());
                        }
                        onRequestFinished(context, mixed, locallyActivated);
                    }

                    @Override
                    public void onSuccess(CacheableApiElement cacheableApiElement) {
                        Logger.log("CacheableApiElement success: " + cacheableApiElement.getId() + " : " + cacheableApiElement.getType());
                        locallyActivated.add(cacheableApiElement.getReference());
                        onRequestFinished(context, mixed, locallyActivated);
                    }

                    @Override
                    public void onFailure(Throwable throwable, String s) {
                        Logger.log("onFailure:" + s);
                        onRequestFinished(context, mixed, locallyActivated);
                    }
                });
            } else {
                // A member whose object is not loaded sends no request but still releases its
                // count.
                onRequestFinished(context, mixed, locallyActivated);
            }
        }
        // Releases the extra count taken above; when no lights were found, this call alone reaches
        // zero and activates with a null activation.
        onRequestFinished(context, mixed, locallyActivated);

        // Returns the requested power state, not the outcome of the requests, which finish
        // asynchronously.
        return mixed;
    }

    /**
     * @return whether not all of the objects that can be locally controlled by this robot are powered on
     */
    private boolean isMixedPower() {
        // Built the same way as in applyPowerState, so both methods see the same set of lights.
        HashMap<String,Member> members = new LinkedHashMap<>();
        for (Member m : getEffectMembersOfTypes(mLocalControlTypes)) {
            members.put(m.object_id, m);
        }
        for (Member m : getEffectMembersOfTypes(Collections.singletonList("group"))) {
            Group g = Group.retrieveGroup(m.object_id);
            if (g != null) {
                for (Member c : g.getMembersOfTypes(mLocalControlTypes)) {
                    if (!members.containsKey(c.object_id)) {
                        members.put(c.object_id, c);
                    }
                }
            }
        }
        BooleanAggregation aggregation = aggregatePower(members);
        Logger.log("true count=" + aggregation.getTrueCount() + " total=" + members.size());
        // A member whose object is not loaded counts in the size but not in trueCount, which makes
        // the result true; with no members both values are 0 and the result is false.
        return aggregation.getTrueCount() != members.size();
    }

    /**
     * Synchronized on the robot so that concurrent callbacks decrement the shared count one at a
     * time.
     */
    private synchronized void onRequestFinished(final Context context, boolean mixed,
                                                final List<WinkObjectReference> locallyActivatedObjects)
    {
        mRequestCount--;
        // Only the call that brings the count to zero sends the activation, each time with a fresh
        // nonce.
        if (mRequestCount == 0) {
            String nonce = UniqueIdGenerator.getInstance().nextId();
            Logger.log("onAllRequestsOver " + locallyActivatedObjects.size());
            for (WinkObjectReference r : locallyActivatedObjects) {
                Logger.log(" - " + r.object_id + " " + r.object_type);
            }
            // Activate the robot, passing the objects that were already activated locally.
            if (locallyActivatedObjects.size() > 0) {
                // The activation gives the server the desired powered value and the objects that
                // already have it.
                ObjectState desiredState = new ObjectState();
                desiredState.setValue("powered", mixed);
                RemoteActivation activation = new RemoteActivation();
                activation.desired_state = desiredState;
                activation.locally_activated_objects = locallyActivatedObjects;
                activate(context, activation, nonce);
            } else {
                activate(context, null, nonce);
            }
        }
    }

    private static BooleanAggregation aggregatePower(HashMap<String, Member> members) {
        // Tracks the newest powered update and change timestamps across the lights, starting from
        // 0.
        long updatedAt = 0, changedAt = 0;
        int trueCount = 0;
        int falseCount = 0;
        if (!members.isEmpty()) {
            for (Member m : members.values()) {
                WinkDevice light = (WinkDevice) m.getObject();
                // Members that are not loaded are skipped and counted neither true nor false.
                if (light != null) {
                    Logger.log("member " + light.getId() + " " + light.getType()
                            + " [" + light.getName() + "] powered=" + light.getDisplayBooleanValue("powered"));
                    if (light.getDisplayBooleanValue("powered")) {
                        trueCount++;
                    } else {
                        falseCount++;
                    }
                    long updated = light.getDisplayLongValue("powered_updated_at");
                    long changed = light.getDisplayLongValue("powered_changed_at");
                    if (updated > updatedAt) {
                        updatedAt = updated;
                    }
                    if (changed > changedAt) {
                        changedAt = changed;
                    }
                }
            }
        }
        return new BooleanAggregation(trueCount, falseCount, updatedAt, changedAt);
    }
}
