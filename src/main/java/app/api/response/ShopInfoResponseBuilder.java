package app.api.response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.model.PaymentLimits;
import app.model.PaymentMethod;
import app.model.PaymentRequest;

/**
 * shopinfo reply, object "shop":
 * <pre>
 * "id"                                  shop id (method id)
 * "merchant": {"id", "password"}        shop credentials of consumer requests (default name/description)
 * "registration": {"id", "password"}    shop credentials of registration (name/description)
 * "lostpassword": {"id", "password"}    shop credentials of lost password (short name/description)
 * "payment_type": [..], "payment_type_excluded": [..]   allowed and excluded account types
 * "externalid_prefix": [..]             allowed external-id prefixes
 * "payment_url"                         payment page template ({latitude}{longitude}{shop}{login}{language})
 * "payment_codes": [..]                 languages of the payment page ({language} is one of these or "")
 * "webshop_url"                         web shop base URL
 * "logo"                                shop logo URL
 * "flags": [{"url":{lang:url}, "description":{lang:text}, "category"}]
 * "description": {lang: text}           shop description per language
 * </pre>
 */
public class ShopInfoResponseBuilder extends JsonResponseBuilder<PaymentRequest> {

    private static ArrayList<String> toList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i, ""));
            }
        }
        return list;
    }

    private static String[] toArray(JSONArray array) {
        return toList(array).toArray(new String[0]);
    }

    @Override
    public PaymentRequest parse(JSONObject json) {
        PaymentRequest request = new PaymentRequest();
        request.setTimestamp(dateStringToLong(json.optString("timestamp")));
        JSONObject shop = json.optJSONObject("shop");
        if (shop == null) {
            return request;
        }

        PaymentMethod method = new PaymentMethod();
        method.setId(shop.optString("id", ""));
        JSONObject merchant = shop.optJSONObject("merchant");
        if (merchant != null) {
            method.setDefaultName(merchant.optString("id", ""));
            method.setDefaultDescription(merchant.optString("password", ""));
        }
        JSONObject registration = shop.optJSONObject("registration");
        if (registration != null) {
            method.setName(registration.optString("id", ""));
            method.setDescription(registration.optString("password", ""));
        }
        JSONObject lostPassword = shop.optJSONObject("lostpassword");
        if (lostPassword != null) {
            method.setShortName(lostPassword.optString("id", ""));
            method.setShortDescription(lostPassword.optString("password", ""));
        }
        method.setAllowedTypes(toArray(shop.optJSONArray("payment_type")));
        method.setExcludedTypes(toArray(shop.optJSONArray("payment_type_excluded")));
        request.setMethod(method);

        PaymentLimits limits = new PaymentLimits();
        limits.setAllowedCodes(toList(shop.optJSONArray("externalid_prefix")));
        request.setLimits(limits);

        request.setReference(shop.optString("payment_url", ""));
        request.setCodes(toList(shop.optJSONArray("payment_codes")));
        request.setCurrencyCode(shop.optString("webshop_url", ""));
        request.setOrderId(shop.optString("logo", ""));
        JSONArray flags = shop.optJSONArray("flags");
        request.setFlagsJson(flags != null ? flags.toString() : "");
        JSONObject description = shop.optJSONObject("description");
        if (description != null) {
            request.setJson(description);
        }
        return request;
    }
}
