package app.account;

import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;

/**
 * The app's login (WalletSdk.submitConsumerForm) against the stand-in backend: an unknown
 * consumer gets 5, a wrong password 8193, and a request carrying a one-time password that is not
 * the consumer's gets 30.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendLoginErrorsTest {

    @Test
    public void loginErrorsAreTheCodesTheAppHandles() throws Exception {
        startCore();
        Context context = RuntimeEnvironment.getApplication();
        WalletSdk sdk = WalletSdk.getInstance();

        ApiResponse unknown = call(m -> sdk.submitConsumerForm(m, "nobody@mail.example", "any-pw-1", null));
        assertFalse(unknown.isAccepted());
        assertEquals(5, unknown.getResultCode());

        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", "tripper@mail.example");
        params.put("consumer_str_password", "right-pw-1");
        ApiResponse registered = call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache"));
        assertTrue(registered.getDescription(), registered.isAccepted());
        String token = sdk.getConsumerToken();

        ApiResponse wrong = call(m -> sdk.submitConsumerForm(m, "tripper@mail.example", "wrong-pw-1", null));
        assertEquals(8193, wrong.getResultCode());

        // a one-time password the backend gave to another consumer: OTP error
        params.put("consumer_str_email", "second@mail.example");
        assertTrue(call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache")).isAccepted());
        sdk.setConsumerPin(token);
        ApiResponse stale = call(m -> sdk.getConsumerSession().fetchConsumerSkipCache(m));
        assertEquals(30, stale.getResultCode());
    }

    private static ApiResponse call(Consumer<Matcher> op) throws InterruptedException {
        AtomicReference<ApiResponse> result = new AtomicReference<>();
        op.accept(response -> {
            result.compareAndSet(null, response);
            return true;
        });
        long deadline = System.currentTimeMillis() + 20_000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("no answer", result.get() != null);
        return result.get();
    }
}
