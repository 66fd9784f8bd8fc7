package com.ralrevik.android.wink.util.weather;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.projectone.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches and reads the forecast shown on the main screen. The service answers
 * GET {host}/forecast?location=lat,lon with
 * {"timezone": "America/Chicago",
 *  "current": {"time": 1500000000, "temperature": 72.4, "icon": "clear-day", "summary": "Clear"},
 *  "hourly": [{"time": ..., "temperature": ..., "icon": ..., "summary": ...}, ...]}
 * (temperatures in Fahrenheit, times in epoch seconds).
 */
public final class WeatherHelper {

    private static final String WEATHER_SERVICE_URL = "https://weather.service.example/forecast?location=";

    /** Hours between the forecasts listed under the current weather, and how many are listed. */
    private static final int HOUR_INCREMENT = 3;
    private static final int FORECAST_COUNT = 8;

    /**
     * Icons the service names, mapped to the app's drawables; any other icon gets ic_temperature.
     */
    private static final Map<String, Integer> icons = new HashMap<>();
    static {
        icons.put("rain", R.drawable.ic_water);
        icons.put("sleet", R.drawable.ic_water);
        icons.put("snow", R.drawable.ic_cool);
        icons.put("wind", R.drawable.ic_fan);
    }

    public static void fetchForecast(Context context, String location, BaseResponseHandler responseHandler) {
        WinkRequests.get(context, WEATHER_SERVICE_URL + location, responseHandler);
    }

    public static WeatherInfo parseCurrentWeather(JsonObject result) {
        return result.has("current") ? parseWeather(result.getAsJsonObject("current")) : null;
    }

    public static ArrayList<WeatherInfo> parseHourlyWeather(JsonObject result) {
        ArrayList<WeatherInfo> hourly = new ArrayList<>();
        if (result.has("hourly")) {
            JsonArray entries = result.getAsJsonArray("hourly");
            for (JsonElement entry : entries) {
                hourly.add(parseWeather(entry.getAsJsonObject()));
            }
        }
        return hourly;
    }

    /**
     * Picks from the hourly list one forecast every HOUR_INCREMENT hours, starting HOUR_INCREMENT
     * hours from now, up to FORECAST_COUNT of them.
     */
    public static ArrayList<WeatherInfo> getNextForecasts(ArrayList<WeatherInfo> hourly) {
        ArrayList<WeatherInfo> next = new ArrayList<>();
        long nextTime = System.currentTimeMillis() / 1000 + HOUR_INCREMENT * 3600;
        for (WeatherInfo info : hourly) {
            if (next.size() == FORECAST_COUNT) {
                break;
            }
            if (info.time >= nextTime) {
                next.add(info);
                nextTime = info.time + HOUR_INCREMENT * 3600;
            }
        }
        return next;
    }

    public static String getTimezone(JsonObject result) {
        return result.has("timezone") ? result.get("timezone").getAsString() : null;
    }

    /**
     * Background color for a temperature in Fahrenheit, from the app's palette: wink_blue below
     * 40, wink_green below 60, wink_orange below 80, wink_red from 80.
     */
    public static int getTemperatureColor(double temperature) {
        if (temperature < 40) {
            return 0xFF00A6E0;
        } else if (temperature < 60) {
            return 0xFF7AC143;
        } else if (temperature < 80) {
            return 0xFFF58A1F;
        }
        return 0xFFE8473F;
    }

    public static int getFilledIcon(String icon) {
        Integer res = icons.get(icon);
        return res != null ? res : R.drawable.ic_temperature;
    }

    private static WeatherInfo parseWeather(JsonObject entry) {
        WeatherInfo info = new WeatherInfo();
        info.time = entry.get("time").getAsLong();
        info.temperature = entry.get("temperature").getAsDouble();
        info.icon = entry.get("icon").getAsString();
        info.summary = entry.get("summary").getAsString();
        return info;
    }
}
