/*
 * Hosts a third-party sign-in page in a WebView and reports the outcome to the hosting activity
 * once the page reaches one of the dismissal URLs. onStart sets up the view once, takes the start
 * URL from the arguments or fetches it for a linked service type, clears cookies and loads it. The
 * main view's WebViewClient blocks any navigation that is neither a dismissal URL nor https on an
 * allowed domain. A dismissal URL is either reported at once or first fetched with an HTTP client,
 * and the result goes to an activity that implements AuthenticationListener. Without such a
 * listener, or after a fatal error, the hosting activity is finished.
 */
package com.ralrevik.android.wink.projectone.linkedservices;

import android.net.http.SslError;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.logging.Logger;

import com.google.common.collect.Sets;
import com.ralrevik.android.wink.api.ApiEnvironment;
import com.ralrevik.android.wink.api.BaseResponseHandler;
import com.ralrevik.android.wink.api.WinkDevice;
import com.ralrevik.android.wink.api.WinkRequests;
import com.ralrevik.android.wink.api.cache.StringSet;
import com.ralrevik.android.wink.api.linkedservice.LinkedService;
import com.ralrevik.android.wink.core.ui.ConfigurableActionBar;
import com.ralrevik.android.wink.projectone.R;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Set;

/**
 * Expects arguments holding either URL or LINKED_SERVICE_TYPE, plus a DISMISSAL_URL list. dismiss
 * finishes the whole hosting activity, not only this fragment.
 */
public class WebviewAuthFragment extends Fragment {

    private static final String TAG = "WebviewAuthFragment";

    /**
     * Argument keys read in onStart. DISMISSAL_URL holds a string list of prefixes,
     * DISMISS_WITH_PREJUDICE is a boolean that defaults to false, and WAIT_FOR_MANUFACTURER_ID is
     * checked only for presence.
     */
    public static final String URL                         = "url";
    public static final String DISMISSAL_URL               = "dismissal_url";
    public static final String DISMISS_WITH_PREJUDICE      = "dismiss_with_prejudice";
    public static final String LINKED_SERVICE_TYPE         = "linked_service_type";
    public static final String WAIT_FOR_MANUFACTURER_ID    = "wait_for_manufacturer_id";

    /**
     * A null value means setup has not finished, so onStart runs the setup block only while it is
     * null. While an authorization URL fetch is still pending it stays null, so a second onStart
     * sets up the view again and fetches again.
     */
    String             mUrl;
    /**
     * Prefixes matched with startsWith against requested and navigated URLs. The list must be
     * non-null once the WebViewClient is installed, because matchesDismissalUrl iterates over it
     * directly.
     */
    ArrayList<String>  mDismissalUrls;
    WebView            mWebView;
    private ConfigurableActionBar mConfigurableActionBar;
    /**
     * When true, a dismissal URL is reported straight from its address instead of being fetched
     * first.
     */
    boolean mDismissWithPrejudice;

