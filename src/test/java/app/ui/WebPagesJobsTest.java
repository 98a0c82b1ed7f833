package app.ui;

import static net.valdeza.turunjoukkoliikenne.TestWaits.call;
import static net.valdeza.turunjoukkoliikenne.TestWaits.loadServerInfo;
import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.VirtualConsumerManager;
import app.auth.Matcher;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import app.security.TimeProvider;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.DisplayMessageActivity;
import net.valdeza.turunjoukkoliikenne.activities.WebFragmentActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.help.HelpActivity;

/**
 * Help and the generic web pages, the feedback form and the map pages, against the stand-in
 * backend. Robolectric's WebView loads nothing, so {@link #serve} plays the browser engine: it
 * fetches the URL the app asked for from the stand-in and reports the result to the app's client.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesJobsTest {
    private static final String BASE = "http://127.0.0.1:47321";

    private Context context;

    @Before
    public void startApp() throws Exception {
        startCore();
        context = RuntimeEnvironment.getApplication();
        // what the start screens do before any screen opens: SDK from the region settings, server info
        loadServerInfo(WalletSdk.getInstance());
    }

    @Test
    public void helpShowsTheTopicPageOfTheAppWebServer() throws Exception {
        Intent intent = new Intent(context, HelpActivity.class).putExtra("HELP_TOPIC", "registration");
        FragmentActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);

        String url = shadowOf(web).getLastLoadedUrl();
        String lang = WalletSdk.getInstance().getCurrentLanguage();
        // app_url template with command "help", no login, the topic and language appended
        assertEquals(BASE + "/web/help/" + WalletSdk.getInstance().getShopId() + "?lat=0.0&lon=0.0&u=&p=registration/" + lang, url);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressSpinner).getVisibility());

        String page = serve(web);
        assertTrue(page, page.contains("<h1>Help</h1>") && page.contains("Topic: registration"));
        assertEquals(View.GONE, activity.findViewById(R.id.progressSpinner).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineView).getVisibility());

        // the app's own server may have the location, a page of another host may not
        List<Boolean> granted = new ArrayList<>();
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt(BASE + "/", (origin, allow, retain) -> granted.add(allow));
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example/", (origin, allow, retain) -> granted.add(allow));
        assertEquals(List.of(true, false), granted);
    }

    @Test
    public void webPageThatFailsShowsTheOfflineViewAndRetryLoadsAgain() throws Exception {
        String url = BASE + "/web/nosuchpage/x";
        Intent intent = new Intent(context, WebFragmentActivity.class).putExtra("url", url);
        FragmentActivity activity = Robolectric.buildActivity(WebFragmentActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        serve(web);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.offlineView).getVisibility());
        TextView error = activity.findViewById(R.id.offlineViewErrorTxt);
        assertEquals(context.getString(R.string.webview_connection_failure_text) + " (404 Not Found)", error.getText().toString());

        // retry: a fresh load of the same page, the web view back in place of the offline view
        activity.findViewById(R.id.noNetworkRetryButton).performClick();
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.offlineView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressSpinner).getVisibility());
    }

    @Test
    public void routeMapTabOfTheMainScreenKeepsItsHostAndOpensOtherHostsOutside() throws Exception {
        // a logged-in user on the main screen, as after the start screens
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", "maps@example.com");
        params.put("consumer_str_password", "map-secret-1");
        assertTrue(call(m -> WalletSdk.getInstance().getConsumerSession().registerConsumer(m, params, "force_skip_cache")).isAccepted());
        assertTrue(call(m -> WalletSdk.getInstance().submitConsumerForm(m, "maps@example.com", "map-secret-1", null)).isAccepted());
        WalletSdk.getInstance().setConsumerName("1357");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertTrue(waitFor(() -> nav.getMenu().findItem(42004) != null));
        nav.setSelectedItemId(42004);
        shadowOf(Looper.getMainLooper()).idle();
        RouteMapWebFragment map = (RouteMapWebFragment) main.getSupportFragmentManager().findFragmentByTag("fragmentMap");
        WebView web = map.getWebView();
        // the shop's map URL, filled with the shop and the user's login
        String shop = WalletSdk.getInstance().getShopId();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith(BASE + "/webshop/" + shop + "?login=login/maps@example.com/"));
        assertTrue(serve(web).contains("<h1>Web shop</h1>"));
        assertEquals(View.VISIBLE, web.getVisibility());

        WebViewClient client = shadowOf(web).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(web, BASE + "/web/help/x"));
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://journey.example/route/1"));
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("journey.example", browser.getData().getHost());
    }

    @Test
    public void timetablesPageKeepsItsHostAndOpensOtherHostsOutside() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        timetables.TimetablesFragment timetables = new timetables.TimetablesFragment();
        WebView web = show(activity, timetables, BASE + "/web/terms/x", "fragmentTimetables");
        timetables.setLoading(true);
        assertTrue(serve(web).contains("<h1>Terms of use</h1>"));
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, BASE + "/web/help/x"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://timetables.example/line/1"));
        assertEquals("timetables.example", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }

    @Test
    public void ticketPageWithTheClockOffAsksToSetTheTime() throws Exception {
        TimeProvider time = TimeProvider.getInstance();
        // the server's time, as the last reply gave it: 10 minutes behind this device
        time.updateFromJson(new JSONObject().put("timestamp", time.formatTime(System.currentTimeMillis() - 600_000)));

        FragmentActivity inSync = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        show(inSync, new WebExternalPageFragment(), BASE + "/web/help/x", "ExtHtmlTicket", 900);
        assertEquals(null, inSync.getSupportFragmentManager().findFragmentByTag("TimeSyncDialog"));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        show(activity, new WebExternalPageFragment(), BASE + "/web/help/x", "ExtHtmlTicket", 30);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("TimeSyncDialog");
        assertTrue(dialog != null && dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        FragmentActivity cancelled = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        show(cancelled, new WebExternalPageFragment(), BASE + "/web/help/x", "ExtHtmlTicket", 30);
        dialog = (DialogFragment) cancelled.getSupportFragmentManager().findFragmentByTag("TimeSyncDialog");
        dialog.getDialog().findViewById(R.id.buttonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.isFinishing());
        assertEquals(null, cancelled.getSupportFragmentManager().findFragmentByTag("ExtHtmlTicket"));
    }

    @Test
    public void displayMessageShowsTheMarkAndClosesAfterItsTime() {
        Intent intent = new Intent(context, DisplayMessageActivity.class).putExtra("displayTxt", "Payment failed")
                .putExtra("timeOut", 1000).putExtra("checkMark", true).putExtra("statusTxt", false);
        FragmentActivity activity = Robolectric.buildActivity(DisplayMessageActivity.class, intent).setup().get();
        assertEquals("Payment failed", ((TextView) activity.findViewById(R.id.text)).getText().toString());
        assertEquals(context.getString(R.string.X_mark), ((TextView) activity.findViewById(R.id.checkMark)).getText().toString());
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(activity.isFinishing());
    }

    private static WebView show(FragmentActivity activity, androidx.fragment.app.Fragment page, String url, String tag) {
        return show(activity, page, url, tag, 0);
    }

    private static WebView show(FragmentActivity activity, androidx.fragment.app.Fragment page, String url, String tag, int timeSyncLimit) {
        Bundle args = new Bundle();
        args.putString("target_url", url);
        if (timeSyncLimit > 0) args.putInt("time_sync_limit", timeSyncLimit);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, page, tag).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return page.getView().findViewById(R.id.webView);
    }

    /** Fetches the page the WebView was asked for and tells the app's WebViewClient how it went. */
    static String serve(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl();
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        int code = c.getResponseCode();
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; in != null && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        if (code >= 400) {
            client.onReceivedError(web, code, c.getResponseMessage(), url);
        }
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
