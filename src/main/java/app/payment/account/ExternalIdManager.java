/*
 * Manages a consumer's external ids, which the consumer session stores as keys of the form
 * type_number_prefix. Adding sends the built key to the consumerexternalid endpoint and rebuilds
 * the key from the first record the server returns. The rebuilt key goes to the front of the
 * consumer id list, and the list is saved with setConsumerData. Removing saves a copy of the list
 * without the key. Loading filters the stored keys by the allowed codes in the cached shop info,
 * fetches their records and keeps the returned array for getExternalIds.
 */
package app.payment.account;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import api.request.ApiRequest;
import app.account.WalletSdk;
import app.api.ApiCallback;
import app.api.HttpApiTask;
import app.api.ResponseCache;
import app.api.response.JsonRequestBuilder;
import app.api.response.ResponseBuilderFactory;
import app.auth.Matcher;
import app.model.ApiResponse;
import app.model.PaymentRequest;

public class ExternalIdManager
{
    /**
     * Null until loadExternalIds gets data; each successful load replaces it, and it becomes null
     * if the response has no "externalid" array.
     */
    private JSONArray externalIds = null;

    public ExternalIdManager()
    {
    }

    /**
     * Compares the first two underscore segments, so "card_1234_ab" matches type "card" and number
     * "1234". Items without an underscore are skipped. Splitting finds the right fields only when
     * the type and number contain no underscore.
     */
    private String findExisting(String externalIdNumber, String externalIdType, ArrayList<String> list)
    {
        for (String item : list) {
            String[] seplist = item.split("_");
            if (seplist.length > 1) {
                if (seplist[0].equals(externalIdType)) {
                    if (seplist[1].equals(externalIdNumber)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Linear scan that skips entries which are not objects and returns the first object whose "id"
     * equals findId. It returns null for a null argument or when nothing matches.
     */
    public static JSONObject findJsonById(String findId, JSONArray jsonarray)
    {
        if (findId == null) {
            return null;
        }
        if (jsonarray == null) {
            return null;
        }
        for (int i = 0; i < jsonarray.length(); i++) {
            JSONObject json = jsonarray.optJSONObject(i);
            if (json == null) {
                continue;
            }
            String id = json.optString("id", "");
            if (id.equals(findId)) {
                return json;
            }
        }
        return null;
    }

    /**
     * Adding and loading use the same request; the ids go in as a list parameter, together with
     * the login identity and the shop values from the SDK.
     */
    private void requestExternalIds(ArrayList<String> ids, ApiCallback callback)
    {
        ApiRequest request;
        HttpApiTask task;
        task = new HttpApiTask(WalletSdk.getInstance().getBaseUrl(), callback);
        request = new ApiRequest<>("consumerexternalid", new JsonRequestBuilder(), ResponseBuilderFactory.rawBuilder(), "force_skip_cache", null);
        request.putParam("login_identity", WalletSdk.getInstance().getLoginIdentity());
        request.setShopId(WalletSdk.getInstance().getMerchantName());
        request.setShopPassword(WalletSdk.getInstance().getShopAddress());
        request.putParam("id", ids);
        task.submit(request);
    }

    public void addExternalId(String externalIdPrefix, String externalId, String externalIdType, ExternalIdAddCallback callback)
    {
        // A blank id or type reports failure without sending any request; the prefix is not
        // checked.
        if ((externalId.trim().length() != 0) && (externalIdType.trim().length() != 0)) {
            final String idString = buildExternalId(externalIdPrefix, externalId, externalIdType);

            ArrayList<String> ids = new ArrayList<>();
            ids.add(idString);

            requestExternalIds(ids, new ApiCallback() {
                @Override
                public boolean onError(ApiResponse result) {
                    callback.onResult(false, result);
                    return true;
                }

                @Override
                public boolean onSuccess(ApiResponse result) {
                    // Reads the "externalid" array from the response and uses only its first
                    // record.
                    JSONObject data = result.getTypedData(JSONObject.class);
                    JSONArray externalIdList = data.optJSONArray("externalid");
                    if (externalIdList.length() > 0) {
                        JSONObject json = externalIdList.optJSONObject(0);
                        String extId;
                        String extType;
                        String id;
                        extId = json.optString("number", "");
                        extType = json.optString("type", "");
                        id = json.optString("id", "");

                        // The tag is the third segment of the server's id, the same place where
                        // buildExternalId puts the prefix.
                        String tag = extractType(id);

                        if ((extId.length() > 0) && (extType.length() > 0)) {
                            // The key is rebuilt from the server's number and type, so these
                            // replace the caller's values.
                            String externalIdKey = buildExternalId(tag, extId, extType);
                            ArrayList<String> externalIds = WalletSdk.getInstance().getConsumerSession().getConsumerIds();
                            // The old key with the same type and number is removed and the new one
                            // goes to index 0. For example, "card_1234_old" becomes "card_1234_ab"
                            // at the front.
                            String existing = findExisting(extId, extType, externalIds);
                            if (existing != null) {
                                externalIds.remove(existing);
                            }
                            externalIds.add(0, externalIdKey);
                            HashMap<String, Object> param = new HashMap<>();
                            param.put("consumer_list_externalid", externalIds);
                            WalletSdk.getInstance().getConsumerSession().setConsumerData(new Matcher() {
                                @Override
                                public boolean matches(ApiResponse result) {
                                    if (result.getStatusCode() == 1) {
                                        // Success is reported before the consumer is updated from
                                        // the response JSON.
                                        callback.onResult(true, null);
                                        JSONObject json = result.getJson();
                                        WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(json);
                                    } else {
                                        callback.onResult(false, null);
                                    }
                                    return true;
                                }
                            },param, "force_skip_cache");
                        } else {
                            // This branch and the empty-array branch below report a null error;
                            // only onError passes a response.
                            callback.onResult(false, null);
                        }
                    } else {
                        callback.onResult(false, null);
                    }
                    return true;
                }
            });
            return;
        }
        callback.onResult(false, null);
    }

    public String sanitize(String value)
    {
        // Drops every character that is not a word character or whitespace. Underscores count as
        // word characters and stay. For example, "12-34 a" becomes "1234 a".
        String retValue = value.replaceAll("[^\\w\\s_]", "");
        return retValue;
    }

    public void removeExternalId(String externalIdKey, ExternalIdRemoveCallback callback)
    {
        ArrayList<String> externalIds = WalletSdk.getInstance().getConsumerSession().getConsumerIds();
        // Works on a copy and removes only the first equal key. A null key saves the list
        // unchanged.
        ArrayList<String> newExternalIds = new ArrayList<>(externalIds);
        if (externalIdKey != null) {
            newExternalIds.remove(externalIdKey);
        }
        HashMap<String, Object> param = new HashMap<>();
        param.put("consumer_list_externalid", newExternalIds);
        WalletSdk.getInstance().getConsumerSession().setConsumerData(new Matcher() {
            @Override
            public boolean matches(ApiResponse result) {
                if (result.getStatusCode() == 1) {
                    callback.onResult(true, null);
                    JSONObject json = result.getJson();
                    WalletSdk.getInstance().getConsumerSession().updateConsumerFromJson(json);
                }
                else {
                    callback.onResult(false, null);
                }
                return true;
            };
        },param, "force_skip_cache");
    }

    /**
     * Puts the type first and the prefix last: ("ab", "12-34", "card") gives "card_1234_ab".
     */
    public String buildExternalId(String externalIdPrefix, String externalIdNumber, String externalIdType)
    {
        return externalIdType + "_" + sanitize(externalIdNumber) + "_" + sanitize(externalIdPrefix);
    }

    /**
     * Returns the third underscore segment, so "card_1234_ab" gives "ab". With fewer than three
     * segments it returns an empty string.
     */
    public String extractType(String externalId)
    {
        String externalIdType = "";
        String[] seplist = externalId.split("_");
        if (seplist.length > 2) {
            externalIdType = seplist[2];
        }
        return externalIdType;
    }

    public JSONArray getExternalIds()
    {
        return externalIds;
    }

    /**
     * A null callback means nothing happens. Missing consumer ids, shop info or allowed codes each
     * report null with no error.
     */
    public void loadExternalIds(ExternalIdsCallback callback)
    {
        if (callback == null) {
            return;
        }

        ArrayList<String> externalIds = WalletSdk.getInstance().getConsumerSession().getConsumerIds();
        PaymentRequest request = ResponseCache.getCachedShopInfo();
        if (externalIds == null) {
            callback.onExternalIds(null,null);
            return;
        }
        if (request == null) {
            callback.onExternalIds(null,null);
            return;
        }

        ArrayList<String> prefix = request.getLimits().getAllowedCodes();
        if (prefix == null) {
            callback.onExternalIds(null,null);
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        // An item is added once for each matching prefix, so overlapping prefixes such as "ca" and
        // "card" add "card_1234_ab" twice.
        for (String item : externalIds) {
            for (String idprefix : prefix) {
                if (item.startsWith(idprefix)) {
                    ids.add(item);
                }
            }
        }
        if (ids.size() == 0) {
            callback.onExternalIds(null, null);
            return;
        }
        requestExternalIds(ids, new ApiCallback() {
            @Override
            public boolean onError(ApiResponse result) {
                callback.onExternalIds(null, result);
                return true;
            }

            @Override
            public boolean onSuccess(ApiResponse result) {
                JSONObject data = result.getTypedData(JSONObject.class);
                if (data != null) {
                    // The array is stored in the field before the callback runs, so getExternalIds
                    // already returns it inside the callback.
                    ExternalIdManager.this.externalIds = data.optJSONArray("externalid");
                    callback.onExternalIds(ExternalIdManager.this.externalIds, null);
                }
                return true;
            }
        });
        return;
    }

    /**
     * Returns a new empty list when no shop info is cached.
     */
    public ArrayList<String> getPrefixes()
    {
        PaymentRequest request = ResponseCache.getCachedShopInfo();

        if (request != null) {
            return request.getLimits().getAllowedCodes();
        }
        return new ArrayList<>();
    }

}
