package com.ralrevik.android.wink.api;

import com.loopj.android.http.AsyncHttpClient;

/**
 * Async client used for the API requests.
 */
final class AsyncApiClient extends AsyncHttpClient { }
