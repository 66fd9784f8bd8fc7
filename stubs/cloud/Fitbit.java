/*
 * Imitates Fitbit's OAuth 2 sign-in and token endpoints on two host names registered with Cloud,
 * keeping every account, code and token in memory. A correct password on the sign-in form gives a
 * one-use code, and the token endpoint trades that code or a refresh token for new tokens.
 */
package cloud;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Fitbit's OAuth 2 server (a service that can't be had), served by the cloud stand-in's HTTPS server
 * for the host names www.fitbit.com (the authorization page: GET /oauth2/authorize shows a sign-in form, POST
 * /login signs in and redirects to the client's redirect_uri with a code, or with error=access_denied when the
 * password is wrong) and api.fitbit.com (POST /oauth2/token: the authorization_code grant trades a code it issued,
 * once, for tokens; the refresh_token grant gives new ones; a client authenticates with HTTP Basic). Its accounts
 * come from the start's `fitbit EMAIL PASSWORD`; codes and tokens live in memory. Each request prints one line.
 */
public class Fitbit {
	private final Map<String, String> passwords = new LinkedHashMap<String, String>(); // e-mail -> password
	private final Map<String, String> users = new LinkedHashMap<String, String>(); // e-mail -> user id
	private final Map<String, String[]> codes = new LinkedHashMap<String, String[]>(); // code -> {user id, client, redirect_uri}
	private final Map<String, String> refreshTokens = new LinkedHashMap<String, String>(); // token -> user id

	public Fitbit(Cloud cloud) {
		cloud.host("www.fitbit.com", this::www);
		cloud.host("api.fitbit.com", this::api);
	}

	/** A Fitbit account the person has. */
	public synchronized void account(String email, String password) {
		passwords.put(email, password);
		users.put(email, Integer.toString(0x2A0000 + users.size(), 36).toUpperCase());
		System.out.println("fitbit: account " + email + " (user " + users.get(email) + ")");
	}

	private synchronized void www(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = Cloud.query(exchange);
		if(exchange.getRequestMethod().equals("GET") && path.equals("/oauth2/authorize") && "code".equals(query.get("response_type"))
				&& query.get("client_id") != null && query.get("redirect_uri") != null) {
			StringBuilder page = new StringBuilder("<html><body><h1>Log in to Fitbit</h1><form method=\"post\" action=\"/login\">");
			for(String name : new String[] {"client_id", "redirect_uri", "scope"})
				page.append("<input type=\"hidden\" name=\"" + name + "\" value=\"" + String.valueOf(query.get(name)).replace("\"", "&quot;") + "\">");
			page.append("<input name=\"email\"><input name=\"password\" type=\"password\"><button>Log in and allow</button></form></body></html>");
			send(exchange, 200, "text/html", page.toString());
		} else if(exchange.getRequestMethod().equals("POST") && path.equals("/login")) {
			Map<String, String> form = form(exchange);
			String email = form.get("email");
			String redirect = form.get("redirect_uri");
			if(email != null && form.get("password") != null && form.get("password").equals(passwords.get(email))) {
				String code = UUID.randomUUID().toString().replace("-", "");
				codes.put(code, new String[] {users.get(email), form.get("client_id"), redirect});
				exchange.getResponseHeaders().set("Location", redirect + "?code=" + code + "#_=_");
			} else {
				exchange.getResponseHeaders().set("Location", redirect + "?error=access_denied&error_description="
						+ URLEncoder.encode("The user denied the request.", "UTF-8"));
			}
			send(exchange, 302, "text/html", "");
		} else {
			send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
		}
	}

	private synchronized void api(HttpExchange exchange) throws IOException {
		Map<String, String> form = form(exchange);
		// The Basic credentials are built from client_id and client_secret in this same request
		// body, so any pair passes if the Authorization header matches it; Fitbit instead checks
		// them against its registered applications.
		String client = form.get("client_id") + ":" + form.get("client_secret");
		String basic = "Basic " + Base64.getEncoder().encodeToString(client.getBytes(StandardCharsets.UTF_8));
		String user = null;
		if(!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/oauth2/token")) {
			Cloud.reply(exchange, "fitbit", 404, error("not_found", "No such resource"));
			return;
		}
		if(!basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			Cloud.reply(exchange, "fitbit", 401, error("invalid_client", "Invalid authorization header"));
			return;
		}
		if("authorization_code".equals(form.get("grant_type"))) {
			String[] code = codes.remove(String.valueOf(form.get("code")));
			if(code != null && code[1].equals(form.get("client_id")) && code[2].equals(form.get("redirect_uri")))
				user = code[0];
		} else if("refresh_token".equals(form.get("grant_type"))) {
			user = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
		}
		if(user == null) {
			Cloud.reply(exchange, "fitbit", 400, error("invalid_grant", "Authorization code or refresh token invalid: " + form.get("code")));
			return;
		}
		JsonObject token = new JsonObject();
		String refresh = UUID.randomUUID().toString().replace("-", "");
		refreshTokens.put(refresh, user);
		token.addProperty("access_token", UUID.randomUUID().toString().replace("-", ""));
		token.addProperty("expires_in", 28800);
		token.addProperty("refresh_token", refresh);
		// The scope is fixed here whatever scope the sign-in page asked for, unlike Fitbit, which
		// returns the scopes the user granted.
		token.addProperty("scope", "activity sleep profile social");
		token.addProperty("token_type", "Bearer");
		token.addProperty("user_id", user);
		Cloud.reply(exchange, "fitbit", 200, token);
	}

	private static JsonObject error(String type, String message) {
		JsonObject error = new JsonObject();
		error.addProperty("errorType", type);
		error.addProperty("message", message);
		JsonObject json = new JsonObject();
		json.add("errors", new com.google.gson.JsonArray());
		json.getAsJsonArray("errors").add(error);
		json.addProperty("success", false);
		return json;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		Map<String, String> form = new LinkedHashMap<String, String>();
		for(String pair : out.toString("UTF-8").split("&"))
			if(!pair.isEmpty())
				form.put(URLDecoder.decode(pair.replaceFirst("=.*", ""), "UTF-8"),
						pair.contains("=") ? URLDecoder.decode(pair.replaceFirst("^[^=]*=", ""), "UTF-8") : "");
		return form;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if(bytes.length > 0)
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		System.out.println("fitbit: " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
	}
}
