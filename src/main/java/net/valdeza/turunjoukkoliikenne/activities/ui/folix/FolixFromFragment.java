/*
 * Lets the user pick a "from" address, either by dragging the map or through the
 * place-autocomplete field, and passes the chosen Address to a FromSelectionListener when the
 * select button is pressed. The map loads asynchronously, so the bounds, the route and the
 * starting location are stored in fields first and applied in onMapReady once mapReady is true.
 * After a user drag ends, CameraIdleGeocoder moves the single marker to the camera target and,
 * after a 300 ms debounce, reverse-geocodes that point. A result with a street name goes to
 * updatePlace, which rebuilds selectedAddress, enables the button and recentres the camera. A
 * parent can also push in a from-address through onAddressesChanged.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import geo.ColorResolver;

import app.location.AddressPairListener;

import com.google.android.gms.maps.model.Marker;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.fragments.CustomSupportPlaceAutocompleteFragment;

import org.json.JSONObject;

import app.util.MapPolygonHelper;

public class FolixFromFragment extends Fragment implements AddressPairListener {

    private SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady, and every method that touches the map checks it first.
     */
    private GoogleMap googleMap = null;
    /**
     * Set to true only in onMapReady; until then setBounds, setRoute, onResume and
     * onAddressesChanged change nothing on the map.
     */
    private boolean mapReady = false;
    /**
     * The single green marker, created lazily by onMapReady, onAddressesChanged or updatePlace.
     * updateCamera centres on it, and setBounds frames the whole bounds only while it is null.
     */
    private Marker marker = null;
    /**
     * Used as the title of new markers. It holds the formatted address from an autocomplete pick
     * (or "" if there is none), or the "street number" text built by reverse geocoding.
     */
    private String placeName = null;
    private LatLngBounds bounds = null;
    private CustomSupportPlaceAutocompleteFragment autocompleteFragment;
    /**
     * The value handed to the listener on select. It is replaced by updatePlace and by
     * onAddressesChanged.
     */
    private Address selectedAddress;
    /**
     * Starts as the location given to newInstance. updatePlace overwrites it with a "USER"
     * Location so the last pick can be restored when the view is rebuilt.
     */
    private Location userLocation;
    private AppCompatButton selectButton;
    /**
     * Kept so that onMapReady can draw a route that setRoute received before the map existed.
     */
    private JSONObject routeJson = null;
    /**
     * Makes sure the polygon is built at most once per fragment instance, even if setRoute runs
     * again.
     */
    boolean boundsApplied = false;


    public interface FromSelectionListener {
        void onAddressSelected(Address address);
    }

    private FromSelectionListener listener;

    /**
     * This one instance is registered as the move-started, idle and move-canceled listener, so all
     * three share the moving flag and the centre fields.
     */
    private final CameraIdleGeocoder cameraHandler = new CameraIdleGeocoder();


    /**
     * setListener must have been called before the button is enabled. The listener gets whatever
     * selectedAddress holds at the moment of the click.
     */
    private void onSelectClicked(View v) {
        listener.onAddressSelected(selectedAddress);
    }

    private void onMapReady(final GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Zoom is limited to the range 8–16.
        this.googleMap.setMinZoomPreference(8);
        this.googleMap.setMaxZoomPreference(16);
        this.googleMap.setOnCameraMoveStartedListener(cameraHandler);
        this.googleMap.setOnCameraIdleListener(cameraHandler);
        this.googleMap.setOnCameraMoveCanceledListener(cameraHandler);
        final UiSettings mapUiSettings = googleMap.getUiSettings();
        mapUiSettings.setZoomControlsEnabled(false);
        mapUiSettings.setCompassEnabled(true);
        mapUiSettings.setMyLocationButtonEnabled(true);
        mapUiSettings.setMapToolbarEnabled(false);

        this.mapReady = true;
        // The start location is used only if it has a non-empty provider name. The marker is then
        // placed there, and a geocode is scheduled so its title and the search text get filled in.
        if (this.userLocation!=null && this.userLocation.getProvider().length() > 0) {
            final LatLng loc = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            marker = this.googleMap.addMarker(new MarkerOptions()
                    .position(loc)
                    .title(placeName)
                    .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green))
            );
            marker.showInfoWindow();
            // The centre fields are set before scheduling because the runnable reads them, not the
            // camera position.
            cameraHandler.centerLat = userLocation.getLatitude();
            cameraHandler.centerLng = userLocation.getLongitude();
            cameraHandler.scheduleGeocode();

        }

        // Applies the bounds and route that arrived before the map was ready, now that mapReady
        // lets them take effect.
        if (this.bounds != null) {
            setBounds(this.bounds);
        }
        if (this.routeJson != null) {
            setRoute(this.routeJson);
        }
        // Animates to the marker, if there is one.
        updateCamera(false);

    }


    /**
     * Debounces reverse geocoding of the camera target and applies the result to the marker, the
     * search text and the select button. It runs only after moves started by a user gesture.
     */
    private class CameraIdleGeocoder implements GoogleMap.OnCameraMoveStartedListener,
            GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveCanceledListener {
        /**
         * True only when the current move began from a gesture (REASON_GESTURE is 1), so moves
         * made by updateCamera or setBounds never trigger geocoding.
         */
        boolean moving = false;
        public Handler handler = new Handler(Looper.getMainLooper());
        /**
         * The latest point to geocode. The result callback compares its request against these
         * fields to detect a newer move.
         */
        double centerLat = 0.0;
        double centerLng = 0.0;
        final Runnable geocodeRunnable = new Runnable() {
            @Override
            public synchronized void run() {
                // Takes a snapshot of the target, because the asynchronous callback must tell
                // whether this request is still the current one.
                final double lat = centerLat;
                final double lng = centerLng;
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                ColorResolver.reverseGeocode(activity, lat, lng, address -> {
                // Drops the result if the view is gone or the centre changed after the request.
                // Example: a request for point A is ignored if a later drag set the centre to
                // point B in the meantime.
                if (getView() == null || lat != centerLat || lng != centerLng) {
                    return;
                }
                if (address != null) {
                    CharSequence thoroughfare = address.getThoroughfare();
                    CharSequence streetNumber = address.getSubThoroughfare();
                    // Missing parts become "", so a street without a number reads as "Aurakatu "
                    // with a trailing space.
                    if (thoroughfare == null) {
                        thoroughfare = "";
                    }
                    if (streetNumber == null) {
                        streetNumber = "";
                    }
                    String text = thoroughfare + " " + streetNumber;
                    CharSequence address2 = address.getAddressLine(0);
                    CharSequence premises = address.getPremises();

                    // Tests the raw thoroughfare, not the padded text: only a point with a real
                    // street name becomes a selectable place.
                    if (address.getThoroughfare() != null) {
                        placeName = text;
                        autocompleteFragment.setLocationText(placeName);
                        // Builds the address from the first address line and the premises, both
                        // cast from CharSequence to String.
                        updatePlace((String)address2, (String) premises, lat, lng);


                    } else {
                        // With no street, the search text is cleared and the button is disabled.
                        // selectedAddress keeps its previous value.
                        autocompleteFragment.setLocationText("");
                        if (marker != null) {
                            marker.setTitle("");
                        }
                        selectButton.setEnabled(false);
                    }
                } else {
                    if (marker != null) {
                        marker.setTitle("");
                    }
                    selectButton.setEnabled(false);
                }
                });
            }
        };

        // Restarts the delay so reverse geocoding runs only after the camera has settled
        public synchronized void scheduleGeocode() {
            // Removing the callback from the current handler before replacing it cancels any
            // pending run. Calls made within 300 ms of each other therefore produce one geocode,
            // 300 ms after the last call.
            if (handler != null) {
                handler.removeCallbacks(geocodeRunnable);
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(geocodeRunnable, 300);
            }
        }

        @Override
        public void onCameraMoveCanceled() {

        }

        @Override
        public void onCameraMoveStarted(int i) {
            moving = i == 1;
        }

        @Override
        public void onCameraIdle() {
            // Idle events from programmatic camera moves are ignored.
            if (moving) {
                final double lat = googleMap.getCameraPosition().target.latitude;
                final double lng = googleMap.getCameraPosition().target.longitude;
                centerLat = lat;
                centerLng = lng;
                if (marker != null) {
                    // The marker follows the camera centre, so the pin stays under the point being
                    // geocoded.
                    marker.setPosition(new LatLng(lat, lng));
                }
                scheduleGeocode();
            }
        }
    }


    /**
     * Stores the values in fields rather than in arguments. They are used later, in onCreateView
     * and onMapReady.
     */
    public static FolixFromFragment newInstance(LatLngBounds boundsNow, Location userLocation) {
        FolixFromFragment fragment = new FolixFromFragment();

        fragment.bounds = boundsNow;
        fragment.userLocation = userLocation;

        return fragment;
    }



    /**
     * Uses only the from address. The old marker is removed and a new one is added with the
     * current placeName as its title. If the map is ready, the camera then jumps to the marker
     * without animation.
     */
    @Override
    public void onAddressesChanged(Address from, Address to) {
        if (from != null) {
            selectedAddress = from;
            if (googleMap!=null && mapReady) {
                final LatLng loc = new LatLng(from.getLatitude(), from.getLongitude());
                if (marker != null) {
                    marker.remove();
                }
                marker = googleMap.addMarker(new MarkerOptions()
                        .position(loc)
                        .title(placeName)
                        .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green))
                );
                marker.showInfoWindow();
            }
        }
        // Recentres even when from is null, as long as the map is ready.
        if (mapReady) {
            updateCamera(true);
        }
    }

    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_folix_order_from, container, false);

        // The layout must contain both child fragments. The casts and later calls assume they are
        // found.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        this.autocompleteFragment = (CustomSupportPlaceAutocompleteFragment) getChildFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment);
        if (this.bounds != null) {
            // Limits autocomplete suggestions to the stored bounds.
            this.autocompleteFragment.setLocationBounds(this.bounds);
        }

        this.selectButton = root.findViewById(R.id.btnSelect);
        // Stays disabled until updatePlace has produced a selection.
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(this::onSelectClicked);
        autocompleteFragment.setPlaceListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                CharSequence address = place.getAddress();
                // The formatted address becomes both the marker title and the address name.
                placeName = address != null ? address.toString() : "";
                updatePlace(placeName, place.getName().toString(), place.getLatLng().latitude, place.getLatLng().longitude);
            }

            @Override
            public void onError(Status status) {
                Log.e("FolixFromFragment","An error occurred: " + status);
            }

        });

        mapFragment.getMapAsync(googleMap -> FolixFromFragment.this.onMapReady(googleMap));
        // When the view is rebuilt, the fragment still holds placeName and userLocation from an
        // earlier pick, so the selection and the search text are restored.
        if (placeName!=null && placeName.length() > 0 && userLocation!=null) {
            updatePlace(placeName, "", userLocation.getLatitude(), userLocation.getLongitude());
            this.autocompleteFragment.setLocationText(placeName);
        }

        return root;

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwards the lifecycle events to the child map fragment.
        mapFragment.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();
        // After a resume, the camera animates back to the marker.
        if (mapReady) {
            updateCamera(false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        mapFragment.onStart();
    }

    /**
     * Always stores the bounds, but applies them only once the map is ready. Without a marker, the
     * camera is restricted to the bounds and framed with 10 px padding.
     */
    public synchronized void setBounds(LatLngBounds Tbounds) {
        bounds = Tbounds;
        if (bounds!=null) {
            try {
                if (mapReady) {
                    this.autocompleteFragment.setLocationBounds(Tbounds);
                    if (marker == null && googleMap!=null) {
                        final CameraUpdate loc = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                        googleMap.setLatLngBoundsForCameraTarget(bounds);
                        googleMap.moveCamera(loc);
                    }
                }
            } catch(Exception ex) {
                Log.e("FolixFromFragment","Error setting bounds",ex);
            }
        }
    }

    /**
     * Stores the route so onMapReady can apply it later. The polygon is drawn only if the map is
     * ready and none has been drawn yet.
     */
    public synchronized void setRoute(JSONObject jsonObject) {
        try {
            routeJson = jsonObject;
            if (googleMap!=null && mapReady && !boundsApplied) {
                boundsApplied = true;
                MapPolygonHelper.buildPolygon(jsonObject, googleMap, getActivity());
            }
        } catch(Exception ex) {
            Log.e("FolixFromFragment","Error setting bounds",ex);
        }
    }

    /**
     * Builds a one-point bounds from the marker, so the centre equals the marker position. The
     * zoom is left unchanged. move = true jumps there, move = false animates.
     */
    public void updateCamera(final boolean move) {
        if (marker!=null) {
            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
            latLngBounds.include(marker.getPosition());
            // Set camera position
            LatLngBounds cameraPos = latLngBounds.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            final CameraUpdate loc = CameraUpdateFactory.newLatLng(cameraPos.getCenter());
            if (googleMap!=null) {
                if (move) {
                    googleMap.moveCamera(loc);
                } else {
                    googleMap.animateCamera(loc);
                }
            }

        }
    }

    /**
     * Turns a picked place into selectedAddress, passing type as both middle arguments. It enables
     * the button, creates or moves the marker, and jumps the camera there.
     */
    public void updatePlace(String addressName, String type, double lat, double lng) {
        selectedAddress = MapPolygonHelper.createAddress(addressName, type, type, lat, lng);
        selectButton.setEnabled(true);
        // Recorded so onCreateView can restore this point after the view is recreated.
        userLocation = new Location("USER");
        userLocation.setLatitude(lat);
        userLocation.setLongitude(lng);
        if (marker == null && googleMap!=null) {
            marker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title(placeName)
                    .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green))
            );

        }
        if (marker!=null) {
            marker.setPosition(new LatLng(lat, lng));
            marker.setTitle(addressName);
            marker.showInfoWindow();
        }
        // Jumps rather than animates.
        updateCamera(true);
    }

    public void setListener(FromSelectionListener listener) {
        this.listener = listener;
    }
}
