/*
 * Wraps one JSON reply from the server. Typed getters and setters read and write keys of a
 * JSONObject, and getTypedData turns that object into a model through a builder looked up by
 * dataType. The JSONObject is transient: writeObject copies it into rawJson before serialization,
 * and after deserialization getJson rebuilds it from rawJson and reapplies the timestamp and
 * pending fields. A static SimpleDateFormat, shared by all instances and used only under the class
 * lock, converts the "timestamp" string into epoch milliseconds. setSession also switches dataType
 * to the request's command and records the request's session in the JSON.
 */
package app.model;

import android.util.Log;

import api.request.ApiRequest;
import app.api.response.JsonResponseBuilder;
import app.api.response.ResponseBuilderFactory;
import errors.ErrorUtils;
import app.security.TimeProvider;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiResponse extends SessionHolder implements Serializable {
    /**
     * Maps each status string to a number for getStatusCode. initStatusCodes fills it lazily and
     * only while it is empty, so repeated calls keep the first four entries.
     */
    private static final transient HashMap<String, Number> statusCodes = new HashMap<>();
    /**
     * Shared by every instance. SimpleDateFormat is not thread-safe, so stringDateToLong parses
     * only while holding the ApiResponse class lock.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Key into ResponseBuilderFactory for getTypedData. The type constructors set it, and
     * setSession replaces it with the request command.
     */
    private String dataType = "";
    /**
     * Parsed model, cached by getTypedData or set directly by setData; once non-null it is not
     * rebuilt from the JSON.
     */
    private Object data;
    private transient JSONObject json = null;
    /**
     * Serialized text form of json, and the source from which initJson rebuilds the object when
     * json is null.
     */
    private String rawJson = "";
    private boolean cached = false;
    private ArrayList<String> pending;

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public ApiResponse() {
        initJson();
        applyJsonFields();
    }

    /**
     * dataType is assigned before the JSON is built. Because rawJson is still empty, the JSON
     * starts as an empty object and then gains internalerrcode, description and status "error".
     */
    public ApiResponse(String type, int internalErrorCode, String description) {
        this.dataType = type;
        initJson();
        applyJsonFields();

        setInternalErrorCode(internalErrorCode);
        setDescription(description);
        setStatus("error");
    }

    /**
     * Calls json.toString(), so a null argument throws NullPointerException. The object is kept by
     * reference, so later setters also modify the caller's object.
     */
    public ApiResponse(String type, JSONObject json) {
        initStatusCodes();
        this.dataType = type;
        this.json = json;
        this.rawJson = json.toString();
        applyJsonFields();
    }

    /**
     * Refreshes rawJson from the live object so edits made through setters survive serialization,
     * since json itself is transient.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        if (json != null) {
            rawJson = json.toString();
        }
        out.defaultWriteObject();
    }

    private void removeHashField() {
        try {
            getJson().remove("hash");
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    private void removeRandomField() {
        try {
            getJson().remove("random");
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    /**
     * Derives state from the JSON. A "timestamp" string becomes a "longtimestamp" key in
     * milliseconds, and a "pending" array is copied element by element with optString into the
     * pending list.
     */
    private void applyJsonFields() {
        if (json.has("timestamp")) {
            String date = json.optString("timestamp");
            setLongTimestamp(stringDateToLong(date));
        }

        if (json.has("pending")) {
            JSONArray pendingArray = json.optJSONArray("pending");
            ArrayList<String> list = new ArrayList<>(pendingArray.length());

            for (int i = 0; i < pendingArray.length(); i++) {
                list.add(pendingArray.optString(i));
            }

            setPending(list);
        }
    }

    private void setLongTimestamp(long date) {
        try {
            getJson().putOpt("longtimestamp", date);
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }

        TimeProvider.getInstance().getCurrentTime();
    }

    /**
     * Returns 0 for null or empty input and for any parse failure, which is logged. Otherwise the
     * text is read in the yyyy-MM-dd HH:mm:ss pattern as UTC.
     */
    private long stringDateToLong(String date) {
        long result = 0;
        if (date != null && !date.isEmpty()) {
            try {
                synchronized (ApiResponse.class) {
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    result = dateFormat.parse(date).getTime();
                }
            } catch (Exception e) {
                Log.e("stringDateToLong", "Error stringDateToLong", e);
            }
        }
        return result;
    }

    private static void initStatusCodes() {
        if (statusCodes.isEmpty()) {
            statusCodes.put("accept", 1);
            statusCodes.put("error", 0);
            statusCodes.put("reject", 64);
            statusCodes.put("pending", 16);
        }
    }

    /**
     * Builds json from rawJson when it has content, else creates an empty object. A parse failure
     * is only logged and leaves json as it was.
     */
    private void initJson() {
        initStatusCodes();
        try {
            if (!rawJson.isEmpty()) {
                json = new JSONObject(rawJson);
            } else json = new JSONObject();

            if (dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    // ---------------------------------------------------------------

    public String getDescription() {
        return getJson().optString("description", "");
    }

    public ErrorUtils.ErrorInfo getResponseHandler() {
        return ErrorUtils.fromResponse(this);
    }

    /**
     * Codes other than the one below come from ErrorUtils, which derives them from this response.
     */
    public int getResultCode() {
        int errCode = getInternalErrorCode();
        // this internal error code is passed on unchanged
        if (errCode == 8194) {
            return errCode;
        }
        return ErrorUtils.fromResponse(this).getCode();
    }

    public String getId() {
        return getJson().optString("id", "");
    }

    public int getInternalErrorCode() {
        return getJson().optInt("internalerrcode", 0);
    }

    public String getInternalResponseStatus() {
        return getJson().optString("internalresponsestatus", "fail");
    }

    /**
     * Lazy entry point for every key accessor. After deserialization json is null, so the first
     * call rebuilds it from rawJson and reapplies timestamp and pending.
     */
    public JSONObject getJson() {
        if (json == null) {
            initJson();
            applyJsonFields();
        }
        return json;
    }

    /**
     * Looks up the current "status" value. An absent or unlisted status gives 0, the same number
     * as "error"; for example, status "reject" returns 64.
     */
    public int getStatusCode() {
        if (statusCodes.isEmpty()) {
            initStatusCodes();
        }

        String status = getStatus();
        if (statusCodes.containsKey(status)) {
            return statusCodes.get(status).intValue();
        }

        return 0;
    }

    public String getOtp() {
        String otp = getJson().optString("otp", "");
        if (otp.isEmpty()) {
            Log.e("Response", "empty otp");
        }

        return otp;
    }

    public ArrayList<String> getPending() {
        return pending;
    }

    public Object getData() {
        return getTypedData(Object.class);
    }

    /**
     * Builds data on first use with the builder registered for dataType, then caches it. With no
     * builder, data stays null and null is returned; a cached value of another type makes
     * aClass.cast throw ClassCastException.
     */
    public <TYPE> TYPE getTypedData(Class<TYPE> aClass) {
        if (this.data == null) {
            JSONObject jsonObject = getJson();
            if (jsonObject != null) {
                JsonResponseBuilder responseBuilder = (JsonResponseBuilder) ResponseBuilderFactory.forName(dataType);
                if (responseBuilder != null) {
                    data = responseBuilder.parse(jsonObject);
                } else {
                    Log.e("Response", "NO BUILDER FOR DATA TYPE! SOMETHING WRONG OR WRONG COMMAND!");
                }
            }
        }

        return aClass.cast(data);
    }

    public String getSessionName() {
        return getJson().optString("session", "none");
    }

    public String getStatus() {
        return getJson().optString("status", "");
    }

    /**
     * Falls back to the current TimeProvider time when no "longtimestamp" key exists, so on such
     * responses the result changes between calls.
     */
    public long getLongTimestamp() {
        return getJson().optLong("longtimestamp", TimeProvider.getInstance().getCurrentTime());
    }

    public String getUrl() {
        return getJson().optString("url", "");
    }

    /**
     * Linear search using contentEquals; returns false when no pending list was set.
     */
    public boolean containsPending(String id) {
        if (pending != null) {
            for (String pId : pending) {
                if (pId.contentEquals(id)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String toString() {
        String command = "";
        if (getSession() != null) {
            command = getSession().getCommand();
        }

        long timestamp = getLongTimestamp();
        Date date = new Date(timestamp);

        String status = getStatus();

        return "[" + command + "] response with status " + status + " at " + date;
    }

    public boolean isCached() {
        return cached;
    }

    // ---------------------------------------------------------------

    public boolean isAccepted() {
        return "accept".equals(getStatus());
    }

    public boolean isError() {
        return "error".equals(getStatus());
    }

    public boolean isPendingStatus() {
        return "pending".equals(getStatus());
    }

    public boolean isRejected() {
        return "reject".equals(getStatus());
    }

    // ---------------------------------------------------------------

    @SuppressWarnings("WeakerAccess")
    public void removeHashAndRandom() {
        // Drops the "hash" and "random" keys from the JSON. If one removal fails it is logged and
        // the other still runs.
        removeHashField();
        removeRandomField();
    }

    public void setDescription(String description) {
        try {
            getJson().putOpt("description", description);
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    public void setInternalErrorCode(int value) {
        try {
            getJson().putOpt("internalerrcode", value);
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    public void setInternalResponseStatus(String status) {
        try {
            getJson().putOpt("internalresponsestatus", status);
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    public void setCached(boolean value) {
        cached = value;
    }

    public void setPending(ArrayList<String> pending) {
        this.pending = pending;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setShopId(String id) {
        try {
            getJson().putOpt("shopid", id);
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    public void setStatus(String status) {
        try {
            getJson().putOpt("status", status);
        } catch (Exception e) {
            Log.e("Response", "" + e);
        }
    }

    @Override
    public void setSession(ApiRequest request) {
        // The superclass call comes first, so the request is stored even when the JSON update
        // below fails. A null request only clears the stored session.
        super.setSession(request);

        if (request != null) {
            try {
                // The new dataType affects getTypedData only while data is still null.
                this.dataType = request.getCommand();
                getJson().putOpt("session", request.getSession());
            } catch (Exception e) {
                Log.e("Response", "" + e);
            }
        }
    }
}
