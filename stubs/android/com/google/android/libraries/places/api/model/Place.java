// Stand-in for the Google Places SDK (not served by any registry): only the members the app calls, answering from the stand-in backend's places.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/**
 * STAND-IN for the Places SDK's Place (not served here): a place found by the stand-in AutocompleteActivity.
 * Only the members the app calls.
 */
public class Place {
    /** The place fields an autocomplete request asks for. */
    public enum Field { ID, NAME, LAT_LNG, ADDRESS }

    private final String id;
    private final String name;
    private final String address;
    private final LatLng latLng;

    public Place(String id, String name, String address, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.latLng = latLng;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
