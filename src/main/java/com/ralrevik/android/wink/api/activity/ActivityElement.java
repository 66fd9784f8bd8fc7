/*
 * Models one activity-feed entry parsed from JSON, together with the request that loads a page of
 * entries. The nested element classes mirror the JSON sub-objects. Most of their fields are
 * private, so the enclosing class reads them either directly, which Java allows for nested
 * classes, or through static accessors. The category and actor checks classify an entry for
 * display. fetchActivities builds the feed URL and hands the response to an ActivityCallback,
 * which parses the array on a background thread and delivers the list through its list overload of
 * onSuccess.
 */
package com.ralrevik.android.wink.api.activity;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.ralrevik.android.wink.api.ApiElement;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.ObjectState;
import com.ralrevik.android.wink.api.Subscription;
import com.ralrevik.android.wink.api.WinkRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Wrapper object for interpreting activities.
 */
public class ActivityElement extends CacheableApiElement implements Comparable {

    @Override
    protected final String getDeprecatedId() {
        return activity_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "activity";
    }

    /**
     * Categories requested by fetchActivities, which joins them with commas and appends
     * "user_sign_up", so the query names eight categories.
     */
    private static final String[] GLOBAL_CATEGORIES = new String[]{"notification", "reading",
            "key_added", "key_removed", "device_provisioning", "device_sharing", "device_unsharing"};

    /**
     * Nothing in this class assigns it; getDeprecatedId returns it as is.
     */
    private String activity_id;
    public Action action;
    public String category;
    /**
     * Creation time in seconds since the epoch, possibly fractional; getCreatedDate converts it to
     * milliseconds.
     */
    public double created_at;
    public ObjectElement object;

    public ContextElement context;
    /**
     * Read by isHighlighted; nothing in this class sets it.
     */
    private boolean highlighted;

    /**
     * Orders entries by creation time, oldest first, so an ascending sort puts earlier activities
     * first. Any argument that is not an ActivityElement compares as equal (0).
     */
    @Override
    public int compareTo(Object another) {
        int retval = 0;
        if (another instanceof ActivityElement) {
            ActivityElement ae = (ActivityElement) another;
            retval = this.getCreatedDate().compareTo(ae.getCreatedDate());
        }
        return retval;
    }

    @Override
    public String getPluralType() {
        return "activities";
    }

    /**
     * initial_actor is the field that isRobotAction and isScheduleAction inspect.
     */
    public static class ContextElement extends ApiElement {
        public String cuepoint_id;
        public String cuepoint_type;
        public String[] notes;
        public String media_url;
        public String media_animated_url;
        public InitialActor initial_actor;
        public TriggeringObject triggering_object;
    }

    /**
     * Outer code reaches these private fields through the static accessors, or directly from
     * ActivityElement, as getTargetActorName does.
     */
    public static class Action extends ApiElement {
        private String action_automation_mode;
        private String action_id;
        private String object_id;
        private String object_type;
        private String object_name;
        private String action_name;
        private String action_type;
        private String target_actor_first_name;
        private String target_actor_last_name;
        private String target_actor_email;
        private ObjectState reading;

        public static ObjectState getReading(final Action a) {
            return a.reading;
        }

        public static String getAutomationMode(final Action a) {
            return a.action_automation_mode;
        }

        public static String getObjectName(final Action a) {

            return a.object_name;
        }

        public static String getType(final Action a) {
            return a.action_type;
        }
    }

    public static class ObjectElement extends ApiElement {
        private String object_id;
        private String object_type;
        private String object_name;

        public static String getObjectType(final ObjectElement o) {
            return o.object_type;
        }
    }

    public static class InitialActor extends ApiElement {
        private String actor_id;
        private String actor_type;
        private String first_name;
        private String last_name;
        private String name;
        private String email;
        private String oauth_client_name;
        private String automation_mode;

        public static String getAutomationMode(final InitialActor i) {
            return i.automation_mode;
        }

        public static String getFirstName(final InitialActor i) {
            return i.first_name;
        }

        public static String getLastName(final InitialActor i) {
            return i.last_name;
        }

        public static String getName(final InitialActor i) {
            return i.name;
        }

        public static String getOauthClientName(final InitialActor i) {
            return i.oauth_client_name;
        }

        public static String getType(final InitialActor i) {
            return i.actor_type;
        }
    }

    public static class TriggeringObject extends ApiElement {
        private String id;
        private String type;
        private String name;
        private String automation_mode;

        public static String getType(final TriggeringObject t) {
            return t.type;
        }

        public static String getName(final TriggeringObject t) {
            return t.name;
        }
    }

    /**
     * Gets the created date in value form.
     *
     * @return date
     */
    public final Date getCreatedDate() {
        // Multiplies by 1000 before the cast so that fractional seconds survive as milliseconds:
        // 1500000000.25 becomes 1500000000250 ms. An unset created_at of 0.0 yields the epoch.
        return new Date((long) (created_at * 1000));
    }

    /**
     * Gets the object element with its details from the cache and returns it.
     *
     * @return the cached element
     */
    public final CacheableApiElement getCachedObject() {
        // Looks up the full element by the object's type and id. object must be non-null, or this
        // throws a NullPointerException.
        return CacheableApiElement.retrieve(getObjectType(), object.object_id);
    }

