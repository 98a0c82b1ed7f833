/*
 * Shows web pages in a WebView with a progress overlay and an offline message. onCreateView()
 * configures the WebView and attaches PaymentWebViewClient, which hides the overlay when a page
 * finishes and switches to the offline text when the main page fails. The pageLoaded flag carries
 * that outcome from the error callback to onPageFinished(). loadUrl() may run before the view
 * exists, in which case the URL waits in pendingUrl until the end of onCreateView(). onDestroy()
 * stops loading, detaches the callbacks and clears all cookies.
 */
package payment;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.account.AppInfo;

import java.util.HashMap;
import java.util.Map;

import net.valdeza.turunjoukkoliikenne.R;

public class WebPaymentFragment extends Fragment {
    private WebView webView;
    private ProgressBar progressBar;
    private LinearLayout progressContainer;
    private TextView offlineText;
    /**
     * Reset to true at each page start and set to false by a main-page error, so onPageFinished()
     * shows the WebView only when the load succeeded.
     */
    private boolean pageLoaded = true;
    /**
     * Static, so all instances share it; it stays empty until an onCreateView() call fills it, and
     * loadUrl() sends whatever value it holds.
     */
    private static String userAgent = "";
    /**
     * Empty means no URL is waiting.
     */
    private String pendingUrl = "";

    class PaymentWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Fills the bar, hides the overlay and resets the bar to 0 so the next page starts
            // from empty.
            progressBar.setProgress(100);
            progressContainer.setVisibility(View.GONE);
            progressBar.setProgress(0);

            if(pageLoaded) {
                showWebView();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressContainer.setVisibility(View.VISIBLE);
            pageLoaded = true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors for subresources are ignored; only a failure of the page currently loading
            // switches to the offline view.
            if(failingUrl.equals(view.getUrl())) {
                progressBar.setProgress(100);
                progressContainer.setVisibility(View.GONE);
                progressBar.setProgress(0);
                pageLoaded = false;
                showOfflineView();
            }
        }

        @TargetApi(23)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
            // Redirect to deprecated method, so you can use it in all SDK versions
            if(req.getUrl().toString().equals(view.getUrl())) {
                // Main-frame failures are forwarded in the older callback's form, which repeats
                // the URL comparison and shows the offline view.
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_webpayment, container, false);

        progressBar = rootView.findViewById(R.id.progressIndicator);
        progressContainer = rootView.findViewById(R.id.progressIndicatorView);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressContainer.setVisibility(View.VISIBLE);

        offlineText = rootView.findViewById(R.id.offlineViewErrorTxt);
        webView = rootView.findViewById(R.id.webView);

        String name = "TransitApp";
        String version = "3.2.4";

        // With the name and version above this gives "TransitApp/3.2.4 (Android/" followed by
        // AppInfo.PLATFORM and ")".
        userAgent = String.format("%s/%s (Android/%s)", name, version, AppInfo.PLATFORM);

        webView.setWebViewClient(new PaymentWebViewClient());

        // The same string is also sent as a User-Agent header by loadUrl().
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSupportZoom(false);

        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.clearFocus();
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);

        // On N and below, the WebView is always drawn with its drawing cache enabled and keeps
        // geolocation data under the app's files directory.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            webView.setWillNotCacheDrawing(false);
            webView.setAlwaysDrawnWithCacheEnabled(true);
            webView.getSettings().setGeolocationDatabasePath(getActivity().getFilesDir().getPath());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager cookieManager = CookieManager.getInstance();
            // On Lollipop and later, accepting third-party cookies is a per-WebView setting;
            // onDestroy() removes these cookies again.
            cookieManager.setAcceptThirdPartyCookies(webView, true);
            cookieManager.setAcceptCookie(true);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Deny geolocation to the page without remembering the decision
                callback.invoke(origin, false, false);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Mirrors WebView progress from 0 to 100, matching setMax(100).
                progressBar.setProgress(newProgress);
                super.onProgressChanged(view, newProgress);
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);
        if (!pendingUrl.isEmpty()) {
            // Load a URL that was requested before the view existed
            loadUrl(pendingUrl);
        }

        return rootView;
    }

    private void showWebView() {
        offlineText.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
    }

    private void showOfflineView() {
        webView.setVisibility(View.GONE);
        offlineText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // Stopping the load and swapping in a plain WebViewClient keeps late callbacks from
            // touching this fragment's views after destroy.
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(new WebViewClient());
        }
        progressBar = null;
        clearCookies(getActivity());

        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    public void clearCookies(Context context) {
        // From LOLLIPOP_MR1 on, cookies are removed asynchronously and flush() writes the change
        // to storage; older versions go through CookieSyncManager, which needs the Context passed
        // in.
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

    public void loadUrl(String url) {
        // A new header map is built on every call with the current userAgent. A URL queued here
        // comes back through this method once the view exists, by which time the user agent has
        // been set.
        Map<String, String> extraHeaders = new HashMap<>();
        extraHeaders.put("User-Agent", userAgent);
        if (webView == null) {
            // The view is not created yet; onCreateView() loads the stored URL
            pendingUrl = url;
        } else {
            this.webView.loadUrl(url, extraHeaders);
        }
    }


}
