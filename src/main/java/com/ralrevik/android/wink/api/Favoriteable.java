/*
 * Keeps a per-user list of favorite ids under the "favorite_pref" setting, using
 * CacheableApiElement's local-setting helpers, so reads are synchronous while writes are queued on
 * a background task. saveFavorites adds or removes one id, isFavorite checks membership, and
 * cleanFavorites keeps only entries that match a current Scene key.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class Favoriteable extends CacheableApiElement {

    private static final String FAVORITE_PREF_KEY = "favorite_pref";

    public static List<String> retrieveFavorites(Context context){
        return retrieveLocalSetting(context, FAVORITE_PREF_KEY);
    }

    public static void persistFavorites(Context context, List<String> favorites){
        persistLocalSetting(context, FAVORITE_PREF_KEY, favorites, null);
    }

    /**
     * index ends at the first entry equal to local_id, because indexOf returns the first match, or
     * stays -1. E.g. [a,b] with (c, true) becomes [a,b,c] and with (a, false) becomes [b]; other
     * cases persist the list unchanged.
     */
    public static void saveFavorites(Context context, String local_id, boolean isFavorite){
        List<String> newFav = new ArrayList<String>(retrieveFavorites(context));

        int index = -1;
        for (String id : newFav){
            index = (id.equals(local_id))? newFav.indexOf(id) : index;
        }

        if (index >= 0 && !isFavorite){ // if favorite and shouldn't be, remove device
            newFav.remove(index);
        }else if (index==-1 && isFavorite){	// if not favorite and should be, add device.
            newFav.add(local_id);
        }

        persistFavorites(context, newFav);

    }


    public static boolean isFavorite(Context context, String local_id){
        List<String> fav = retrieveFavorites(context);
        for (String favoriteableId : fav){
            if (favoriteableId.equals(local_id)){
                return true;
            }
        }
        return false;
    }

    /**
     * Favorites must be Scene keys in "type/id" form; any entry that matches no current scene is
     * dropped before the list is saved.
     */
    public static void cleanFavorites(Context context){
        List<String> newFav = new ArrayList<String>(retrieveFavorites(context));
        List<Scene> scenes = Scene.retrieveList();
        List<String> sceneIds = new ArrayList<String>();
        for(Scene scene : scenes){
            sceneIds.add(scene.getKey());
        }
        Iterator<String> i = newFav.iterator();
        while (i.hasNext()){
            String pref = i.next();
            if (!sceneIds.contains(pref)){
                i.remove();
            }
        }
        persistFavorites(context, newFav);
    }
}
