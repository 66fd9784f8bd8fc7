/*
 * Image downloads through Picasso carry the same auth headers as API requests. Each opened
 * connection gets every header from WinkRequests.getAuthHeaders(), which is read fresh for each
 * image.
 */
package com.ralrevik.android.wink.api;

import android.content.Context;
import android.net.Uri;

import com.squareup.picasso.UrlConnectionDownloader;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.net.HttpURLConnection;

public final class PicassoHeaderDownloader extends UrlConnectionDownloader {
	private Context appContext;

	public PicassoHeaderDownloader(Context context) {
		super(context);
		appContext = context.getApplicationContext();
	}

	@Override
	protected HttpURLConnection openConnection(final Uri uri) throws IOException {
		final HttpURLConnection connection = super.openConnection(uri);
		final Header[] authHeaders = WinkRequests.getAuthHeaders();
		// With no stored token the array is null, and the image is requested without auth headers.
		if (authHeaders != null) {
			for (Header header : authHeaders) {
				connection.setRequestProperty(header.getName(), header.getValue());
			}
		}

		return connection;
	}
}
