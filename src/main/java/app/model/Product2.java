/*
 * Turns one product JSON object into a Product2 through fromJson. It extracts ids, flags, per-type
 * price maps filtered to supported payment types, a merchant kind, and an optional from/to trip
 * location pair. The source JSON is kept both as an object and as text; the object field is
 * transient, so getJson reparses the text when needed, and getNestedObject and getMessageText read
 * from it. Each new instance takes the current request id from ApiRequest as its session code.
 */
package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.request.ApiRequest;
import app.security.JsonHelper;

public class Product2 implements Product {
    private String id;
    private String sessionCode = "";
    private String kind = "";
    private String subtitle = "";
    private String displayName = "";
    /**
     * Each entry is a string map with a "type" of trip_from or trip_to, added by fromJson.
     */
    private ArrayList<HashMap<String, String>> locations = new ArrayList<>();
    /**
     * Prices per payment type, keyed by type name; fromJson stores the filtered local price map
     * here.
     */
    private HashMap<String, Number> extraAmounts = new HashMap<>();

    /**
     * fromJson adds the product id as the only entry, so the list holds an id even when that id is
     * an empty string.
     */
    private ArrayList<String> idList = new ArrayList<>();
    private ArrayList<String> flags = new ArrayList<>();

    private String jsonText;
    /**
     * Not serialized; getJson rebuilds it from jsonText.
     */
    private transient JSONObject json;

    /**
     * Runs for every instance, including those made by fromJson.
     */
    public Product2() {
        setSessionCode(ApiRequest.getRequestId());
    }

    // Removes every key that is neither a known payment type nor a CREDITCARD / FPS_ variant
    public static void stripMethodKeys(HashMap<String, Number> map) {
        // Keys are collected first and removed afterwards, because removing while iterating keySet
        // would throw ConcurrentModificationException.
        ArrayList<String> keysToRemove = new ArrayList<>();

        for (String key : map.keySet()) {
            boolean supported = false;

            if (key.startsWith("CREDITCARD")) {
                supported = true;
            }

            if (key.startsWith("FPS_")) {
                supported = true;
            }

            for (String knownType : PaymentMethod.knownTypes) {
                if (knownType.equals(key)) {
                    supported = true;
                    break;
                }
            }

            if (!supported) {
                keysToRemove.add(key);
            }
        }

        for (String key : keysToRemove) {
            map.remove(key);
        }
    }

    /**
     * Missing keys default to empty strings and zero amounts. Both JsonHelper price maps pass
     * through stripMethodKeys before use; for example, keys CREDITCARD_EDENRED, PIVO and XYZ keep
     * only the first two.
     */
    public static Product2 fromJson(JSONObject jsonObject) {
        Product2 product = new Product2();
        product.json = jsonObject;

        product.setJsonText(jsonObject.toString());
        product.setId(jsonObject.optString("id", ""));
        product.idList.add(jsonObject.optString("id", ""));
        product.setName(jsonObject.optString("name", ""));
        product.setDescription(jsonObject.optString("description", ""));
        product.setCurrency(jsonObject.optString("currency", ""));
        product.setAmount(jsonObject.optDouble("amount", 0));
        product.setAmountVat(jsonObject.optDouble("amount_vat", 0));
        product.setAmountNoVat(jsonObject.optDouble("amount_no_vat", 0));
        product.setAmountVatPercent(jsonObject.optDouble("amount_vat_percent", 0));
        product.setValiditySeconds(jsonObject.optDouble("validityseconds", 0));
        product.setPaymentDisplay(jsonObject.optString("payment_display", ""));
        product.flags = JsonHelper.toStringList(jsonObject.optJSONArray("flags"));

        HashMap<String, Number> localPrices = JsonHelper.getLocalPricePerTypeNumbers(jsonObject);
        HashMap<String, Number> amountSurplus = JsonHelper.getAmountSurplus(jsonObject);
        product.kind = JsonHelper.getMerchantId(jsonObject);

        stripMethodKeys(localPrices);
        stripMethodKeys(amountSurplus);

        product.setExtraAmounts(localPrices);
        product.setSurplusAmounts(amountSurplus);

        if (jsonObject.has("amount_surplus")) {
            product.setExtraAmounts(localPrices);
        }

        try {
            // location array of objects
            JSONArray locationsArray = jsonObject.optJSONArray("location");
            // check if it has been sent more than one location from-to
            if (locationsArray != null && locationsArray.length() >= 2) {
                // get from object
                JSONObject jsonFrom = locationsArray.optJSONObject(0);
                // get to object
                JSONObject jsonTo = locationsArray.optJSONObject(1);

                // The from entry records the timestamp and the to entry does not. Entries past the
                // second are ignored, and a missing key reads as an empty string through
                // optString.
                HashMap<String, String> locationFrom = new HashMap<>();
                locationFrom.put("type", "trip_from");
                locationFrom.put("timestamp", jsonFrom.optString("timestamp"));
                locationFrom.put("latitude", jsonFrom.optString("latitude"));
                locationFrom.put("longitude", jsonFrom.optString("longitude"));
                locationFrom.put("normalized", jsonFrom.optString("normalized"));

                HashMap<String, String> locationTo = new HashMap<>();
                locationTo.put("type", "trip_to");
                locationTo.put("latitude", jsonTo.optString("latitude"));
                locationTo.put("longitude", jsonTo.optString("longitude"));
                locationTo.put("normalized", jsonTo.optString("normalized"));

                // Both maps are added only after both are built. If either array element is not an
                // object, the resulting NullPointerException is caught below and no location is
                // added.
                product.addLocation(locationFrom);
                product.addLocation(locationTo);
            }
        } catch (Exception g) {
            Log.e("Product", "ERROR parsing location object");
        }
        return product;
    }