    /**
     * A host passes when it ends with any entry, so subdomains of each listed domain are accepted.
     * The host is lowercased before the check but the entries are not, so entries must stay
     * lowercase.
     */
    Set<String> mAllowedDomains = Sets.newHashSet(new String[]{".fitbit.com", ".google.com", ".facebook.com",
            ".uber.com", ".flexconnected.com", ".norrefen.com", ".echosolar.com"});

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resizing the window for the soft keyboard keeps the sign-in form fields visible while
        // the user types.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        View rootView = inflater.inflate(R.layout.webview_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mWebView = (WebView) view.findViewById(R.id.webview);
        mConfigurableActionBar = (ConfigurableActionBar) view.findViewById(R.id.custom_action_bar);
        mConfigurableActionBar.setRightVisible(false);
        // Only the cancel action does anything, and it finishes the hosting activity through
        // dismiss.
        mConfigurableActionBar.setConfigurableActionBarListener(new ConfigurableActionBar.ActionListener() {
            @Override
            public void onEdit() { }

            @Override
            public void onCancel() {
                dismiss();
            }

            @Override
            public void onDone() {    }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // On the first start mUrl is still null, so the view is configured and the load begins.
        // Later onStart calls, made after mUrl is set, skip all of this.
        if (mUrl == null) {
            mDismissalUrls = getArguments().getStringArrayList(DISMISSAL_URL);
            mWebView.getSettings().setSavePassword(false);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setDomStorageEnabled(true);
            // Multiple-window support sends window.open calls from the page to onCreateWindow
            // below instead of ignoring them.
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setSupportMultipleWindows(true);
            mWebView.setWebChromeClient(new WebChromeClient() {


                @Override
                public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                    // Alerts and console output are only logged. Returning the super result keeps
                    // the default handling.
                    Logger.debug(message);
                    return super.onJsAlert(view, url, message, result);
                }

                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    Logger.debug(consoleMessage.message());
                    return super.onConsoleMessage(consoleMessage);
                }

                @Override
                public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                    // Each popup gets a fresh WebView stacked as a child of mWebView. It shares
                    // this chrome client, so nested popups work the same way. It is handed back to
                    // the page through the WebViewTransport in resultMsg. Sending the message
                    // completes the open, and returning true tells WebView that a window was
                    // created.
                    WebView newWebView = new WebView(getContext());
                    newWebView.getSettings().setSavePassword(false);
                    newWebView.getSettings().setJavaScriptEnabled(true);
                    newWebView.setWebChromeClient(this);

                    mWebView.addView(newWebView);
                    WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                    transport.setWebView(newWebView);
                    resultMsg.sendToTarget();
                    return true;
                }

                @Override
                public void onCloseWindow(WebView window) {
                    // Removes the most recently added child, which assumes popups close in the
                    // reverse order of their creation.
                    mWebView.removeViewAt(mWebView.getChildCount() -1);
                }
            });
            mWebView.setWebViewClient(new WebViewClient() {
                // Set when any request starts with a dismissal prefix. This lets onPageFinished
                // report loads that never pass through shouldOverrideUrlLoading.
                boolean mDismiss = false;

                @Override
                public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                    if (matchesDismissalUrl(url)) {
                        mDismiss = true;
                    }

                    // WebView calls this on a background thread. The method only observes, and
                    // returning null lets the request load normally.
                    return null;
                }

                // A prefix match, so an entry ending in /callback also matches the same URL with a
                // query string appended. The first match wins, and an empty list matches nothing.
                private boolean matchesDismissalUrl(String url) {
                    for (String dismissalUrl : mDismissalUrls) {
                        if (url.startsWith(dismissalUrl)) {
                            return true;
                        }
                    }
                    return false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, final String url) {

                    // There are three outcomes. A non-dismissal URL loads only as https on an
                    // allowed host and is otherwise blocked with a toast. A dismissal URL is
                    // reported at once when mDismissWithPrejudice is set, and is otherwise fetched
                    // first.
                    if (!matchesDismissalUrl(url)) {

                        URI uri;
                        try {
                            uri = URI.create(url);
                        } catch (IllegalArgumentException e) {
                            // A URL that cannot be parsed is blocked like any other disallowed one.
                            return true;
                        }
                        // A URI with no host, such as a relative or opaque one, gives an empty
                        // string, which ends with no entry and so is blocked.
                        String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
                        boolean isWhitelisted = false;
                        for (String domain : mAllowedDomains) {
                            if (host.endsWith(domain)) {
                                isWhitelisted = true;
                                break;
                            }
                        }

                        // Both conditions must hold. Plain http on an allowed host, or https on
                        // any other host, falls through to the toast.
                        if ("https".equals(uri.getScheme()) && isWhitelisted) {
                            // don't intercept.  just open it.
                            return false;
                        }

                        // don't finish, just show a toast
                        if (getActivity() != null) {
                            // getString needs an attached fragment, which is why the activity
                            // check above is required.
                            String message = getString(R.string.cannot_load_url, url);
                            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                        }
                        return true;

                    } else if (mDismissWithPrejudice) {
                        Logger.info("finishing with prejudice since url contains mDismissalUrl:  " + url);
                        // Clearing the flag keeps onPageFinished from reporting again if
                        // shouldInterceptRequest already saw this URL.
                        mDismiss = false;
                        notifyAuthResult(url);
                    } else {

                        // Posting to the view's queue starts the fetch after this callback has
                        // returned true.
                        mWebView.post(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info("finishing since url contains mDismissalUrl:  " + url);
                                // Hiding the view keeps the partly loaded page out of sight while
                                // the dismissal URL is fetched in the background.
                                mWebView.setVisibility(View.INVISIBLE);
                                com.loopj.android.http.AsyncHttpClient client;
                                // URLs under either backend base URL use the app's client from
                                // WinkRequests. Any other host gets a plain AsyncHttpClient.
                                if (url.startsWith(WinkRequests.getProductionBaseUrl()) || url.startsWith(WinkRequests.getStagingBaseUrl())) {
                                    client = WinkRequests.getAsyncClient(getActivity());
                                } else {
                                    client = new com.loopj.android.http.AsyncHttpClient();
                                }

                                client.get(url, new com.loopj.android.http.AsyncHttpResponseHandler() {
                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers,
                                                          byte[] responseBody) {

                                        // A successful fetch reports the dismissal URL itself and
                                        // ignores the response body, so the outcome still depends
                                        // only on the URL text.
                                        notifyAuthResult(url);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers,
                                                          byte[] responseBody, Throwable error) {
                                        // When a listener exists, a failed request is passed
                                        // to onThirdPartyAuthFailure. Only a missing listener
                                        // leads to dismiss.
                                        if (getActivity() == null || !(getActivity() instanceof AuthenticationListener)) {
                                            dismiss();
                                        } else {
                                            ((AuthenticationListener) getActivity()).onThirdPartyAuthFailure(url);
                                        }
                                    }
                                });

                            }
                        });
                    }
                    // Returning true on both dismissal paths stops WebView from loading the
                    // dismissal URL itself.
                    return true;
                }

                // The substring "oauth?error" alone decides failure versus success. With no
                // listener attached, nothing is reported and the activity is finished.
                void notifyAuthResult(String url) {
                    // Example: a URL containing oauth?error=access_denied goes to
                    // onThirdPartyAuthFailure, while one containing oauth?code=abc goes to
                    // onThirdPartyAuthSuccess.
                    if (getActivity() != null  && (getActivity() instanceof  AuthenticationListener)) {
                        AuthenticationListener authenticationListener = (AuthenticationListener) getActivity();
                        if (url.contains("oauth?error")) {
                            authenticationListener.onThirdPartyAuthFailure(url);
                        } else {
                            authenticationListener.onThirdPartyAuthSuccess(url);
                        }
                    } else {
                        dismiss();
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Logger.info("onReceivedError"+errorCode+" description: " +description + " failingURL: " + failingUrl);
                    // Only a failure of the start URL itself is fatal. A failure of any other URL
                    // shows a retry toast and reloads the start URL, which clears cookies again.
                    if (mUrl.equals(failingUrl)) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.failure_third_party_login, Toast.LENGTH_LONG).show();
                        }
                        dismiss();
                    } else { // just try it again
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.failure_third_party_login_retry, Toast.LENGTH_LONG).show();
                        }
                        loadAuthUrl();
                    }
                }


                @Override
                public void onPageFinished(WebView view, String url) {

                    Logger.info("onPageFinished: " + mDismiss + " url: " + url);
                    // Here the URL of the finished page is reported, not the dismissal request
                    // that set the flag.
                    if (mDismiss) {
                        Logger.info("onPageFinished: getActivity: " + getActivity());
                        notifyAuthResult(url);
                    }
                }

                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                    // Staging builds continue past certificate errors. Every other build cancels
                    // the request.
                    if (ApiEnvironment.isStagingBuild()) {
                        handler.proceed();
                    } else {
                        handler.cancel();
                    }
                }
            });

            //we can explicitly be given a URL, but if not, we fetch it from the server
            mUrl = getArguments().getString(URL);
            // When the URL must be fetched, loading happens in onSuccess. A failed fetch is
            // logged, shown in a toast and dismisses the flow.
            if (mUrl == null) {
                // If the arguments contain neither URL nor LINKED_SERVICE_TYPE, nothing is loaded
                // and the view stays blank.
                String linkedServiceType = getArguments().getString(LINKED_SERVICE_TYPE);
                if (linkedServiceType != null) {
                    Logger.info("Fetching authorization URL for " + linkedServiceType);

                    LinkedService.fetchAuthorizationUrl(getActivity(), linkedServiceType, new BaseResponseHandler() {

                        @Override
                        public void onStart() {
                            Logger.info("start fetcher");
                        }

                        @Override
                        public void onSuccess(String url) {
                            // mUrl is stored before loading, so onReceivedError can compare
                            // failures against it and later onStart calls skip setup.
                            mUrl = url;

                            Logger.info("got " + url);

                            // The reply can arrive after the activity is gone, and loadAuthUrl
                            // needs the activity for the cookie manager, so the load is skipped
                            // when detached.
                            if (getActivity() != null) {
                                loadAuthUrl();
                            }
                        }

                        @Override
                        public void onFailure(Throwable e, String errorResponse) {
                            Logger.error("failed to fetch: " + errorResponse, e);
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), R.string.failure_third_party_login, Toast.LENGTH_LONG).show();
                            }
                            dismiss();
                        }
                    });
                }
            } else {
                loadAuthUrl();
            }
            // This flag is read only by navigation callbacks. Those run on the UI thread after
            // onStart returns, so setting it after the load has started is still in time.
            mDismissWithPrejudice = getArguments().getBoolean(DISMISS_WITH_PREJUDICE, false);

            if (getArguments().containsKey(WAIT_FOR_MANUFACTURER_ID)){
                    // Only the key's presence matters and its value is ignored. A StringSet of
                    // WinkDevice.DEVICE_TYPES is posted on the default EventBus.
                    EventBus.getDefault().post(new StringSet(WinkDevice.DEVICE_TYPES));
            }
        }
    }


    /**
     * Runs on the first load and on every retry from onReceivedError. Each time it clears all
     * WebView cookies before loading. mUrl and mWebView must be set, and the fragment must be
     * attached.
     */
    final void loadAuthUrl() {
        Logger.info("opening " + mUrl + " in this webview");
        // make them log in again
        //noinspection deprecation
        CookieSyncManager.createInstance(getActivity());
        CookieManager.getInstance().removeAllCookie();
        mWebView.loadUrl(mUrl);
    }

    /**
     * Does nothing when the fragment is detached, so late network or WebView callbacks can call it
     * without a check of their own.
     */
    protected final void dismiss() {
        if (getActivity() != null) {
            Logger.info("dismiss");
            getActivity().finish();
        }
    }
}
