/*
 * Hosts one web page in a WebView, builds its URL from a template and tracks each load through a
 * numeric state. When loading fails it falls back to an offline view with a retry button.
 * navigateToMainUrl picks target_url or a URL built by buildUrl, and loadUrl loads a blank marker
 * page and then that URL. PageViewClient's callbacks move loadState from 2 (loading) to 3
 * (loaded), 0 (stalled) or -1 (failed). Lifecycle callbacks toggle allowLoad and call
 * loadPageIfNeeded, which goes through startLoadPage and loads again only for state 1 or -1 or
 * while the marker page is showing. A shared wake lock and the keep-screen-on flag are held from
 * each page start until it finishes or fails.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebViewClientCompat;

import app.account.AppInfo;
import app.account.WalletSdk;
import config.FeatureFlags;
import app.milafen.PaymentLayer;
import app.security.LocationFinder;
import app.util.DarkModeConfig;

import androidx.webkit.WebResourceErrorCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.WebViewActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.BaseFragment;
import net.valdeza.turunjoukkoliikenne.views.CustomWebView;

/**
 * Overrides hasPendingUpdate to step back through WebView history, and refresh and onRefresh to
 * restart or schedule a load; the rest of the loading is driven by the fragment lifecycle and
 * PageViewClient.
 */
public class WebPageFragment extends BaseFragment {
    private static final String LOG_NAME = "WebPageFragment";
    /**
     * Static, so one wake lock is acquired and released by whichever instance's page starts or
     * finishes; a page finishing in one fragment releases it for all of them.
     */
    private static PowerManager.WakeLock wakeLock;
    protected CustomWebView webView;
    private LinearLayout progressSpinner;
    private View offlineView;
    private TextView errorText;
    private String command;
    private String commandParams;

    private String firstUrl;
    /**
     * Guards resetAndReload against re-entry while it runs; it is cleared again before
     * resetAndReload returns.
     */
    private boolean reloading = false;
    /**
     * Set by checkProgress when a load passes the 60-second limit and cleared by its normal
     * checks; it makes onPageFinished report failure and makes the next loadUrl start with the
     * offline view shown.
     */
    private boolean loadStalled = false;
    /**
     * "NO_LOGIN" makes buildUrl include the login path and makes startLoadPage force a new load;
     * onPageFinished overwrites it with the SDK's current login identity.
     */
    private String loginStatus = "";
    private boolean showingOffline = false;
    /**
     * Load state: 1 needs loading, 2 loading, 3 loaded, 0 stopped after the timeout, -1 failed;
     * startLoadPage navigates only from 1 or -1.
     */
    private int loadState = 1;
    private boolean skipResumeRefresh = false;
    /**
     * Cleared in onPause and onStop and set in onStart, onResume, onRefresh and resetAndReload;
     * startLoadPage and startProgressCheck do nothing while it is false.
     */
    private boolean allowLoad = false;
    /**
     * Set in onStop when a load is in state 2. While it is set, onPageFinished leaves loadState
     * and the views as they are, and onStart turns it into state 1 so the page loads again. It is
     * also saved in the instance state.
     */
    private boolean stoppedWhileLoading = false;
    private boolean hideProgress = false;
    private String tag = "";
    /**
     * Static and public, so every instance shares it; each loadUrl clears it, and while it is set
     * onPageFinished reports the load as cancelled with state -1.
     */
    public static boolean loadCancelled = false;
    private PageStateListener listener;
    protected boolean setUserLogin = true;
    private boolean skipLocation = false;
    /**
     * When non-null, navigateToMainUrl loads this URL as it is instead of building one from the
     * command, and isPageOrigin compares against it.
     */
    protected String targetUrl = null;

    private ViewGroup rootView = null;

    /**
     * Error codes that onReceivedError passes straight to the default handler, with no offline
     * view, state change or retry.
     */
    private final ArrayList<Integer> allowedErrorCodes = new ArrayList<>();


    /**
     * When true, resource and HTTP errors are handled only for the request whose URL equals the
     * WebView's current URL, so failing subresources do not mark the page as failed.
     */
    private boolean matchRequestUrl = true;
    /**
     * True while a 403 retry is scheduled or running; a 403 that arrives while it is set gets no
     * further retry. It is cleared after 61.5 s, when a non-marker page finishes, on onRefresh,
     * when loadPageIfNeeded starts a load, and on a non-403 error.
     */
    private boolean otpRetryPending = false;

    /**
     * Reports whether the history entry just before the current one is the blank marker page, so
     * back navigation does not land on it; with no WebView or at index 0 it returns false.
     */
    private boolean isPreviousBlank() {
        if (webView != null) {
            WebBackForwardList history = webView.copyBackForwardList();
            if (history.getCurrentIndex() > 0) {
                WebHistoryItem currentHistory = history.getItemAtIndex(history.getCurrentIndex() - 1);

                return currentHistory.getUrl().contains("<html><head></head><body></body></html>");
            }
        }
        return false;
    }

