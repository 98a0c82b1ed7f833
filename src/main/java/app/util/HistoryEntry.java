/*
 * An immutable holder of four preformatted strings for one history row: price, start, end and
 * duration. fromProduct builds it from a product JSON object and an optional BoughtProduct. It
 * reads amount, currency, validity times and duration through JsonHelper, lets a "history" entry
 * in the product's category JSON override the period, then renders the values with FormatUtils and
 * DateUtils.
 */
package app.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.BoughtProduct;
import app.api.response.JsonResponseBuilder;
import app.security.JsonHelper;

/**
 * Represents a transaction history entry.
 */
public class HistoryEntry {

    private final String startTime;
    private final String endTime;
    private final String price;
    private final String duration;

    public HistoryEntry(String price, String startTime, String endTime, String duration) {
        this.price = price;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
    }
    
    /**
     * A null JSON object returns null. Any exception while reading or formatting also returns
     * null, so callers must check the result.
     */
    public static HistoryEntry fromProduct(Context context, JSONObject productJson, BoughtProduct product) {
        if(productJson == null) {
            Log.e("HistoryHelper", " NO Product json!");
            return null;
        }
        try {
            String currency = JsonHelper.getCurrency(productJson);
            String amount = JsonHelper.getAmount(productJson);
            double amountNumber = 0;
            // An empty amount leaves 0, so the price shows as zero with two decimals.
            if(amount.length() > 0)
                amountNumber = Double.parseDouble(amount);

            String priceText = FormatUtils.formatMoney(context, amountNumber, currency);

            long timeFrom = JsonHelper.getValidFromMillis(productJson);
            long timeTo = JsonHelper.getValidUntilMillis(productJson);
            // Only the start time has a fallback: a zero valid-from takes the product group's
            // timestamp when a product is given.
            if(timeFrom == 0 && product != null) {
                timeFrom = product.getProductGroup().getTimestamp();
            }

            long duration = JsonHelper.getValiditySeconds(productJson);

            // The category string is parsed as a JSON array. Each "history" entry whose from and
            // to are both positive, with to after from, replaces the start, the end and the
            // duration; a later matching entry wins. For example, a span of 10:00 to 11:30 gives
            // 5400 s. Malformed JSON is logged and the JsonHelper values are kept.
            if (product != null) {
                String categories = product.getCategory();
                if (categories != null) {
                    try {
                        JSONArray arr =  new JSONArray(categories);
                        for(int i = 0; i < arr.length(); i++) {
                            JSONObject item = arr.getJSONObject(i);
                            String type = item.optString("type", "");
                            if(type.equals("history")) {
                                long tickedTimeFrom = JsonResponseBuilder.dateStringToLong(item.optString("from"));
                                long tickedTimeTo = JsonResponseBuilder.dateStringToLong(item.optString("to"));
                                if(tickedTimeFrom > 0 && tickedTimeTo > 0
                                        && tickedTimeTo > tickedTimeFrom) {
                                    timeFrom = tickedTimeFrom;
                                    timeTo = tickedTimeTo;
                                    duration = (tickedTimeTo - tickedTimeFrom)/1000;
                                }
                            }
                        }

                    } catch (JSONException e) {
                        Log.e("HistoryHelper", "Could not parse display-invalid!");
                    }
                }
            }

            String history = FormatUtils.formatDuration(context, duration);
            // Both ends are rendered with time, date and year in the numeric date form of the
            // device.
            String timeFromFormat = DateUtils.formatDateTime(context, timeFrom, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
            String timeToFormat = DateUtils.formatDateTime(context, timeTo, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE);

            return new HistoryEntry(priceText, timeFromFormat , timeToFormat, history);
        } catch (Exception e) {
            return null;
        }
    }

    public String getPrice() {
        return this.price;
    }

    public String getStartTime() {
        return this.startTime;
    }

    public String getEndTime() {
        return this.endTime;
    }

    public String getDuration() {
        return this.duration;
    }
}