    public final String getObjectType() {
        return ObjectElement.getObjectType(object);
    }

    public final String getObjectName() {
        // Both branches yield object_name, so the name, or null, comes back unchanged.
        return object.object_name == null ? null : object.object_name;
    }

    public final ObjectState getActionState() {
        return Action.getReading(action);
    }

    /**
     * Gets whether this is a notification.
     *
     * @return yes or no
     */
    public final boolean isNotification() {
        return "notification".equals(category);
    }

    /**
     * Gets whether this is a robot action.
     *
     * @return yes or no
     */
    public final boolean isRobotAction() {
        // Robot and schedule actions differ only in the initial actor's automation mode. A robot
        // actor whose mode is anything but "schedule", including null, counts as a robot action; a
        // mode of "schedule" makes it a schedule action. The two tests therefore never both hold.
        return context != null && context.initial_actor != null && "robot".equals(context.initial_actor.actor_type)
                && !"schedule".equals(InitialActor.getAutomationMode(context.initial_actor));
    }

    /**
     * Gets whether this is a schedule action.
     *
     * @return yes or no
     */
    public final boolean isScheduleAction() {
        return context != null && context.initial_actor != null && "robot".equals(context.initial_actor.actor_type)
                && "schedule".equals(InitialActor.getAutomationMode(context.initial_actor));
    }

    /**
     * Gets whether this activity is a key added event.
     *
     * @return yes or no
     */
    public final boolean isKeyAdded() {
        return "key_added".equals(category);
    }

    /**
     * Gets whether this activity is a key removed event.
     *
     * @return yes or no
     */
    public final boolean isKeyRemoved() {
        return "key_removed".equals(category);
    }

    /**
     * Gets whether this activity is a user sign up.
     *
     * @return yes or no
     */
    public final boolean isUserSignUp() {
        return "user_sign_up".equals(category);
    }

    public final boolean isHomeAlert() {
        return "home_alert".equals(category);
    }

    public final String getTargetActorName() {
        // Uses the full name only when both parts are present. With a first name but no last name
        // it falls back to the email, which may itself be null. A null action throws a
        // NullPointerException.
        return action.target_actor_first_name != null && action.target_actor_last_name != null
                ? action.target_actor_first_name + " " + action.target_actor_last_name : action.target_actor_email;
    }

    public final String getActionObjectName() {
        String retval = null;
        retval = Action.getObjectName(action);
        return retval;
    }

    /**
     * The name of the key a key_added or key_removed activity acted on: the action's object.
     */
    public final String getKeyName() {
        return getActionObjectName();
    }

    public final boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Fetches activities from server.
     *
     * @param context         context
     * @param until           end date
     * @param numItems        limit
     * @param activityHandler callback
     */
    public static void fetchActivities(final Context context, final long until, final int numItems,
                                       final ActivityCallback activityHandler) {
        // Adds "user_sign_up" to the global categories, so sign-up entries, which isUserSignUp
        // detects, are requested too.
        String cats = TextUtils.join(",", ActivityElement.GLOBAL_CATEGORIES) + ",user_sign_up";
        // Asks for newest entries first (sort=desc), capped at numItems, with until written as a
        // plain decimal: until 1700 and numItems 20 give until=1700&limit=20.
        WinkRequests.getWithDefaults(context,
                Uri.parse(String.format("/users/me/%s/", "activities")).buildUpon()
                        .appendQueryParameter("categories", cats)
                        .appendQueryParameter("sort", "desc")
                        .appendQueryParameter("until", String.format("%d", until))
                        .appendQueryParameter("limit", String.format("%d", numItems))
                        .build().toString(),
                activityHandler);
    }

    /**
     * Subclasses override onSuccess(List) to receive parsed activities; the JsonArray overload
     * does the parsing.
     */
    public static class ActivityCallback extends JsonResponseHandler {
        @Override
        public void onSuccess(final JsonArray response, final Subscription subscription) {
            // Parsing runs in doInBackground, off the main thread. onPostExecute runs on the main
            // thread, so the list overload receives its results there.
            final AsyncTask<JsonArray, Void, List<ActivityElement>> task = new AsyncTask<JsonArray, Void, List<ActivityElement>>() {
                @Override
                protected final List<ActivityElement> doInBackground(final JsonArray... params) {
                    // fromJSON returns the base array type; copying it into a raw ArrayList makes
                    // it a mutable List<ActivityElement> without a checked cast.
                    final CacheableApiElement[] activities = CacheableApiElement.fromJSON(params[0], ActivityElement.class);
                    return new ArrayList(Arrays.asList(activities));
                }

                @Override
                protected final void onPostExecute(final List<ActivityElement> result) {
                    onSuccess(result);
                }
            };
            // executeOnExecutor exists only from Honeycomb on, and there plain execute would queue
            // this task behind other AsyncTasks on one thread, so the thread pool is used instead.
            // Older versions fall back to execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
            } else {
                task.execute(response);
            }
        }

        /**
         * Receives list of activities.
         *
         * @param activities list
         */
        public void onSuccess(final List<ActivityElement> activities) {

        }
    }
}
