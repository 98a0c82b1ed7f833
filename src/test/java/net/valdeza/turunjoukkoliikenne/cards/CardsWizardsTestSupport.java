package net.valdeza.turunjoukkoliikenne.cards;

import static net.valdeza.turunjoukkoliikenne.TestWaits.call;
import static net.valdeza.turunjoukkoliikenne.TestWaits.loadServerInfo;
import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;

/** The app started against the stand-in backend, with a registered consumer, for the cards and wizards tests. */
final class CardsWizardsTestSupport {
    private CardsWizardsTestSupport() {
    }

    /** Starts the app's core as its start screen does and registers (logs in) a consumer. */
    static WalletSdk startLoggedIn(String email) throws Exception {
        startCore();
        WalletSdk sdk = WalletSdk.getInstance();
        loadServerInfo(sdk);
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", email);
        params.put("consumer_str_password", "cards-secret-1");
        ApiResponse r = call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache"));
        assertTrue(r.getDescription(), r.isAccepted());
        return sdk;
    }

    /** Lets the main looper run a moment (posted work, fragment transactions). */
    static void pump() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
