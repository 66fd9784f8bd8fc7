/*
 * Models a scene: a named array of Member entries, each naming an object by type and id and
 * carrying a desired state. Nested callback classes cast generic element results to Scene before
 * handing them on. Static helpers fetch scenes from the API, persist them, and read them back
 * either from the database, opened and closed around each lookup, or from ElementCache. Instance
 * methods query and edit the members array, building a new array on each change, and send the
 * create, update, delete and activate requests on the /scenes paths.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import com.ralrevik.android.wink.api.database.ElementCache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class Scene extends Favoriteable {
    private static final String ACTIVATE_SCENE = "/scenes/%s/activate";
    private static final String MODIFY_SCENE = "/scenes/%s";
    public static final String PLURAL_TYPE = "scenes";
    public static final String SINGULAR_TYPE = "scene";
    public Member[] members;
    public String scene_id;

    public static class SceneListCallback extends ElementArrayCallback {
        public void onListSuccess(List<Scene> list, Subscription subscription) {
        }

        @Override
        public void onSuccess(CacheableApiElement[] cacheableApiElementArr, Subscription subscription) {
            // Arrays.asList wraps the array as a fixed-size list backed by it; the raw cast
            // assumes every element is a Scene.
            onListSuccess((List) Arrays.asList(cacheableApiElementArr), subscription);
        }
    }

    public static class SceneCallback extends ElementCallback {
        public void onSuccess(Scene scene) {
        }

        public void onUpdate(Scene scene, Object obj) {
        }

        @Override
        public void onSuccess(CacheableApiElement cacheableApiElement) {
            // Narrows the element to Scene; a non-Scene element would throw ClassCastException
            // here or in onUpdate below.
            onSuccess((Scene) cacheableApiElement);
        }

        @Override
        public void onUpdate(CacheableApiElement cacheableApiElement, Object obj) {
            onUpdate((Scene) cacheableApiElement, obj);
        }
    }

    /**
     * Starts with an empty array so member queries can loop without a null check.
     */
    public Scene() {
        this.members = new Member[0];
    }

    public Scene(String name) {
        this.name = name;
        this.members = new Member[0];
    }

    /**
     * Deep copy: each member is duplicated through copy(). If the source's members is null, this
     * copy's members is left null as well.
     */
    public Scene(Scene scene) {
        this.scene_id = scene.scene_id;
        this.name = scene.name;
        if (scene.members != null) {
            List arrayList = new ArrayList();
            for (Member member : scene.members) {
                arrayList.add((Member) member.copy());
            }
            this.members = (Member[]) arrayList.toArray(new Member[arrayList.size()]);
        }
    }

    public static void fetchAll(Context context, SceneListCallback sceneListCallback) {
        fetchElements("scenes", context, (ElementArrayCallback) sceneListCallback);
    }

    public static void fetchAndPersistAll(Context context, final SceneListCallback sceneListCallback) {
        fetchAndPersistAll(context, false, sceneListCallback);
    }

    /**
     * Fetches all scenes, stores them, and passes each callback step on to the caller's callback
     * when it is non-null.
     */
    public static void fetchAndPersistAll(Context context, final boolean notifyImmediately, final SceneListCallback sceneListCallback) {
        fetchAll(context, new SceneListCallback() {
            @Override
            public final void onStart() {
                if (sceneListCallback != null) {
                    sceneListCallback.onStart();
                }
            }

            @Override
            public final void onListSuccess(final List<Scene> list, final Subscription subscription) {
                // With notifyImmediately the caller hears of success before persistence starts,
                // and persistAll runs with no completion callback.
                if (notifyImmediately) {
                    notifySuccess(list, subscription);
                    Scene.persistAll(list, null);
                    return;
                }
                // otherwise report success only once the scenes are persisted
                Scene.persistAll(list, new Runnable() {
                    @Override
                    public final void run() {
                        notifySuccess(list, subscription);
                    }
                });
            }

            final void notifySuccess(List<Scene> list, Subscription subscription) {
                if (sceneListCallback != null) {
                    sceneListCallback.onListSuccess(list, subscription);
                }
            }

            @Override
            public final void onFailure(Throwable error, String message) {
                if (sceneListCallback != null) {
                    sceneListCallback.onFailure(error, message);
                }
            }

            @Override
            public final void onFinish() {
                if (sceneListCallback != null) {
                    sceneListCallback.onFinish();
                }
            }
        });
    }

    public static void fetch(String sceneId, Context context, SceneCallback sceneCallback) {
        fetch("scenes", sceneId, context, (ElementCallback) sceneCallback);
    }

    /**
     * Opens the database only around this lookup and closes it afterwards; retrieveList below does
     * the same.
     */
    public static Scene retrieve(String sceneId) {
        APIService.getInstance().openDatabase();
        Scene scene = (Scene) retrieve("scene", sceneId);
        APIService.getInstance().closeDatabase();
        return scene;
    }

    public static void persistAll(List<Scene> list, Runnable runnable) {
        persistElements(list, "scene", runnable);
    }

    public static List<Scene> retrieveList() {
        APIService.getInstance().openDatabase();
        List retrieveList = retrieveList("scene");
        APIService.getInstance().closeDatabase();
        return retrieveList;
    }

    /**
     * Distinct object types in order of first appearance; members of types light, lock, light give
     * [light, lock].
     */
    public List<String> memberTypes() {
        List<String> arrayList = new ArrayList();
        for (Member member : this.members) {
            if (!arrayList.contains(member.object_type)) {
                arrayList.add(member.object_type);
            }
        }
        return arrayList;
    }

    /**
     * Both arguments must be non-null because equals is called on them; the first member matching
     * both is returned, else null.
     */
    public Member getMember(String objectType, String objectId) {
        for (Member member : this.members) {
            if (objectId.equals(member.object_id) && objectType.equals(member.object_type)) {
                return member;
            }
        }
        return null;
    }

    public boolean hasMember(Member member) {
        return hasMember(member.object_type, member.object_id);
    }

    public boolean hasElement(CacheableApiElement cacheableApiElement) {
        return cacheableApiElement != null ? hasMember(cacheableApiElement.getType(), cacheableApiElement.getId()) : false;
    }

    /**
     * Null arguments return false at once; otherwise a linear scan stops at the first member
     * matching both id and type.
     */
    public boolean hasMember(String objectType, String objectId) {
        boolean found = false;
        if (objectType == null || objectId == null) {
            return false;
        }
        for (Member member : this.members) {
            if (objectId.equals(member.object_id) && objectType.equals(member.object_type)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public boolean hasMemberOfTypes(Collection<String> collection, String str) {
        // For any type other than "canary", direct members are checked first through
        // isNavigationType.
        if (!"canary".equals(str)) {
            for (Member member : this.members) {
                if (member.isNavigationType(str)) {
                    return true;
                }
            }
        }
        // also look inside groups that belong to the scene
        for (Member member2 : this.members) {
            if ("group".equals(member2.object_type)) {
                Group retrieveGroup = Group.retrieveGroup(member2.object_id);
                if (retrieveGroup != null) {
                    for (Member groupMember : retrieveGroup.members) {
                        if (groupMember.isNavigationType(str)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when the members span at least two distinct object types.
     */
    public boolean hasMultipleTypes() {
        return memberTypes().size() > 1;
    }

    /**
     * Matches against the whole set of types equivalent to the given one; a null members array
     * gives an empty list.
     */
    public List<Member> getMembersByPrimaryType(String primaryType) {
        Set<String> equivalentTypes = WinkObjectTypes.equivalentTypes(primaryType);
        List<Member> arrayList = new ArrayList();
        if (this.members != null) {
            for (Member member : this.members) {
                if (equivalentTypes.contains(member.object_type)) {
                    arrayList.add(member);
                }
            }
        }
        return arrayList;
    }

    public Member getFirstMember() {
        return (this.members == null || this.members.length <= 0) ? null : this.members[0];
    }

    /**
     * Replaces the first existing member that matches the new one, keeping its position, or
     * appends it otherwise. The array is rebuilt, so arrays taken from members earlier are not
     * changed.
     */
    public void putMember(Member member) {
        boolean replaced = false;
        List arrayList = new ArrayList(Arrays.asList(this.members));
        for (int i = 0; i < arrayList.size(); i++) {
            if (member.matches((Member) arrayList.get(i))) {
                replaced = true;
                arrayList.set(i, member);
                break;
            }
        }
        if (!replaced) {
            arrayList.add(member);
        }
        this.members = (Member[]) arrayList.toArray(new Member[arrayList.size()]);
    }

    /**
     * Removes only the first member whose type and id both equal the arguments; members with a
     * null type or id never match. Returns whether anything was removed.
     */
    public boolean removeMember(String objectType, String objectId) {
        boolean removed = false;
        List arrayList = new ArrayList(Arrays.asList(this.members));
        for (int i = 0; i < arrayList.size(); i++) {
            Member member = (Member) arrayList.get(i);
            if (member.object_type != null && member.object_id != null
                    && member.object_type.equals(objectType) && member.object_id.equals(objectId)) {
                arrayList.remove(i);
                this.members = (Member[]) arrayList.toArray(new Member[arrayList.size()]);
                removed = true;
                break;
            }
        }
        return removed;
    }

    /**
     * Groups members under their normalized type in order of first appearance, keeping member
     * order within each list. Example: light a, lock b, light c give the light key [a, c], then
     * the lock key [b].
     */
    public LinkedHashMap<String, List<Member>> getMembersSortedByPrimaryType() {
        LinkedHashMap<String, List<Member>> linkedHashMap = new LinkedHashMap();
        if (this.members != null) {
            for (Member member : this.members) {
                String normalizeType = WinkObjectTypes.normalizeType(member.object_type);
                List<Member> arrayList = linkedHashMap.get(normalizeType);
                if (arrayList == null) {
                    arrayList = new ArrayList();
                }
                arrayList.add(member);
                linkedHashMap.put(normalizeType, arrayList);
            }
        }
        return linkedHashMap;
    }

    public boolean hasRestrictedActions() {
        // opening a garage door or unlocking a lock counts as restricted
        for (Member member : this.members) {
            if ("garage_door".equals(member.object_type)) {
                // A garage door is restricted when its desired position is exactly 1.0; with any
                // other or missing position it is restricted only if its object is restricted to
                // shortcuts.
                Double doubleObject = member.desired_state.getDoubleObject("position");
                if ((doubleObject == null || doubleObject.doubleValue() != 1.0d) && !member.getObject().isRestrictedToShortcuts()) {
                    continue;
                } else {
                    return true;
                }
            } else if ("lock".equals(member.object_type)) {
                // Only an explicit false counts; a missing locked value does not.
                Boolean booleanObject = member.desired_state.getBooleanObject("locked");
                if (booleanObject != null && !booleanObject.booleanValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A null id means the scene is new and is created; otherwise it is updated through scene_id.
     */
    public void upsert(Context context, SceneCallback sceneCallback) {
        if (getId() == null) {
            add(context, sceneCallback);
        } else {
            update(context, sceneCallback);
        }
    }

    public void add(Context context, SceneCallback sceneCallback) {
        // Formatting the path with an empty string gives "/scenes/"; the scene itself is the
        // posted body.
        WinkRequests.postElementDefault(context, String.format(MODIFY_SCENE, ""), this, sceneCallback);
    }

    public void update(Context context, SceneCallback sceneCallback) {
        WinkRequests.postElementNewNonce(context, String.format(MODIFY_SCENE, this.scene_id), this, sceneCallback);
    }

    @Override
    public void delete(Context context, BaseResponseHandler baseResponseHandler) {
        // The favorite entry is cleared before the delete request is sent, whatever the request's
        // outcome.
        String format = String.format(MODIFY_SCENE, this.scene_id);
        saveFavorites(context, getKey(), false);
        WinkRequests.deleteWithAuth(context, format, baseResponseHandler);
    }

    public void activate(Context context, SceneCallback sceneCallback) {
        // Posts with no body to /scenes/<id>/activate.
        WinkRequests.postElementDefault(context, String.format(ACTIVATE_SCENE, getId()), null, sceneCallback);
    }

    public static Scene retrieveFromProvider(String str) {
        // Reads from ElementCache by a scene reference instead of opening the database.
        return (Scene) ElementCache.getInstance().getElement(new WinkObjectReference("scene", str));
    }

    public static List<Scene> retrieveListFromProvider() {
        ElementCache elementCache = ElementCache.getInstance();
        // The store is queried for the single type "scene".
        List list = Collections.singletonList("scene");
        // Returns an empty list when no store is set.
        return elementCache.store != null ? (List<Scene>) (List) elementCache.getElements(elementCache.store.findByTypes((Iterable) list)) : new ArrayList<>();
    }

    @Override
    protected final String getDeprecatedId() {
        return this.scene_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "scene";
    }

    @Override
    public String getPluralType() {
        return "scenes";
    }
}
