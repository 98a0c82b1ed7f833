package app.api.response;

import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.form.RequestForm;
import app.security.RequestSigner;

/**
 * reset() must run first. Until then json is null: put and setHash do nothing, getEntity returns
 * null and toString returns "".
 */
public class JsonRequestBuilder implements RequestForm {
    private JSONObject json;

    @Override
    public void reset() {
        json = new JSONObject();
    }

    @Override
    public void setHash(String hashKey) {
        // Call after the last put. The hash is computed from the object as it is now, so later
        // puts are not covered by it.
        if (json != null) {
            String hash = RequestSigner.signObject(json, hashKey);

            try {
                json.put("hash", hash);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void put(String name, Object value) {
        if (json != null) {
            try {
                // Lists become JSONArrays, and HashMap items inside them become JSONObjects one
                // level deep. Deeper values are put as they are.
                if (value instanceof List<?>) {
                    List<Object> list = (List<Object>) value;
                    JSONArray array = new JSONArray();
                    for (Object item : list) {
                        if (item instanceof HashMap) {
                            JSONObject entry = new JSONObject();
                            for (Map.Entry<String, Object> mapping : ((HashMap<String, Object>) item).entrySet()) {
                                entry.put(mapping.getKey(), mapping.getValue());
                            }
                            array.put(entry);
                        } else
                            array.put(item);
                    }
                    json.put(name, array);
                } else if (value instanceof HashMap) {
                    JSONObject object = new JSONObject();
                    for (Map.Entry<String, Object> mapping : ((HashMap<String, Object>) value).entrySet()) {
                        object.put(mapping.getKey(), mapping.getValue());
                    }
                    json.put(name, object);
                } else {
                    json.put(name, value);
                }
            } catch (JSONException e) {
                Log.e("JsonRequestBuilder", "Exception in put", e);
            }
        }
    }

    @Override
    public Object toArray(Collection<Object> arr) {
        if (arr != null) {
            // Null gives an empty array.
            return new JSONArray(arr);
        }
        return new JSONArray();
    }

    @Override
    public Object getEntity() {
        return json;
    }

    @Override
    public String toString() {
        if (json != null) {
            return json.toString();
        }
        return "";
    }
}
