package weather;

import cloud.Cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import places.Places;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the weather service WeatherHelper calls (GET https://weather.service.example/forecast?location=lat,lon,
 * served through the cloud's server): the forecast of the place of the list nearest the location, from what the
 * start set with `weather CITY TEMPERATURE ICON SUMMARY` (Fahrenheit), the same for the next 24 hours; a place
 * with none set gets a 404. Each request prints one line.
 */
public class Weather {
	private final Places places;
	private final Map<Places.Place, JsonObject> current = new LinkedHashMap<Places.Place, JsonObject>();

	public Weather(Places places) {
		this.places = places;
	}

	/** The start's `weather CITY TEMPERATURE ICON SUMMARY`. */
	public synchronized String set(String city, String rest) {
		Places.Place place = places.find(city);
		String[] words = rest == null ? new String[0] : rest.split("\\s+", 3);
		if(place == null || words.length < 2)
			return "! weather CITY TEMPERATURE ICON SUMMARY";
		JsonObject weather = new JsonObject();
		weather.addProperty("temperature", Double.parseDouble(words[0]));
		weather.addProperty("icon", words[1]);
		weather.addProperty("summary", words.length > 2 ? words[2] : words[1]);
		current.put(place, weather);
		return "weather: " + place.name() + " " + words[0] + "F " + words[1];
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String location = Cloud.query(exchange).get("location");
		Places.Place place = null;
		if(exchange.getRequestURI().getPath().equals("/forecast") && location != null && location.matches("-?[\\d.]+,-?[\\d.]+"))
			place = places.nearest(Double.parseDouble(location.split(",")[0]), Double.parseDouble(location.split(",")[1]));
		JsonObject weather = place != null ? current.get(place) : null;
		if(weather == null) {
			Cloud.reply(exchange, "weather", 404, Cloud.error("not_found", "no forecast for this location"));
			return;
		}
		long now = System.currentTimeMillis() / 1000;
		JsonObject forecast = new JsonObject();
		forecast.addProperty("timezone", place.timezone);
		forecast.add("current", point(weather, now));
		JsonArray hourly = new JsonArray();
		for(int hour = 1; hour <= 24; hour++)
			hourly.add(point(weather, now - now % 3600 + hour * 3600));
		forecast.add("hourly", hourly);
		Cloud.reply(exchange, "weather", 200, forecast);
	}

	private static JsonObject point(JsonObject weather, long time) {
		JsonObject point = weather.deepCopy();
		point.addProperty("time", time);
		return point;
	}
}