    /**
     * Tag for log lines; empty until onCreateView has set rootView, or when the fragment has no
     * tag.
     */
    private String getTagOrEmpty() {
        if (rootView == null || getTag() == null) {
            return "";
        } else {
            return getTag();
        }
    }

    /**
     * Undoes showOfflineView, and acts only while the offline view is marked as showing.
     */
    private void showWebView() {
        if (showingOffline) {
            if (offlineView != null) {
                offlineView.setVisibility(View.GONE);
            }
            if (webView != null) {
                webView.setVisibility(View.VISIBLE);
            }
            showingOffline = false;
        }
    }

    /**
     * Bound to the offline view's retry button in onCreateView.
     */
    private void onRetryClicked(View v) {
        resetAndReload();
    }

    /**
     * State 3 goes to onPageLoaded and any other value to onPageFailed; retryLoadDelayed calls
     * this after an error.
     */
    private void notifyLoadState(int loadState) {
        if (loadState == 3) {
            if (listener != null) {
                listener.onPageLoaded(loadState);
            }
        } else {
            if (listener != null)
                listener.onPageFailed(loadState);
        }
    }

    /** The origin of the page the app opened: target_url if given, else the app URL. */
    private boolean isPageOrigin(String origin) {
        return WebViewActivity.isSameOrigin(origin, targetUrl != null ? targetUrl : WalletSdk.getInstance().getAppUrl());
    }

