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

    /** Lets the main looper run a moment (posted work, fragment transactions). */
    static void pump() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
