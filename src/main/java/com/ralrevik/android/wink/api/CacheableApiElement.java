/*
 * Base class for API elements identified by a type and an id. Equality, hashing and the "type/id"
 * key all come from getId and getType, which fall back to per-subclass deprecated values when the
 * JSON fields are null. Instance and static methods build REST paths from LIST_ALL and DEVICE_INFO
 * and pass them to WinkRequests. Parsing turns JSON into whatever subclass WinkObjectTypes
 * resolves, using the shared Gson. Cached copies live in APIService's cache and element store,
 * reached between beginBatch and endBatch calls. Per-user lists such as display order are kept in
 * SharedPreferences as JSON arrays of keys; they are read synchronously and written on a serial
 * background task.
 */
package com.ralrevik.android.wink.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralrevik.android.wink.api.cache.StringSet;
import com.ralrevik.android.wink.api.database.ElementStore;
import com.ralrevik.android.wink.api.robot.Condition;
import com.ralrevik.android.wink.api.robot.Robot;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.logging.Logger;

/**
 * Base API element that can be identified uniquely and should be cached
 */
public abstract class CacheableApiElement extends ApiElement
{

    /**
     * Fallbacks used by getId and getType only when object_id or object_type is null; subclasses
     * override them, for example to return a legacy id field.
     */
    @Deprecated protected String getDeprecatedId() {return null;}
    @Deprecated protected String getDeprecatedType() {return null;}

    public String getName() { return name;}
    public String getDisplayName(Context context) { return name;}
    public String getAutomationDisplayName(Context context){ return getDisplayName(context);}
    public boolean isNameable() { return true;}
    public boolean hasGroups() { return false; }

    /**
     * object_id wins when present, so the deprecated id is consulted only for elements whose JSON
     * lacked object_id.
     */
    public String getId() { return object_id!=null?object_id:getDeprecatedId(); }
    public void setIconId(String iconId) { icon_id = iconId; }
    public String getIconId() { return icon_id; }
    public String getType() { return object_type!=null?object_type:getDeprecatedType(); }
    public abstract String getPluralType();

    /**
     * Built from the raw object_type and object_id fields, so unlike getType and getId the
     * deprecated fallbacks are not applied here.
     */
    public WinkObjectReference getReference() {
        return new WinkObjectReference(object_type, object_id);
    }

    /**
     * Marked transient, so Java serialization leaves it out; it only tracks a local flag set
     * through setUserChangedState.
     */
    transient boolean mUserChangedState = false;
    public boolean userChangedState() { return mUserChangedState; }
    public void setUserChangedState(boolean changed) { mUserChangedState = changed; }

    public boolean hasCacheableChildren() { return false; }
    public List<CacheableApiElement> getCacheableChildren() { return null; }

    public static final String OBJECT_TYPE	 		= "object_type";

    public String name;
    protected String object_id;
    protected String icon_id;
    protected String object_type;

    public Subscription subscription;

// -------------------------- OTHER METHODS --------------------------

    /**
     * Override equals and hashCode to reflect id and type equality
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj) {
        // Needs non-null id and type on both sides; if any of the four is null the result is
        // false, even when an element is compared with itself. Instances of different subclasses
        // with the same type and id compare equal.
        boolean ret = false;

        if (obj != null && obj instanceof CacheableApiElement) {
            CacheableApiElement other = (CacheableApiElement)obj;
            if (getId() != null && getType() != null && other.getId() != null && other.getType() != null) {
                ret = getId().equals(other.getId()) &&
                        getType().equals(other.getType());
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Hashes the same id and type that equals compares, so equal elements share a hash;
        // Arrays.hashCode accepts null entries.
        return Arrays.hashCode(new Object[]{getId(), getType()});
    }

    /**
     * A null reference gives false; otherwise this element's getType and getId must be non-null,
     * since equals is called on them.
     */
    public boolean equalsReference(WinkObjectReference obj) {
        return obj != null
                && getType().equals(obj.object_type)
                && getId().equals(obj.object_id);
    }


    public boolean canBeGroupMember() { return true; }
    public boolean shouldDisplay() { return true; }
    public boolean shouldPersistInList() {return true;}
    public boolean shouldSubscribe() {return true; }

