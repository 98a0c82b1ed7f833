package app.api;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.ApiResponse;
import errors.ErrorUtils;

/** Error codes of replies: the app's own codes win over the backend's "errcode". */
@RunWith(RobolectricTestRunner.class)
public class CoreTransportErrorTest {

    @Test
    public void errorCodes() throws Exception {
        ApiResponse server = new ApiResponse("consumerget",
                new JSONObject("{\"status\":\"error\",\"errcode\":30,\"description\":\"wrong otp\"}"));
        ErrorUtils.ErrorInfo info = ErrorUtils.fromResponse(server);
        assertEquals(30, info.getCode());
        assertEquals("wrong otp", info.getMessage());
        assertEquals(30, server.getResultCode());

        // a local failure (4 = wrong hash) is reported instead of what the body says
        server.setInternalErrorCode(4);
        assertEquals(4, server.getResultCode());

        // 8194 (no parsable reply) passes through getResultCode unchanged
        assertEquals(8194, new ApiResponse("consumerget", 8194, "").getResultCode());

        ApiResponse accepted = new ApiResponse("consumerget", new JSONObject("{\"status\":\"accept\"}"));
        assertEquals(0, accepted.getResultCode());
    }
}
