/*
 * Hosts a WebView that loads pages with a custom User-Agent, shows a loading indicator while a
 * page loads and swaps in an error view when the page's own URL fails. A main-frame error hides
 * the web view, stores the failing URL and posts a reload five seconds later. The next page start
 * re-arms webViewVisible so that a successful finish shows the web view again. Cookies are
 * accepted while the activity lives and cleared in onDestroy. Subclasses supply onPageReady and
 * load content through loadUrl once onCreate has set up the views.
 */
package net.valdeza.turunjoukkoliikenne.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.account.WalletSdk;
import app.account.AppInfo;
import app.util.LoadingIndicator;
import app.util.LocaleHelper;
import app.util.StatusBarHelper;

import java.util.HashMap;

import net.valdeza.turunjoukkoliikenne.R;

@SuppressLint("SetJavaScriptEnabled") public abstract class WebViewActivity extends AppCompatActivity {

    /**
     * Goes false when the current page fails and back to true when the next page starts;
     * onPageFinished shows the web view only while it is true, so a failed page stays hidden
     * behind errorView.
     */
    private boolean webViewVisible = true;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted five seconds after a main-frame error.
     */
    private final Runnable reloadRunnable = () -> scheduleReload();

    private WebView webView;
    private TextView errorView;
    private LoadingIndicator loadingIndicator = null;
    /**
     * Set by onReceivedError; until then reloadPage does nothing.
     */
    private String failedUrl;

    /**
     * Replaces the error text with the web_page_error string; onDestroy unregisters it from the
     * LocalBroadcastManager built on the WalletSdk context.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (errorView != null)
                errorView.setText(R.string.web_page_error);
        }
    };

    private String getAppVersion() {
        return "3.2.4";
    }

    /** Debug logging is disabled. */
    private void logDebug(String msg) { }

    private void showWebView() {
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void reloadPage() {
        if (failedUrl != null) {
            // reload() reloads whatever page the web view currently holds, not failedUrl itself.
            webView.reload();
        }
    }

    private void scheduleReload() {
        if (webView == null)
            return;

        // WebView calls belong on the UI thread; runOnUiThread runs at once when already on it, as
        // it is when the main-looper handler fires.
        runOnUiThread(this::reloadPage);
    }

    private void showErrorView() {
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public static boolean isSameOrigin(String first, String second) {
        if (first == null || second == null)
            return false;
        Uri a = Uri.parse(first);
        Uri b = Uri.parse(second);
        return a.getScheme() != null && a.getHost() != null
            && a.getScheme().equalsIgnoreCase(b.getScheme())
            && a.getHost().equalsIgnoreCase(b.getHost())
            && a.getPort() == b.getPort();
    }

    @Override
    protected void attachBaseContext(Context context) {
        // Wraps the base context so the activity's resources follow the locale chosen by
        // LocaleHelper.
        super.attachBaseContext(LocaleHelper.wrap(context));
    }

    /** Called when a page has finished loading */
    public abstract void onPageReady();

    @SuppressLint({"SetJavaScriptEnabled","Deprecation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_card);
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        ImageView loadingImage = findViewById(R.id.milafenProgress);
        // Created before the WebViewClient is set, because onPageStarted and onPageFinished use
        // it.
        loadingIndicator = new LoadingIndicator(getApplicationContext(), loadingImage);
        errorView = findViewById(R.id.webErrorView);

        // When page is loading
        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                logDebug("mWebView.onPageFinished(" + url + ")");
                // The subclass hook runs before the indicator stops and before the web view is
                // made visible.
                onPageReady();
                loadingIndicator.stop();

                if (webViewVisible)
                    showWebView();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                logDebug("mWebView.onPageStarted(" + url + ")");
                loadingIndicator.start();
                webViewVisible = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                logDebug("mWebView.onReceivedError(" + errorCode + ")");
                // Only an error on the page's own URL switches to the error view; failures of
                // images, scripts and other subresources are ignored.
                if (!failingUrl.equals(view.getUrl())) return;

                webViewVisible = false;
                showErrorView();
                WebViewActivity.this.failedUrl = failingUrl;
                // Retry after 5 000 ms through reloadRunnable.
                handler.postDelayed(reloadRunnable, 5 * 1000);
            }

            @TargetApi(23)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                if (!req.getUrl().toString().equals(view.getUrl())) return;
                // Passes the request URL through so the equality check in the four-argument
                // overload still holds.
                onReceivedError(view, rerr.getErrorCode(),
                rerr.getDescription().toString(), req.getUrl().toString());
            }
        });

        // Gives "CityTransit/3.2.4 (Android/<AppInfo.PLATFORM>)". loadUrl builds the same
        // string for its header, so change both together.
        String userAgent = String.format("%s/%s (Android/%s)", "CityTransit",
        getAppVersion(), AppInfo.PLATFORM);
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
            // Compatibility mode lets an https page load some http content instead of blocking all
            // of it.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.clearFocus();
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setWillNotCacheDrawing(false);

        if(currentApiVersion >= Build.VERSION_CODES.LOLLIPOP){
            CookieManager cookieManager = CookieManager.getInstance();
            // Third-party cookies are accepted for this web view only on API 21 and up, where this
            // call exists.
            cookieManager.setAcceptThirdPartyCookies(webView,true);
            cookieManager.setAcceptCookie(true);
        }
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // This may also check if permission is available and ask for a permission
                // Location is shared only with the origin of the page shown in the web view
                callback.invoke(origin, isSameOrigin(origin, webView.getUrl()), false);
            }
        });

        // Applies on API 24 and below only.
        if (currentApiVersion <= Build.VERSION_CODES.N) {
            webView.setAlwaysDrawnWithCacheEnabled(true);
            webView.getSettings().setGeolocationDatabasePath(getFilesDir().getPath());
            webView.requestFocus(View.FOCUS_DOWN);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(
            WalletSdk.getInstance().getContext()
        ).unregisterReceiver(errorReceiver);

        // Cookies are cleared before super.onDestroy, so the next WebViewActivity starts without
        // the previous session's cookies.
        clearCookies(this);
        super.onDestroy();
    }

    public void clearCookies(Context context) {
        // API 22 and up removes cookies asynchronously and then flushes; older versions go through
        // CookieSyncManager.
        if(Build.VERSION.SDK_INT >= 22) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager mCookieSyncManager = CookieSyncManager.createInstance(context);
            mCookieSyncManager.startSync();
            CookieManager mCookieManager = CookieManager.getInstance();
            mCookieManager.removeAllCookie();
            mCookieManager.removeSessionCookie();
            mCookieSyncManager.stopSync();
            mCookieSyncManager.sync();
        }
    }

    /** Load given page to the web view */
    public void loadUrl(String url) {
        // Sends the same User-Agent as a request header, built the same way as in onCreate.
        HashMap<String, String> extraHeaders = new HashMap<>();
        String userAgent = String.format("%s/%s (Android/%s)", "CityTransit",
        getAppVersion(), AppInfo.PLATFORM);
        extraHeaders.put("User-Agent", userAgent);
        webView.loadUrl(url, extraHeaders);
    }
}
