package com.ralrevik.android.wink.api.linkedservice;

import android.webkit.WebView;

/**
 * A custom webview for authentication flows.
 */
public class AuthWebView extends WebView {

    /**
     * Protected with no arguments, so only subclasses or package code construct it.
     */
    protected AuthWebView() {
        super(null);
    }
}
