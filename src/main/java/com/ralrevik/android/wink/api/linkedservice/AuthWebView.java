package com.ralrevik.android.wink.api.linkedservice;

import android.content.Context;
import android.webkit.WebView;

/**
 * A custom webview for authentication flows.
 */
public class AuthWebView extends WebView {

    /**
     * Protected, so only subclasses or package code construct it.
     */
    protected AuthWebView(Context context) {
        super(context);
    }
}
