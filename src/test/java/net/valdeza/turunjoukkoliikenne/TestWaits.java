package net.valdeza.turunjoukkoliikenne;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.robolectric.RuntimeEnvironment;

import api.request.ProductQuantity;
import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentAccount;
import app.model.Product2;

/** The app's core started afresh, waits on the main looper and one-request calls, shared by the test classes. */
public final class TestWaits {
    private TestWaits() {
    }

    /** Lets the main looper run while the backend answers on its own threads (20 s at most). */
    public static boolean waitFor(BooleanSupplier condition) {
        return waitFor(condition, 20000);
    }

    public static boolean waitFor(BooleanSupplier condition, long ms) {
        return waitFor(condition, ms, 20);
    }

    /** As above, the looper's clock moving stepMs per round. */
    public static boolean waitFor(BooleanSupplier condition, long ms, long stepMs) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    /** Sends one request through the app and waits (20 s at most) for its answer. */
    public static ApiResponse call(Consumer<Matcher> op) {
        return call(op, 20000, 20);
    }

    public static ApiResponse call(Consumer<Matcher> op, long ms, long stepMs) {
        AtomicReference<ApiResponse> result = new AtomicReference<>();
        op.accept(response -> {
            result.compareAndSet(null, response);
            return true;
        });
        assertTrue("no answer", waitFor(() -> result.get() != null, ms, stepMs));
        return result.get();
    }

    public static void resetStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Resets the stand-in backend and starts the app's core afresh, as PaymentLayer.initialize does at app start. */
    public static void startCore() throws Exception {
        backend.StandInBackend.reset();
        // the app's singletons outlive one test in Robolectric's class loader
        resetStatic(WalletSdk.class, "instance", null);
        resetStatic(WalletSdk.class, "initialized", Boolean.FALSE);
        resetStatic(WebServiceCache.class, "instance", null);
        resetStatic(VirtualConsumerManager.class, "instance", null);
        PaymentLayer.initialize(RuntimeEnvironment.getApplication());
    }

    /** The start screens' step: server and shop info loaded before any consumer request. */
    public static void loadServerInfo(WalletSdk sdk) {
        AtomicReference<Boolean> info = new AtomicReference<>();
        sdk.ensureServerInfo((ok, response) -> info.set(ok));
        assertTrue(waitFor(() -> info.get() != null) && info.get());
    }

    /** Buys a ticket of the product with a test payment method and returns it as the ticket list shows it. */
    public static BoughtProduct buyTicket(WalletSdk sdk, String productId) {
        PaymentAccount card = new PaymentAccount("TESTPAY1", "");
        assertTrue(call(m -> sdk.createConsumerAccount(m, card, "force_skip_cache")).isAccepted());
        Product2 product = new Product2();
        product.setId(productId);
        ApiResponse pending = call(m -> sdk.requestPayment(m, card,
                new ArrayList<>(Arrays.asList(new ProductQuantity(product, 1))), "force_skip_cache", null));
        assertTrue(pay(sdk, pending).isAccepted());
        assertTrue(call(m -> sdk.getConsumerSession().getConsumerTransactions(m, "ref-1", "force_skip_cache")).isAccepted());
        return sdk.getConsumerSession().getLinkedAccounts().get(0);
    }

    /** Pays a pending payment as its user does (Pay on the provider's page), then asks its status as the app does. */
    public static ApiResponse pay(WalletSdk sdk, ApiResponse pending) {
        tap(pending.getUrl(), "confirm");
        return call(m -> sdk.queryAccount(m, pending.getId(), "force_skip_cache"));
    }

    /** The user's tap on a link of the page at url (the payment page's "confirm" is Pay, "cancel" Cancel): the browser follows it. */
    public static void tap(String url, String linkId) {
        java.util.regex.Matcher link = Pattern.compile("id=\"" + linkId + "\" href=\"([^\"]+)\"").matcher(fetch(url));
        assertTrue(url, link.find());
        fetch(URI.create(url).resolve(link.group(1)).toString());
    }

    /** The browser's GET of a page (a redirect is not followed): the page's text. */
    public static String fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
                return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
