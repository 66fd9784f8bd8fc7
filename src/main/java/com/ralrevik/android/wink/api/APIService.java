package com.ralrevik.android.wink.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralrevik.android.wink.api.cache.ElementCollection;
import com.ralrevik.android.wink.api.cache.ElementHolder;
import com.ralrevik.android.wink.api.cache.StringSet;
import com.ralrevik.android.wink.api.database.ElementStore;
import com.ralrevik.android.wink.api.local.LocalDeviceHandler;
import com.ralrevik.android.wink.api.local.LocalGateway;
import com.ralrevik.android.wink.api.local.SsdpDiscovery;

import app.logging.Logger;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.prefs.BackingStoreException;

/**
 * Keeps API elements in memory, backed by the ElementStore, and tells EventBus listeners when they
 * change. It also keeps the handlers of the local hubs found on the network.
 */
public final class APIService {

    /**
     * Where a change came from.
     */
    public enum Source {
        /** written by the app itself: fetched lists and elements it persists */
        LOCAL,
        /** an update streamed by a local hub */
        HUBNUB,
        /** an update pushed by the cloud */
        REMOTE_PUBNUB
    }

    /** Re-resolves the known local gateways that have no handler. */
    static final int MSG_REFRESH_LOCAL_HANDLERS = 1;
    /** Resolves a gateway found by discovery; obj is the LocalGateway. */
    static final int MSG_RESOLVE_LOCAL_GATEWAY = 2;
    /** The account is gone: the local handlers and known gateways are dropped. */
    static final int MSG_CLEAR = 3;

    /** SSDP search target answered by the local hubs. */
    private static final List<String> LOCAL_HUB_TYPES = Collections.singletonList("urn:wink-com:device:relay:2");

    /** List paths of the types a refresh fetches besides the devices, which come in one request. */
    private static final Map<String, String> LIST_PATHS = new HashMap<String, String>();
    static {
        LIST_PATHS.put("scene", "scenes");
        LIST_PATHS.put("robot", "robots");
        LIST_PATHS.put("group", "groups");
    }

    private static APIService instance;

    /**
     * Elements in memory, keyed by type and id.
     */
    public static Map<WinkObjectReference, CacheableApiElement> cache = new ConcurrentHashMap<WinkObjectReference, CacheableApiElement>();

    public ElementStore elementStore;

    /**
     * Runs on the main thread: local gateway resolution and the callers' completions.
     */
    public Handler handler;

    /**
     * Handlers of the local hubs, keyed by the hub id.
     */
    public final Map<String, LocalDeviceHandler> localDeviceHandlers = new ConcurrentHashMap<String, LocalDeviceHandler>();

    /**
     * Gateways found by discovery, keyed by their local id.
     */
    private final Map<String, LocalGateway> mLocalGateways = new ConcurrentHashMap<String, LocalGateway>();

    private int mBatchDepth = 0;
    private final List<CacheableApiElement> mPendingStores = new ArrayList<CacheableApiElement>();
    private final List<Object> mPendingEvents = new ArrayList<Object>();
    private final List<Runnable> mPendingCompletions = new ArrayList<Runnable>();

