/*
 * Represents a cacheable icon record and how to load and resolve icons. fetchIcons sends a GET for
 * the icon list to an IconListHandler. The handler parses the JSON array into Icon objects on a
 * background AsyncTask, then passes the list to the onIconsLoaded hook on the UI thread.
 * getIconUrl reads only icons already in local storage, picks the URL that matches the screen
 * density and drops any query string.
 */
package com.ralrevik.android.wink.api.icon;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.ralrevik.android.wink.api.APIService;
import com.ralrevik.android.wink.api.CacheableApiElement;
import com.ralrevik.android.wink.api.JsonResponseHandler;
import com.ralrevik.android.wink.api.Subscription;
import com.ralrevik.android.wink.api.WinkRequests;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Icon extends CacheableApiElement {

    public String ios_url;

    public AndroidIcon android_2;

    public String icon_type;

    @Override
    protected final String getDeprecatedId() {
        // icon_id is inherited, not declared in this class.
        return icon_id;
    }

    @Override
    protected final String getDeprecatedType() {
        return "icon";
    }

    @Override
    public String getPluralType() {
        return "icons";
    }

    public static void fetchIcons(Context context, IconListHandler listHandler) {
        WinkRequests.getWithDefaults(context, "/icons", listHandler);
    }

    @Override
    public String getType() {
        return "icon";
    }

    /**
     * Subclass and override onIconsLoaded to receive the parsed list; the Looper passed in is
     * handed to the base handler.
     */
    public static class IconListHandler extends JsonResponseHandler {
        public IconListHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void onSuccess(final JsonArray response, Subscription subscription) {

            AsyncTask<JsonArray, Void, List<Icon>> asyncTask = new AsyncTask<JsonArray, Void, List<Icon>>() {
                @Override
                protected List<Icon> doInBackground(JsonArray... jsons) {

                    // Parsing happens inside doInBackground so large icon lists do not block the
                    // thread that received the response.
                    CacheableApiElement[] icons = CacheableApiElement.fromJSON(jsons[0],
                            Icon.class);
                    // The raw List cast lets the CacheableApiElement array become a List<Icon>;
                    // copying it into an ArrayList gives a list that can be resized.
                    List<Icon> iconsList = new ArrayList<Icon>((List) Arrays.asList(icons));
                    return iconsList;
                }

                @Override
                protected void onPostExecute(List<Icon> iconList) {
                    onIconsLoaded(iconList);
                }
            };
            // From API 11 on, the thread pool executor is asked for explicitly; older versions use
            // plain execute.
            if (Build.VERSION.SDK_INT >= 11) {
                asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, response);
            } else {
                asyncTask.execute(response);
            }
        }

        /**
         * Empty by default; it runs on the UI thread through onPostExecute.
         */
        public void onIconsLoaded(List<Icon> iconList) {
        }
    }

    /**
     * Returns null when iconId is null, when the icon is not cached, when it has no android_2
     * entry or when the chosen density URL is null.
     */
    public static String getIconUrl(Context context, String iconId) {
        // only references icons cached locally
        APIService.getInstance().acquire();

        Icon icon;
        if (iconId != null) {
            icon = (Icon) retrieve("icon", iconId);
        } else {
            icon = null;
        }

        APIService.getInstance().release();

        String url = null;
        if (icon != null && icon.android_2 != null) {
            AndroidIcon androidIcon = icon.android_2;

            final int deviceDpi = context.getResources().getDisplayMetrics().densityDpi;

            // Buckets are inclusive upper bounds of 160, 240 and 320 dpi. For example, 213 dpi
            // gives the hdpi URL, 320 gives xhdpi and 480 gives xxhdpi.
            if (deviceDpi <= 160) {
                url = androidIcon.mdpi_url;
            } else if (deviceDpi <= 240) {
                url = androidIcon.hdpi_url;
            } else if (deviceDpi <= 320) {
                url = androidIcon.xhdpi_url;
            } else {
                url = androidIcon.xxhdpi_url;
            }

            // Cuts at the first question mark, so "a.png?v=2" becomes "a.png"; a URL without one
            // is kept whole.
            int index = url != null ? url.indexOf("?") : -1;
            if (index != -1) {
                url = url.substring(0, index);
            }
        }

        return url;
    }
}
