package app.api.response;

import org.json.JSONObject;

import app.model.ProductGroup;

/**
 * shopstamp: the "transaction" object of the reply, read like one consumertransaction entry.
 */
public class ShopStampResponseBuilder extends JsonResponseBuilder<ProductGroup> {
    @Override
    public ProductGroup parse(JSONObject json) {
        JSONObject transaction = json.optJSONObject("transaction");
        return TransactionResponseBuilder.parseTransaction(transaction != null ? transaction : json);
    }
}
