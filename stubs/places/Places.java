package places;

import cloud.Cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the two location services the panel calls, over the small place list shipped in places.txt:
 * ip-api (GET http://ip-api.com/json, the panel's location from its address: the place the start set with
 * `location`, or the service's own failure reply while none is set) and the geocoder (GET
 * https://geocoder.service.example/locations?q=&lat=&long= searches the list, /reverse?lat=&long= gives the
 * nearest place). Each request prints one line.
 */
public class Places {
	public static class Place {
		public String city, state, country, timezone;
		public double lat, lon;

		public String name() {
			return city + ", " + state;
		}
	}

	public final List<Place> places = new ArrayList<Place>();
	private volatile Place location; // what ip-api reports; null: its failure reply

	public Places() throws IOException {
		for(String line : Files.readAllLines(Paths.get("stubs/places/places.txt"), StandardCharsets.UTF_8)) {
			if(line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] f = line.split("\\|");
			Place place = new Place();
			place.city = f[0];
			place.state = f[1];
			place.country = f[2];
			place.lat = Double.parseDouble(f[3]);
			place.lon = Double.parseDouble(f[4]);
			place.timezone = f[5];
			places.add(place);
		}
	}

	/** The place named "City" or "City, ST"; null for none. */
	public Place find(String name) {
		for(Place place : places)
			if(place.name().equalsIgnoreCase(name.trim()) || place.city.equalsIgnoreCase(name.trim()))
				return place;
		return null;
	}

	public Place nearest(double lat, double lon) {
		Place nearest = null;
		for(Place place : places)
			if(nearest == null || distance(place, lat, lon) < distance(nearest, lat, lon))
				nearest = place;
		return nearest;
	}

	static double distance(Place place, double lat, double lon) {
		double x = (place.lon - lon) * Math.cos(Math.toRadians((place.lat + lat) / 2));
		double y = place.lat - lat;
		return Math.sqrt(x * x + y * y);
	}

	/** The start's `location NAME`: where ip-api places the panel; `location off` unsets it. */
	public String locate(String name) {
		if(name.equals("off")) {
			location = null;
			return "ip-api: no location";
		}
		Place place = find(name);
		if(place == null)
			return "! no such place: " + name;
		location = place;
		return "ip-api: at " + place.name();
	}

	/** ip-api.com on port 80. */
	public void ipApi(HttpExchange exchange) throws IOException {
		JsonObject json = new JsonObject();
		Place place = location;
		if(place == null || !exchange.getRequestURI().getPath().startsWith("/json")) {
			json.addProperty("status", "fail");
			json.addProperty("message", place == null ? "reserved range" : "invalid query");
		} else {
			json.addProperty("status", "success");
			json.addProperty("country", place.country);
			json.addProperty("region", place.state);
			json.addProperty("city", place.city);
			json.addProperty("lat", place.lat);
			json.addProperty("lon", place.lon);
			json.addProperty("timezone", place.timezone);
		}
		json.addProperty("query", exchange.getRemoteAddress().getAddress().getHostAddress());
		Cloud.reply(exchange, "ip-api", 200, json);
	}

	/** The geocoder's https hosts. */
	public void geocoder(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Cloud.query(exchange);
		if(path.equals("/locations") && query.containsKey("q")) {
			String q = query.get("q").toLowerCase().trim();
			List<Place> found = new ArrayList<Place>();
			for(Place place : places)
				if(!q.isEmpty() && (place.city + ", " + place.state + ", " + place.country).toLowerCase().startsWith(q))
					found.add(place);
			if(query.get("lat") != null && query.get("long") != null) {
				double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("long"));
				found.sort(Comparator.comparingDouble(place -> distance(place, lat, lon)));
			}
			JsonArray list = new JsonArray();
			for(Place place : found)
				list.add(location(place));
			Cloud.reply(exchange, "geocoder", 200, list);
		} else if(path.equals("/reverse") && query.containsKey("lat") && query.containsKey("long")) {
			Cloud.reply(exchange, "geocoder", 200, location(nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("long")))));
		} else {
			Cloud.reply(exchange, "geocoder", 404, Cloud.error("not_found", "no such path"));
		}
	}

	private static JsonObject location(Place place) {
		JsonObject json = new JsonObject();
		json.addProperty("description", place.city + ", " + place.state + ", " + place.country);
		json.addProperty("lat", place.lat);
		json.addProperty("long", place.lon);
		JsonObject address = new JsonObject();
		address.addProperty("city", place.city);
		address.addProperty("state", place.state);
		json.add("address", address);
		return json;
	}
}
