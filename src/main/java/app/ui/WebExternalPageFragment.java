/*
 * Shows a web page in a WebView inside this fragment, loading either a fixed target URL or a URL
 * filled in from a command template, and switches between the page, a progress spinner and an
 * offline view with a retry button. Lifecycle callbacks and outside calls (setLoading, refresh,
 * onRefresh, resetAndReload) open or close the pageLoadAllowed gate and move loadState.
 * startLoadPage and navigateToMain then pick the URL and hand it to loadPageUrl. The inner
 * PageWebViewClient reacts to WebView events: it moves loadState through started, finished, failed
 * and cancelled, polls progress to stop a load that takes longer than MAX_WAIT, and funnels every
 * error into one handler that shows the offline view. Fragment and client share loadState,
 * loginStatus, loadStalled and offlineShown, so the order in which these callbacks run decides
 * which view ends up visible.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import app.account.AppInfo;
import app.account.WalletSdk;
import config.FeatureFlags;
import app.dialogs.TimeSyncDialog;
import app.security.LocationFinder;
import app.security.TimeProvider;
import app.milafen.PaymentLayer;
import app.util.DarkModeConfig;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.BaseFragment;
import net.valdeza.turunjoukkoliikenne.views.CustomWebView;

/**
 * Subclasses can set targetUrl, turn on strict error reporting, or take over link clicks through
 * handleUrlOverride. The host drives loading through setLoading, refresh, onRefresh and
 * hasPendingUpdate.
 */
public class WebExternalPageFragment extends BaseFragment {

    private static final String LOG_TAG = "WebExternalPageFragment";

    /**
     * Bundle key under which loadState is saved in onSaveInstanceState and read back in
     * onViewStateRestored.
     */
    private static final String LOAD_STATE = "mLoadState";

    /**
     * Load states: 0 cancelled, -1 failed, 1 pending, 2 started, 3 finished.
     */
    private static final int MSG_UPDATE_CANCELLED = 0;
    private static final int MSG_UPDATE_FAILED = -1;
    private static final int MSG_UPDATE_PENDING = 1;
    private static final int MSG_UPDATE_STARTED = 2;
    private static final int MSG_UPDATE_END = 3;

    /**
     * 1 * 80 * 1000 = 80,000 ms of uptime, counted from the moment startProgressMonitor records
     * stallStartTime.
     */
    private static final int MAX_WAIT = 1 * 80 * 1000;

    /**
     * Gets the final loadState after each handled onPageFinished, and onResumed from onResume. It
     * is cleared in onDestroy.
     */
    @Nullable
    private PageStateListener pageStateListener;
    /**
     * Set once, from the first finished load that is not about:blank and not skipped by
     * ignoreNextCallback. hasPendingUpdate treats this URL as the home page for back navigation.
     */
    private String firstUrl;

    /**
     * Static, so every instance of this fragment shares it. loadPageUrl resets it to false on each
     * load, and onPageFinished and onReceivedError read it.
     */
    public static boolean loadCancelled;

    /**
     * Guards resetAndReload against being entered again while it is still running.
     */
    private boolean reloading = false;
    /**
     * Set by the progress monitor when a load times out. The next loadPageUrl then keeps the
     * offline view up, and onPageFinished counts the page as failed.
     */
    private boolean loadStalled = false;

    private LinearLayout progressSpinner;
    /**
     * Refreshed from WalletSdk after each finished page. The value "NO_LOGIN" makes startLoadPage
     * reload and makes buildUrl insert the login segment; the initial empty string does neither.
     */
    private String loginStatus = "";
    /**
     * Lets showOffline and showWebView act only on a real change of view, so the first error text
     * shown stays until the page view returns.
     */
    private boolean offlineShown = false;
    private View offlineView;
    private TextView offlineErrorText;

    /**
     * Starts as pending, so the first startLoadPage that passes its checks navigates.
     */
    private int loadState = MSG_UPDATE_PENDING;
    /**
     * True from onStart until onStop, and also set by onRefresh and resetAndReload. While false,
     * startLoadPage returns early, onPageStarted stops the load, and no progress monitor starts.
     */
    private boolean pageLoadAllowed = false;
    private boolean hideProgress = false;
    /**
     * Allowed clock drift in seconds, from the "time_sync_limit" argument. Zero or a negative
     * value turns checkTimeSync off.
     */
    private int timeSyncLimit = 0;
    /**
     * Fills the {command} placeholder in buildUrl. commandParams below is appended unchanged to
     * the end of the built URL.
     */
    private String command;
    private String commandParams;
    /**
     * Copied from the fragment tag in onCreateView. Only the tag "ExtHtmlTicket" turns on the
     * clock drift check.
     */
    private String fragmentTag = "";
    /**
     * When true, buildUrl fills {login} or reloads the current page instead of building a URL.
     */
    protected boolean userLoginEnabled = true;
    /**
     * When true, buildUrl sends the default "0.0" coordinates without asking LocationFinder.
     */
    private boolean skipLocation = false;
    /**
    When targetUrl is provided, load only that URL. Else build the URL from the command.
     */
    protected String targetUrl = null;
    /**
     * Layout root view for invalidating the view when the page has finished loading.
     */
    @Nullable
    private ViewGroup rootView = null;