    public boolean hasTriggers() { return false; }
    public List<Condition> getTriggers() { return null; }
    /**
     * robots must be non-null because its size is logged; the base version then returns null.
     */
    public Robot[] filterTriggerRobots(List<Robot> robots) { Logger.info("filterTriggerRobots: "+robots.size()); return null; }
    public CacheableApiElement getTriggerElement(int i) { return null; }
    public String getTriggerObservedField(int i) { return null; }
    public Robot createTriggerRobot(int i) {return null; }


// --------------------- CLASS METHODS ---------------------

    public static class StringSuccessHandler extends BaseResponseHandler {
        /**
         * The response body is ignored; subclasses override onComplete to react once the request
         * succeeds.
         */
        @Override public void onSuccess(String responseBody) {
            onComplete();
        }

        public void onComplete() {}
    }

    /**
     * Get all elements of a certain type
     * @param type the element type to fetch
     * @param context
     * @param handler the response callback
     */
    public static void fetchElements(String type, Context context, JsonResponseHandler handler) {
        fetchElements(type, context, handler, null);
    }

    public static void fetchElements(String type, Context context, JsonResponseHandler handler, Header[] headers) {
        // The type fills LIST_ALL, so "buttons" requests "/users/me/buttons/".
        WinkRequests.getWithExtraHeaders(context, String.format(LIST_ALL, type), handler, headers);
    }

    public static void fetch(String objectType, String objectId, Context context, ElementCallback callback) {
        // Fills DEVICE_INFO with both values as given, e.g. ("buttons", "7") gives "/buttons/7";
        // the instance form below uses getPluralType instead.
        WinkRequests.getWithDefaults(context, String.format(DEVICE_INFO, objectType, objectId), callback);
    }

    public void fetch(final Context context, final ElementCallback callback) {
        WinkRequests.getWithDefaults(context, String.format(DEVICE_INFO, getPluralType(), getId()), callback);
    }
    public void delete(final Context context, BaseResponseHandler callback) {
        // Targets the same "/plural/id" path as fetch, sent through deleteWithAuth.
        WinkRequests.deleteWithAuth(context, String.format(DEVICE_INFO, getPluralType(), getId()), callback);
    }
    public static void deleteAll(final Context context, final String type){
        // Lists every element of the type from the server, then deletes each non-null one without
        // a callback; null slots appear where fromJSON could not parse an entry.
        CacheableApiElement.fetchElements(type, context, new CacheableApiElement.ElementArrayCallback() {
            @Override
            public void onSuccess(CacheableApiElement[] elements) {
                for (CacheableApiElement e: elements){
                    if (e != null)
                        e.delete(context, null);
                }

            }
        });
    }

    public void update(final Context context, ElementCallback callback) {
        // Sends this element as the request body to its "/plural/id" path through
        // postElementNewNonce.
        WinkRequests.postElementNewNonce(context, String.format(DEVICE_INFO, getPluralType(), getId()), this, callback);
    }

    public void updateWithoutDesiredState(final Context context, ElementCallback callback) {
        // Clears a WinkDevice's desired state while update() runs and restores it right
        // afterwards, so the state is left out of the request only if update() serializes the
        // element before returning. Elements that are not devices are sent unchanged.
        ObjectState desiredState = null;
        if (this instanceof WinkDevice) {
            final WinkDevice device = (WinkDevice)this;
            desiredState = device.getDesiredState();
            device.setDesiredState(null);
        }

        update(context, callback);

        if (this instanceof WinkDevice) {
            ((WinkDevice)this).setDesiredState(desiredState);
        }
    }

    public String getKey() {
        // Key format is "type/id": type "button" and id "12" give "button/12", which
        // retrieve(String) splits back on "/".
        return getKey(getType(), getId());
    }

    public static String getKey(String type, String id) {
        return String.format("%s/%s", type, id);
    }

    /**
     * Preference name for one type's display order, e.g. "order:button".
     */
    private static final String ORDER_PREF_KEY = "order:%s";
    private static final String TAG = "CacheableApiElement";

    protected static final String LIST_ALL = "/users/me/%s/";
    protected static final String DEVICE_INFO = "/%s/%s";

    /**
     * Joined with the authenticated user's id to name that user's preference file.
     */
    public static final String LOCAL_PREF_PREFIX = "wink_local_pref_";
    /**
     * Preference file that clearAll empties as a whole.
     */
    protected static final String PREF_FILE = "winkdevices";


