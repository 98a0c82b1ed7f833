/*
 * Models one purchased product: its validity window, price, barcode data and an optional raw JSON
 * copy. Validity depends on the valid flag and on an end time of purchase time plus remaining
 * seconds. getActiveProducts filters a PaymentOptions product list by that test at the current
 * time from TimeProvider. The barcode value comes from an explicit payload, a type-specific
 * fallback, or a colon-joined record built from the product group. The cache key and the parsed
 * JSON are both computed lazily and memoised.
 */
package app.model;

import android.util.Log;

import app.api.response.JsonResponseBuilder;
import app.security.TimeProvider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class BoughtProduct implements Product {
    /**
     * One static formatter shared by all instances: 14 digits from year down to seconds, English
     * locale. getBarcodeValue sets it to UTC on every call.
     */
    private final static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyyMMddHHmmss", Locale.ENGLISH);
    private static final String TAG = "BoughtProduct";
    /**
     * These values match the strings parseBarcode recognises; BARCODE_HIDDEN has no name in
     * getBarcodeTypeName.
     */
    public static final int BARCODE_QR = 1;
    public static final int BARCODE_AZTEC = 2;
    public static final int BARCODE_CODE39 = 3;
    public static final int BARCODE_CODE128 = 4;
    public static final int BARCODE_HIDDEN = 10;

    /**
     * Returns a new list, empty rather than null when there are no products. Each product is
     * tested against the same TimeProvider clock.
     */
    public static ArrayList<BoughtProduct> getActiveProducts(PaymentOptions options) {
        ArrayList<BoughtProduct> products = BoughtProduct.getProducts(options);
        ArrayList<BoughtProduct> activeProducts = new ArrayList<>();
        if (products != null && products.size() > 0) {
            for (BoughtProduct product : products) {
                if (product.isValidAt(TimeProvider.getInstance().getCurrentTime())) {
                    "".concat(String.valueOf(JsonResponseBuilder.longToDateString(options.getTimestamp()))).concat(" ").concat(String.valueOf(product.getName()));
                    activeProducts.add(product);
                }
            }
        }
        "Found ".concat(String.valueOf(activeProducts.size())).concat(" active product(s)");
        return activeProducts;
    }

    /**
     * A null options object yields a new empty list.
     */
    public static ArrayList<BoughtProduct>  getProducts(PaymentOptions paymentOptions) {
        if (paymentOptions != null) {
            return paymentOptions.getProducts();
        }
        return new ArrayList<>();
    }

    private String productId;

    /**
     * An explicit key wins. Otherwise the key is the group title, '_' and this product's index in
     * the group, for example "Day_2", and it is then remembered. indexOf relies on equals, which
     * this class does not override, so the match is by identity. With no group, or if this object
     * is not in the group's list, "" is returned and nothing is cached.
     */
    public String getCacheKey() {
        if (cacheKey != null && cacheKey.length() > 0) {
            return cacheKey;
        }
        if (productGroup != null) {
            ArrayList<BoughtProduct> products = productGroup.getProducts();
            if (products == null || products.size() <= 0) {
                // no products -> no key
                return "";
            }
            int boughtIndex = products.indexOf(this);
            if (boughtIndex >= 0) {
                cacheKey = productGroup.getTitle() + '_' + boughtIndex;
                return cacheKey;
            }
        }
        return "";
    }

    private String authCode;

    /*
	  * Whether product is valid or not
	  */
    private boolean valid;
    private String serviceCode;
    /*
     * Product category
     */
    private String category;
    private String ticket;
    /*
     * Product name
     */
    private String name;
    /*
     * Group this product belongs to
     */
    private ProductGroup productGroup;

    private boolean active;
    private double price;
    /*
     * Price multiplied by 1000
     */
    private long priceMillis;
    private double cost;
    private int quantity;
    /*
     * Seconds remaining, milliseconds is calculated.
     */
    private double remaining = -1;
    /*
	  * Purchase time of this product
	  */
    private long purchaseTimeMillis;
    /*
     * Seconds offset for start time, milliseconds is calculated
     */
    private long startOffsetMillis;
    /*
     * Seconds offset for end time, milliseconds is calculated
     */
    private long endOffsetMillis;


    private String title = "";
    private String subtitle = "";
    private String description = "";
    private int barcodeType = 0;
    private String barcodeFormat = "";
    private String barcodePayload = null;
    private String nfc = "";
    private String cacheKey;
    private transient JSONObject json;
    private String rawJson;

    public boolean isActive() {
        return active;
    }

    /**
     * cost starts at 0.0, so this is true unless NaN was passed to setCost.
     */
    public boolean hasCost() {
        return !Double.isNaN(cost);
    }

    public double getPrice() {
        return price;
    }

    /**
     * Adds the price in thousandths, for example 1000 + priceMillis 2500 gives 3500.
     */
    public long withPriceMillis(long value) {
        return value + priceMillis;
    }

    public double getRemaining() {
        return remaining;
    }

    /**
     * Uses the argument, not the field; 10 (hidden) and any unknown value give "undefined".
     */
    public String getBarcodeTypeName(int barcodeType) {
        if (barcodeType == BARCODE_QR) {
            return "QR";
        } else if (barcodeType == BARCODE_AZTEC) {
            return "Aztec";
        } else if (barcodeType == BARCODE_CODE39) {
            return "Code39";
        } else if (barcodeType == BARCODE_CODE128) {
            return "Code128";
        }
        return "undefined";
    }

    /**
     * Example: purchase time 1000000 ms and remaining 60 s give an end of 1060000, so at time
     * 1000000 this returns 60000. A time of zero or less is returned unchanged.
     */
    public long remainingMillisAt(long time) {
        if (time > 0) {
            return getEndTimeMillis() - time;
        }
        return time;
    }

    public long getEndTimeMillis() {
        // The cast truncates fractions of a millisecond; 1.0005 s becomes 1000 ms.
        return getPurchaseTimeMillis() + (long)(getRemaining() * 1000);
    }

    public long getPurchaseTimeMillis() {
        return purchaseTimeMillis;
    }

    /**
     * Time 0 yields 0 from remainingMillisAt, which is not positive, so any non-positive time is
     * treated as invalid.
     */
    public boolean isValidAt(long value) {
        return valid && remainingMillisAt(value) > 0;
    }

    public int getQuantity() {
        return quantity;
    }

    /**
     * Takes the parent object and reads its nested "barcode". An unrecognised type string keeps
     * the previous barcodeType. optString returns "" for missing keys, so nfc becomes "" and an
     * absent payload leaves any earlier payload in place.
     */
    public void parseBarcode(JSONObject barcode) {
        barcode = barcode.optJSONObject("barcode");
        if (barcode != null) {
            barcodeFormat = barcode.optString("type");
            if (barcodeFormat.equals("QR")) {
                barcodeType = BARCODE_QR;
            } else if (barcodeFormat.equals("Aztec")) {
                barcodeType = BARCODE_AZTEC;
            } else if (barcodeFormat.equals("Code39")) {
                barcodeType = BARCODE_CODE39;
            } else if (barcodeFormat.equals("Code128")) {
                barcodeType = BARCODE_CODE128;
            } else if (barcodeFormat.equals("hidden")) {
                barcodeType = BARCODE_HIDDEN;
            }

            nfc = barcode.optString("nfc");
            String payload = barcode.optString("payload");
            if (payload != null && payload.length() > 0) {
                barcodePayload = payload;
            }
        }
    }

    public ProductGroup getProductGroup() {
        return productGroup;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setAmount(double value) {

    }

    public void setAmountVat(double value) {

    }

    public void setVatPercent(double value) {

    }

    public void setAmountNoVat(double value) {

    }

    public void setProductId(String id) {
        this.productId = id;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setServiceCode(String code) {
        this.serviceCode = code;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public String getTicket() {
        return this.ticket;
    }

    public void setTicket(String value) {
        this.ticket = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    /**
     * Keeps the price in thousandths as well, truncated: 2.5 gives 2500 and 0.0019 gives 1.
     */
    public void setPrice(double price) {
        this.price = price;
        this.priceMillis = (long)(price * 1000);
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getNfc() {
        return this.nfc;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getBarcodeType() {
        return barcodeType;
    }

    public String getBarcodeFormat() {
        return barcodeFormat;
    }

    /**
     * The value is taken in this order: an explicit payload; then, for Code39 and Code128, the
     * group title or the ticket; then the colon-joined record below, which needs a product group
     * (without one, the ticket is returned).
     */
    public String getBarcodeValue() {
        if (barcodePayload != null) {
            return barcodePayload;
        }
        int barcodeType = getBarcodeType();
        // The literals 3 and 4 are BARCODE_CODE39 and BARCODE_CODE128.
        if (barcodeType == 3 || barcodeType == 4) {
            if (productGroup != null) {
                return productGroup.getTitle();
            }
            return getTicket();
        }
        if (productGroup == null) {
            return getTicket();
        }
        SimpleDateFormat dateFormat = BoughtProduct.dateFormat;
        // Both dates are rendered in UTC. Example: group code "A", group title "B" and name "C"
        // give "A:B:C:" plus two 14-digit stamps, then the auth code (the text "null" if it is
        // unset) and ":iqt".
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date purchaseDate = new Date(getPurchaseTimeMillis());
        Date expireDate = new Date(getEndTimeMillis());
        // 0: <product group code>
        // 1: <product group title>
        // 2: <product name>
        // 3: <purchase date>
        // 4: <validity date>
        // 5: <auth code>
        // 6: iqt
        return getProductGroup().getCode()
                + ":" + getProductGroup().getTitle()
                + ":" + getName()
                + ":" + dateFormat.format(purchaseDate)
                + ":" + dateFormat.format(expireDate)
                + ":" + getAuthCode()
                + ":iqt";
    }

    public String getAuthCode() {
        return this.authCode;
    }

    public void setAuthCode(String value) {
        this.authCode = value;
    }

    /**
     * Adds the start offset, in milliseconds, to the given base time.
     */
    public long getStartTimeMillis(long value) {
        return value + startOffsetMillis;
    }

    /**
     * The offset comes from setCost, so a cost of 30 extends the base time by 30000 ms.
     */
    public long getEndTimeExtended(long value) {
        return value + endOffsetMillis;
    }

    public void setCurrency(String text) {

    }

    public void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    public void setCount(int value) {

    }

    /**
     * Seconds to milliseconds, truncated: 1.5 gives 1500.
     */
    public void setStartOffset(double amount) {
        startOffsetMillis = (long)(amount * 1000);
    }

    /**
     * Sets both the cost and the end offset used by getEndTimeExtended.
     */
    public void setCost(double amount) {
        this.cost = amount;
        this.endOffsetMillis = (long)(amount * 1000);
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public void setPurchaseTimeMillis(long time) {
        this.purchaseTimeMillis = time;
    }

    public void setProductGroup(ProductGroup productGroup) {
        this.productGroup = productGroup;
    }

    public void setRawJson(String value) {
        this.rawJson = value;
    }

    public void setRemaining(double remaining) {
        this.remaining = remaining;
    }

    public String getProductId() {
        return productId;
    }

    /**
     * Parses rawJson on first use and caches the result. The field is transient, so after
     * serialisation the object is parsed again. A parse failure is logged and returns null, and
     * the next call tries again.
     */
    public JSONObject getJson() {
        if (json != null) {
            return json;
        }
        if (rawJson != null) {
            try {
                json = new JSONObject(rawJson);
            } catch (JSONException e) {
                Log.e(TAG, "could not make product json object");
            }
        }
        return json;
    }

}
