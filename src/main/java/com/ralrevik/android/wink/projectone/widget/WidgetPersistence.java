/*
 * Stores the placed widgets in the "widgets" SharedPreferences as one JSON array under
 * "widgetids", with each element a JSON object encoded as a string. Add, remove and update each
 * read the whole list with getWidgets, change it in memory and write all of it back through
 * setWidgets. List matching calls the passed widget's equals, and for a LauncherAppWidgetInfo that
 * compares appWidgetId. A separate "configured_widget_2" flag, set on the first save, lets
 * isConfigured tell a layout that was never saved from an empty one. Writes use apply(), so they
 * are asynchronous.
 */
package com.ralrevik.android.wink.projectone.widget;

import android.content.Context;
import android.content.SharedPreferences;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetPersistence {


	static final String WIDGET_SHARED_PREFERENCES = "widgets";
	static final String WIDGET_KEY = "widgetids";
    static final String WIDGET_CONFIGURED = "configured_widget_2";

	public static void addDesktopAppWidget(Context context, ItemInfo widget) {

		ArrayList<ItemInfo> widgetList = getWidgets(context);

		// A widget whose ID is already stored is neither added again nor rewritten.
		if (!widgetList.contains(widget)) {
			widgetList.add(widget);
			setWidgets(context, widgetList);
		}

		Logger.log("addDesktopAppWidget "+widget.appWidgetId+" "+widgetList);

	}

	public static void removeDesktopAppWidget(Context context, ItemInfo widget) {

		ArrayList<ItemInfo> widgetList = getWidgets(context);

		Logger.log("removeDesktopAppWidget: "+widget.appWidgetId+" list: "+widgetList);


		// ArrayList.remove drops only the first equal entry. If none matches, storage is left
		// unchanged.
		if (widgetList.remove(widget)) {
            setWidgets(context, widgetList);

		} else {
			Logger.log("removeDesktopAppWidget could not remove "+widget);
		}

	}

	public static void updateDesktopAppWidget(Context context, ItemInfo widget) {
		ArrayList<ItemInfo> widgetList = getWidgets(context);

		// Keeps the widget's position. Example: for [a, b, c, d] with c at index 2, c is removed
		// and the passed widget is inserted at 2, so the order stays the same while the stored
		// fields come from the new object.
		int index = widgetList.indexOf(widget);

		if (index != -1) {
			widgetList.remove(widget);
			widgetList.add(index, widget);
            setWidgets(context, widgetList);
			Logger.log("updateDesktopAppWidget updated widget.");
		} else {
			Logger.warn("updateDesktopAppWidget could not find widget to update..!");
		}

	}

	public static ArrayList<ItemInfo> getWidgets(Context context) {
		ArrayList<ItemInfo> widgetList = new ArrayList<ItemInfo>();
		// Mode 0 is Context.MODE_PRIVATE.
		SharedPreferences sharedPref = context.getSharedPreferences(WIDGET_SHARED_PREFERENCES, 0);

		if (sharedPref.contains(WIDGET_KEY)) {
			try {
				JSONArray array = new JSONArray(sharedPref.getString(WIDGET_KEY, null));

				for (int i = 0; i < array.length(); i++) {
					// Each array element is a string that holds a JSON object, so it is parsed a
					// second time.
					JSONObject widget = new JSONObject(array.getString(i));

					// "widgetid" is the only required field. If getInt throws, the catch below
					// ends the loop, and the widgets parsed so far are still returned.
					LauncherAppWidgetInfo list = new LauncherAppWidgetInfo(widget.getInt("widgetid"), null);
					// Missing position and size fields default to -1, rowsused to 1, and both
					// resizeable flags to false.
					list.height = widget.optInt("height", -1);
					list.width = widget.optInt("width", -1);
					list.x = widget.optInt("x", -1);
					list.y = widget.optInt("y", -1);
					list.rowsused = widget.optInt("rowsused", 1);
					list.resizeable = widget.optBoolean("resizeable", false);
					list.resizeableHorizontal = widget.optBoolean("resizeableH", false);
					// optString returns "" when the key is missing, so a provider stored as null
					// reads back as "".
					list.provider = widget.optString("provider");

					widgetList.add(list);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		return widgetList;
	}

    public static void setWidgets(Context context, List<ItemInfo> widgets) {
        SharedPreferences s = context.getSharedPreferences(WIDGET_SHARED_PREFERENCES, 0);

        // Mark the widgets as configured the first time they are saved.
        if (!s.contains(WIDGET_CONFIGURED)) {
            s.edit().putBoolean(WIDGET_CONFIGURED, true).apply();
        }

        // An empty list removes the key instead of storing "[]"; getWidgets then returns an empty
        // list either way.
        if (widgets.size() == 0) {

            s.edit().remove(WIDGET_KEY).apply();

        } else {

            try {
                JSONArray array = new JSONArray();

                for (int i = 0; i < widgets.size(); i++) {

                    JSONObject widgetJSON = new JSONObject();

                    // "type" is written, but getWidgets never reads it.
                    widgetJSON.put("type", "widget");
                    widgetJSON.put("widgetid", widgets.get(i).appWidgetId);
                    widgetJSON.put("height", widgets.get(i).height);
                    widgetJSON.put("width", widgets.get(i).width);
                    widgetJSON.put("x", widgets.get(i).x);
                    widgetJSON.put("y", widgets.get(i).y);
                    widgetJSON.put("rowsused", widgets.get(i).rowsused);
                    widgetJSON.put("resizeable", widgets.get(i).resizeable);
                    widgetJSON.put("resizeableH", widgets.get(i).resizeableHorizontal);
                    // org.json's put removes the key when the value is null, so a null provider
                    // leaves no "provider" entry.
                    widgetJSON.put("provider", widgets.get(i).provider);

                    // The object is stored as its string form, which is why getWidgets parses each
                    // element twice.
                    array.put(widgetJSON.toString());
                }

                s.edit().putString(WIDGET_KEY, array.toString()).apply();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

	/**
	 * Removes only the list and keeps the configured flag, so isConfigured still returns true
	 * afterwards.
	 */
	public static void clearWidgets(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(WIDGET_SHARED_PREFERENCES, 0);

		sharedPref.edit().remove(WIDGET_KEY).apply();
	}

	/**
	 * Becomes true once setWidgets has run, even if it ran with an empty list.
	 */
	public static boolean isConfigured(Context context) {

		SharedPreferences sharedPref = context.getSharedPreferences(WIDGET_SHARED_PREFERENCES, 0);

		boolean ret = sharedPref.contains(WIDGET_CONFIGURED);

		return ret;
	}
}
