package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;

import api.request.ApiRequest;
import app.account.WalletSdk;
import app.api.response.ResponseBuilderFactory;
import app.model.ApiResponse;
import app.model.PaymentConfig;
import app.model.UserProfile;
import app.security.TimeProvider;
import backend.StandInBackend;

/** Requests sent by HttpApiTask to the stand-in backend: signed, reply hash checked, OTP and time kept. */
@RunWith(RobolectricTestRunner.class)
public class CoreTransportJobTest {
    private static final String API = StandInBackend.BASE + "/api/fi";

    @Before
    public void setUp() {
        StandInBackend.start();
        StandInBackend.reset();
        WalletSdk.getInstance().initialize(RuntimeEnvironment.getApplication(), "TestApp/1.0", null);
        WalletSdk.getInstance().configure(API, "TRANSIT-FI-APP", "fi-app-key-7731");
    }

    /** Sends one request and waits for the callback; returns {success?, response}. */
    private static Object[] send(String baseUrl, ApiRequest<?> request) throws InterruptedException {
        Object[] result = new Object[2];
        new HttpApiTask(baseUrl, new ApiCallback() {
            @Override
            public boolean onSuccess(ApiResponse response) {
                result[0] = Boolean.TRUE;
                result[1] = response;
                return true;
            }

            @Override
            public boolean onError(ApiResponse response) {
                result[0] = Boolean.FALSE;
                result[1] = response;
                return true;
            }
        }).submit(request);
        long deadline = System.currentTimeMillis() + 20_000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull("no callback", result[0]);
        return result;
    }

    @Test
    public void registerThenLogIn() throws Exception {
        ApiRequest<?> server = new ApiRequest<>("serverinfo", ResponseBuilderFactory.requestBuilder(),
                ResponseBuilderFactory.serverInfoBuilder(), "force_skip_cache", null);
        Object[] r = send(API, server);
        assertEquals(Boolean.TRUE, r[0]);
        ApiResponse serverInfo = (ApiResponse) r[1];
        assertFalse(serverInfo.getTypedData(PaymentConfig.class).getCodes().isEmpty());
        // the server's timestamp now drives the app clock
        TimeProvider.getInstance().getCurrentTime();
        assertFalse(TimeProvider.getInstance().isUsingSystemTime());

        HashMap<String, String> params = new HashMap<>();
        params.put("consumer_str_email", "rider@mail.example");
        params.put("consumer_str_password", "secret-pw-1");
        ApiRequest<?> register = new ApiRequest<>("consumerset", ResponseBuilderFactory.requestBuilder(),
                ResponseBuilderFactory.consumerBuilder(), "force_skip_cache", params);
        register.setSession("register");
        r = send(API, register);
        assertEquals(Boolean.TRUE, r[0]);
        ApiResponse registered = (ApiResponse) r[1];
        assertTrue(registered.isAccepted());
        // the reply's one-time password is kept as the token the next request carries
        String token = WalletSdk.getInstance().getConsumerToken();
        assertEquals(32, token.length());

        HashMap<String, String> login = new HashMap<>();
        login.put("login_identity", "rider@mail.example");
        ApiRequest<?> get = new ApiRequest<>("consumerget", ResponseBuilderFactory.requestBuilder(),
                ResponseBuilderFactory.consumerBuilder(), "force_skip_cache", login);
        r = send(API, get);
        assertEquals(Boolean.TRUE, r[0]);
        assertFalse(token.equals(WalletSdk.getInstance().getConsumerToken()));
        assertEquals("rider@mail.example", ((ApiResponse) r[1]).getTypedData(UserProfile.class).getEmail());

        login.put("login_password", "wrong-pw");
        r = send(API, new ApiRequest<>("consumerget", ResponseBuilderFactory.requestBuilder(),
                ResponseBuilderFactory.consumerBuilder(), "force_skip_cache", login));
        assertEquals(Boolean.FALSE, r[0]);
        assertEquals(8193, ((ApiResponse) r[1]).getResultCode());
    }

    @Test
    public void replySignedWithAnotherKeyIsRefused() throws Exception {
        WalletSdk.getInstance().configure(API, "TRANSIT-FI-APP", "not-the-shop-key");
        Object[] r = send(API, new ApiRequest<>("serverinfo", ResponseBuilderFactory.requestBuilder(),
                ResponseBuilderFactory.serverInfoBuilder(), "force_skip_cache", null));
        assertEquals(Boolean.FALSE, r[0]);
        assertEquals(4, ((ApiResponse) r[1]).getResultCode());
    }

    @Test
    public void noServerMeansOffline() throws Exception {
        Object[] r = send("http://127.0.0.1:9/none", new ApiRequest<>("serverinfo",
                ResponseBuilderFactory.requestBuilder(), ResponseBuilderFactory.serverInfoBuilder(), "force_skip_cache", null));
        assertEquals(Boolean.FALSE, r[0]);
        assertEquals(1, ((ApiResponse) r[1]).getResultCode());
        assertEquals("offline_mode", OnlineStatus.getInstance().getMode());
    }
}
