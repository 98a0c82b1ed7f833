/*
 * Static helpers that read product, payment-account and payment-request data out of org.json
 * objects, mostly through opt* accessors, so missing keys become defaults such as "" or -1 instead
 * of exceptions. Pricing follows one path: getSurplusObject supplies per-key surcharges, and
 * computeLocalPricePerType adds each one to the base "amount". It stores the formatted results
 * back into the product under "local_pricePerType" and returns them, and getLocalAmount and
 * getLocalPricePerTypeNumbers read that object. Filter and lookup helpers compare string fields
 * across arrays. The request helpers walk the "flags" array of a PaymentRequest to pick localized
 * URLs and descriptions.
 */
package app.security;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.api.response.JsonResponseBuilder;
import app.model.PaymentAccount;
import app.model.PaymentRequest;

public class JsonHelper {

    /**
     * Copies every top-level key, with its value turned into a string by optString. On malformed
     * or null input the exception is logged and the keys collected so far, usually none, are
     * returned, so the caller always gets a non-null map.
     */
    public static HashMap<String, String> parseStringMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject tempJson = new JSONObject(json);
            Iterator keyIterator = tempJson.keys();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                map.put(key, tempJson.optString(key));
            }
        } catch (Exception exception) {
            Log.e("JsonHelper", "Exception in jsonHelper!", exception);
        }
        return map;
    }

    /**
     * Null input is logged and yields an empty list. A parse failure, or an element that getString
     * cannot return, stops the loop and returns the elements read before it.
     */
    public static ArrayList<String> parseStringList(String json) {
        ArrayList<String> list = new ArrayList<>();
        if(json != null) {
            try {
                JSONArray tempArr = new JSONArray(json);
                for(int i = 0; i < tempArr.length(); ++i) {
                    list.add(tempArr.getString(i));
                }
            } catch(Exception exception) {
                Log.e("JsonHelper", "Exeption in jsonHelper!", exception);
            }
        } else {
            Log.e("JsonHelper", "Json is null!");
        }

        return list;
    }

    /**
     * Builds one PaymentAccount per array element, in array order, with status set to the
     * element's index, so the first account gets 0. A null array gives an empty list.
     */
    public static ArrayList<PaymentAccount> parseProducts(JSONArray objArray) {
        ArrayList<PaymentAccount> products = new ArrayList<>();
        if(objArray != null) {

            for(int i = 0; i < objArray.length(); i++) {
                PaymentAccount product = new PaymentAccount();
                JSONObject data = objArray.optJSONObject(i);
                product.setType(data.optString("type"));
                product.setNumber(data.optString("number"));
                // The presence of "left" marks the account as limited. When "left" is absent,
                // optDouble returns NaN, so the balance is NaN; a missing "limit" gives NaN the
                // same way.
                product.setLimited(data.has("left"));
                product.setBalance(data.optDouble("left"));
                product.setLimit(data.optDouble("limit"));
                product.setEnabled(data.optBoolean("sign", true));
                product.setDisplayName(data.optString("description"));
                // optString gives "" for a missing key, and Boolean.valueOf treats anything but a
                // case-insensitive "true" as false. So primary is true only when "unfinished"
                // holds "true" in any letter case.
                String primary = data.optString("unfinished");
                if (primary != null) {
                    try {
                        product.setPrimary(Boolean.valueOf(primary));
                    } catch (Exception exception) {}
                }
                product.setStatus(i);
                products.add(product);
            }

        }

        return products;
    }
    /**
     * Rounds half up to two decimals through BigDecimal.valueOf, which starts from the double's
     * shortest decimal string, so 1.005 becomes "1.01". Locale.ENGLISH keeps the separator a dot,
     * so 2.5 gives "2.50". NaN or infinite input makes BigDecimal.valueOf throw
     * NumberFormatException.
     */
    public static String formatAmount(double amount) {
        BigDecimal bd = BigDecimal.valueOf(amount);
        bd = bd.setScale(2, RoundingMode.HALF_UP);
        Double rounded = bd.doubleValue();
        return String.format(Locale.ENGLISH, "%.2f", rounded);
    }

    /**
     * Mutates product: if "local_pricePerType" is absent, an empty object is inserted first. Every
     * key of "amount_surplus" is then rewritten with amount plus that surcharge, so repeated calls
     * recompute the same values in place. Example: amount 10 and surplus {"EUR":"1.5"} give
     * {"EUR":"11.50"}. Without a surplus object, the existing or new object is returned unchanged.
     */
    public static JSONObject computeLocalPricePerType(JSONObject product) {
        JSONObject surplus = getSurplusObject(product);
        JSONObject productAmounts = product.optJSONObject("local_pricePerType");
        try {
            if(productAmounts == null) {
                productAmounts = new JSONObject();
                product.put("local_pricePerType", productAmounts);
            }
            if(surplus == null) {
                return productAmounts;
            }
            Iterator keys = surplus.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                String sVal = surplus.optString(key, "");
                double surplusVal = 0;
                try {
                    // A surcharge that is not a number is logged and counts as 0, so that key gets
                    // the plain amount.
                    surplusVal = Double.valueOf(sVal);
                } catch (Exception ex) {
                    Log.e("JsonHelper", "Could not make surplus from string");
                }
                // If product has no "amount", optDouble yields NaN and formatAmount throws
                // NumberFormatException. The catch below then ends the loop, leaving only the keys
                // written before it.
                productAmounts.put(key, formatAmount(product.optDouble("amount") + surplusVal));
            }
        } catch(JSONException | NumberFormatException exception){
            Log.e("JsonHelper", "Could not add local_pricePerType to product!", exception);
        }

        return productAmounts;
    }

    /**
     * Keeps objects whose "category" is either an array containing the given value or a non-empty
     * string equal to it. A null category is treated as "", which can then match only array
     * entries. Non-object elements are skipped, and a null array gives an empty result.
     */
    public static JSONArray filterByCategory(String category, JSONArray productArr){
        category = category == null ? "" : category;
        JSONArray categoryArray = new JSONArray();
        if(productArr == null) {
            return categoryArray;
        }

        for(int i = 0; i < productArr.length(); ++i) {
            JSONObject obj = productArr.optJSONObject(i);
            if(obj == null) {
                continue;
            }

            JSONArray cats = obj.optJSONArray("category");
            if(cats != null) {
                if (cats.getClass().equals(JSONArray.class)) {
                    // There is no break after a match, so an object whose category array lists the
                    // value twice is put into the result twice.
                    for(int j = 0; j < cats.length(); ++j) {
                        if(category.equals(cats.optString(j))) {
                            categoryArray.put(obj);
                        }
                    }
                }
            } else {
                // Reached only when "category" is not an array; non-string values such as numbers
                // are compared through their string form.
                String objCat = obj.optString("category", "");
                if(!objCat.isEmpty() && category.equals(objCat)) {
                    categoryArray.put(obj);
                }
            }
        }

        return categoryArray;
    }

    /**
     * A null parentId becomes "". That matches every object without a "parent" key, because
     * filterByField compares against optString's "" default.
     */
    public static JSONArray filterByParent(String parentId, JSONArray productArr) {
        parentId = parentId == null ? "" : parentId;
        return filterByField("parent", parentId, productArr);
    }

    /**
     * Returns an empty array only for a null product; a product without "variant_options" gives
     * null.
     */
    public static JSONArray getVariantOptions(JSONObject product){
        if(product != null){
            return product.optJSONArray("variant_options");
        }
        return new JSONArray();
    }

    /**
     * Same contract as getVariantOptions, for "variant_products": null when the key is missing.
     */
    public static JSONArray getVariantProducts(JSONObject product){
        if(product != null){
            return product.optJSONArray("variant_products");
        }
        return new JSONArray();
    }

    public static String getAmount(JSONObject product){
        return product.optString("amount", "");
    }

    public static String getParent(JSONObject product){
        return product.optString("parent", "");
    }

    /**
     * True only when flags holds exactly one element, that element is an object, and its "url" is
     * a non-empty object. Two or more flags give false even if each one has a URL.
     */
    public static boolean hasSingleUrl(PaymentRequest request) {
        JSONArray flagsArr = request.getFlags();
        if(flagsArr != null && flagsArr.length() == 1) {
            JSONObject obj = flagsArr.optJSONObject(0);
            if(obj != null) {
                JSONObject url = obj.optJSONObject("url");
                if(url != null && url.length() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getCurrency(JSONObject product){
        return product.optString("currency", "");
    }

    /**
     * Collects every object whose field, read as a string with "" when missing, equals value
     * exactly, so value "" selects objects lacking the field. Array order is kept, and a null
     * array gives an empty array.
     */
    public static JSONArray filterByField(String field, String value, JSONArray arr){
        JSONArray objArr = new JSONArray();
        if(arr == null) {
            return objArr;
        }
        for(int i = 0; i < arr.length(); ++i) {
            JSONObject o = arr.optJSONObject(i);
            if(o != null && o.optString(field, "").equals(value)) {
                objArr.put(o);
            }

        }

        return objArr;
    }

    /**
     * Returns the first match in array order, or null. arr must be non-null; a null array throws
     * NullPointerException at arr.length().
     */
    public static JSONObject findByField(String field, String value, JSONArray arr){
        for(int i = 0; i < arr.length(); ++i) {
            JSONObject o = arr.optJSONObject(i);
            if(o != null && o.optString(field, "").equals(value)){
                return o;
            }
        }
        return null;
    }

    /**
     * Goes through computeLocalPricePerType, so it also writes "local_pricePerType" into product.
     * Falls back to the base "amount" string when no surcharge exists for that currency. Example:
     * amount "5" with surplus {"EUR":"1"} gives "6.00" for EUR but "5" for USD.
     */
    public static String getLocalAmount(JSONObject product, String currency){
        JSONObject pricePerType = computeLocalPricePerType(product);
        String val = pricePerType.optString(currency);
        if(val == null || val.isEmpty()){
            return getAmount(product);
        }
        return val;
    }

    public static String getId(JSONObject product){
        return product.optString("id", "");
    }

    public static JSONObject findById(String id, JSONArray products) {
        return findByField("id", id, products);
    }

    public static String getDescription(JSONObject product){
        return product.optString("description", "");
    }

    /**
     * Scans flags in order for a "url" object and takes its entry for language. The loop stops at
     * the first flag where that URL is non-empty and the flag also has a non-empty "description"
     * object. url carries across flags, so a URL from a flag without descriptions is kept, unless
     * a later flag's "url" object lacks the language, which resets it to "". The result holds
     * "url" and "description" (possibly ""), or is empty when no URL was found.
     */
    public static HashMap<String, String> getFirstUrlMap(PaymentRequest request, String language){
        HashMap<String, String> map = new HashMap<>();
        String url = "", description = "";
        JSONArray flags = request.getFlags();
        if(flags != null && flags.length() > 0){
            for(int i = 0; i < flags.length(); ++i) {
                JSONObject flag = flags.optJSONObject(i);
                if(flag == null) {
                    continue;
                }
                JSONObject urlAndDescriptions = flag.optJSONObject("url");
                if(urlAndDescriptions != null && urlAndDescriptions.length() > 0){
                    url = urlAndDescriptions.optString(language, "");
                }
                JSONObject descArr = flag.optJSONObject("description");
                if(!url.isEmpty() && descArr != null && descArr.length() > 0){
                    description = descArr.optString(language, "");
                    break;
                }
            }
        }

        if(!url.isEmpty()){
            map.put("url", url);
            map.put("description", description);
        }
        return map;
    }

    /**
     * Builds one map per flag without a "url" key; flags with one are skipped, because the while
     * condition fails at once. Within a flag, each key is stored with the current tempDescription,
     * which a "description" object (its language entry) or a "category" string updates. So
     * unrelated keys also receive the latest such text. A non-object flag makes getJSONObject
     * throw; this is logged and the entries built so far are returned.
     */
    public static ArrayList<HashMap<String, String>> getLocalizedEntries(PaymentRequest request, String language) {
        ArrayList<HashMap<String, String>> entries = new ArrayList<>();
        JSONArray flags = request.getFlags();
        try {
            if(flags != null && flags.length() > 0) {
                // Carried over between keys and flags
                String tempDescription = "";
                for(int i = 0; i < flags.length(); ++i) {
                    JSONObject flag = flags.getJSONObject(i);
                    Iterator iterator = flag.keys();
                    HashMap<String, String> entry = new HashMap<>();
                    while(iterator.hasNext() && !flag.has("url")) {
                        String key = (String) iterator.next();
                        if(key.equals("description")) {
                            JSONObject descArr = flag.optJSONObject(key);
                            if(descArr != null && descArr.length() > 0){
                                tempDescription = descArr.optString(language, "");
                            }
                        } else if(key.equals("category")) {
                            tempDescription = flag.optString(key);
                        }
                        if(!tempDescription.isEmpty()) {
                            entry.put(key, tempDescription);
                        }
                    }
                    // A flag that produced no non-empty text adds no map.
                    if(!entry.isEmpty()) {
                        entries.add(entry);
                    }
                }
            }
        } catch(Exception exception) {
            Log.e("JsonHelper", "Exception in jsonHelper!", exception);
        }

        return entries;
    }

    /**
     * Reads "max_starts" from the first combo only. -1 means no combo, a first combo that is not
     * an object, or no such key.
     */
    public static long getComboMaxStarts(JSONObject product) {
        JSONArray combos = product.optJSONArray("combo");
        if( combos != null && combos.length() > 0) {
            JSONObject combo = combos.optJSONObject(0);
            if(combo != null) {
                return combo.optLong( "max_starts", -1);
            }
        }
        return -1;
    }

    /**
     * Both merchant getters return "" when "merchant" is not an object.
     */
    public static String getMerchantId(JSONObject product) {
        JSONObject obj = product.optJSONObject("merchant");
        return (obj != null) ? obj.optString("id") : "";
    }

    public static String getMerchantLogo(JSONObject product) {
        JSONObject obj = product.optJSONObject("merchant");
        return (obj != null) ? obj.optString("logo") : "";
    }

    public static String getName(JSONObject product){
        return product.optString("name", "");
    }

    /**
     * Parses the formatted strings back into doubles, so "11.50" becomes 11.5. Like
     * getLocalAmount, it writes "local_pricePerType" into product as a side effect.
     */
    public static HashMap<String, Number> getLocalPricePerTypeNumbers(JSONObject product){
        JSONObject pricePerType = computeLocalPricePerType(product);
        HashMap<String, Number> numbers = new HashMap<>();
        Iterator keys = pricePerType.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            // Note! Numbers are stored in Number as double.
            numbers.put(key, Double.valueOf(pricePerType.optString(key)));
        }
        return numbers;
    }

    public static JSONObject getSurplusObject(JSONObject product){
        return product.optJSONObject("amount_surplus");
    }

    /**
     * Uses the same parsing as computeLocalPricePerType without adding the base amount. Each
     * surcharge becomes a Double, unparsable ones become 0.0, and there is an empty map when
     * "amount_surplus" is not an object.
     */
    public static HashMap<String, Number> getAmountSurplus(JSONObject product){
        JSONObject surplus = getSurplusObject(product);
        HashMap<String, Number> surplusMap = new HashMap<>();
        if(surplus == null) {
            return surplusMap;
        }

        Iterator keys = surplus.keys();
        while(keys.hasNext()) {
            String key = (String) keys.next();
            String sVal = surplus.optString(key, "");
            double surplusVal = 0;
            try {
                surplusVal = Double.valueOf(sVal);
            } catch (Exception ex) {
                Log.e("JsonHelper", "Could not make surplus from string");
            }
            surplusMap.put(key, surplusVal);
        }

        return surplusMap;
    }

    /**
     * Returns -1 when "validityseconds" is missing or not an int literal. "3600" gives 3600, while
     * "3600.5" or a value above Integer.MAX_VALUE fails parseInt and gives -1.
     */
    public static long getValiditySeconds(JSONObject product){
        String val = product.optString("validityseconds", "");
        int validiSeconds = -1;
        if(val != null && val.length() > 0){
            try {
                validiSeconds = Integer.parseInt(val);
            } catch(Exception ex){
                Log.e("JsonHelper", "Exception parsing validity");
            }
        }
        return validiSeconds;
    }

    public static long getValidFromMillis(JSONObject product) {
        return JsonResponseBuilder.dateStringToLong(product.optString("validfrom"));
    }

    /**
     * Adds validityseconds, converted to milliseconds, to the validfrom time, so 3600 seconds adds
     * 3,600,000 ms. When validityseconds is missing, optDouble returns NaN and the (long) cast
     * makes it 0, so the result equals getValidFromMillis.
     */
    public static long getValidUntilMillis(JSONObject product) {
        return   JsonResponseBuilder.dateStringToLong(product.optString("validfrom")) +
                (long) (1000 * product.optDouble("validityseconds"));
    }

    /**
     * The first combo's "validityseconds", when non-empty, overrides the product's own. Parsing
     * then matches getValiditySeconds, giving -1 for missing or invalid text.
     */
    public static long getEffectiveValiditySeconds(JSONObject product){
        String val = product.optString("validityseconds", "");
        JSONArray combos = product.optJSONArray("combo");
        if(combos != null && combos.length() > 0) {
            JSONObject combo = combos.optJSONObject(0);
            if(combo != null) {
                String tempStr = combo.optString( "validityseconds", "");
                if(tempStr != null && tempStr.length() > 0) {
                    val = tempStr;
                }
            }
        }
        int validiSeconds = -1;
        if(val != null && val.length() > 0){
            try {
                validiSeconds = Integer.parseInt(val);
            } catch(Exception ex){
                Log.e("JsonHelper", "Exception parsing validity");
            }
        }
        return validiSeconds;
    }

    public static String getVatPercent(JSONObject product){
        return product.optString("amount_vat_percent", "");
    }

    public static boolean hasCombo(JSONObject product) {
        JSONArray combos = product.optJSONArray("combo");
        return combos != null && combos.length() > 0;
    }


    /**
     * Converts each element with optString, keeping order; a null array gives an empty list.
     */
    public static ArrayList<String> toStringList(JSONArray jsonArr){
        ArrayList<String> list = new ArrayList<>();
        if(jsonArr != null){
            for(int i = 0; i < jsonArr.length(); ++i){
                String str = jsonArr.optString(i);
                if(str != null){
                    list.add(str);
                }
            }
        }

        return list;
    }
}
