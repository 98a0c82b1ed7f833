/*
 * Turns geometry held in a JSONObject into map shapes and addresses. buildPolygon draws a gray
 * polygon reaching 10 degrees beyond the bounds from getPolygonBounds and cuts the area's outlines
 * out of it as holes, so the map is shaded all around the area. getPointsBounds and parseAddresses
 * read Point entries from a "geometries" array. Polygon coordinates are read in [longitude,
 * latitude] order, only the first ring of each polygon is used, and pairs without exactly two
 * values are skipped.
 */
package app.util;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import com.google.android.gms.maps.GoogleMap;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapPolygonHelper {

    public static void buildPolygon(JSONObject result, GoogleMap map, Context context) {
        try {
            // use the bounds information for setting the masking polygon
            LatLngBounds bounds = MapPolygonHelper.getPolygonBounds(result);
            PolygonOptions polygonOptions = new PolygonOptions();

            // With bounds from latitude 60.3 to 60.5 and longitude 22.1 to 22.4, the corners are
            // (70.5, 32.4), (70.5, 12.1), (50.3, 12.1) and (50.3, 32.4), given as latitude,
            // longitude.
            if(bounds != null)
            {
                // shade the map around the bounds by creating a polygon
                polygonOptions
                .add(
                    new LatLng(bounds.northeast.latitude + 10.0, bounds.northeast.longitude + 10.0),
                    new LatLng(bounds.northeast.latitude + 10.0, bounds.southwest.longitude - 10.0),
                    new LatLng(bounds.southwest.latitude - 10.0, bounds.southwest.longitude - 10.0),
                    new LatLng(bounds.southwest.latitude - 10.0, bounds.northeast.longitude + 10.0)
                )
                .fillColor(ContextCompat.getColor(context, R.color.transparent_gray))
                .strokeColor(ContextCompat.getColor(context, R.color.transparent_gray));
            }

            // add the outline(s) of the GeoJSON geometry
            String type = result.optString("type", "");
            // For a Polygon, coordinates holds rings of [lng, lat] pairs; only ring 0 becomes a
            // hole, and any further rings are not read.
            if(type.equals("Polygon")) {
                JSONArray coords = result.optJSONArray("coordinates");
                if(coords != null && coords.length() > 0) {
                    JSONArray polygons = coords.optJSONArray(0);
                    if(polygons != null) {
                        ArrayList<LatLng> poly = new ArrayList<>();
                        for (int i = 0; i < polygons.length(); i++) {
                            JSONArray latlng = polygons.optJSONArray(i);
                            // Pairs with any count other than two, such as ones with an altitude,
                            // are skipped; a missing or non-numeric value becomes 0.0.
                            if(latlng != null && latlng.length() == 2) {
                                double lng = latlng.optDouble(0, 0.0);
                                double lat = latlng.optDouble(1, 0.0);
                                poly.add(new LatLng(lat, lng));
                            }
                        }
                        // The hole lies inside the shaded rectangle, which is built from the same
                        // points, so the area itself stays unshaded.
                        polygonOptions.addHole(poly);
                    }
                }
            }
            else if(type.equals("MultiPolygon")) {
                JSONArray coords = result.optJSONArray("coordinates");
                // A MultiPolygon holds one ring list per polygon, and the first ring of each
                // becomes its own hole.
                for(int index = 0; index < coords.length(); index++)
                {
                    JSONArray polyArr = coords.optJSONArray(index);
                    if(polyArr != null && polyArr.length() > 0) {
                        JSONArray polygons = polyArr.optJSONArray(0);
                        ArrayList<LatLng> poly = new ArrayList<>();
                        if(polygons != null) {
                            for (int i = 0; i < polygons.length(); i++) {
                                JSONArray latlng = polygons.optJSONArray(i);
                                if(latlng != null && latlng.length() == 2) {
                                    double lng = latlng.optDouble(0, 0.0);
                                    double lat = latlng.optDouble(1, 0.0);
                                    poly.add(new LatLng(lat, lng));
                                }
                            }
                        }
                        polygonOptions.addHole(poly);
                    }
                }
            }

            // Any exception while reading or drawing is logged, and no polygon is added when it is
            // thrown before this call.
            map.addPolygon(polygonOptions);
        }
        catch(Exception e) {
            Log.e("MapHelper", "Error when parsing map polygon!", e);
        }
    }

    /**
     * Appends the latitude and longitude of each two-value pair in ring 0 of one polygon's
     * coordinates to the two lists, which the caller shares across polygons; a null or empty array
     * adds nothing.
     */
    private static void collectCoordinates(JSONArray coords, ArrayList<Double> latList, ArrayList<Double> lngList) {
        if(coords != null && coords.length() > 0) {
            JSONArray polygons = coords.optJSONArray(0);
            if(polygons != null) {
                for (int i = 0; i < polygons.length(); i++) {
                    JSONArray latlng = polygons.optJSONArray(i);
                    if(latlng != null && latlng.length() == 2) {
                        double lng = latlng.optDouble(0, 0.0);
                        double lat = latlng.optDouble(1, 0.0);
                        lngList.add(lng);
                        latList.add(lat);
                    }
                }
            }
        }
    }


    /**
     * Returns the box spanning all outline points of a Polygon or MultiPolygon, or null for other
     * types, fewer than two points, or an error.
     */
    public static LatLngBounds getPolygonBounds(JSONObject result) {
        try {
            ArrayList<Double> latList = new ArrayList<>();
            ArrayList<Double> lngList = new ArrayList<>();
            String type = result.optString("type", "");
            if(type.equals("Polygon")) {
                JSONArray coords = result.optJSONArray("coordinates");
                collectCoordinates(coords, latList, lngList);
            }
            else if(type.equals("MultiPolygon")) {
                JSONArray coords = result.optJSONArray("coordinates");
                for(int index = 0; index < coords.length(); index++)
                {
                    JSONArray polyArr = coords.optJSONArray(index);
                    collectCoordinates(polyArr, latList, lngList);
                }
            }
            if(latList.size() > 1 && lngList.size() > 1) {
                // Latitudes and longitudes are sorted separately, so the first and last of each
                // are the minimum and maximum: [lng, lat] points (22.1, 60.4), (22.4, 60.5) and
                // (22.2, 60.3) give southwest (60.3, 22.1) and northeast (60.5, 22.4).
                Collections.sort(latList);
                Collections.sort(lngList);
                LatLng southwest = new LatLng(latList.get(0), lngList.get(0));
                LatLng northeast = new LatLng(latList.get(latList.size() - 1), lngList.get(lngList.size() - 1));
                return new LatLngBounds(southwest, northeast);
            }
        }
        catch(Exception e) {
            Log.e("MapHelper", "Error parsing map polygyon!", e);
        }
        return null;
    }


    /**
     * Returns the box around the Points in the "geometries" array, padded by one degree on each
     * side, or null if there is no such array, fewer than two points, or an error; other geometry
     * types are ignored.
     */
    public static LatLngBounds getPointsBounds(JSONObject result) {
        try {
            ArrayList<Double> latList = new ArrayList<>();
            ArrayList<Double> lngList = new ArrayList<>();

            JSONArray geometries = result.optJSONArray("geometries");
            if(geometries == null)
                return null;

            for(int index = 0; index < geometries.length(); index++)
            {
                JSONObject geometry = geometries.optJSONObject(index);
                String type = geometry.optString("type");

                if(type.equals("Point")) {
                    JSONArray coords = geometry.optJSONArray("coordinates");
                    double lng = coords.optDouble(0, 0.0);
                    double lat = coords.optDouble(1, 0.0);
                    lngList.add(lng);
                    latList.add(lat);
                }
            }
            if(latList.size() > 1 && lngList.size() > 1) {
                Collections.sort(latList);
                Collections.sort(lngList);
                // With latitudes 60.3 and 60.5 and longitudes 22.1 and 22.4, the result runs from
                // (59.3, 21.1) to (61.5, 23.4).
                LatLng southwest = new LatLng(latList.get(0) - 1, lngList.get(0) - 1);
                LatLng northeast = new LatLng(latList.get(latList.size() - 1) + 1, lngList.get(lngList.size() - 1) + 1);
                return new LatLngBounds(southwest, northeast);
            }
        }
        catch(Exception e) {
            Log.e("MapHelper", "Error parsing map polygyon!", e);
        }
        return null;
    }

    public static Address createAddress(String address, String name, String thoroughfare, double lat, double lng) {
        if(name == null)
            name = "";
        if(thoroughfare == null)
            thoroughfare = "";
        Address addr = new Address(Locale.ENGLISH);
        addr.setAddressLine(0, address);
        addr.setFeatureName(name);
        addr.setPremises(thoroughfare);
        addr.setLatitude(lat);
        addr.setLongitude(lng);
        return addr;
    }

    /**
     * Turns each Point with exactly two coordinates into an Address, using its name as both
     * address line and feature name and its description as premises.
     */
    public static ArrayList<Address> parseAddresses(JSONObject result, String probeLocationType, boolean requireName) {
        ArrayList<Address> searchHits = new ArrayList<>();
        JSONArray geometries = result.optJSONArray("geometries");
        if(geometries == null)
            return searchHits;

        for(int index = 0; index < geometries.length(); index++)
        {
            JSONObject geometry = geometries.optJSONObject(index);
            String type = geometry.optString("type");
            String name = geometry.optString("name");
            String thoroughfare = geometry.optString("description");
            JSONArray coords = geometry.optJSONArray("coordinates");
            JSONArray locTypes = geometry.optJSONArray("location_type");

            // An empty or null probeLocationType accepts every Point; otherwise a geometry is kept
            // only if one of its location_type entries equals it exactly.
            boolean checkLiteral = probeLocationType == null || probeLocationType.isEmpty();
            if(locTypes != null && locTypes.length() > 0) {
                for (int i = 0; i < locTypes.length(); i++) {
                    String locType = locTypes.optString(i);
                    if (locType.equals(probeLocationType)) {
                        checkLiteral = true;
                        break;
                    }
                }
            }

            if(type.equals("Point")
            && checkLiteral
            && coords != null
            && coords.length() == 2)
            {
                double lat = coords.optDouble(1);
                double lng = coords.optDouble(0);
                searchHits.add(createAddress(name, name, thoroughfare, lat, lng));
            }
        }
        return searchHits;
    }
}
