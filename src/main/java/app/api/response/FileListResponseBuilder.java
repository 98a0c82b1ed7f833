package app.api.response;

import android.util.Base64;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.model.Credential2;

public class FileListResponseBuilder extends JsonResponseBuilder<ArrayList<Credential2>> {
    @Override
    public ArrayList<Credential2> parse(JSONObject json) {
        ArrayList<Credential2> files = new ArrayList<>();

        // The three arrays are parallel by index: "mime" gives the name, "data" the Base64 payload
        // and "refresh" the label.
        JSONArray mimes = json.optJSONArray("mime");
        JSONArray data = json.optJSONArray("data");
        JSONArray refresh = json.optJSONArray("refresh");

        if (data != null) {
            // The length of "data" bounds the loop; a shorter "refresh" array just leaves later
            // labels unset.
            for (int i = 0; i < data.length(); i++) {
                Credential2 file = new Credential2();
                file.setName(mimes.optString(i));
                String base64 = data.optString(i);

                // Empty entries leave the payload unset instead of decoding to an empty array.
                if (base64.length() > 0) {
                    file.setPayload(Base64.decode(base64.getBytes(), Base64.DEFAULT));
                }

                if (i < refresh.length()) {
                    file.setLabel(refresh.optString(i));
                }

                files.add(file);
            }
        }

        return files;
    }
}
