package app.api.response;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.BoughtProduct;
import app.model.PaymentOptions;
import app.model.ProductGroup;

public class TransactionResponseBuilder extends JsonResponseBuilder<PaymentOptions> {
    public static ProductGroup parseTransaction(JSONObject jsonGroup) {
        ProductGroup ps = new ProductGroup();

        ps.setStatus(jsonGroup.optString("status"));
        // The transaction id is stored as the title; each product's cache key below is built from
        // it.
        ps.setTitle(jsonGroup.optString("id"));
        ps.setColor(jsonGroup.optString("account_type"));
        ps.setIconUrl(jsonGroup.optString("account_number"));
        ps.setTooltip(jsonGroup.optString("currency"));
        ps.setWeight(jsonGroup.optDouble("amount"));
        // A missing timestamp becomes 0.
        ps.setTimestamp(dateStringToLong(jsonGroup.optString("timestamp")));
        ps.setId(jsonGroup.optString("reference"));

        JSONObject shop = jsonGroup.optJSONObject("shop");
        if (shop != null) {
            ps.setCode(shop.optString("id"));
            ps.setNote(shop.optString("name"));
            ps.setDetail(shop.optString("receipt"));
            ps.setFooter(shop.optString("reference"));
        }

        JSONObject merchant = jsonGroup.optJSONObject("merchant");
        if (merchant != null) {
            ps.setAction(merchant.optString("name"));
            ps.setSubtitle(merchant.optString("id"));
            ps.setHint(merchant.optString("logo"));
        }

        JSONArray products = jsonGroup.optJSONArray("product");
        if (products != null) {
            ArrayList<BoughtProduct> productArrayList = new ArrayList<>(products.length());
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);

                if (product != null) {
                    BoughtProduct p = new BoughtProduct();

                    p.setTicket(product.optString("id"));
                    // isNull is true for missing keys as well as JSON null, so the title stays
                    // unset in both cases.
                    if (!product.isNull("rebuy_id"))
                        p.setTitle(product.optString("rebuy_id"));

                    // receipt_id and receipt_url come from the transaction, not the product, so
                    // every product in the group gets the same values.
                    if (!jsonGroup.isNull("receipt_id"))
                        p.setSubtitle(jsonGroup.optString("receipt_id", ""));

                    if (!jsonGroup.isNull("receipt_url"))
                        p.setDescription(jsonGroup.optString("receipt_url", ""));

                    p.setName(product.optString("name"));
                    p.setProductId(product.optString("description"));
                    p.setCurrency(product.optString("currency"));
                    p.setAmount(product.optDouble("amount"));
                    p.setAmountVat(product.optDouble("amount_vat"));
                    p.setAmountNoVat(product.optDouble("amount_no_vat"));
                    p.setVatPercent(product.optDouble("amount_vat_percent"));
                    // -1 marks validity as not received; the fallback check below tests for it.
                    p.setRemaining(product.optDouble("validityseconds", -1));

                    // The key is transaction id plus array index, e.g. "T42_0", "T42_1". Skipped
                    // non-object entries still use up an index.
                    p.setCacheKey(ps.getTitle() + "_" + i);

                    p.setCount(product.optInt("count"));

                    p.setQuantity(product.optInt("time_sync_limit"));

                    p.setPurchaseTimeMillis(dateStringToLong(product.optString("validfrom")));

                    p.setAuthCode(product.optString("signature", ""));

                    p.setValid(product.optBoolean("valid"));

                    p.setProductGroup(ps);

                    p.setCost(product.optDouble("signature_valid"));
                    p.setStartOffset(product.optDouble("signature_refresh"));
                    p.setPrice(product.optDouble("picture_refresh"));

                    p.parseBarcode(product);

                    p.setServiceCode(product.optString("display"));
                    p.setCategory(product.optString("display-invalid"));

                    // The raw product JSON is kept alongside the parsed fields.
                    p.setRawJson(product.toString());

                    // Added before the fallback changes, which apply to this same object and so
                    // show up in the list.
                    productArrayList.add(p);

                    // No validity seconds received for an accepted transaction: use a fallback validity
                    if (p.getRemaining() == -1) {
                        // Only the exact, case-sensitive status "accept" gets the fallback.
                        if (ps.getStatus().equals("accept")) {
                            p.setRemaining(300); // 5 minutes
                            p.setPurchaseTimeMillis(ps.getTimestamp()); // start validity from transaction time
                            p.setValid(true);
                            p.setActive(true);
                        }
                    }
                }
            }
            ps.setProducts(productArrayList);
        }

        return ps;
    }

    @Override
    public PaymentOptions parse(JSONObject jsonAll) {
        PaymentOptions transactions = new PaymentOptions();

        // The id is the full serialized response, so two responses share an id only when their
        // JSON text is identical.
        transactions.setId(jsonAll.toString());

        // The null default makes a missing timestamp come out as 0 from dateStringToLong.
        String strTimestamp = jsonAll.optString("timestamp", null);
        transactions.setTimestamp(dateStringToLong(strTimestamp));

        JSONArray groups = jsonAll.optJSONArray("transaction");
        if (groups != null) {
            ArrayList<ProductGroup> productGroupArrayList = new ArrayList<>(groups.length());
            for (int i = 0; i < groups.length(); i++) {
                JSONObject jsonGroup = groups.optJSONObject(i);
                // Entries that are not objects are skipped.
                if (jsonGroup != null) {
                    ProductGroup ps = parseTransaction(jsonGroup);
                    productGroupArrayList.add(ps);
                }
            }
            // Groups are set only when "transaction" is present.
            transactions.setGroups(productGroupArrayList);
        }

        return transactions;
    }
}
