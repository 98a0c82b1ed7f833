package app.api.response;

import org.json.JSONObject;

import app.model.PaymentDetails;

public class PaymentResponseBuilder extends JsonResponseBuilder<PaymentDetails> {
    @Override
    public PaymentDetails parse(JSONObject jsonObject) {
        PaymentDetails paymentDetails = new PaymentDetails();

        // A missing or malformed timestamp becomes 0.
        paymentDetails.setTimestamp(dateStringToLong(jsonObject.optString("timestamp")));

        paymentDetails.setAmount(jsonObject.optDouble("account_amount"));
        paymentDetails.setCurrency(jsonObject.optString("account_currency"));

        // mobilepay://shopid/order/amount/currency/
        String url = jsonObject.optString("url");
        if (url != null && url.startsWith("mobilepay://")) {
            url = url.substring(12);
            url = (url.endsWith("/") ?
                    url.substring(0, url.length() - 1)
                    : url);
            String[] parts = url.split("/");
            // Any other segment count keeps the account values.
            if (parts.length == 4) {
                paymentDetails.setShopId(parts[0]);
                paymentDetails.setOrderId(parts[1]);
                // A non-numeric amount throws NumberFormatException out of parse.
                paymentDetails.setAmount(Double.parseDouble(parts[2]));
                paymentDetails.setCurrency(parts[3]);
            }
        }

        return paymentDetails;
    }
}
