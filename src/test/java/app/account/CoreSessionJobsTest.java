package app.account;

import static net.valdeza.turunjoukkoliikenne.TestWaits.call;
import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.valdeza.turunjoukkoliikenne.TestWaits;
import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import api.request.ProductQuantity;
import app.api.ApiCallback;
import app.api.OnlineStatus;
import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.UserManager;
import app.auth.VirtualConsumerManager;
import app.callback.ConnectionListener;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import app.model.BoughtProduct;
import app.model.PaymentAccount;
import app.model.PaymentOptions;
import app.model.Product2;
import app.model.UserProfile;
import purchase.PurchaseObject;

/**
 * The core session jobs, each run from PaymentLayer.initialize against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreSessionJobsTest {
    private static final String EMAIL = "rider@example.com";
    private static final String PASSWORD = "first-secret-1";

    private Context context;
    private WalletSdk sdk;

    @Before
    public void startApp() throws Exception {
        startCore();
        context = RuntimeEnvironment.getApplication();
        sdk = WalletSdk.getInstance();
    }

    @Test
    public void sdkStartsFromRegionSettings() {
        assertEquals("http://127.0.0.1:47321/api/fi", sdk.getApiUrl());
        assertEquals("http://127.0.0.1:47321/api/fi", sdk.getBaseUrl());
        assertEquals("TRANSIT-FI-APP", sdk.getShopId());
        assertTrue(sdk.getAppIdentifier().startsWith("TransitApp/3.2.4 (Android/"));
        assertFalse(sdk.getAppId().isEmpty());
        assertTrue(VirtualConsumerManager.getInstance().createVirtualLogin().endsWith("@virtual.example"));
    }

    @Test
    public void serverAndShopInfoLoadAndCacheAndOnlineCheck() {
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        sdk.ensureServerInfo((ok, response) -> loaded.set(ok));
        assertTrue(waitFor(() -> loaded.get() != null));
        assertTrue(loaded.get());
        assertTrue(sdk.hasServerInfo());
        assertEquals("TRANSIT-FI-CONSUMER", sdk.getMerchantName());
        assertEquals(Arrays.asList("en", "fi", "sv"), sdk.getSupportedLanguages());
        assertEquals("http://127.0.0.1:47321/web/timetables/TRANSIT-FI-APP?p=en", sdk.getShopDescriptionText());

        // cached: answered at once, without a request
        AtomicReference<ApiResponse> cached = new AtomicReference<>();
        AtomicBoolean answered = new AtomicBoolean();
        sdk.ensureServerInfo((ok, response) -> { answered.set(ok); cached.set(response); });
        assertTrue(answered.get());
        assertEquals(null, cached.get());

        AtomicReference<String> online = new AtomicReference<>();
        sdk.checkOnline(listener(online));
        assertTrue(waitFor(() -> online.get() != null));
        assertEquals("online", online.get());
        assertEquals("online_mode", OnlineStatus.getInstance().getMode());

        sdk.setApiUrl("http://127.0.0.1:9/none");
        online.set(null);
        sdk.checkOnline(listener(online));
        assertTrue(waitFor(() -> online.get() != null));
        assertEquals("offline", online.get());
        assertEquals("offline_mode", OnlineStatus.getInstance().getMode());
    }

    @Test
    public void loginWithPasswordAutoLoginAndLogout() {
        register(EMAIL, PASSWORD);
        sdk.getConsumerSession().logout(() -> true);
        pump();

        ApiResponse login = call(m -> sdk.submitConsumerForm(m, EMAIL, PASSWORD, null));
        assertTrue(login.isAccepted());
        assertEquals(EMAIL, sdk.getLoginIdentity());
        assertTrue(sdk.getConsumerSession().isSessionInitialized());
        assertNotNull(sdk.getAccountInfo());
        assertEquals(EMAIL, sdk.getConsumerLocale());

        ApiResponse auto = call(m -> sdk.getConsumerSession().autoLogin(m));
        assertTrue(auto.isAccepted());
        // a correct PIN makes the session active; logout ends it
        sdk.getConsumerSession().resetState();
        assertTrue(sdk.hasActiveSession());

        AtomicBoolean out = new AtomicBoolean();
        sdk.runOnlineCallback(() -> { out.set(true); return true; });
        assertTrue(waitFor(out::get));
        assertFalse(sdk.getConsumerSession().isSessionInitialized());
        assertTrue(sdk.getConsumerToken().isEmpty());
        assertFalse(sdk.hasActiveSession());

        ApiResponse wrong = call(m -> sdk.submitConsumerForm(m, EMAIL, "not-it", null));
        assertFalse(wrong.isAccepted());
    }

    @Test
    public void anonymousConsumerRegistersLogsInAndFindsItsPassword() throws Exception {
        loadServerInfo();
        VirtualConsumerManager vcm = VirtualConsumerManager.getInstance();
        ApiResponse registered = call(m -> vcm.registerVirtualConsumer(m, "en", null));
        assertTrue(registered.getDescription(), registered.isAccepted());
        assertTrue(vcm.isVirtualConsumerInUse());
        assertTrue(sdk.isAuthenticated());
        assertTrue(vcm.hasStoredCredentials());

        ApiResponse forced = call(m -> vcm.forceLogin(m, "en"));
        assertTrue(forced.isAccepted());

        // a later start finds the stored password and logs in with it
        sdk.getConsumerSession().logout(() -> true);
        pump();
        ApiResponse again = call(m -> vcm.loginConsumer(m, "en", false));
        assertTrue(again.isAccepted());
        assertTrue(vcm.isVirtualLogin(sdk.getLoginIdentity()));

        // its own password is stored encrypted, and read back after a restart
        assertTrue(sdk.isPinRequired());
        String password = sdk.getConsumerToken();
        assertFalse(context.getSharedPreferences("SessionCache", 0).getAll().containsValue(password));
        startApp();
        assertTrue(sdk.isPinRequired());
        assertEquals(password, sdk.getConsumerToken());
    }

    @Test
    public void registerProfileTermsPasswordsAndDelete() {
        register(EMAIL, PASSWORD);
        UserManager session = sdk.getConsumerSession();

        ApiResponse profile = callApi(cb -> session.fetchConsumer(cb, new HashMap<>(), "force_skip_cache", false));
        assertTrue(profile.isAccepted());
        assertEquals(EMAIL, profile.getTypedData(UserProfile.class).getEmail());

        HashMap<String, Object> terms = new HashMap<>();
        terms.put("_TERMS", "{timestamp}");
        assertTrue(call(m -> session.updateConsumer(m, terms, "force_skip_cache")).isAccepted());
        assertFalse(session.isReady());

        assertTrue(call(m -> session.updatePassword(m, PASSWORD, "second-secret-2", "force_skip_cache")).isAccepted());
        assertTrue(call(m -> sdk.submitConsumerForm(m, EMAIL, "second-secret-2", null)).isAccepted());

        assertTrue(callApi(cb -> sdk.resetPassword(cb, EMAIL, null)).isAccepted());

        assertTrue(callApi(session::deleteConsumer).isAccepted());
        assertFalse(call(m -> sdk.submitConsumerForm(m, EMAIL, "second-secret-2", null)).isAccepted());
    }

    @Test
    public void ticketsBoughtAreParsedAndFoundActive() {
        register(EMAIL, PASSWORD);
        PaymentAccount card = new PaymentAccount("TESTPAY1", "");
        assertTrue(call(m -> sdk.createConsumerAccount(m, card, "force_skip_cache")).isAccepted());

        ApiResponse pay = call(m -> sdk.requestPayment(m, card,
                new ArrayList<>(Arrays.asList(new ProductQuantity(product("1001"), 1))), "force_skip_cache", null));
        assertTrue(pay.isPendingStatus());
        assertTrue(TestWaits.pay(sdk, pay).isAccepted());

        ApiResponse tickets = call(m -> sdk.getConsumerSession().getConsumerTransactions(m, "ref-1", "force_skip_cache"));
        assertTrue(tickets.isAccepted());
        PaymentOptions options = tickets.getTypedData(PaymentOptions.class);
        assertEquals(1, options.getProducts().size());
        ArrayList<BoughtProduct> active = sdk.getConsumerSession().getLinkedAccounts();
        assertEquals(1, active.size());
        assertEquals("Single ticket, adult", active.get(0).getName());

        String ticket = active.get(0).getProductGroup().getId();
        assertTrue(callApi(cb -> sdk.stampConsumer(cb, ticket, null, "stamp", "force_skip_cache", new HashMap<>())).isAccepted());
    }

    @Test
    public void shopPurchaseObjectsAccountsIdsFilesStampAndDispute() {
        register(EMAIL, PASSWORD);
        AtomicReference<PurchaseObject> po = new AtomicReference<>();
        AtomicReference<ApiResponse> poResponse = new AtomicReference<>();
        sdk.getSessionStore().fetchProducts(Arrays.asList("2001"), (p, r) -> { po.set(p); poResponse.set(r); return true; });
        assertTrue(waitFor(() -> poResponse.get() != null));
        assertTrue(poResponse.get().isAccepted());
        assertEquals("2001", po.get().getProduct().getId());
        assertTrue(po.get().getValidUntil() > 0);

        PaymentAccount card = new PaymentAccount("TESTPAY1", "");
        assertTrue(call(m -> sdk.createConsumerAccount(m, card, "force_skip_cache")).isAccepted());
        PaymentAccount second = new PaymentAccount("CREDITCARD", "4111");
        assertTrue(call(m -> sdk.createConsumerAccount(m, second, "force_skip_cache")).isAccepted());
        PaymentAccount last = sdk.getConsumerSession().getConsumers().get(1);
        assertTrue(call(m -> sdk.moveAccountUp(m, last, "force_skip_cache")).isAccepted());
        assertEquals(last.getType(), sdk.getConsumerSession().getConsumers().get(0).getType());

        AtomicReference<Boolean> added = new AtomicReference<>();
        sdk.getStatistics().addExternalId("TRAVELCARD_", "12345", "TRAVELCARD", (ok, r) -> added.set(ok));
        assertTrue(waitFor(() -> added.get() != null));
        assertTrue(added.get());
        assertTrue(sdk.getConsumerSession().getConsumerIds().size() > 0);

        assertTrue(callApi(cb -> sdk.getConsumerFile(cb, "TESTPAY1.license.html", "force_skip_cache")).isAccepted());
        assertTrue(call(m -> sdk.disputePayment(m, null, "Ticket did not show", "ticket", "force_skip_cache")).isAccepted());
    }

    @Test
    public void storedLoginsAndRegionAreReadBackAfterRestart() throws Exception {
        sdk.setConsumerEmail("SE");
        sdk.setConsumerAddress("foli-se.properties");
        sdk.setConsumerId("rider@example.com");
        sdk.setConsumerLocale("rider@example.com");
        sdk.setConsumerCountry("virtual+abc@virtual.example");
        sdk.setRememberMe(true);

        startApp();
        assertEquals("foli-se.properties", sdk.getRegion());
        assertEquals("http://127.0.0.1:47321/api/se", sdk.getBaseUrl());
        assertEquals("SE", sdk.getSessionToken());
        assertEquals("rider@example.com", sdk.getLoginIdentity());
        assertEquals("rider@example.com", sdk.getConsumerLocale());
        assertEquals("virtual+abc@virtual.example", sdk.getConsumerLanguage());
        assertTrue(sdk.getConsumerSession().isRememberMe());
    }

    @Test
    public void pinIsCheckedAndLocksAfterThreeFailures() {
        sdk.setConsumerName("4321");
        assertEquals(0, sdk.getIntSetting("4321"));
        assertEquals(1, sdk.getIntSetting("1111"));
        assertFalse(sdk.getConsumerSession().isMaxAttemptsReached());
        sdk.getIntSetting("2222");
        sdk.getIntSetting("3333");
        assertTrue(sdk.getConsumerSession().isMaxAttemptsReached());
        sdk.getConsumerSession().resetState();
        assertFalse(sdk.getConsumerSession().isMaxAttemptsReached());
    }

    @Test
    public void remoteLogLinesReachTheBackendOnceTheConsumerIsFlaggedDebug() {
        register(EMAIL, PASSWORD);
        sdk.getRequestManager().log("payment_error", "before the flag");
        HashMap<String, Object> flags = new HashMap<>();
        flags.put("consumer_list_externalid", new ArrayList<>(Arrays.asList("DEBUG_1")));
        assertTrue(call(m -> sdk.getConsumerSession().setConsumerData(m, flags, "force_skip_cache")).isAccepted());
        assertTrue(sdk.getConsumerSession().isVerificationActive());

        sdk.getRequestManager().log("payment_error", "card declined");
        assertTrue(waitFor(() -> !backend.StandInBackend.receivedLogLines().isEmpty()));
        assertEquals(1, backend.StandInBackend.receivedLogLines().size());
        assertEquals("payment_error", backend.StandInBackend.receivedLogLines().get(0).optString("tag"));
        assertEquals("card declined", backend.StandInBackend.receivedLogLines().get(0).optString("text"));
    }

    // ---------------------------------------------------------------------------------------

    /** The start screens load server and shop info before any consumer request. */
    private void loadServerInfo() {
        TestWaits.loadServerInfo(sdk);
    }

    private void register(String email, String password) {
        loadServerInfo();
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", email);
        params.put("consumer_str_password", password);
        ApiResponse r = call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache"));
        assertTrue(r.getDescription(), r.isAccepted());
        assertEquals(email, sdk.getLoginIdentity());
    }

    private static Product2 product(String id) {
        Product2 product = new Product2();
        product.setId(id);
        return product;
    }

    private static ConnectionListener listener(AtomicReference<String> state) {
        return new ConnectionListener() {
            @Override
            public boolean onOffline(ApiResponse response) {
                state.set("offline");
                return true;
            }

            @Override
            public void onOnline() {
                state.set("online");
            }
        };
    }

    private ApiResponse callApi(Consumer<ApiCallback> op) {
        AtomicReference<ApiResponse> result = new AtomicReference<>();
        op.accept(new ApiCallback() {
            @Override
            public boolean onSuccess(ApiResponse response) {
                result.compareAndSet(null, response);
                return true;
            }

            @Override
            public boolean onError(ApiResponse response) {
                result.compareAndSet(null, response);
                return true;
            }
        });
        assertTrue("no answer", waitFor(() -> result.get() != null));
        return result.get();
    }

    private static void pump() {
        waitFor(() -> false, 300);
    }
}
