package geo;

import android.app.Activity;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Map helpers of the order wizards: a marker icon in a colour resource's hue, and the address at a point.
 */
public class ColorResolver {

    /** The default marker tinted to the hue of the colour resource colorRes. */
    public static BitmapDescriptor resolveMarkerIcon(Activity activity, int colorRes) {
        float[] hsv = new float[3];
        Color.colorToHSV(ContextCompat.getColor(activity, colorRes), hsv);
        return BitmapDescriptorFactory.defaultMarker(hsv[0]);
    }

    /** The device geocoder's first address at the point, or null when it has none or fails. */
    public static Address reverseGeocode(Activity activity, double latitude, double longitude) {
        try {
            List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            Log.e("ColorResolver", "geocoding failed", e);
        }
        return null;
    }

    /** reverseGeocode on a background thread; the address, or null, goes to onAddress on the UI thread. */
    public static void reverseGeocode(Activity activity, double latitude, double longitude, Consumer<Address> onAddress) {
        new Thread(() -> {
            Address address = reverseGeocode(activity, latitude, longitude);
            activity.runOnUiThread(() -> onAddress.accept(address));
        }).start();
    }
}