    /**
     * Empty URLs are ignored. Both clients are replaced on every call, so each load starts with a
     * fresh PageViewClient whose redirect flag and progress timer are reset.
     */
    private void loadUrl(String url) {
        Log.v(LOG_NAME, "loadUrl for tag: " + tag);
        if (webView != null && url.length() > 0) {
            if (loadStalled)
                // to hide webView in case previous load
                showOfflineView(null);
            else
                showWebView();
            Log.v(LOG_NAME, "/" + command + " loadUrl");
            loadCancelled = false;
            // Transparent so the fragment background shows through until content draws.
            webView.setBackgroundColor(0x00000000);
            // Resets the offline message to the plain text without an error detail.
            updateErrorText(null);
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                    // Grants geolocation to the origin of the page the app opened, without
                    // remembering it; other origins are refused.
                    callback.invoke(origin, isPageOrigin(origin), false);
                }
            });
            webView.setWebViewClient(new PageViewClient());

            // Loads a blank marker page before the real URL. Callbacks, the back check and
            // loadPageIfNeeded recognise it by this markup in its URL. It never changes loadState or the
            // spinner.
            webView.loadData("<html><head></head><body></body></html>", "text/html", "UTF-8");
            showProgress();
            webView.loadUrl(url);
        }
    }

    /**
     * Releasing a held lock before acquiring keeps the reference-counted lock at one hold, so a
     * single releaseWakeLock frees it.
     */
    private void acquireWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }

            wakeLock.acquire(300000000L);
        }
        // The keep-screen-on window flag is set along with the CPU lock, and releaseWakeLock
        // clears both.
        if (getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Called when a page finishes, on every error path and in onDestroy.
     */
    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * buildUrl returns "" when it reloads the current page instead, and then nothing new is
     * loaded.
     */
    private void loadCommand(String command) {
        String commandUrl = buildUrl(command);
        if (!commandUrl.isEmpty()) {
            loadUrl(commandUrl);
        }
    }

    /**
     * target_url wins over command; with neither set, nothing is loaded.
     */
    private void navigateToMainUrl(boolean reload) {
        if (rootView != null)
            rootView.invalidate();

        if (targetUrl != null) {
            loadUrl(targetUrl);
        } else if (command != null) {
            Log.v(LOG_NAME, "navigateToMainUrl, command :" + command);
            loadCommand(command);
        }
    }

    /**
     * Replaces only the first occurrence, and a null value removes the placeholder: "a{shop}b"
     * with null becomes "ab". Text without the placeholder is left unchanged.
     */
    private static void replacePlaceholder(StringBuilder content, String placeholder, String value) {
        int idx = content.indexOf(placeholder);
        if (idx >= 0) {
            int end = idx + placeholder.length();
            if (value != null) {
                content.replace(idx, end, value);
            } else {
                content.delete(idx, end);
            }
        }
    }


    /**
     * Version text that configureWebView puts in the user agent.
     */
    private static String getAppVersion() {
        return "3.2.4";
    }

    /**
     * Per-load client: tracks progress with a main-thread timer and turns network, HTTP and SSL
     * errors into the offline view plus a delayed listener notice. Its callbacks skip the blank
     * marker page.
     */
    protected class PageViewClient extends WebViewClientCompat {
        private Handler progressHandler = null;
        private Runnable progressCheck = null;
        private boolean checkingProgress = false;
        private int lastProgress = 0;
        /**
         * Start time of the current load in uptime milliseconds; the timeout is measured from here
         * and is not moved when progress advances.
         */
        private long progressStartTime = 0;
        /**
         * Set when shouldOverrideUrlLoading hands a URL to the app, or on every call on the pre-N
         * path. The next onPageStarted or onPageFinished clears it, and onPageFinished then skips
         * its state update.
         */
        private boolean redirecting = false;
        /**
         * Limit in milliseconds, counted from startProgressCheck, after which checkProgress stops
         * a load that is still in state 2.
         */
        private static final long PAGE_LOAD_TIMEOUT = 60000;

        /**
         * Does nothing while loading is disallowed; otherwise the first check runs after 10 ms and
         * then reschedules itself.
         */
        private void startProgressCheck() {
            Log.v(LOG_NAME, "followupPageLoading for " + tag);
            if (!allowLoad) {
                return;
            }

            progressStartTime = SystemClock.uptimeMillis();
            lastProgress = 0;
            checkingProgress = false;
            progressHandler = new Handler(Looper.getMainLooper());
            progressCheck = createProgressCheck();
            progressHandler.postDelayed(createProgressCheck(), 10);
        }

        private Runnable createProgressCheck() {
            return () -> checkProgress();
        }

        /**
         * Skips if a check is already running and acts only while loadState is 2. A drop in
         * progress restarts the comparison with a recheck after 500 ms. Otherwise, once 60000 ms
         * have passed since startProgressCheck, the load is marked stalled with state 0 and
         * stopped. In any other case the progress is recorded and checked again after 250 ms. No
         * recheck is posted once progress reaches 100. Example: a load still at progress 80 after
         * 61 s is stopped.
         */
        private void checkProgress() {
            if (!checkingProgress) {
                checkingProgress = true;
                if (loadState == 2 && webView != null) {
                    int progress = webView.getProgress();
                    Log.v(LOG_NAME, "Loading from " + getTagOrEmpty() + " @ " + progress);
                    if (lastProgress > progress) {
                        lastProgress = progress;
                        if (progressHandler != null && progress < 100) {
                            // post progress again...
                            progressHandler.postDelayed(createProgressCheck(), 500);
                        }
                        loadStalled = false;
                    } else if (SystemClock.uptimeMillis() > progressStartTime + PAGE_LOAD_TIMEOUT) {
                        Log.e(LOG_NAME, "followupPageLoadingProgress : no progress within one minute. Stop loading of page.");
                        loadState = 0;
                        progressStartTime = 0;
                        lastProgress = 0;
                        loadStalled = true;
                        Log.e(LOG_NAME, "Stop loading @ " + progress);
                        webView.stopLoading(); // stop the webview loading...
                    } else {
                        lastProgress = progress;
                        if (progressHandler != null && progress < 100) {
                            // post progress again...
                            progressHandler.postDelayed(createProgressCheck(), 250);
                        }
                        loadStalled = false;
                    }
                }
                checkingProgress = false;
            }
        }

        /**
         * Runs 1 s after a first 403. It drops the login status so buildUrl adds the login path
         * again, then navigates to the main URL with otpRetryPending set so a second 403 is not
         * retried.
         */
        private void retryAfterBadOtp() {
            loginStatus = "NO_LOGIN";
            Log.e(LOG_NAME, "reload bad otp..");
            otpRetryPending = true;
            try {
                navigateToMainUrl(true);
            } catch (Exception ex) {
                Log.e(LOG_NAME, "Exception restarting invalid security load", ex);
            }
        }

        /**
         * Posted 61.5 s after a first 403, so a later 403 can be retried again.
         */
        private void clearBadOtpFlag() {
            otpRetryPending = false;
        }

        /**
         * Newer error callback. It forwards to the legacy overload with code and description only
         * when the request is the current document (or matching is off) and the WebView supports
         * both error accessors; otherwise the default handler runs.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceErrorCompat error) {
            releaseWakeLock();
            // ignore(/not) errors for requests not for viewed  document
            boolean ignore;
            if (matchRequestUrl) {
                ignore = !req.getUrl().toString().equals(view.getUrl());
            } else {
                ignore = false;
            }
            boolean useGetCode = WebViewFeature.isFeatureSupported("WEB_RESOURCE_ERROR_GET_CODE");
            boolean useGetDesc = WebViewFeature.isFeatureSupported("WEB_RESOURCE_ERROR_GET_DESCRIPTION");
            if (!ignore) {
                if (useGetCode && useGetDesc) {
                    onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), req.getUrl().toString());
                    return;
                }
            }
            super.onReceivedError(view, req, error);
        }

        /**
         * The marker page returns early, so it never hides the spinner or changes state. For a
         * real page this stops the progress timer. Unless the finish ends an intercepted redirect
         * or the fragment was stopped while loading, it sets state 3 and shows the content, or
         * sets -1 with the offline view when the load stalled, failed or was cancelled.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.v(LOG_NAME, "onPageFinished (tag: " + tag + ")");
            releaseWakeLock();

            if (url.contains("<html><head></head><body></body></html>")) {
                super.onPageFinished(view, url);
                return;
            }

            hideProgressView();
            otpRetryPending = false;
            if (progressHandler != null) {
                if (progressCheck != null) {
                    progressHandler.removeCallbacks(progressCheck);
                }
            }

            if (redirecting) {
                redirecting = false;
                return;
            }

            // The first real page to finish becomes the bottom of in-page back navigation in
            // hasPendingUpdate.
            if (firstUrl == null) {
                firstUrl = url;
            }

            if (!stoppedWhileLoading) {
                if (!loadCancelled) {
                    if (webView != null && loadState != 0 && loadState != -1 && !loadStalled) {
                        loadState = 3;
                        switchToContentView();
                    } else {
                        loadState = -1;
                        Log.e(LOG_NAME, "page load failed. the net missing...");
                        showOfflineView(null);
                    }
                } else {
                    Log.e(LOG_NAME, "page load cancelled.");
                    loadState = -1;
                    showOfflineView(null);
                }
            }

            super.onPageFinished(view, url);

            // Unlike notifyLoadState, this calls onPageLoaded with whatever state resulted,
            // including -1.
            if (listener != null) {
                listener.onPageLoaded(loadState);
            }

            // Records the identity, so startLoadPage and buildUrl no longer treat the user as
            // logged out.
            loginStatus = WalletSdk.getInstance().getLoginIdentity();
            rootView.invalidate();
        }

        /**
         * The wake lock is taken for every start, the marker page included; a real page sets state
         * 2, shows the spinner and restarts the progress timer.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favIcon) {
            Log.v(LOG_NAME, "onPageStarted " + tag);
            acquireWakeLock();
            if (url.contains("<html><head></head><body></body></html>")) {
                super.onPageStarted(view, url, favIcon);
                return;
            }

            loadState = 2;
            showProgress();
            // A redirect flag left by shouldOverrideUrlLoading is cleared here, and the stored
            // progress check is removed before a new one starts.
            if (redirecting) {
                redirecting = false;
                if (progressHandler != null) {
                    if (progressCheck != null) {
                        progressHandler.removeCallbacks(progressCheck);
                    }
                }
            }

            super.onPageStarted(view, url, favIcon);

            startProgressCheck();
        }

        /**
         * Common failure path for all error callbacks. Codes in allowedErrorCodes go straight to
         * super. Any code other than 403 shows the offline view with "code description", loads the
         * marker page, clears history and cache, and notifies the listener 100 ms later. A 403
         * keeps the current view and schedules one retry after 1 s if none is pending.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(LOG_NAME, "onReceivedError " + tag + " load failed. errorCode = " + errorCode + " description " + description);
            releaseWakeLock();
            if (progressHandler != null) {
                if (progressCheck != null) {
                    progressHandler.removeCallbacks(progressCheck);
                }
            }

            hideProgressView();
            for (Integer allowedErrorCode : allowedErrorCodes) {
                if (errorCode == allowedErrorCode) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    return;
                }
            }

            Log.e(LOG_NAME, "ERROR : " + errorCode + " " + description + " failingUrl " + failingUrl);

            // Example: a 404 "Not Found" appends "(404 Not Found)" to the offline message.
            if (errorCode != 403) {
                showOfflineView(errorCode + " " + description);
            }

            if (!loadCancelled) {
                String state;
                // A stalled load keeps state 0; any other state becomes -1.
                if (loadState != 0) {
                    loadState = -1; // change  the load state to failed
                    state = "page load failed.";
                } else {
                    state = "page load failed. the net missing...";
                }
                Log.e(LOG_NAME, state);
            }
            if (webView != null) {
                if (errorCode != 403) {
                    // With the marker page loaded, loadPageIfNeeded and startLoadPage treat the
                    // page as not loaded, so the next start or resume tries again.
                    webView.loadData("<html><head></head><body></body></html>", "text/html", "UTF-8");
                    otpRetryPending = false;
                    webView.clearHistory();  // clear the History List
                    webView.clearCache(true);  // clear cache as the page was an invalid one
                    // Passes the state as it is now, which is never 3 on this path, so the
                    // listener receives onPageFailed.
                    retryLoadDelayed(loadState);
                } else if (!otpRetryPending) {
                    // retry once
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Runnable action = () -> retryAfterBadOtp();
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(action, 1000);
                    Runnable removeChecking = () -> clearBadOtpFlag();
                    handler = new Handler(Looper.getMainLooper());
                    // After 61.5 s the pending flag is cleared so a later 403 can trigger one
                    // retry again; a page that finishes clears it sooner.
                    handler.postDelayed(removeChecking, 61500);
                    return;
                }
            }
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        /**
         * HTTP error statuses for the current document go through the common error path, so a 403
         * response starts the login retry and other statuses show the offline view.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse webResourceResponse) {
            releaseWakeLock();
            // ignore(/not) errors for requests not for viewed  document
            boolean ignore;
            if (matchRequestUrl) {
                ignore = !request.getUrl().toString().equals(webView.getUrl());
            } else {
                ignore = false;
            }
            if (!ignore) {
                onReceivedError(webView, webResourceResponse.getStatusCode(), webResourceResponse.getReasonPhrase(), request.getUrl().toString());
            }
            super.onReceivedHttpError(webView, request, webResourceResponse);
        }

        /**
         * The primary SSL error code and "SSL ERROR" go through the common error path, and the
         * default WebViewClient handling then cancels the request.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            onReceivedError(view, error.getPrimaryError(), "SSL ERROR", "");
            super.onReceivedSslError(view, handler, error);
        }

        /**
         * Returning true tells the system the app handled the lost renderer, so the app process is
         * not killed along with it.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The render process gone API is only available on Android O and higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The render process is rebuilt whether it crashed or the system killed it for
                // memory. The new view
                // takes the old one's index and layout params, gets full configuration and is
                // loaded from scratch with state 1.
                if (!detail.didCrash()) {
                    Log.e(LOG_NAME, "System killed the WebView rendering process to reclaim memory. Recreating...");
                }
                    try {
                        if (rootView != null) {
                            // Recreation happens only when the layout's WebView has layout params;
                            // the lost view is removed from its parent and destroyed before the
                            // new CustomWebView goes into its slot.
                            webView = rootView.findViewById(R.id.webView);
                            if (webView.getLayoutParams() != null) {
                                ViewGroup.LayoutParams params = view.getLayoutParams();
                                int iPos = rootView.indexOfChild(view);
                                // Remove the WebView from the parent.
                                ViewGroup parent = (ViewGroup) view.getParent();
                                parent.removeView(view);
                                view.destroy();
                                // Recreate the WebView
                                webView = new CustomWebView(rootView.getContext());
                                webView.setId(R.id.webView);
                                rootView.addView(webView, iPos);
                                webView.setLayoutParams(params);
                                configureWebView(webView);
                                loadState = 1;
                                // startLoadPage still needs allowLoad, so a renderer lost while
                                // the fragment is stopped is reloaded on the next start or resume,
                                // because the state is now 1.
                                startLoadPage();
                            }
                        }
                    } catch (Exception e) {
                        Log.e(LOG_NAME, "Exception in recreating webview", e);
                    }

            }
            Log.e(LOG_NAME, "The WebView rendering process crashed!");
            return true;
        }

        /**
         * N and later: the marker page always loads in the WebView. Other URLs go to
         * shouldInterceptUrl; true means the app handles the URL and is remembered in redirecting,
         * while false sets state 2 and lets the WebView load it.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            Log.v(LOG_NAME, "shouldOverrideUrlLoading:" + url);
            if (url.contains("<html><head></head><body></body></html>")) {
                return false;
            }
            redirecting = shouldInterceptUrl(url);
            if (!redirecting) {
                loadState = 2;
            }
            return redirecting;
        }

        // handle android version which are previous to N,
        // on version N, above method is called in place of this
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Pre-N path: redirecting is set whatever shouldInterceptUrl returns, so the next
            // onPageStarted or onPageFinished clears it, and if that is onPageFinished its state
            // update is skipped.
            Log.v(LOG_NAME, "deprecated shouldOverrideUrlLoading:" + url);
            redirecting = true;
            return shouldInterceptUrl(url);
        }

    }

    // this method used to override default page wise url loading
    protected boolean shouldInterceptUrl(String url) {
        // Hook for subclasses: returning true stops the WebView from loading the URL; by default
        // every URL loads in the WebView.
        return false;
    }

    public void hideProgressView() {
        if (progressSpinner != null) {
            progressSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * Full restart used by the retry button. It clears history, all cookies and the cache, and
     * marks the user as logged out so the login path is rebuilt. Then it loads with state 1; it
     * returns at once if already running.
     */
    public void resetAndReload() {
        if (reloading)
            return;

        reloading = true;

        allowLoad = true;
        loadState = 1;
        loginStatus = "NO_LOGIN";
        clearHistory();
        clearCookies(getActivity());
        if (this.webView != null)
            this.webView.clearCache(true);
        startLoadPage();
        reloading = false;

    }

    /**
     * Receives the outcome of each load; onPageFinished and notifyLoadState decide which method is
     * called with which state.
     */
    public interface PageStateListener {
        void onPageLoaded(int loadState);
        void onPageFailed(int loadState);
    }

    /**
     * Back handling: steps the WebView back and returns true when there is an earlier page and the
     * current one is not the first finished URL and the previous one is not the marker page;
     * otherwise it returns false without navigating. Example: after A then B, on B it goes back to
     * A; on A it returns false.
     */
    @Override
    public boolean hasPendingUpdate() {
        if (webView == null || firstUrl == null) {
            return false;
        }
        boolean canGoBack = !firstUrl.equals(webView.getUrl()) && !isPreviousBlank() && webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    /**
     * Called from onStart and onResume; anything other than a completed load, or the marker page
     * on screen, leads to startLoadPage, while a loaded page is left alone.
     */
    public void loadPageIfNeeded() {
        if (webView != null) {
            if (loadState != 3 || webView.getUrl().contains("<html><head></head><body></body></html>")) {
                otpRetryPending = false;
                Log.v(LOG_NAME, "/" + command + " refresh: " + this.webView.getUrl());
                startLoadPage();
            } else {
                Log.v(LOG_NAME, "/" + command + "refresh - IGNORE REFRESH: " + this.webView.getUrl());
            }
        }
    }

    /**
     * Navigates to the main URL at once, bypassing allowLoad and the state checks in
     * startLoadPage.
     */
    @Override
    public synchronized void refresh() {
        navigateToMainUrl(false);
    }

    /**
     * Reloads the current entry unless the page is marked as loaded.
     */
    public void reloadPage() {
        if (webView != null && loadState != 3)
            webView.reload();
    }

    /**
     * Also reached through the "RELOAD_USER" broadcast via reloadReceiver.
     */
    @Override
    public void onRefresh() {
        if (webView != null) {
            Log.v(LOG_NAME, "RELOAD USERDATA - do not load page yet for tag: " + tag);
            // Only resets state; the next onStart or onResume calls loadPageIfNeeded, which loads because
            // loadState is 1.
            loadState = 1;
            loginStatus = "NO_LOGIN";
            allowLoad = true; // allow load page but do not load it now!
            otpRetryPending = false;
            updateErrorText(null);
        } else {
            Log.e(LOG_NAME, "cannot reload as webview is null");
        }
    }

    @Override
    public void setLoading(boolean loading) {
        super.setLoading(loading);
    }

    /**
     * Posts notifyLoadState with the given state to the main thread after 100 ms; the page itself
     * is not reloaded here.
     */
    protected void retryLoadDelayed(int loadState) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> notifyLoadState(loadState), 100);
    }

    public void setListener(PageStateListener loadListener) {
        listener = loadListener;
    }

    /**
     * The wake lock is created only once, from the power service of the first context attached.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // wakeLock is static, so the first attached fragment's lock is shared by every
        // instance.
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Acme::WebPageWakelockTag");
        }
    }

    /**
     * Reads the command, extra parameters and target_url, plus the skip_location, set_user_login
     * and hide_progress flags; the booleans keep their defaults when their key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = getTag();
        Log.v(LOG_NAME, "onCreate " + tag);

        matchRequestUrl = true;

        // onStart already calls loadPageIfNeeded, so the first onResume skips it.
        skipResumeRefresh = true;

        if (getArguments() != null) {
            command = getArguments().getString("command");
            commandParams = getArguments().getString("command_params");
            targetUrl = getArguments().getString("target_url");
            if (getArguments().containsKey("skip_location")) {
                skipLocation = getArguments().getBoolean("skip_location");
            }
            if (getArguments().containsKey("set_user_login")) {
                setUserLogin = getArguments().getBoolean("set_user_login");
            }

            if (getArguments().containsKey("hide_progress")) {
                hideProgress = getArguments().getBoolean("hide_progress");
            }

        }

    }

    /**
     * Base text from resources, with the detail in parentheses when it is non-empty; needs both
     * views to be present.
     */
    private void updateErrorText(String errorDescription) {
        if (offlineView != null && errorText != null) {
            String errorMessage = getString(R.string.webview_connection_failure_text);
            if (errorDescription != null && !errorDescription.isEmpty()) {
                errorMessage = errorMessage + " (" + errorDescription + ")";
            }
            errorText.setText(errorMessage);
        }
    }

    /**
     * Fills the app URL template from WalletSdk: {command}; {latitude} and {longitude} from
     * LocationFinder or "0.0"; {shop}; and {login}. command_params is appended unchanged. Example:
     * a template ending "{login}/{command}" with identity u1, token t9 and command shop yields
     * "...login/u1/t9/shop". Returns "" after reloading in place when the WebView already shows a
     * real page and the user is not logged out.
     */
    public String buildUrl(String command) {
        StringBuilder url = new StringBuilder(WalletSdk.getInstance().getAppUrl());

        replacePlaceholder(url, "{command}", command);

        String latitude = "0.0";
        String longitude = "0.0";
        if (!skipLocation) {
            LocationFinder location = LocationFinder.getInstance();
            if (location != null) {
                HashMap<String, String> values = location.getLocationData();
                // A non-empty map that lacks either key yields null, which removes that
                // placeholder.
                if (!values.isEmpty()) {
                    longitude = values.get("LONGITUDE");
                    latitude = values.get("LATITUDE");
                }
            }
        }

        replacePlaceholder(url, "{latitude}", latitude);
        replacePlaceholder(url, "{longitude}", longitude);
        String shopId = WalletSdk.getInstance().getShopId();
        // One initialize attempt; if the id is still empty, {shop} is replaced with the empty
        // string.
        if (shopId.isEmpty()) {
            if (getActivity() != null) {
                Log.e(LOG_NAME, "init Acme. ShopId missing");
                PaymentLayer.initialize(getActivity());
                shopId = WalletSdk.getInstance().getShopId();
            } else {
                Log.e(LOG_NAME, "Activity missing cannot do init Acme. ShopId missing");
            }
        }
        replacePlaceholder(url, "{shop}", shopId);

        String loginIdentity = WalletSdk.getInstance().getLoginIdentity();
        String consumerToken = WalletSdk.getInstance().getConsumerToken();
        // Stays null when setUserLogin is off, which removes {login} from the URL.
        String loginPath = null;
        if (setUserLogin) {
            // Needs webView to be non-null whenever setUserLogin is on.
            if (((webView.getUrl() != null) && !(loginStatus.equals("NO_LOGIN")))) {
                if (!webView.getUrl().isEmpty() && !webView.getUrl().contains("<html><head></head><body></body></html>")) {
                    webView.reload();  // if we are already logged in, and loading new...
                    return "";
                } else {
                    loginPath = "login/" + loginIdentity + "/" + consumerToken;
                }
            } else {
                loginPath = "login/" + loginIdentity + "/" + consumerToken;
            }

        }
        replacePlaceholder(url, "{login}", loginPath);
        if (commandParams != null)
            url.append(commandParams);
        return url.toString();

    }

    /**
     * Removes every cookie of the app's WebViews and flushes the change to storage; older
     * platforms go through CookieSyncManager.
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
        if (webView != null) {
            webView.clearHistory();
        }
    }

    /**
     * Applies the settings to an inflated or recreated WebView. The user agent is replaced,
     * JavaScript and DOM storage are on, zoom and multiple windows are off, and third-party
     * cookies are accepted. It installs the same geolocation and page clients that loadUrl
     * installs.
     */
    @SuppressLint({"SetJavaScriptEnabled", "Deprecation"})
    private void configureWebView(CustomWebView webView) {
        // The user agent becomes "name/version (Android/platform)" in full; the default string is
        // only logged.
        String appInfo = String.format("%s/%s (Android/%s)", "Metro-Ride", getAppVersion(), AppInfo.PLATFORM);
        Log.v(LOG_NAME, "User agent of webView: " + webView.getSettings().getUserAgentString());
        webView.getSettings().setUserAgentString(appInfo);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.clearFocus();
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // Force dark rendering of web content when dark mode is on
        if (DarkModeConfig.isEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && WebViewFeature.isFeatureSupported("FORCE_DARK")) {
            WebSettingsCompat.setForceDark(this.webView.getSettings(), 2);
        }

        // On N and below it also sets a geolocation database path under the app's files directory,
        // which needs an attached activity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            this.webView.setAlwaysDrawnWithCacheEnabled(true);
            this.webView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.setAcceptCookie(true);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                callback.invoke(origin, isPageOrigin(origin), false);
            }
        });
        webView.setWebViewClient(new PageViewClient());
        // Software rendering is forced only for this one API level and device family.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP && Build.MODEL.toLowerCase().contains("nexus")) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webView.requestFocus(View.FOCUS_DOWN);
    }

    /**
     * Chooses between content and offline view only from loadState; unlike showOfflineView it
     * leaves the error text as it is.
     */
    private void switchToContentView() {
        if (loadState == 3) { // completed
            if (offlineView != null && webView != null) {
                offlineView.setVisibility(View.GONE);
                showingOffline = false;
                webView.setVisibility(View.VISIBLE);
            }
        } else {
            if (offlineView != null && webView != null) {
                webView.setVisibility(View.GONE);
                offlineView.setVisibility(View.VISIBLE);
                showingOffline = true;
            }
        }
    }

    /**
     * Only the first call while content is showing sets the message; later calls keep the existing
     * text until showWebView or switchToContentView resets the flag.
     */
    private void showOfflineView(String errorDescription) {
        if (!showingOffline) {
            updateErrorText(errorDescription);
            if (webView != null) {
                webView.setVisibility(View.GONE);
            }
            if (offlineView != null) {
                offlineView.setVisibility(View.VISIBLE);
            }
            showingOffline = true;
        }
    }

    /**
     * Decides whether a new navigation is needed. State becomes 1 in three cases: not loading or
     * stalled while logged out with setUserLogin on, progress below 100, or the marker page
     * current. Navigation then happens for 1 or -1. Example: a finished page with state 3,
     * progress 100 and a known login is left alone.
     */
    private synchronized void startLoadPage() {
        Log.v(LOG_NAME, "startLoadPage " + tag);
        if (webView == null) {
            Log.e(LOG_NAME, "Cannot load page. WebView missing...");
            return;
        }
        if (!allowLoad) {
            Log.e(LOG_NAME, "Not allowed to load page...");
            return;
        }
        if (loadState != 2 && loadState != 0 && setUserLogin && loginStatus.equals("NO_LOGIN")) {
            loadState = 1;
        }

        if (webView.getProgress() < 100) {
            loadState = 1;
        }
        if (webView.getUrl() != null) {
            if (webView.getUrl().contains("<html><head></head><body></body></html>")) {
                loadState = 1;
            }
        }
        if (loadState == 1 || loadState == -1)
            navigateToMainUrl(false);

    }

    /**
     * Releases the wake lock and drops the listener. It detaches the WebView callbacks and
     * destroys the WebView, then clears the view references and unregisters the broadcast
     * receivers.
     */
    @Override
    public void onDestroy() {
        releaseWakeLock();
        listener = null; // to be safe, remove any reference to parent app
        if (webView != null) {
            webView.setOnScrollChangedCallback(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        webView = null;

        rootView = null;
        progressSpinner = null;
        offlineView = null;

        LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).unregisterReceiver(connectionFailureReceiver);
        LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).unregisterReceiver(reloadReceiver);
        super.onDestroy();
    }

    /**
     * Blocks new loads while paused; a load already running goes on.
     */
    @Override
    public void onPause() {
        Log.v(LOG_NAME, "onPause " + tag);
        allowLoad = false;
        super.onPause();

    }

    /**
     * Loading is allowed again, and the page loads if needed, except on the first resume after
     * onCreate.
     */
    @Override
    public void onResume() {
        Log.v(LOG_NAME, "onResume " + tag);
        allowLoad = true;
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        if (webView != null) {
            if (skipResumeRefresh) {
                skipResumeRefresh = false;
            } else {
                loadPageIfNeeded();
            }
        }
    }

    /**
     * Saves the load state and the stopped-while-loading flag next to the WebView's own history,
     * so a recreated fragment makes the same load decision.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("mLoadState", loadState);
        bundle.putBoolean("mOnStopAndLoading", stoppedWhileLoading);
        if (webView != null) {
            webView.saveState(bundle);
        }

    }

    /**
     * A load cut short by onStop goes back to state 1, so loadPageIfNeeded restarts it.
     */
    @Override
    public void onStart() {
        Log.v(LOG_NAME, "onStart " + tag);

        allowLoad = true;
        if (stoppedWhileLoading) {
            loadState = 1;
            stoppedWhileLoading = false;
        }
        super.onStart();
        loadPageIfNeeded();
    }

    /**
     * Marks a load in state 2 as interrupted before loading is disabled.
     */
    @Override
    public void onStop() {
        Log.v(LOG_NAME, "onStop " + tag);
        allowLoad = false;
        if (loadState == 2) {
            stoppedWhileLoading = true;
        }
        super.onStop();
    }

    /**
     * Runs after onCreateView and before onStart, so onStart's loadPageIfNeeded acts on the
     * restored state.
     */
    @Override
    public void onViewStateRestored(Bundle bundle) {
        super.onViewStateRestored(bundle);
        if (webView != null) {
            webView.restoreState(bundle);
        }
        if (bundle != null) {
            loadState = bundle.getInt("mLoadState");
            stoppedWhileLoading = bundle.getBoolean("mOnStopAndLoading");
        }
    }

    /**
     * Binds the spinner, offline view, error text and WebView from the inflated layout and wires
     * the retry button. It configures the WebView, registers reloadReceiver and picks an image or
     * a color background by feature flag. No page is loaded here; onStart does that.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(LOG_NAME, "onCreateView creating view " + tag);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_web_shop, container, false);
        this.rootView = rootView;

        progressSpinner = rootView.findViewById(R.id.progressSpinner);
        offlineView = rootView.findViewById(R.id.offlineView);
        errorText = rootView.findViewById(R.id.offlineViewErrorTxt);
        webView = rootView.findViewById(R.id.webView);

        Button retryButton = rootView.findViewById(R.id.noNetworkRetryButton);
        retryButton.setOnClickListener(this::onRetryClicked);
        configureWebView(webView);

        LocalBroadcastManager.getInstance(WalletSdk.getInstance().getContext()).registerReceiver(reloadReceiver, new IntentFilter("RELOAD_USER"));

        View webShopFragment = rootView.findViewById(R.id.webShopFragment);
        FragmentActivity act = getActivity();
        if (act != null) {
            if (FeatureFlags.getInstance().isEnabled("USE_WEB_BG_IMAGE")) {
                Drawable drawable = ContextCompat.getDrawable(act, R.drawable.common_app_background);
                webShopFragment.setBackground(drawable);
            } else {
                int color = ContextCompat.getColor(act, R.color.app_back_color);
                webShopFragment.setBackgroundColor(color);
            }
        }
        return rootView;
    }

    /**
     * Resets the offline message to its plain text on each broadcast it receives.
     */
    private final BroadcastReceiver connectionFailureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateErrorText(null);
        }
    };

    /**
     * Registered in onCreateView for "RELOAD_USER"; it schedules a reload through onRefresh.
     */
    private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

    /**
     * Skipped when hide_progress was set in the arguments.
     */
    public void showProgress() {
        if (!hideProgress && progressSpinner != null) {
            progressSpinner.setVisibility(View.VISIBLE);
        }

    }

}
