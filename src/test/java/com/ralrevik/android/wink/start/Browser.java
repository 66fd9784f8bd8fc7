package com.ralrevik.android.wink.start;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The browser behind the app's WebView, which Robolectric does not load (the start's `web`): it fetches from the
 * stand-ins the URL the WebView was last asked to load, or submits the form of the page it shows with the person's
 * words in its empty fields, and hands each redirect to the app's WebViewClient, as a browser does (the app takes
 * a URL it overrides; the others are loaded); a page loaded ends in the client's onPageFinished. Each request prints
 * one line.
 */
class Browser {
	private static final Pattern INPUT = Pattern.compile("<input[^>]*>");
	private String page = ""; // the page shown
	private URL shown;

	/** With no words the WebView's last URL, else the page's form filled with the words. */
	void web(WebView view, String words) throws IOException {
		WebViewClient client = shadowOf(view).getWebViewClient();
		String url = shadowOf(view).getLastLoadedUrl();
		String form = null;
		if(words != null) {
			if(shown == null)
				throw new IllegalStateException("no page shown");
			Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]*)\"").matcher(page);
			url = new URL(shown, action.find() ? action.group(1) : "").toString();
			StringBuilder fields = new StringBuilder();
			String[] typed = words.split("\\s+");
			int next = 0;
			for(Matcher input = INPUT.matcher(page); input.find(); ) {
				Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(input.group());
				Matcher value = Pattern.compile("value=\"([^\"]*)\"").matcher(input.group());
				if(name.find())
					fields.append(fields.length() > 0 ? "&" : "").append(URLEncoder.encode(name.group(1), "UTF-8")).append("=")
							.append(URLEncoder.encode(value.find() ? value.group(1).replace("&quot;", "\"") : next < typed.length ? typed[next++] : "", "UTF-8"));
			}
			form = fields.toString();
		}
		while(url != null) {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(false);
			if(form != null) {
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try(OutputStream out = connection.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			System.out.println("web: " + connection.getRequestMethod() + " " + url + " " + status);
			String location = connection.getHeaderField("Location");
			if(status / 100 == 3 && location != null) {
				url = new URL(new URL(url), location).toString();
				form = null;
				if(client.shouldOverrideUrlLoading(view, url)) {
					System.out.println("web: the app takes " + url);
					return;
				}
			} else {
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				if(in != null)
					in.transferTo(body);
				page = body.toString("UTF-8");
				shown = new URL(url);
				client.onPageFinished(view, url);
				url = null;
			}
		}
	}
}