    private APIService() {
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REFRESH_LOCAL_HANDLERS:
                        for (LocalGateway gateway : mLocalGateways.values()) {
                            resolveLocalGateway(gateway);
                        }
                        return true;
                    case MSG_RESOLVE_LOCAL_GATEWAY:
                        LocalGateway gateway = (LocalGateway) msg.obj;
                        mLocalGateways.put(gateway.mUuid, gateway);
                        resolveLocalGateway(gateway);
                        return true;
                    case MSG_CLEAR:
                        resetLocalHandlers();
                        mLocalGateways.clear();
                        return true;
                }
                return false;
            }
        });
        getStore();
    }

    public static synchronized APIService getInstance() {
        if (instance == null) {
            instance = new APIService();
        }
        return instance;
    }

    /**
     * The store needs the API context, so it is opened on first use once that is set.
     */
    private synchronized ElementStore getStore() {
        if (elementStore == null && ApiEnvironment.getContext() != null) {
            elementStore = new ElementStore(ApiEnvironment.getContext());
        }
        return elementStore;
    }

    // -------------------------- LIFECYCLE --------------------------

    /**
     * Starts answering refresh requests (StringSet events) and looks for local hubs.
     */
    public void start() {
        getStore();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        refreshLocalHubs();
    }

    public void stop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeMessages(MSG_REFRESH_LOCAL_HANDLERS);
        handler.removeMessages(MSG_RESOLVE_LOCAL_GATEWAY);
        resetLocalHandlers();
    }

    public void restart() {
        stop();
        start();
    }

    /**
     * Closes the local hub streams while no screen is in front; resume opens them again.
     */
    public void pause() {
        resetLocalHandlers();
    }

    public void resume() {
        refreshLocalHandlers();
    }

    public void onActivityPaused() {
        pause();
    }

    public void onActivityResumed() {
        resume();
    }

    /**
     * A batch defers the store writes and the events made inside it until the outermost endBatch,
     * which writes them in one bulk insert. Batches nest.
     */
    public synchronized void beginBatch() {
        mBatchDepth++;
    }

    public void endBatch() {
        List<CacheableApiElement> stores;
        List<Object> events;
        List<Runnable> completions;
        synchronized (this) {
            if (mBatchDepth > 0) {
                mBatchDepth--;
            }
            if (mBatchDepth > 0) {
                return;
            }
            stores = new ArrayList<CacheableApiElement>(mPendingStores);
            events = new ArrayList<Object>(mPendingEvents);
            completions = new ArrayList<Runnable>(mPendingCompletions);
            mPendingStores.clear();
            mPendingEvents.clear();
            mPendingCompletions.clear();
        }

        ElementStore store = getStore();
        if (store != null && stores.size() > 0) {
            store.saveAll(stores);
        }
        for (Object event : events) {
            EventBus.getDefault().post(event);
        }
        // completions run on the main thread once the elements are stored
        for (Runnable completion : completions) {
            handler.post(completion);
        }
    }

    /**
     * Holds the store around a read, like a batch.
     */
    public void openDatabase() {
        beginBatch();
    }

    public void closeDatabase() {
        endBatch();
    }

    public void acquire() {
        beginBatch();
    }

    public void release() {
        endBatch();
    }

    // -------------------------- ELEMENTS --------------------------

    /**
     * Puts the element and its cacheable children in memory and adds them to the list to store.
     * Elements without a type or id cannot be looked up and are skipped.
     */
    private void cacheElement(CacheableApiElement element, List<CacheableApiElement> stores) {
        WinkObjectReference ref = new WinkObjectReference(element.getType(), element.getId());
        if (!ref.isValid()) {
            return;
        }
        cache.put(ref, element);
        stores.add(element);
        if (element.hasCacheableChildren() && element.getCacheableChildren() != null) {
            for (CacheableApiElement child : element.getCacheableChildren()) {
                if (child != null) {
                    cacheElement(child, stores);
                }
            }
        }
    }

    private void addPending(List<CacheableApiElement> stores, Object event, Runnable completion) {
        beginBatch();
        synchronized (this) {
            mPendingStores.addAll(stores);
            if (event != null) {
                mPendingEvents.add(event);
            }
            if (completion != null) {
                mPendingCompletions.add(completion);
            }
        }
        endBatch();
    }

    /**
     * Caches and stores one element and posts it in an ElementHolder.
     */
    public void addElement(CacheableApiElement element) {
        storeElement(element, Source.LOCAL, true);
    }

    /**
     * Caches and stores the elements of a fetched list and posts them in an ElementCollection for
     * the given types. Null entries (failed parses) are skipped, and elements that should not show
     * in a list are stored but left out of the posted one.
     *
     * @param completion possibly null, run on the main thread once the elements are stored
     */
    public void addElementsForPaths(List<? extends CacheableApiElement> elements, Collection<String> paths, Runnable completion) {
        List<CacheableApiElement> stores = new ArrayList<CacheableApiElement>();
        List<CacheableApiElement> listed = new ArrayList<CacheableApiElement>();
        for (CacheableApiElement element : elements) {
            if (element != null) {
                cacheElement(element, stores);
                if (element.shouldPersistInList()) {
                    listed.add(element);
                }
            }
        }
        addPending(stores, new ElementCollection(listed, paths, Source.LOCAL), completion);
    }

    /**
     * A type's whole list replaces what is stored of that type: the stored elements not in it are
     * dropped (as saveAll of a list without an element removes it).
     */
    void dropOthers(List<? extends CacheableApiElement> elements, String type) {
        List<WinkObjectReference> kept = new ArrayList<WinkObjectReference>();
        for (CacheableApiElement element : elements) {
            if (element != null) {
                kept.add(new WinkObjectReference(element.getType(), element.getId()));
            }
        }
        ElementStore store = getStore();
        if (store == null) {
            return;
        }
        for (WinkObjectReference ref : store.findByTypes(Collections.singletonList(type))) {
            if (!kept.contains(ref)) {
                cache.remove(ref);
                store.delete(ref);
            }
        }
    }

    /**
     * Caches and stores a changed element; with notify it is posted in an ElementHolder with the
     * given source.
     */
    public void storeElement(CacheableApiElement element, Source source, boolean notify) {
        List<CacheableApiElement> stores = new ArrayList<CacheableApiElement>();
        cacheElement(element, stores);
        addPending(stores, notify ? new ElementHolder(element, source) : null, null);
    }

    public void updateObject(CacheableApiElement element, Source source, boolean notify) {
        storeElement(element, source, notify);
    }

    /**
     * @return the element in memory, or null; the store is not read
     */
    public CacheableApiElement getCachedElement(WinkObjectReference ref) {
        return ref != null ? cache.get(ref) : null;
    }

    /**
     * @return the element in memory, else the stored one (then kept in memory), or null for a
     * null or incomplete reference or an element that is not stored
     */
    public CacheableApiElement getByReference(WinkObjectReference ref) {
        if (ref == null || !ref.isValid()) {
            return null;
        }
        CacheableApiElement element = cache.get(ref);
        ElementStore store = getStore();
        if (element == null && store != null) {
            try {
                element = store.get(ref);
            } catch (BackingStoreException e) {
                element = null;
            }
            if (element != null) {
                cache.put(ref, element);
            }
        }
        return element;
    }

    public CacheableApiElement retrieveElement(WinkObjectReference ref) {
        return getByReference(ref);
    }

    public CacheableApiElement getObject(WinkObjectReference ref) {
        return getByReference(ref);
    }

    /**
     * @return the stored elements of the given types, empty when there are none
     */
    public List<CacheableApiElement> findByTypes(Iterable<String> types) {
        List<CacheableApiElement> elements = new ArrayList<CacheableApiElement>();
        ElementStore store = getStore();
        if (store != null) {
            for (WinkObjectReference ref : store.findByTypes(types)) {
                CacheableApiElement element = getByReference(ref);
                if (element != null) {
                    elements.add(element);
                }
            }
        }
        return elements;
    }

    /**
     * @return the stored elements of the given types whose name is one of the given names
     */
    public List<CacheableApiElement> retrieveElements(List<String> types, List<String> names) {
        List<CacheableApiElement> elements = new ArrayList<CacheableApiElement>();
        ElementStore store = getStore();
        if (store != null) {
            for (WinkObjectReference ref : store.findByTypesAndNames(types, names)) {
                CacheableApiElement element = getByReference(ref);
                if (element != null) {
                    elements.add(element);
                }
            }
        }
        return elements;
    }

    /**
     * A StringSet asks for the given types to be refreshed: listeners get what is stored at once,
     * then the lists fetched again from the server as they are persisted.
     */
    public void onEventMainThread(StringSet types) {
        EventBus.getDefault().post(new ElementCollection(findByTypes(types.values), types.values, Source.LOCAL));

        if (!User.isLoggedIn()) {
            return;
        }
        Context context = ApiEnvironment.getContext();
        if (!Collections.disjoint(types.values, WinkDevice.DEVICE_TYPES)) {
            WinkDevice.fetchAndPersistAll(context, null);
        }
        for (final String type : types.values) {
            String path = LIST_PATHS.get(type);
            if (path != null) {
                CacheableApiElement.fetchElements(path, context, new CacheableApiElement.ElementArrayCallback() {
                    @Override
                    public void onSuccess(CacheableApiElement[] elements) {
                        CacheableApiElement.persistElements(Arrays.asList(elements), type, null);
                    }
                });
            }
        }
    }

    // -------------------------- LOCAL HUBS --------------------------

    /**
     * @return the handler of the hub with this id, or null when it has none
     */
    public LocalDeviceHandler getLocalDeviceHandler(String hubId) {
        return hubId != null ? localDeviceHandlers.get(hubId) : null;
    }

    /**
     * @return the local hub registered for this hub id, or null
     */
    public LocalWinkHub getLocalHub(String hubId) {
        LocalDeviceHandler handler = getLocalDeviceHandler(hubId);
        return handler instanceof LocalWinkHub ? (LocalWinkHub) handler : null;
    }

    /**
     * Drops a handler that failed and stops it.
     */
    public void removeLocalDeviceHandler(LocalDeviceHandler handler) {
        localDeviceHandlers.values().removeAll(Collections.singleton(handler));
        handler.reset();
    }

    /**
     * Called by a local hub whose stream has ended.
     */
    public void unregisterLocalHub(LocalWinkHub localWinkHub) {
        localDeviceHandlers.values().removeAll(Collections.singleton(localWinkHub));
    }

    /**
     * Resolves again, on the main thread, the gateways already found whose hub has no handler.
     */
    public void refreshLocalHandlers() {
        handler.sendEmptyMessage(MSG_REFRESH_LOCAL_HANDLERS);
    }

    /**
     * Searches the network for local hubs; each one found is resolved on the main thread.
     */
    public void refreshLocalHubs() {
        SsdpDiscovery.startDiscovery(LOCAL_HUB_TYPES, new SsdpDiscovery.DetectionListener() {
            @Override
            public void onDetected(String deviceType, String location, String siteId) {
                handler.obtainMessage(MSG_RESOLVE_LOCAL_GATEWAY, new LocalGateway(deviceType, location, siteId)).sendToTarget();
            }

            @Override
            public void onTimeout() {
                Logger.log("no local hub found");
            }
        });
    }

    private void resolveLocalGateway(LocalGateway gateway) {
        final Hub hub = Hub.getByLocalId(gateway.mUuid);
        // A hub keeps its handler while that is registered
        if (hub == null || localDeviceHandlers.containsKey(hub.getId())) {
            return;
        }
        LocalWinkHub.resolve(gateway, new LocalWinkHub.LocalHubCallback() {
            @Override
            public void onResolved(LocalWinkHub localWinkHub) {
                if (!localDeviceHandlers.containsKey(hub.getId())) {
                    localDeviceHandlers.put(hub.getId(), localWinkHub);
                    // stored so that the next resolve re-uses its token
                    addElement(localWinkHub);
                    localWinkHub.subscribe();
                }
            }
        });
    }

    private void resetLocalHandlers() {
        for (LocalDeviceHandler handler : new ArrayList<LocalDeviceHandler>(localDeviceHandlers.values())) {
            handler.reset();
        }
        localDeviceHandlers.clear();
    }
}
