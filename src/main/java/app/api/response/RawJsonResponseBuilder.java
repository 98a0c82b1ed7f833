package app.api.response;

import org.json.JSONObject;

public class RawJsonResponseBuilder extends JsonResponseBuilder<JSONObject> {
    @Override
    public JSONObject parse(JSONObject jsonObject) {
        // Returns the parsed object itself, not a copy.
        return jsonObject;
    }
}
