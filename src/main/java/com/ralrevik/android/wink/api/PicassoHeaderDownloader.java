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
	protected HttpURLConnection a(final Uri uri) throws IOException {
		final HttpURLConnection connection = super.a(uri);
		final Header[] authHeaders = WinkRequests.getAuthHeaders();
		if (authHeaders != null) {
			for (Header header : authHeaders) {
				connection.setRequestProperty(header.c(), header.d());
			}
		}

		return connection;
	}
}
