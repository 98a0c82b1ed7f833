package net.valdeza.turunjoukkoliikenne.cards;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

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

/** The app started against the stand-in backend, with a registered consumer, for the cards and wizards tests. */
final class CardsWizardsTestSupport {
    private CardsWizardsTestSupport() {
    }

    /** Starts the app's core as its start screen does and registers (logs in) a consumer. */
    static WalletSdk startLoggedIn(String email) throws Exception {
        backend.StandInBackend.reset();
        resetStatic(WalletSdk.class, "instance", null);
        resetStatic(WalletSdk.class, "initialized", Boolean.FALSE);
        resetStatic(WebServiceCache.class, "instance", null);
        resetStatic(VirtualConsumerManager.class, "instance", null);
        PaymentLayer.initialize(RuntimeEnvironment.getApplication());
        WalletSdk sdk = WalletSdk.getInstance();
        AtomicReference<Boolean> info = new AtomicReference<>();
        sdk.ensureServerInfo((ok, response) -> info.set(ok));
        assertTrue(waitFor(() -> info.get() != null) && info.get());
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", email);
        params.put("consumer_str_password", "cards-secret-1");
        ApiResponse r = call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache"));
        assertTrue(r.getDescription(), r.isAccepted());
        return sdk;
    }

    /** Buys a ticket of the product with a test payment method and returns it as the ticket list shows it. */
    static BoughtProduct buyTicket(WalletSdk sdk, String productId) {
        PaymentAccount card = new PaymentAccount("TESTPAY1", "");
        assertTrue(call(m -> sdk.createConsumerAccount(m, card, "force_skip_cache")).isAccepted());
        Product2 product = new Product2();
        product.setId(productId);
        ApiResponse paid = call(m -> sdk.requestPayment(m, card,
                new ArrayList<>(Arrays.asList(new ProductQuantity(product, 1))), "force_skip_cache", null));
        for (int i = 0; i < 5 && !paid.isAccepted(); i++) {
            String id = paid.getId();
            paid = call(m -> sdk.queryAccount(m, id, "force_skip_cache"));
        }
        assertTrue(paid.isAccepted());
        assertTrue(call(m -> sdk.getConsumerSession().getConsumerTransactions(m, "ref-1", "force_skip_cache")).isAccepted());
        return sdk.getConsumerSession().getLinkedAccounts().get(0);
    }

    static ApiResponse call(Consumer<Matcher> op) {
        AtomicReference<ApiResponse> result = new AtomicReference<>();
        op.accept(response -> {
            result.compareAndSet(null, response);
            return true;
        });
        assertTrue("no answer", waitFor(() -> result.get() != null));
        return result.get();
    }

    /** Lets the main looper run a moment (posted work, fragment transactions). */
    static void pump() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Lets the main looper run while the backend answers on its own threads. */
    static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condition.getAsBoolean();
    }

    private static void resetStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
