package net.valdeza.turunjoukkoliikenne.activities;

import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Provider;
import java.security.Security;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.MainActivity;

/**
 * The host's part for the account and settings tests: a fresh app against the stand-in backend
 * (as the start screens leave it: SDK from the region settings, server info loaded, optionally a
 * consumer logged in), activities launched as the settings tab launches them, the main looper run
 * while the backend answers, and what the user sees read back (dialogs, started activities).
 */
final class AccountScreens {

    private AccountScreens() {
    }

    /**
     * The device's "AndroidKeyStore" provider, which the JVM lacks: the PIN screens' biometric
     * helper asks for its key store and AES key generator before it looks at the lock screen.
     * Here they are the JDK's PKCS12 key store and AES key generator.
     */
    static final class AndroidKeyStoreStandIn extends Provider {
        AndroidKeyStoreStandIn() {
            super("AndroidKeyStore", "1.0", "test stand-in for the device key store");
            put("KeyStore.AndroidKeyStore", "sun.security.pkcs12.PKCS12KeyStore");
            put("KeyGenerator.AES", "com.sun.crypto.provider.AESKeyGenerator");
        }
    }

    static Context freshApp() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreStandIn());
        }
        backend.StandInBackend.start();
        startCore();
        Context context = RuntimeEnvironment.getApplication();
        AtomicReference<Boolean> info = new AtomicReference<>();
        WalletSdk.getInstance().ensureServerInfo((ok, response) -> info.set(ok));
        assertTrue(waitFor(() -> info.get() != null) && info.get());
        return context;
    }

    /** A registered consumer, logged in (registration logs the new consumer in). */
    static void registerAndLogIn(String email, String password) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", email);
        params.put("consumer_str_password", password);
        AtomicReference<ApiResponse> r = new AtomicReference<>();
        WalletSdk.getInstance().getConsumerSession().registerConsumer(m -> {
            r.set(m);
            return true;
        }, params, "force_skip_cache");
        assertTrue(waitFor(() -> r.get() != null));
        assertTrue(r.get().getDescription(), r.get().isAccepted());
    }

    /** An anonymous (virtual) consumer, as "continue without registering" leaves it. */
    static void registerVirtual() {
        AtomicReference<ApiResponse> r = new AtomicReference<>();
        VirtualConsumerManager.getInstance().registerVirtualConsumer(m -> {
            r.set(m);
            return true;
        }, "en", null);
        assertTrue(waitFor(() -> r.get() != null));
        assertTrue(r.get().getDescription(), r.get().isAccepted());
    }

    /** The app's main screen with its settings (account) tab selected, as the user opens it. */
    static FragmentActivity openSettingsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump(1000);
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.menu_account);
        assertTrue(waitFor(() -> {
            Fragment f = settingsFragment(main);
            return f != null && f.isResumed() && !f.isHidden() && f.getView() != null;
        }));
        return main;
    }

    /** The settings fragment of the settings tab (MainActivity) or of SettingsActivity. */
    static Fragment settingsFragment(FragmentActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("fragmentSettings");
        return f != null ? f : activity.getSupportFragmentManager().findFragmentByTag("NativeSettingsFragment");
    }

    static View settingsView(FragmentActivity activity, int id) {
        return settingsFragment(activity).requireView().findViewById(id);
    }

    static <A extends Activity> A launch(Class<A> cls, Intent intent) {
        Intent i = intent == null ? new Intent() : intent;
        i.setClass(RuntimeEnvironment.getApplication(), cls);
        A a = Robolectric.buildActivity(cls, i).setup().get();
        pump(200);
        return a;
    }

    /** Lets the main looper run (clock included) for about ms of real time. */
    static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            sleep(10);
        }
        return condition.getAsBoolean();
    }

    static void type(View field, String text) {
        EditText edit = field instanceof TextInputLayout ? ((TextInputLayout) field).getEditText() : (EditText) field;
        edit.setText(text);
        pump(50);
    }

    static void click(View v) {
        v.performClick();
        pump(100);
    }

    /** The shown dialog (of any fragment manager of the activity) that holds a view with this id. */
    static View dialogView(FragmentActivity activity, int id) {
        View found = dialogView(activity.getSupportFragmentManager().getFragments(), id);
        return found;
    }

    private static View dialogView(java.util.List<Fragment> fragments, int id) {
        for (Fragment f : fragments) {
            if (f instanceof DialogFragment) {
                Dialog d = ((DialogFragment) f).getDialog();
                if (d != null && d.isShowing() && d.findViewById(id) != null) return d.findViewById(id);
            }
            if (f.isAdded()) {
                View v = dialogView(f.getChildFragmentManager().getFragments(), id);
                if (v != null) return v;
            }
        }
        return null;
    }

    static boolean waitForDialog(FragmentActivity activity, int id) {
        return waitFor(() -> dialogView(activity, id) != null);
    }

    /** The intent of the next activity the app started from this one with the class name, if any. */
    static Intent started(Activity activity, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) return i;
        }
        return null;
    }

    /**
     * Robolectric's WebView loads nothing: this fetches the URL the app asked for from the stand-in
     * and reports it to the app's WebViewClient, as the browser engine does.
     */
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
        pump(200);
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