    /**
     * An error whose code is in this list skips the offline view in onReceivedError; it is only
     * passed to super.
     */
    private final ArrayList<Integer> ignoredErrorCodes = new ArrayList<>();

    /**
     * Compares scheme and host, both ignoring case, and the exact port of the origin with those of
     * targetUrl, or of the SDK app URL when there is no target. Ports are compared as Uri returns
     * them: an origin with an explicit :443 gives 443, while a base without a port gives -1, so
     * they do not match. A null origin, null base or missing host or scheme gives false.
     */
    private boolean isPageOrigin(String origin) {
        String base = targetUrl != null ? targetUrl : WalletSdk.getInstance().getAppUrl();
        if (origin == null || base == null) {
            return false;
        }
        Uri requested = Uri.parse(origin);
        Uri page = Uri.parse(base);
        return requested.getHost() != null && requested.getHost().equalsIgnoreCase(page.getHost())
                && requested.getScheme() != null && requested.getScheme().equalsIgnoreCase(page.getScheme())
                && requested.getPort() == page.getPort();
    }

    /**
     * Returns "" until onCreateView has set rootView, and for an untagged fragment. It is used
     * only in progress log lines.
     */
    private String currentTag() {
        if (rootView == null || getTag() == null) {
            return "";
        }
        return getTag();
    }

    /**
     * Runs from onStart. It compares the time from TimeProvider with the device clock. The limit
     * is converted to milliseconds: a limit of 30 allows 30,000 ms, so a 45,000 ms gap in either
     * direction opens the date settings dialog.
     */
    private void checkTimeSync() {
        long currentReported;
        long actualTime;
        if (!fragmentTag.equals("ExtHtmlTicket") || timeSyncLimit <= 0) {
            return;
        }

        currentReported = TimeProvider.getInstance().getCurrentTime();
        actualTime = System.currentTimeMillis();

        // The two branches together test whether the absolute difference exceeds the limit. Equal
        // times, or a gap exactly at the limit, do nothing.
        if ((currentReported > actualTime && (currentReported - actualTime) > (timeSyncLimit * 1000)) || (currentReported < actualTime && (actualTime - currentReported) > (timeSyncLimit * 1000))) {
            //load time settings
            showDateSettingsDialog();
        }
    }