    // ---------------------------------------------------------------

    public String getId() {
        return id;
    }

    public ArrayList<String> getIdList() {
        return idList;
    }

    public JSONObject getListLocation() {
        return getNestedObject("list_location");
    }

    public JSONObject getLocation() {
        return getNestedObject("location");
    }

    /**
     * Returns null when there is no JSON, or when the key is missing or not an object; in those
     * cases getJSONObject throws and the exception is logged.
     */
    public JSONObject getNestedObject(String objectName) {
        JSONObject jsonObject = getJson();

        if (jsonObject != null) {
            try {
                return jsonObject.getJSONObject(objectName);
            } catch (JSONException e) {
                Log.e("Product", "could not make jsonObject", e);
            }
        }

        return null;
    }

    public ArrayList<HashMap<String, String>> getLocations() {
        return locations;
    }

    public String getKind() {
        return kind;
    }

    public HashMap<String, Number> getExtraAmounts() {
        return extraAmounts;
    }

    /**
     * Caches the parsed object. Returns null when jsonText is null or not valid JSON, and in that
     * case retries parsing on the next call.
     */
    public JSONObject getJson() {
        if (this.json != null) {
            return this.json;
        }

        if (this.jsonText != null) {
            try {
                this.json = new JSONObject(jsonText);
            } catch (JSONException e) {
                Log.e("Product", "could not make product json object");
            }
        }

        return this.json;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSessionCode() {
        return sessionCode;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /** The product's text from its JSON ("description"), passed to the purchase screens as "MessageText". */
    public String getMessageText() {
        return JsonHelper.getDescription(getJson());
    }

    // ---------------------------------------------------------------

    public void setAmount(double amount) {
    }

    public void setAmountNoVat(double noVat) {
    }

    public void setAmountVat(double vatAmount) {
    }

    public void setAmountVatPercent(double vatPercentage) {
    }

    public void setCurrency(String currency) {
    }

    public void setDescription(String description) {
    }

    public void setJsonText(String jsonText) {
        this.jsonText = jsonText;
    }

    public void setPaymentDisplay(String paymentDisplay) {
    }

    public void addLocation(HashMap<String, String> location) {
        locations.add(location);
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
    }

    /**
     * Stores the caller's map itself, not a copy.
     */
    public void setExtraAmounts(HashMap<String, Number> extraAmounts) {
        this.extraAmounts = extraAmounts;
    }

    public void setSurplusAmounts(HashMap<String, Number> surplusAmounts) {
    }

    public void setValiditySeconds(double time) {
    }

    public void setSessionCode(String sessionCode) {
        this.sessionCode = sessionCode;
    }

    public ArrayList<String> getFlags() {
        return flags;
    }
}
