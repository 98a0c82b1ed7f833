/*
 * Serializable bundle for one payment request: method, limits, order and currency data, a code
 * list, a JSON object, and flags kept as JSON text. Each getter returns its field as stored; only
 * getFlags does work, parsing the flag text on each call.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.security.TimeProvider;

public class PaymentRequest implements Serializable {
    private long timestamp;
    private PaymentMethod method;
    private String orderId = "";
    private String currencyCode = "";
    private PaymentLimits limits;
    private String reference = "";
    private ArrayList<String> codes = new ArrayList<>();
    /**
     * Kept as text and parsed by getFlags; the empty default yields an empty array.
     */
    private String flagsJson = "";
    private JSONObject json = new JSONObject();

    /**
     * Parses flagsJson afresh on each call, so edits to the returned array are not stored. Empty,
     * null or invalid text is swallowed and gives an empty array; text holding a one-string array
     * gives one element.
     */
    public JSONArray getFlags() {
        JSONArray flags = new JSONArray();
        try {
            flags = new JSONArray(this.flagsJson);
        } catch (Exception e) {
        }
        return flags;
    }

    public ArrayList<String> getCodes() {
        return codes;
    }

    public String getReference() {
        return reference;
    }

    public PaymentMethod getMethod() {
        return method;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getOrderId() {
        return orderId;
    }

    public PaymentLimits getLimits() {
        return limits;
    }

    public JSONObject getJson() {
        return json;
    }

    // ---------------------------------------------------------------

    public void setFlagsJson(String flagsJson) {
        this.flagsJson = flagsJson;
    }

    public void setCodes(ArrayList<String> codes) {
        this.codes = codes;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void setMethod(PaymentMethod method) {
        this.method = method;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setLimits(PaymentLimits limits) {
        this.limits = limits;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;

        TimeProvider.getInstance().getCurrentTime();
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
