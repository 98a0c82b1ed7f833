// Stand-in for the Google Places SDK (not served by any registry): only the members the app calls, answering from the stand-in backend's places.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Places SDK's autocomplete screen (Google's Places service can't be had here). It searches the
 * places for the typed text at the URL named by the manifest meta-data {@value #SERVICE_URL_KEY} (the stand-in
 * backend's {@code /places?query=}: "places" with name, address, lat, lon), lists the matches
 * inside the location bias, and returns the tapped one as the activity result (Autocomplete.getPlaceFromIntent
 * reads it). A failed search returns RESULT_ERROR with the reason.
 */
public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;
    static final String SERVICE_URL_KEY = "com.google.android.libraries.places.SERVICE_URL";

    private final List<JSONObject> matches = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private EditText queryView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        queryView = new EditText(this);
        queryView.setSingleLine(true);
        String query = getIntent().getStringExtra(Autocomplete.EXTRA_QUERY);
        queryView.setText(query == null ? "" : query);
        queryView.setOnEditorActionListener((v, actionId, event) -> {
            search(v.getText().toString());
            return true;
        });
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> choose(matches.get(position)));
        root.addView(queryView);
        root.addView(list);
        setContentView(root);
        search(queryView.getText().toString());
    }

    private void search(String query) {
        new Thread(() -> {
            try {
                ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
                String base = info.metaData == null ? null : info.metaData.getString(SERVICE_URL_KEY);
                if (base == null) throw new IllegalStateException("no " + SERVICE_URL_KEY + " meta-data");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = new URL(base + "?query=" + URLEncoder.encode(query.trim(), "UTF-8")).openStream()) {
                    byte[] b = new byte[4096];
                    for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                }
                JSONArray places = new JSONObject(out.toString("UTF-8")).optJSONArray("places");
                List<JSONObject> found = new ArrayList<>();
                for (int i = 0; places != null && i < places.length(); i++) {
                    JSONObject place = places.getJSONObject(i);
                    if (inBias(place)) found.add(place);
                }
                new Handler(Looper.getMainLooper()).post(() -> show(found));
            } catch (Exception e) {
                new Handler(Looper.getMainLooper()).post(() -> fail(e.toString()));
            }
        }).start();
    }

    private boolean inBias(JSONObject place) {
        Parcelable[] bias = getIntent().getParcelableArrayExtra(Autocomplete.EXTRA_BIAS);
        if (bias == null || bias.length != 2) return true;
        LatLng sw = (LatLng) bias[0], ne = (LatLng) bias[1];
        double lat = place.optDouble("lat"), lon = place.optDouble("lon");
        return lat >= sw.latitude && lat <= ne.latitude && lon >= sw.longitude && lon <= ne.longitude;
    }

    private void show(List<JSONObject> found) {
        matches.clear();
        matches.addAll(found);
        adapter.clear();
        for (JSONObject p : found) adapter.add(p.optString("name") + "\n" + p.optString("address"));
        adapter.notifyDataSetChanged();
    }

    private void choose(JSONObject p) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_PLACE_ID, p.optString("id", p.optString("name")));
        data.putExtra(Autocomplete.EXTRA_PLACE_NAME, p.optString("name"));
        data.putExtra(Autocomplete.EXTRA_PLACE_ADDRESS, p.optString("address"));
        data.putExtra(Autocomplete.EXTRA_PLACE_LATLNG, new LatLng(p.optDouble("lat"), p.optDouble("lon")));
        setResult(RESULT_OK, data);
        finish();
    }

    private void fail(String message) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_STATUS_CODE, 13);
        data.putExtra(Autocomplete.EXTRA_STATUS_MESSAGE, message);
        setResult(RESULT_ERROR, data);
        finish();
    }
}