    /**
     * Remove element from cache and database
     */
    public void clear(Context context) {
        // A null context makes this a no-op. The element is removed from the in-memory cache and
        // from the element store, then a StringSet carrying its type is posted on the default
        // EventBus.
        if (context != null) {
            final APIService service = APIService.getInstance();
            WinkObjectReference ref = getReference();

            if (APIService.cache != null)
                APIService.cache.remove(ref);

            if (service.elementStore != null)
                service.elementStore.delete(ref);

            EventBus.getDefault().post(new StringSet(ref.object_type));
        }

    }

    /**
     * Remove all elements from cache, database and local preferences
     */
    public static void clearAll(Context context) {
        // A null context does nothing. Otherwise this empties the in-memory cache, deletes every
        // row behind the store's content URI (database errors are only logged), then clears the
        // "winkdevices" preference file; the per-user file from getUserSpecificPrefs is a separate
        // file and is not touched here.
        if (context != null) {
            APIService service = APIService.getInstance();
            if (APIService.cache != null)
                APIService.cache.clear();

            if (service.elementStore != null) {
                ElementStore store = service.elementStore;
                try {
                    store.contentResolver.delete(store.contentUri, null, null);
                } catch (SQLiteException e) {
                    Logger.error("database cannot be opened");
                } catch (IllegalArgumentException e) {
                    Logger.error(e.getMessage());
                }
            }

            SharedPreferences settingsPrefs = context.getSharedPreferences(PREF_FILE, 0);
            SharedPreferences.Editor editor = settingsPrefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Gets elements list and reorders based on local preferences
     * @param context
     * @param deviceType
     * @return
     */
    public static List<String> retrieveActiveOrderedKeys(Context context, String deviceType, Map<String, ? extends CacheableApiElement> elements) {
        // Merges the stored order with the current elements: keys not yet stored are appended and
        // the list is saved, then only keys present in elements are returned. E.g. stored [a,b,c]
        // with elements {b,d} stores [a,b,c,d] and returns [b,d]. Map keys must equal each
        // element's getKey().
        List<String> orderedPrefsDevices = retrieveLocalOrder(context, deviceType);

        boolean addedPrefDevice = false;

        for (CacheableApiElement device : elements.values()) {

            if (!orderedPrefsDevices.contains(device.getKey())) {
                orderedPrefsDevices.add(device.getKey());
                addedPrefDevice = true;
            }
        }

        if (addedPrefDevice) {
            // Saved only when something was appended; the write is asynchronous, and stale keys
            // such as a and c above stay stored.
            persistLocalOrder(context, deviceType, orderedPrefsDevices, null);
        }

        List<String> orderedDevices = new ArrayList<String>();
        for (String key : orderedPrefsDevices) {
            if (elements.containsKey(key)) {
                orderedDevices.add(key);
            }
        }

        return orderedDevices;
    }

    /**
     * Splits elements by type and orders each group with the single-type form; the groups are
     * concatenated in the set's iteration order, and elements whose type is not in the set are
     * left out.
     */
    public static List<String> retrieveActiveOrderedKeys(Context context, Set<String> deviceTypes, Map<String, ? extends CacheableApiElement> elements) {
        List<String> orderedDevices = new ArrayList<String>();
        for (String type : deviceTypes){
            Map<String,CacheableApiElement> temp = new HashMap<>();
            for (String key : elements.keySet()){
                if (type.equals(elements.get(key).getType())){
                    temp.put(key, elements.get(key));
                }
            }
            orderedDevices.addAll(retrieveActiveOrderedKeys(context, type, temp));
        }
        return orderedDevices;
    }

    /**
     * Gets device id list from prefs
     * @param context
     * @param deviceType
     * @return the devices in the preferred orderPref - list of ids
     */
    public static List<String> retrieveLocalOrder(Context context, String deviceType) {
        return retrieveLocalSetting(context, String.format(ORDER_PREF_KEY, deviceType));
    }

    /**
     * Persist id list to shared preferences
     * @param deviceType
     * @param orderedKeys
     */
    public static void persistLocalOrder(Context context, String deviceType, List<String> orderedKeys, Runnable completion) {
        persistLocalSetting(context, String.format(ORDER_PREF_KEY, deviceType), orderedKeys, completion);
    }

    /**
     * Uses the context from ApiEnvironment and assumes an authenticated user, since
     * getUserSpecificPrefs returns null without one.
     */
    public static boolean hasLocalSetting(String settingName) {
        SharedPreferences prefs = getUserSpecificPrefs(ApiEnvironment.getContext());
        return prefs.contains(settingName);
    }

    /**
     * Retrieves list of strings from shared preferences
     * @param context
     * @param settingName
     * @return list of strings
     */
    public static List<String> retrieveLocalSetting(Context context, String settingName) {

        // Each setting is stored as a JSON array string; a missing entry reads as "[]" and becomes
        // an empty list.
        SharedPreferences prefs = getUserSpecificPrefs(context);
        List<String> settings;

        if (prefs != null) {
            Gson gson = GsonProvider.getDefaultGson();
            String[] strings = gson.fromJson(prefs.getString(settingName, "[]"), String[].class);
            // Turns a null result from Gson into an empty list.
            if (strings == null) {
                strings = new String[0];
            }

            // Copied into a new ArrayList so callers get a list they can append to, as
            // retrieveActiveOrderedKeys does.
            settings = new ArrayList<String>(Arrays.asList(strings));
        } else { // no context or no user, fail gracefully
            settings = new ArrayList<String>();
        }

        return settings;
    }

    /**
     * Asynchronously saves a list of strings to shared preferences
     * @param context
     * @param settingName
     * @param settings
     */
    public static void persistLocalSetting(final Context context, final String settingName, final List<String> settings, final Runnable completion) {
        // The list is serialized inside the background task, so callers should not change it until
        // the task has run. With no context or no user nothing is written, but completion still
        // runs. completion runs on the main thread after apply(), which updates the in-memory
        // preferences at once.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @SuppressLint("NewApi")
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences prefs = getUserSpecificPrefs(context);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    Gson gson = GsonProvider.getDefaultGson();
                    editor.putString(settingName, gson.toJson(settings));
                    editor.apply();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                if (completion != null)
                    completion.run();
            }
        };

        // The serial executor keeps writes in the order they were submitted, so a later save for
        // the same name wins.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            task.execute((Void)null);
        } else {
            task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
        }
    }

    /**
     * Returns null when the context is null or no user is authenticated; callers treat that as
     * having no settings.
     */
    public static SharedPreferences getUserSpecificPrefs(Context context) {
        SharedPreferences prefs = null;
        if (context != null) {
            User user = User.getAuthUser();
            if (user != null)
                prefs = context.getSharedPreferences(LOCAL_PREF_PREFIX + user.user_id, 0);
        }

        return prefs;
    }

    /**
     * Persist a single element to cache and storage
     * @param context null allowed, won't be persisted if so
     */
    public void persist(final Context context) {
        // Persists only with a context and a logged-in user; the single add is wrapped in a batch
        // like the bulk methods.
        if (context != null && User.isLoggedIn()) {
            APIService.getInstance().beginBatch();
            APIService.getInstance().addElement(this);
            APIService.getInstance().endBatch();
        }
    }

    /**
     * Parses the array on a background task and hands the elements back through onPostExecute on
     * the main thread; subclasses override either onSuccess overload below. Slots may be null
     * where an entry could not be parsed.
     */
    public static class ElementArrayCallback extends JsonResponseHandler
    {
        public ElementArrayCallback() {}
        public ElementArrayCallback(Looper looper) { super(looper); }

        @Override public void onSuccess(JsonArray responseArray, Subscription sub) {

            final Subscription theSub = sub;

            AsyncTask<JsonArray, Void, CacheableApiElement[]> task =
                    new AsyncTask<JsonArray, Void, CacheableApiElement[]>() {
                        @Override
                        protected CacheableApiElement[] doInBackground(JsonArray... params) {

                            return
                                    CacheableApiElement.fromJSON(params[0]);

                        }

                        @Override
                        protected void onPostExecute(CacheableApiElement[] cacheableApiElements) {

                            ElementArrayCallback.this.onSuccess(cacheableApiElements, theSub);

                        }
                    };

            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                task.execute(responseArray);
            } else {
                // The thread pool lets several responses parse in parallel, so callbacks for
                // different requests may arrive in a different order than the responses did.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseArray);
            }


        }

        /**
         * Drops the subscription and forwards to the one-argument form.
         */
        public void onSuccess(CacheableApiElement[] responseArray, Subscription sub) { onSuccess(responseArray); }

        public void onSuccess(CacheableApiElement[] responseArray){}
    }

    public static class ElementCallback extends JsonResponseHandler
    {
        public ElementCallback() {}
        public ElementCallback(Looper looper) { super(looper); }

        /**
         * Parses synchronously on the callback's thread; the element passed on is null when no
         * class resolves or parsing fails.
         */
        @Override public void onSuccess(JsonObject responseObject, Subscription sub) {
            onSuccess(CacheableApiElement.fromJSON(responseObject), sub);
        }
        public void onSuccess(CacheableApiElement responseObject, Subscription sub) {
            onSuccess(responseObject);
        }
        public void onSuccess(CacheableApiElement responseObject){}


        /**
         * Empty hooks for subclasses to override.
         */
        public void onUpdate(List<WinkObjectReference> responseObject, Object signal) {}
        public void onUpdate(CacheableApiElement responseObject, Object signal) {}

    }

    protected static void persistElements(List<? extends CacheableApiElement> elements, String pathFilter, final Runnable completion) {
        APIService.getInstance().beginBatch();
        // dropOthers runs before the add, both with the same elements and path filter, inside one
        // outer batch.
        APIService.getInstance().dropOthers(elements, pathFilter);
        persistElementsForKeys(elements, Arrays.asList(pathFilter), completion);
        APIService.getInstance().endBatch();
    }

    /**
     * Persist elements to cache and storage
     * @param completion possibly null Runnable
     */
    protected static void persistElementsForKeys(List<? extends CacheableApiElement> elements, Collection<String> pathFilters, final Runnable completion) {
        APIService.getInstance().beginBatch();
        // completion may be null and is passed straight to addElementsForPaths.
        APIService.getInstance().addElementsForPaths(elements, pathFilters, completion);
        APIService.getInstance().endBatch();
    }

    /**
     * Unlike the single-type form below, this one does not open a batch.
     */
    public static List<? extends CacheableApiElement> retrieveList(Iterable<String> deviceTypes) {
       return APIService.getInstance().findByTypes(deviceTypes);
    }

    public static List<? extends CacheableApiElement> retrieveList(String deviceType) {
        APIService.getInstance().beginBatch();
        List <CacheableApiElement> elements = APIService.getInstance().findByTypes(Arrays.asList(deviceType));
        APIService.getInstance().endBatch();
        return elements;
    }

    public static CacheableApiElement retrieve(String type, String id) {
        APIService.getInstance().beginBatch();
        CacheableApiElement element = APIService.getInstance().getByReference(new WinkObjectReference(type, id));
        APIService.getInstance().endBatch();
        return element;
    }

    /**
     * Splits a "type/id" key, so "button/12" becomes retrieve("button", "12"); a null key or fewer
     * than two parts give null, and any parts after the second are ignored.
     */
    public static CacheableApiElement retrieve(String key) {
        CacheableApiElement retrieved = null;

        String[] keys = null;
        if (key != null)
            keys = key.split("/");

        if (keys != null && keys.length >= 2) {
            retrieved = retrieve(keys[0], keys[1]);
        }

        return retrieved;
    }

    /**
     * This class parses JSON from the wrapper object contained in some API responses.
     *
     * @param json   JSON string to parse
     * @param objectType
     * @return
     */
    public static CacheableApiElement fromJSON(String json, final String objectType) {

        // An unknown type throws IllegalStateException with an empty message instead of returning
        // null.
        Class<?> cls = WinkObjectTypes.classForType(objectType);
        if (cls == null) {
            throw new IllegalStateException("");
        }

        return fromJSON(json, cls);
    }


    /**
     * Any failure, including text that is not a JSON object (the cast then throws
     * ClassCastException), is swallowed and gives null.
     */
    public static CacheableApiElement fromJSON(String json, Class<?> cls) {
        JsonParser parser = new JsonParser();
        JsonObject jsonObj;

        CacheableApiElement retrieved = null;

        try {
            jsonObj = (JsonObject) JsonParser.parseString(json);
            retrieved = fromJSON(jsonObj, cls);
        } catch (Exception e) {
        }

        return retrieved;
    }


    public static CacheableApiElement fromJSON(JsonObject obj) {
        return fromJSON(obj, null);
    }

    /**
     * This class parses JSON from the wrapper object contained in some API responses.
     *
     * @param obj    JSON object to parse
     * @param cls optional class to cast to (null okay)
     * @return
     */
    public static CacheableApiElement fromJSON(JsonObject obj, Class<?> cls) {
        // Without a class, one is resolved from the object itself, and the result is null if none
        // resolves. Gson exceptions are logged with the JSON and Errors are reported to
        // Crashlytics; both leave the result null. A class that is not a CacheableApiElement fails
        // the cast and is handled the same way.
        CacheableApiElement retrieved = null;

        if (cls == null) {
            cls = WinkObjectTypes.resolveClass(obj);
        }

        if (cls != null) {
            Gson gson = GsonProvider.getDefaultGson();
            try {
                retrieved = (CacheableApiElement) gson.fromJson(obj, cls);
            }
            catch (Exception e) {
                Log.e(TAG, "couldn't parse " + cls.getName() + " from json: "+ gson.toJson(obj), e);
            }
            catch (Error error) {
                Crashlytics.log("parsing - " + obj.toString());
                Crashlytics.logException(error);
            }
        }

        return retrieved;
    }

    public static CacheableApiElement[] fromJSON(JsonArray responseArray){
        return fromJSON(responseArray, null);
    }

    /**
     * The output has one slot per input entry, left null for non-object entries, unresolved
     * classes or failed parses, e.g. [obj, 5, obj] gives [e0, null, e2]. responseArray must not be
     * null, because size() is read before the try.
     */
    public static CacheableApiElement[] fromJSON(JsonArray responseArray, Class<?> cls) {

        CacheableApiElement[] elements = {};

        int count = responseArray.size();
        try {
            elements = new CacheableApiElement[count];

            for (int i = 0; i < count; i++) {
                try{
                    JsonElement jsonElement = responseArray.get(i);

                    if (jsonElement instanceof JsonObject) {
                        JsonObject jobj = jsonElement.getAsJsonObject();
                        Class<?> elemCls = cls;
                        if (elemCls == null)
                            elemCls = WinkObjectTypes.resolveClass(jobj);

                        if (elemCls != null) {
                            CacheableApiElement cae = fromJSON(jobj, elemCls);
                            elements[i] = cae;
                        }
                    }
                }
                catch (Exception e) {
                    // fail soft
                }
            }
        } catch (Exception e) {
            // A failure outside a single entry's handling yields an empty array.
            elements = new CacheableApiElement[0];
        }

        return elements;
    }


    public String toJSON() {
        Gson gson = GsonProvider.getDefaultGson();
        return gson.toJson(this);
    }


    /**
     * excludedIds holds keys in "type/id" form, matched against getKey().
     */
    public static List<? extends CacheableApiElement> filterExcludedElements(List<? extends CacheableApiElement> allElements, List<String> excludedIds){
        List<CacheableApiElement> validElements = new ArrayList<>();
        for (CacheableApiElement element : allElements){
            if (!excludedIds.contains(element.getKey())){
                validElements.add(element);
            }
        }
        return validElements;
    }

    /**
     * A null or empty type collection returns an empty list, not the whole input; null elements
     * are skipped.
     */
    public static List<? extends CacheableApiElement> getFilteredElements(List<? extends CacheableApiElement> unfiltered, Collection<String> types) {
        List<CacheableApiElement> filtered = new ArrayList<CacheableApiElement>();

        if (types != null && types.size() > 0) {
            for (CacheableApiElement element : unfiltered) {
                if (element != null && types.contains(element.getType())) {
                    filtered.add(element);
                }
            }
        }

        return filtered;
    }

    /**
     * Also requires cls.isInstance, which guards the unchecked cast to T.
     */
    public static <T> List<T> getFilteredElements(List<? extends CacheableApiElement> unfiltered, Collection<String> types, Class<T> cls) {
        List<T> filtered = new ArrayList<T>();

        if (types != null && types.size() > 0) {
            for (CacheableApiElement element : unfiltered) {
                if (element != null && types.contains(element.getType()) && cls.isInstance(element)) {
                    filtered.add((T)element);
                }
            }
        }

        return filtered;
    }

    /**
     * Convenience method for single-type filter
     * @param unfiltered
     * @param type
     * @return
     */
    public static List<? extends CacheableApiElement> getFilteredElements(List<? extends CacheableApiElement> unfiltered, String type) {
        return getFilteredElements(unfiltered, Arrays.asList(type));
    }

    /**
     * Convenience method for filtering single type
     * @param type
     * @return if type == this.type
     */
    public boolean isType(String type) {
        // Calls equals on this element's type, so getType() must be non-null; a null argument
        // gives false.
        return getType().equals(type);
    }
}
