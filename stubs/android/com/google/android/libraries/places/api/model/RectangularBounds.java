// Stand-in for the Google Places SDK (not served by any registry): only the members the app calls, answering from the stand-in backend's places.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

/** STAND-IN for the Places SDK's RectangularBounds (not served here): the search's location bias. */
public class RectangularBounds {
    private final LatLng southwest;
    private final LatLng northeast;

    private RectangularBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static RectangularBounds newInstance(LatLng southwest, LatLng northeast) {
        return new RectangularBounds(southwest, northeast);
    }

    public LatLng getSouthwest() {
        return southwest;
    }

    public LatLng getNortheast() {
        return northeast;
    }
}
