package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.request.ApiRequest;
import app.account.WalletSdk;
import app.api.response.JsonRequestBuilder;
import app.api.response.PasswordForm;
import app.exception.WrongHashException;
import app.model.ApiResponse;
import app.security.RequestSigner;

/** Requests are signed with the shop password; replies are accepted only with a matching hash. */
@RunWith(RobolectricTestRunner.class)
public class CoreTransportSigningTest {

    @Before
    public void setUp() {
        WalletSdk.getInstance().initialize(RuntimeEnvironment.getApplication(), "TestApp/1.0", null);
        WalletSdk.getInstance().configure("http://127.0.0.1:9/", "shop1", "secret");
    }

    @Test
    public void signatureIsHmacOfSortedFields() throws Exception {
        JSONObject json = new JSONObject("{\"b\":2,\"a\":\"x\",\"d\":[1,\"y\"],\"c\":{\"n\":1},\"hash\":\"old\"}");
        // HMAC-SHA256("secret", "a=x&b=2&c={\"n\":1}&d=[1,\"y\"]"), computed outside the app
        assertEquals("712fe4788b00410e67f2e364c0a79104f55e0f28d263c1c62ae6792ce7304eab",
                RequestSigner.signObject(json, "secret"));
        assertEquals("03b36286edab0a38ed65aecf98a7833a", RequestSigner.md5Hex("\u00e4bc"));

        ApiRequest<?> request = new ApiRequest<>("consumerstamp", new JsonRequestBuilder(), new PasswordForm(), null, null);
        request.putParam("id", "P1");
        JSONObject body = new JSONObject(request.buildRequestString());
        assertEquals("shop1", body.getString("shop"));
        assertEquals("consumerstamp", body.getString("command"));
        assertEquals(RequestSigner.signObject(body, "secret"), body.getString("hash"));
    }

    @Test
    public void replyHashIsChecked() throws Exception {
        ApiRequest<?> request = new ApiRequest<>("consumerstamp", new JsonRequestBuilder(), new PasswordForm(), null, null);
        JSONObject reply = new JSONObject("{\"status\":\"accept\",\"otp\":\"o1\",\"random\":\"AB\"}");
        reply.put("hash", RequestSigner.signObject(reply, "secret"));

        ApiResponse response = request.execute(reply.toString());
        assertTrue(response.isAccepted());
        assertEquals("o1", response.getOtp());
        assertFalse(response.getJson().has("hash"));
        assertFalse(response.getJson().has("random"));

        reply.put("status", "reject");
        assertRejected(request, reply.toString());
        reply.remove("hash");
        assertRejected(request, reply.toString());
        reply.put("status", "accept");
        reply.put("hash", RequestSigner.signObject(reply, "other"));
        assertRejected(request, reply.toString());
    }

    private static void assertRejected(ApiRequest<?> request, String body) {
        try {
            request.execute(body);
            fail("accepted " + body);
        } catch (WrongHashException expected) {
        }
    }
}
