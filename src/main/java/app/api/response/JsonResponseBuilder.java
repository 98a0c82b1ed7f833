package app.api.response;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import api.form.ResponseBuilder;
import api.request.ApiRequest;
import app.exception.WrongHashException;
import app.model.ApiResponse;
import app.security.RequestSigner;

public abstract class JsonResponseBuilder<BuildResult> implements ResponseBuilder {
    /**
     * Shared static instance in UTC with seconds precision; every format and parse call here goes
     * through it.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    static {
        JsonResponseBuilder.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Absent and empty "hash" are treated alike and never match, so with throwOnMismatch set, an
     * unsigned response is rejected.
     */
    private boolean checkHash(JSONObject json, String hashKey, boolean throwOnMismatch) throws WrongHashException {
        String expectedHash = json.optString("hash", null);
        if (expectedHash != null && expectedHash.isEmpty()) expectedHash = null;
        boolean hashMatches = false;

        String calculatedHash = null;

        if (expectedHash != null) {
            // The signature is computed only when a hash was received.
            calculatedHash = RequestSigner.signObject(json, hashKey);
            hashMatches = expectedHash.equals(calculatedHash);
        }

        if (throwOnMismatch && !hashMatches) {
            Log.e("CheckHash", "expected " + expectedHash);
            Log.e("CheckHash", "calculated " + calculatedHash);
            throw new WrongHashException();
        }

        return hashMatches;
    }

    /**
     * Zero or negative input returns null, as does a formatting error.
     */
    public static String longToDateString(long milliseconds) {
        if (milliseconds > 0) {
            try {
                synchronized (DATE_FORMAT) {
                    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return DATE_FORMAT.format(milliseconds);
                }
            } catch (Exception e) {
                Log.e("stringLongToDateString", "Exception in longToDateString", e);
                return null;
            }
        }
        return null;
    }

    /**
     * Null, empty or unparseable input returns 0. This is the same value as the epoch itself, so
     * callers cannot tell the cases apart.
     */
    public static long dateStringToLong(String dateString) {
        if (dateString != null && !dateString.isEmpty()) {
            try {
                synchronized (DATE_FORMAT) {
                    DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return DATE_FORMAT.parse(dateString).getTime();
                }
            } catch (Exception e) {
                Log.e("stringDateToLong", "Error stringDateToLong", e);
                return 0L;
            }
        }
        return 0L;
    }

    @Override
    public ApiResponse build(ApiRequest<?> response, String jsonString, String hashKey) throws WrongHashException {
        // Returned unchanged when the body does not parse as a JSON object.
        ApiResponse apiResponse = new ApiResponse(response.getCommand(), 8194, "");

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            Log.e("BJsonRespBuilder", e + "");
            return apiResponse;
        }
        // A missing or wrong hash throws here, before any response is built from the object.
        checkHash(jsonObject, hashKey, true);

        apiResponse = new ApiResponse(response.getCommand(), jsonObject);
        // Runs only after checkHash, which reads the "hash" field.
        apiResponse.removeHashAndRandom();

        return apiResponse;
    }

    /**
     * build does not call this; subclasses turn the checked JSON into their own result type.
     */
    public abstract BuildResult parse(JSONObject json);
}