    /**
     * Does nothing unless the offline view is currently shown. Otherwise it hides the offline
     * view, shows the page view and clears offlineShown.
     */
    private void showWebView() {
        if (offlineShown == false) {
            return;
        }

        if (offlineView != null) {
            offlineView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
        offlineShown = false;
    }

    /**
     * Does nothing for an empty URL or a missing WebView. It installs a new chrome client and a
     * new PageWebViewClient on every call, so the progress monitor and ignoreNextCallback start
     * fresh for each load.
     */
    private void loadPageUrl(final String url) {
        Log.v(LOG_TAG, "loadUrl for tag: " + fragmentTag);
        if (webView == null || url.length() <= 0) {
            return;
        }
        // After a timeout the offline view stays visible during the retry. If the retry succeeds,
        // onPageFinished brings the page back through updateViewVisibility.
        if (loadStalled) {
            showOffline(null);
        } else {
            showWebView();
        }
        HashMap<String, String> extraHeaders = new HashMap<>();

        // Set before loadUrl so that checkProgress and onPageFinished already see a load in
        // progress.
        loadState = MSG_UPDATE_STARTED;
        showProgressSpinner();
        Log.v(LOG_TAG, "/" + command + " loadUrl");
        loadCancelled = false;
        // A zero ARGB colour is fully transparent, so the fragment background set in onCreateView
        // shows through while the page draws.
        webView.setBackgroundColor(0x0000);
        // Drops the error detail left over from an earlier failure, leaving only the generic
        // connection text.
        updateErrorText(null);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation only to the page's own origin (see isPageOrigin). The false
                // last argument means the decision is not remembered, so the next request asks
                // again.
                callback.invoke(origin, isPageOrigin(origin), false);
            }
        });

        webView.setWebViewClient(new PageWebViewClient());
        webView.loadUrl(url, extraHeaders);
    }

    /**
     * Handles events for one WebView. It polls load progress on the main looper, turns HTTP, SSL
     * and network errors into a single error path, and sends link clicks to handleUrlOverride.
     */
    protected class PageWebViewClient extends WebViewClient {

        /**
         * Posts progress polls on the main thread. It is created fresh in each
         * startProgressMonitor.
         */
        private Handler progressHandler = null;
        private Runnable progressRunnable = null;
        private boolean progressChecking = false;
        private int lastProgress = 0;
        private long stallStartTime = 0;
        /**
         * Set when shouldOverrideUrlLoading sees a navigation. It is cleared by whichever of
         * onPageStarted or onPageFinished runs first; if onPageFinished sees it, that whole
         * callback is skipped once.
         */
        private boolean ignoreNextCallback = false;

        /**
         * Does nothing while loading is not allowed. Otherwise it resets the timeout start and the
         * last seen progress, then schedules the first poll 10 ms later. Each later poll is
         * scheduled by checkProgress itself.
         */
        private void startProgressMonitor() {
            if (!pageLoadAllowed) {
                return;
            }

            stallStartTime = SystemClock.uptimeMillis();
            lastProgress = 0;
            progressChecking = false;
            progressHandler = new Handler(Looper.getMainLooper());
            progressRunnable = createProgressRunnable();
            progressHandler.postDelayed(createProgressRunnable(), 10);
        }

        private Runnable createProgressRunnable() {
            return () -> {
                checkProgress();
            };
        }

        /**
         * Acts only while loadState is STARTED. If progress went below the last seen value, it
         * records the new value and polls again in 500 ms. Otherwise, if the time since the start
         * is past MAX_WAIT, it cancels the load; if not, it polls again in 250 ms. Polling ends at
         * 100 % or once the state leaves STARTED. Example: monitoring starts at uptime 1,000 ms,
         * so the first poll after uptime 81,000 ms stops the load.
         */
        private void checkProgress() {
            if (progressChecking) {
                return;
            }
            // The progressChecking flag keeps a second poll from running while one is already
            // under way.
            progressChecking = true;
            if (loadState == MSG_UPDATE_STARTED && webView != null) {
                int currentProgress = webView.getProgress();
                Log.v(LOG_TAG, "Loading from " + currentTag() + " @ " + currentProgress);
                if (lastProgress > currentProgress) {
                    lastProgress = currentProgress;

                    if (progressHandler != null && currentProgress < 100) {
                        progressHandler.postDelayed(createProgressRunnable(), 500);
                    }
                    loadStalled = false;
                } else {
                    // Stop loading once MAX_WAIT has passed since the load started
                    if (SystemClock.uptimeMillis() > stallStartTime + MAX_WAIT) {
                        Log.e(LOG_TAG, "followupPageLoadingProgress : no progress within one minute. Stop loading of page.");
                        // CANCELLED together with loadStalled makes the next onPageFinished report
                        // FAILED and show the offline view, instead of showing the page as
                        // finished.
                        loadState = MSG_UPDATE_CANCELLED;
                        stallStartTime = 0;
                        lastProgress = 0;
                        loadStalled = true;
                        Log.e(LOG_TAG, "Stop loading @ " + currentProgress);
                        webView.stopLoading();
                    } else {
                        lastProgress = currentProgress;
                        if (progressHandler != null && currentProgress < 100) {
                            progressHandler.postDelayed(createProgressRunnable(), 250);
                        }
                        loadStalled = false;
                    }
                }
            }
            progressChecking = false;
        }

        /**
         * First hides the spinner and removes the pending poll. An about:blank finish only marks
         * the load FAILED, and a finish that follows an overridden navigation is skipped once.
         * Neither of these notifies the listener. Otherwise the load is classified as cancelled,
         * failed or finished, the listener is told the result, and the login status is read again
         * for the next startLoadPage.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            hideProgressSpinner();
            if (progressHandler != null && progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
            if (url.equals("about:blank")) {
                loadState = MSG_UPDATE_FAILED;
                return;
            }
            if (ignoreNextCallback) {
                ignoreNextCallback = false;
                return;
            }
            // Only the first real page is kept, so later navigations do not move the home page
            // used by hasPendingUpdate.
            if (firstUrl == null) {
                firstUrl = url;
            }
            if (loadCancelled) {
                Log.e(LOG_TAG, "page load cancelled.");
                loadState = MSG_UPDATE_FAILED;
                showOffline(null);
            }
            else if (webView == null || loadState == MSG_UPDATE_CANCELLED || loadState == MSG_UPDATE_FAILED || loadStalled) {
                loadState = MSG_UPDATE_FAILED;
                Log.e(LOG_TAG, "page load failed. the net missing...");
                showOffline(null);
            }
            else {
                loadState = MSG_UPDATE_END;
                updateViewVisibility();
            }
            super.onPageFinished(view, url);
            if (pageStateListener != null) {
                pageStateListener.onLoadStateChanged(loadState);
            }
            loginStatus = WalletSdk.getInstance().getLoginIdentity();
            // rootView is read here without a null check, so this assumes the view still exists.
            rootView.invalidate();
        }

        /**
         * Marks the load STARTED and starts the progress monitor. If loading is not allowed, it
         * stops the load first, and the monitor then does not start because startProgressMonitor
         * checks the same flag.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(LOG_TAG, "onPageStarted " + fragmentTag + " " + url);

            if (!pageLoadAllowed) {
                view.stopLoading();
            }
            showProgressSpinner();

            // Clears ignoreNextCallback here, so the onPageFinished of this same navigation is
            // handled normally.
            if (ignoreNextCallback) {
                ignoreNextCallback = false;
                if (progressHandler != null && progressRunnable != null) {
                    progressHandler.removeCallbacks(progressRunnable);
                }
            }

            loadState = MSG_UPDATE_STARTED;

            super.onPageStarted(view, url, favicon);
            startProgressMonitor();
        }

        /**
         * The other error callbacks end up here. In strict mode, an error for a resource other
         * than the current page URL goes only to super. Otherwise the load is marked FAILED,
         * unless it is already CANCELLED or loadCancelled is set, and the offline view appears
         * with "code description". For example, code 404 with "Not Found" gives the connection
         * text followed by " (404 Not Found)".
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(LOG_TAG, "onReceivedError " + fragmentTag + " load failed. errorCode = " + errorCode + " description " + description);
            if (progressHandler != null && progressRunnable != null) {
                progressHandler.removeCallbacks(progressRunnable);
            }
            hideProgressSpinner();

            if (strictErrorReporting && !failingUrl.equals(view.getUrl())) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                return;
            }

            for (Integer value : ignoredErrorCodes) {
                if (errorCode == value) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                        return;
                }
            }
            Log.e(LOG_TAG, "ERROR : " + errorCode + " " + description);
            // When loadCancelled is set, loadState is left unchanged; the offline view is still
            // shown below.
            if (!loadCancelled) {
                if (loadState != MSG_UPDATE_CANCELLED) {
                    loadState = MSG_UPDATE_FAILED;
                    Log.e(LOG_TAG, "page load failed.");
                }
                else {
                    Log.e(LOG_TAG, "page load failed. the net missing...");
                }
            }

            // showOffline returns early while the offline view is already up, so only the first
            // error of a load reaches the error text.
            showOffline(errorCode + " " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * In strict mode only the main document counts, and nothing is forwarded while the view
         * shows about:blank. Outside strict mode every failing request reaches the shared error
         * handler.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (strictErrorReporting) {
                Log.v(LOG_TAG, "Error code : " + error.getErrorCode() + " description: " + error.getDescription().toString());
                Log.v(LOG_TAG, " url is : " + request.getUrl() + " view url was : " + view.getUrl());
                if (request.getUrl().toString().equals(view.getUrl()) && !view.getUrl().equals("about:blank")) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                }
            }
            else {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
            }

            super.onReceivedError(view, request, error);
        }

        /**
         * Sends the HTTP status code and reason phrase through the shared error handler. A 500
         * response therefore shows "500" and its reason phrase in the offline text.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (strictErrorReporting) {
                Log.v(LOG_TAG, "ERROR: in url " + request.getUrl());
                if (request.getUrl().toString().equals(view.getUrl())) {
                    onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
                }
            }
            else {
                onReceivedError(view, errorResponse.getStatusCode(), errorResponse.getReasonPhrase(), request.getUrl().toString());
            }
            super.onReceivedHttpError(view, request, errorResponse);
        }

        /**
         * Cancelling the handler refuses to continue the load. The primary SSL error number is
         * then sent on as the error code, with "SSL ERROR" as the description.
         */
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
            onReceivedError(view, error.getPrimaryError(), "SSL ERROR", error.getUrl());
        }

        /**
         * Returning true tells WebView the app has handled the lost renderer, so the app process
         * keeps running. The crashed view is replaced by a new CustomWebView at the same child
         * index with the same layout params, and that view gets the same configuration. loadState
         * is not changed and no page is reloaded here.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    !detail.didCrash()) {
                // Renderer was killed because the system ran out of memory.
                Log.e(LOG_TAG, "System killed the WebView rendering process " +
                        "to reclaim memory. Recreating...");
            }

            Log.e(LOG_TAG, "The WebView rendering process crashed!");

            // Removing, reinstantiating and adding webview to remove the crashed one

            try {
                if (webView != null) {
                    // Looks up the view by its layout id inside rootView; the replacement view
                    // created below is inserted in that same place.
                    webView = (CustomWebView) rootView.findViewById(R.id.webView);
                    ViewGroup.LayoutParams parameters = webView.getLayoutParams();
                    int index = rootView.indexOfChild(webView);

                    rootView.removeView(webView);
                    webView.destroy();
                    webView = null;

                    webView = new CustomWebView(rootView.getContext());
                    rootView.addView(webView, index);
                    webView.setLayoutParams(parameters);
                    configureWebView(webView);
                }
            }
            catch (Exception e) {
                Log.e(LOG_TAG, "Exception in recreating webview", e);
            }

            return(true);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.v(LOG_TAG, "shouldOverrideUrlLoading:" + url);
            ignoreNextCallback = true;
            if (!request.isRedirect()) {
                String[] parts = url.split("/");
                return handleUrlOverride(parts);
            }
            return false;
        }

        /**
         * Older callback with no redirect information: every URL, redirects included, is passed to
         * handleUrlOverride.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            Log.v(LOG_TAG, "deprecated shouldOverrideUrlLoading:" + url);
            String[] parts = url.split("/");

            ignoreNextCallback = true;

            return handleUrlOverride(parts);
        }
    }

    /**
     * Applies the settings every page view needs: a custom user agent, JavaScript, DOM storage and
     * the database, no zoom or multiple windows, third-party cookies, mixed content in
     * compatibility mode, and the geolocation rule. It also installs a PageWebViewClient. It runs
     * from onCreateView and again after a renderer crash.
     */
    @SuppressLint({"SetJavaScriptEnabled", "Deprecation"})
    private void configureWebView(CustomWebView view) {
        // Gives e.g. "TransitApp/3.2.4 (Android/<AppInfo.PLATFORM>)".
        String ua = String.format("%s/%s (Android/%s)", "TransitApp", versionName(), AppInfo.PLATFORM);

        Log.v(LOG_TAG, "User agent of webView: " + view.getSettings().getUserAgentString());

        // The custom string replaces the default user agent entirely; the default is only logged,
        // just before this call.
        view.getSettings().setUserAgentString(ua);

        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setSupportZoom(false);
        view.getSettings().setDatabaseEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.getSettings().setSupportMultipleWindows(false);
        view.getSettings().setBuiltInZoomControls(false);
        view.clearFocus();
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.setAlwaysDrawnWithCacheEnabled(true);

        if (DarkModeConfig.isEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && WebViewFeature.isFeatureSupported("FORCE_DARK")){
                WebSettingsCompat.setForceDark(webView.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            webView.setAlwaysDrawnWithCacheEnabled(true);
            // getActivity() is used without a null check here, so on API levels up to N this needs
            // an attached activity.
            webView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // Compatibility mode lets WebView decide which insecure sub-resources it loads on a
            // secure page.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            //We accept 3rd party cookies which may be implemented in some web -components
            CookieManager cookieManager = CookieManager.getInstance();

            cookieManager.setAcceptThirdPartyCookies(view, true);
            cookieManager.setAcceptCookie(true);
        }

        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, isPageOrigin(origin), false);
            }
        });

        view.setWebViewClient(new PageWebViewClient());

        // Applies only on API level 21 exactly, and only when the device model name contains
        // "nexus"; such views draw in software.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            if (Build.MODEL.toLowerCase().contains("nexus")) {
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }

        // Gives the view focus so that keyboard input reaches the page.
        view.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Only resets the offline error text to the generic message; it does not reload anything.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateErrorText(null);
        }
    };

    /**
     * Registered in onCreateView for the local "RELOAD_USER" broadcast. onRefresh only arms the
     * next load; the page loads on the next setLoading or startLoadPage.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

    /**
     * Needs both views. The FINISHED state shows the page; every other state shows the offline
     * view. offlineShown is kept in step with the views.
     */
    private void updateViewVisibility() {
        if (loadState == MSG_UPDATE_END) {
            if (offlineView != null && webView != null) {
                offlineView.setVisibility(View.GONE);
                offlineShown = false;
                webView.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (offlineView != null && webView != null) {
                webView.setVisibility(View.GONE);
                offlineView.setVisibility(View.VISIBLE);
                offlineShown = true;
            }
        }
    }

    /**
     * Shows the dialog only when a fragment tagged "ExtHtmlTicket" is in the activity's manager.
     * Any exception, for example from a detached fragment with no activity, is swallowed and no
     * dialog appears.
     */
    private void showDateSettingsDialog() {
        try {
            Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("ExtHtmlTicket");
            if (f != null) {
                TimeSyncDialog.show(getActivity().getSupportFragmentManager(), (dialogInterface, i) -> {onDateSettingsDialogClick(f, dialogInterface, i);});
            }
        }
        catch (Exception e) {
            //getActivity can be null; go back and recreate when app is used again
            return;
        }
    }

    /**
     * The positive button opens the system date settings and leaves everything else as it is. Any
     * other button caps the ticket fragment at STARTED, removes it, dismisses the dialog and
     * finishes the activity.
     */
    private void onDateSettingsDialogClick(Fragment f, DialogInterface dialogInterface, int i) {
        if (i == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
        }
        else {
            getActivity().getSupportFragmentManager().beginTransaction().setMaxLifecycle(f, Lifecycle.State.STARTED).remove(f).commit();
            dialogInterface.dismiss();
            getActivity().finish();
        }
    }

    /**
     * Does nothing without a WebView or while loading is not allowed. A FINISHED or FAILED page is
     * set back to PENDING when user login is on and the user is logged out, so it loads again with
     * the login segment. Only PENDING or FAILED navigate. A CANCELLED load is neither reset here
     * nor loaded again.
     */
    private synchronized void startLoadPage() {
        Log.v(LOG_TAG, "startLoadPage " + fragmentTag);

        if (webView == null) {
            Log.e(LOG_TAG, "Cannot load page. WebView missing...");
            return;
        }

        if (!pageLoadAllowed) {
            Log.e(LOG_TAG, "Not allowed to load page...");
            return;
        }

        // Pages that need a login are loaded again while the user is not logged in

        if (loadState != MSG_UPDATE_STARTED && loadState != MSG_UPDATE_CANCELLED) {
            if (userLoginEnabled && loginStatus.equals("NO_LOGIN")) {
                loadState = MSG_UPDATE_PENDING;
            }
        }

        if (loadState == MSG_UPDATE_PENDING || loadState == MSG_UPDATE_FAILED) {
            navigateToMain();
        }
    }

    /**
     * Replaces only the first occurrence of the placeholder. A null value deletes it:
     * "a/{login}/b" with null becomes "a//b". A missing placeholder leaves the builder unchanged.
     */
    private static void replacePlaceholder(StringBuilder urlBuilder, String placeholder, String value) {
        int start = urlBuilder.indexOf(placeholder);
        if (start >= 0) {
            int end = start + placeholder.length();
            if (value != null) {
                urlBuilder.replace(start, end, value);
            }
            else {
                urlBuilder.delete(start, end);
            }
        }
    }

    /**
     * Fills the SDK app URL template in this order: {command}, {latitude}, {longitude}, {shop},
     * {login}, then appends commandParams. It may initialise the payment layer to get a shop id.
     * When the user is logged in and a real page is showing, it reloads that page and returns "",
     * which callers treat as nothing to load. With user login on, webView must not be null.
     */
    public String buildUrl(String command) {
        StringBuilder urlBuilder = new StringBuilder(WalletSdk.getInstance().getAppUrl());
        replacePlaceholder(urlBuilder, "{command}", command);

        String latitude = "0.0";
        String longitude = "0.0";

        if (!skipLocation) {
            LocationFinder finder = LocationFinder.getInstance();
            if (finder != null) {
                HashMap<String, String> locationData = finder.getLocationData();
                // A non-empty location map without one of the keys returns null for that key, and
                // replacePlaceholder then deletes that placeholder.
                if (!locationData.isEmpty()) {
                    longitude = locationData.get("LONGITUDE");
                    latitude = locationData.get("LATITUDE");
                }
            }
        }

        replacePlaceholder(urlBuilder, "{latitude}", latitude);
        replacePlaceholder(urlBuilder, "{longitude}", longitude);
        String shopId = WalletSdk.getInstance().getShopId();

        // An empty shop id triggers one initialisation of the payment layer and then a second
        // read. If there is no activity, the id stays empty and {shop} becomes "".
        if (shopId.isEmpty()) {
            if (getActivity() != null) {
                Log.e(LOG_TAG, "init TicketCore. ShopId missing");
                PaymentLayer.initialize(getActivity());
                shopId = WalletSdk.getInstance().getShopId();
            }
            else {
                Log.e(LOG_TAG, "Activity missing cannot do init TicketCore. ShopId missing");
            }
        }

        replacePlaceholder(urlBuilder, "{shop}", shopId);

        String loginIdentity = WalletSdk.getInstance().getLoginIdentity();
        String consumerToken = WalletSdk.getInstance().getConsumerToken();

        String userLogin = null;
        if (userLoginEnabled) {
            // webView.getUrl() is null before the first load. That case, or a logged-out status,
            // builds the "login/<identity>/<token>" segment.
            if (webView.getUrl() == null || loginStatus.equals("NO_LOGIN")) {
                // Log in when nothing is loaded yet or the user is logged out
                userLogin = "login/" + loginIdentity + "/" + consumerToken;
            }
            else if (webView.getUrl().isEmpty() || webView.getUrl().equals("about:blank")) {
                userLogin = "login/" + loginIdentity + "/" + consumerToken;
            } else {
                webView.reload();
                return "";
            }
        }
        // With user login off, userLogin stays null and the {login} placeholder is removed.
        replacePlaceholder(urlBuilder, "{login}", userLogin);

        if (commandParams != null) {
            urlBuilder.append(commandParams);
        }

        return urlBuilder.toString();
    }

    /**
     * Shows an HTML string as UTF-8 text, with "localhost" as the base for relative links. Like
     * callJavaScript, it needs a WebView to exist.
     */
    public void loadData(String data) {
        webView.loadDataWithBaseURL("localhost", data, "text/html", "UTF-8", null);
    }

    /**
     * Does nothing until onCreateView has found the offline views. A non-null, non-empty message
     * is added in parentheses after the localised failure text.
     */
    private void updateErrorText(String message) {
        if (offlineView == null || offlineErrorText == null) {
            return;
        }

        String errorTxt = getString(R.string.webview_connection_failure_text);
        if (message != null && !message.isEmpty()) {
            errorTxt += " (" + message + ")";
        }
        offlineErrorText.setText(errorTxt);
    }

    /**
     * The first call while the page is visible wins. Later calls change neither the views nor the
     * text until showWebView or updateViewVisibility clears offlineShown.
     */
    private void showOffline(String statusMessage) {
        if (offlineShown) {
            return;
        }

        updateErrorText(statusMessage);

        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (offlineView != null) {
            offlineView.setVisibility(View.VISIBLE);
        }
        offlineShown = true;
    }

    /**
     * Version part of the custom user agent built in configureWebView.
     */
    private static String versionName() {
        return "3.2.4";
    }

    /**
     * Null before onCreateView and after onDestroy. It is replaced by a new instance when the
     * renderer is lost.
     */
    protected @Nullable CustomWebView webView;

    public CustomWebView getWebView() {
        return webView;
    }

    private void onRetryClicked(View v) {
        resetAndReload();
    }

    /**
     * Forces a clean start: loading allowed, state PENDING, user treated as logged out, all
     * cookies and history removed, and the WebView cache including disk files cleared.
     * startLoadPage then builds a login URL. Everything runs synchronously, so the reloading flag
     * only blocks nested calls made during this same call.
     */
    public void resetAndReload() {
        if (reloading) {
            return;
        }
        reloading = true;
        pageLoadAllowed  = true;
        loadState = MSG_UPDATE_PENDING;
        loginStatus = "NO_LOGIN";
        clearCookies(getContext());
        clearHistory();
        if(webView != null) {
            webView.clearCache(true);
        }
        startLoadPage();
        reloading = false;
    }

    /**
     * CookieManager is process-wide, so this clears cookies for every WebView in the app. From API
     * 22 removal runs asynchronously with no callback before the flush. Older versions go through
     * CookieSyncManager.
     */
    public void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    public void clearHistory() {
        if(webView != null) {
            webView.clearHistory();
        }
    }

    /**
     * Receives the URL split on "/" from shouldOverrideUrlLoading. Returning true keeps the
     * navigation out of the WebView; this default keeps every navigation inside it.
     */
    protected boolean handleUrlOverride(String[] parts) {
        return false;
    }

    protected void enableStrictErrors() {
        strictErrorReporting = true;
    }

    /**
     * Runs the given code in the current page through a javascript: URL. The try/catch sends a
     * script error to the page console instead of leaving it uncaught.
     */
    public void callJavaScript(String jsMethod) {
        String javaScript = "javascript:try{" + jsMethod + "}catch(error){console.error(error.message);}";
        Log.i(LOG_TAG, "callJavaScript: call=" + javaScript);
        webView.loadUrl(javaScript);
    }

    /**
     * When true, errors for resources other than the page URL do not reach the offline view.
     */
    private boolean strictErrorReporting = true;

    public void hideProgressSpinner() {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * The "hide_progress" argument keeps the spinner hidden for the whole life of the fragment;
     * hiding it again is always allowed.
     */
    public void showProgressSpinner() {
        if (!hideProgress && progressSpinner != null) {
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * targetUrl takes priority over command. With neither set, only the view redraw happens.
     */
    private void navigateToMain() {
        if (rootView != null) {
            rootView.invalidate();
        }
        if (targetUrl != null) {
            loadPageUrl(targetUrl);
        }
        else if (command != null) {
            Log.v(LOG_TAG, "navigateToMainUrl, command :" + command);
            navigateToCommand(command);
        }
    }

    private void navigateToCommand(String command) {
        // The built URL is not kept, so later navigateToMain calls rebuild it from the command.
        // An empty result loads nothing.
        String url = buildUrl(command);
        if (!url.isEmpty()) {
            loadPageUrl(url);
        }
    }

    public void setPageStateListener(@Nullable PageStateListener pageStateListener) {
        this.pageStateListener = pageStateListener;
    }

    /**
     * Handles a back press: if the page has moved away from firstUrl and WebView has history, it
     * goes back one step and returns true. Otherwise it returns false and the caller handles the
     * back press.
     */
    @Override
    public boolean hasPendingUpdate() {
        boolean updateHandled = false;
        if (webView != null) {
            if (firstUrl != null) {
                if (!firstUrl.equals(webView.getUrl()) && webView.canGoBack()) {
                    updateHandled = true;
                }
                if (updateHandled) {
                    webView.goBack();
                }
            }
        }
        return updateHandled;
    }

    /**
     * Navigates straight away and skips the checks in startLoadPage, so it also loads while
     * loadState is STARTED or FINISHED.
     */
    @Override
    public synchronized void refresh() {
        navigateToMain();
    }

    /**
     * Only arms a reload: PENDING state, logged-out status and loading allowed, so the next
     * setLoading or startLoadPage loads with the login segment.
     */
    @Override
    public void onRefresh() {
        if (webView != null) {
            Log.v(LOG_TAG, "RELOAD USERDATA - do not load page yet for tag: " + fragmentTag);
            loadState = MSG_UPDATE_PENDING;
            loginStatus = "NO_LOGIN";
            pageLoadAllowed = true;
            updateErrorText(null);
        }
        else {
            Log.e(LOG_TAG, "cannot reload as webview is null");
        }
    }

    /**
     * Activation starts a load unless one is already running or finished. A PENDING, FAILED or
     * CANCELLED state reaches startLoadPage, which may still refuse.
     */
    @Override
    public void setLoading(boolean isActive) {
        Log.v(LOG_TAG, "setActive " + fragmentTag);
        if (isActive && loadState != MSG_UPDATE_STARTED && loadState != MSG_UPDATE_END) {
            startLoadPage();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Reads the launch arguments. A key that is not present keeps the field's default, so the
     * flags stay on their defaults when no arguments are given.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(LOG_TAG, "onCreate " + fragmentTag);
        if (getArguments() != null) {
            targetUrl = getArguments().getString("target_url");
            command = getArguments().getString("command");
            commandParams = getArguments().getString("command_params");
            if (getArguments().containsKey("skip_location")) {
                skipLocation = getArguments().getBoolean("skip_location");
            }
            if (getArguments().containsKey("set_user_login")) {
                userLoginEnabled = getArguments().getBoolean("set_user_login");
            }
            if (getArguments().containsKey("hide_progress")) {
                hideProgress = getArguments().getBoolean("hide_progress");
            }
            if (getArguments().containsKey("time_sync_limit")) {
                timeSyncLimit = getArguments().getInt("time_sync_limit");
            }
        }
    }

    /**
     * Inflates the layout and keeps references to the spinner, offline views and WebView that the
     * rest of the fragment uses. It wires the retry button, configures the WebView and registers
     * the reload receiver.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (getTag() != null) {
            fragmentTag = getTag();
        }
        Log.v(LOG_TAG, "onCreateView creating view " + fragmentTag);

        // Inflate the layout for this fragment
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_web_shop, container, false);
        progressSpinner = rootView.findViewById(R.id.progressSpinner);
        offlineView = rootView.findViewById(R.id.offlineView);
        offlineErrorText = rootView.findViewById(R.id.offlineViewErrorTxt);
        webView = rootView.findViewById(R.id.webView);
        Button retryButton = rootView.findViewById(R.id.noNetworkRetryButton);
        retryButton.setOnClickListener(v -> {onRetryClicked(v);});
        configureWebView(webView);
        // Registered on the SDK context on each view creation and unregistered in onDestroy.
        LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).registerReceiver(reloadReceiver, new IntentFilter("RELOAD_USER"));

        View backgroundView = rootView.findViewById(R.id.webShopFragment);
        Context viewContext = getActivity();
        if (viewContext != null) {
            // The feature flag chooses between a background drawable and a plain colour. Both need
            // an attached activity.
            if (FeatureFlags.getInstance().isEnabled("USE_WEB_BG_IMAGE")) {
                backgroundView.setBackground(ContextCompat.getDrawable(viewContext, R.drawable.common_app_background));
            }
            else {
                backgroundView.setBackgroundColor(ContextCompat.getColor(viewContext, R.color.app_back_color));
            }
        }

        return rootView;
    }

    /**
     * The client is detached before destroy, so WebView callbacks stop arriving in this fragment
     * before its view fields are cleared below.
     */
    @Override
    public void onDestroy() {
        pageStateListener = null;
        if (webView != null) {
            webView.setOnScrollChangedCallback(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        webView = null;
        rootView = null;
        progressSpinner = null;
        offlineView = null;
        LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).unregisterReceiver(networkReceiver);
        LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.v(LOG_TAG, "onPause " + fragmentTag);

        super.onPause();
    }

    @Override
    public void onResume() {

        Log.v(LOG_TAG, "onResume " + fragmentTag);

        super.onResume();
        if (webView != null) {
            webView.onResume();
        }

        if (pageStateListener != null) {
            pageStateListener.onResumed();
        }
    }

    /**
     * Stores loadState and the WebView's own state in the same bundle. This needs the WebView to
     * still exist.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LOAD_STATE, loadState);
        webView.saveState(outState);
    }

    /**
     * Opens the load gate before resuming the WebView. The time check runs on every start while a
     * view exists.
     */
    @Override
    public void onStart() {
        Log.v(LOG_TAG, "onStart " + fragmentTag);

        super.onStart();
        pageLoadAllowed = true;

        if (webView != null) {
            webView.onResume();
            checkTimeSync();
        }
    }

    /**
     * Closes the load gate before pausing, so a callback that arrives later cannot start a new
     * load.
     */
    @Override
    public void onStop() {
        Log.v(LOG_TAG, "onStop " + fragmentTag);
        pageLoadAllowed = false;
        if(webView != null) {
            webView.onPause();
        }
        super.onStop();
    }

    /**
     * The WebView state is restored before loadState is read. The state is read only when a bundle
     * exists.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        webView.restoreState(savedInstanceState);
        if (savedInstanceState != null) {
            loadState = savedInstanceState.getInt(LOAD_STATE);
        }
    }

    /**
     * Receives the final loadState after each handled page finish, and each resume of the
     * fragment.
     */
    public interface PageStateListener {
        void onLoadStateChanged(int loadState);
        void onResumed();
    }
}
