/*
 * Lets the user pick a destination on a map that also shows the chosen origin. It reports the
 * destination through ToSelectionListener, and the origin button reports pin index 0 through
 * PinSelectionListener. There are two markers: a green one for the origin and a blue one for the
 * destination, which follows the camera centre after a user drag. Bounds, route and addresses are
 * stored until the asynchronously loaded map calls onMapReady, which rebuilds both markers through
 * onAddressesChanged. CameraIdleGeocoder reverse-geocodes the camera target after a 300 ms
 * debounce and feeds street results to updatePlace. Recentring keeps the zoom last seen at camera
 * idle.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class FolixToFragment extends Fragment implements AddressPairListener {

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap = null;
    /**
     * Set to true in onMapReady and back to false in onDetach. Map work in setBounds, setRoute,
     * onResume and onAddressesChanged depends on it.
     */
    private boolean mapReady = false;
    /**
     * The green origin marker, built from fromAddress.
     */
    private Marker fromMarker = null;
    /**
     * The blue destination marker, moved by drags and by updatePlace. setBounds frames the whole
     * bounds only while this is null.
     */
    private Marker toMarker = null;
    /**
     * Title for a newly created destination marker, set by autocomplete or geocoding.
     */
    private String placeName = null;
    private LatLngBounds bounds = null;
    private CustomSupportPlaceAutocompleteFragment autocompleteFragment;

    private TextView fromText;

    private AppCompatButton fromButton;
    private AppCompatButton toButton;
    /**
     * Comes from newInstance or onAddressesChanged. It is shown in fromText and drawn as
     * fromMarker.
     */
    private Address fromAddress;
    /**
     * Set by updatePlace or onAddressesChanged. It is handed to toListener when the destination
     * button is pressed.
     */
    private Address toAddress;
    private JSONObject routeJson = null;

    public interface ToSelectionListener {
        void onAddressSelected(Address address);
    }

    private ToSelectionListener toListener;

    public interface PinSelectionListener {
        void onPinSelected(int i);
    }

    private PinSelectionListener pinListener;

    /**
     * Starts at 12 and is updated on every camera idle. updateCamera recentres at this zoom, so
     * the user's zoom level survives recentring.
     */
    private float zoom = 12f;

    /**
     * Limits route polygon drawing to once per fragment instance.
     */
    boolean boundsApplied = false;

    private final CameraIdleGeocoder cameraHandler = new CameraIdleGeocoder();



    /**
     * Handler of the from button. It passes index 0 to pinListener.
     */
    private void onFromClicked(View v) {
        if (toListener!=null) {
            pinListener.onPinSelected(0);
        }
    }
    /**
     * Hands over the current toAddress. The button is enabled only by updatePlace.
     */
    private void onToClicked(View v) {
        if (toListener!=null) {
            toListener.onAddressSelected(toAddress);
        }
    }

    /**
     * Sets up the map and the shared camera listener, then applies everything stored before the
     * map existed.
     */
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

        if (this.bounds != null) {
            setBounds(this.bounds);
        }
        if (this.routeJson != null) {
            setRoute(this.routeJson);
        }
        // The references are cleared so that onAddressesChanged adds fresh markers to this map
        // instead of moving ones created earlier.
        this.fromMarker = null;
        this.toMarker = null;
        onAddressesChanged(this.fromAddress, this.toAddress);

        // Animates to the destination marker at the kept zoom.
        updateCamera(false, false);

    }


    /**
     * Debounces reverse geocoding of the camera target and applies the result to the destination
     * marker and the search text. It acts only after moves started by a user gesture.
     */
    private class CameraIdleGeocoder implements GoogleMap.OnCameraMoveStartedListener,
            GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveCanceledListener {
        /**
         * True only for gesture-driven moves (REASON_GESTURE is 1), so camera moves made by the
         * code never trigger geocoding.
         */
        boolean moving = false;
        public Handler handler = new Handler(Looper.getMainLooper());
        double centerLat = 0.0;
        double centerLng = 0.0;
        final Runnable geocodeRunnable = new Runnable() {
            @Override
            public synchronized void run() {
                // Snapshot of the requested point, used to spot a newer move when the asynchronous
                // result arrives.
                final double lat = centerLat;
                final double lng = centerLng;
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                ColorResolver.reverseGeocode(activity, lat, lng, address -> {
                // Drops the result if the view is gone or a later drag changed the centre.
                if (getView() == null || lat != centerLat || lng != centerLng) {
                    return;
                }
                if (address != null) {
                    CharSequence thoroughfare = address.getThoroughfare();
                    CharSequence streetNumber = address.getSubThoroughfare();
                    // Missing parts become "", so a street without a number gives "Street " with a
                    // trailing space.
                    if (thoroughfare == null) {
                        thoroughfare = "";
                    }
                    if (streetNumber == null) {
                        streetNumber = "";
                    }
                    String text = thoroughfare + " " + streetNumber;
                    CharSequence address2 = address.getAddressLine(0);
                    CharSequence premises = address.getPremises();

                    // Only a point with a real street name becomes the destination. The raw
                    // thoroughfare is tested, not the padded text.
                    if (address.getThoroughfare() != null) {
                        placeName = text;
                        autocompleteFragment.setLocationText(placeName);
                        // The first address line and the premises form the new toAddress.
                        updatePlace((String)address2, (String) premises, lat, lng);


                    } else {
                        // With no street, only the search text and the marker title are cleared.
                        // toAddress and the enabled state of toButton stay as they were.
                        autocompleteFragment.setLocationText("");
                        if (toMarker != null) {
                            toMarker.setTitle("");
                        }
                    }
                } else {
                    if (toMarker != null) {
                        toMarker.setTitle("");
                    }
                }
                });
            }
        };

        @Override
        public void onCameraMoveCanceled() {

        }

        @Override
        public void onCameraMoveStarted(int i) {
            moving = i == 1;
        }

        @Override
        public void onCameraIdle() {
            // Recorded on every idle, including programmatic moves, so updateCamera reuses the
            // latest zoom.
            zoom = googleMap.getCameraPosition().zoom;
            if (moving) {
                final double lat = googleMap.getCameraPosition().target.latitude;
                final double lng = googleMap.getCameraPosition().target.longitude;
                centerLat = lat;
                centerLng = lng;
                // The destination pin follows the camera centre while the user drags.
                if (toMarker != null) {
                    toMarker.setPosition(new LatLng(lat, lng));
                }
                if (handler != null) {
                    // restart the delay so reverse geocoding runs only after the camera has settled
                    handler.removeCallbacks(geocodeRunnable);
                    handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(geocodeRunnable, 300);
                }
            }
        }
    }


    /**
     * Values go into fields rather than arguments and are used by onCreateView and onMapReady.
     */
    public static FolixToFragment newInstance(LatLngBounds boundsNow, Address fromAddress) {
        FolixToFragment fragment = new FolixToFragment();

        fragment.bounds = boundsNow;
        fragment.fromAddress = fromAddress;

        return fragment;
    }



    /**
     * A null argument leaves the stored address unchanged. Each non-null address updates its
     * field, and its marker once the map is ready.
     */
    @Override
    public void onAddressesChanged(Address from, Address to) {
        if (from != null) {
            this.fromAddress = from;

            // The origin button becomes usable once an origin is known, and fromText shows its
            // first address line.
            if (fromButton!=null) {
                fromButton.setEnabled(true);
            }
            if (fromText!=null) {
                fromText.setText(fromAddress.getAddressLine(0));
            }
            if (googleMap!=null && mapReady) {
                final LatLng loc = new LatLng(fromAddress.getLatitude(), fromAddress.getLongitude());
                // Reuses an existing marker so repeated calls never stack duplicate pins.
                if (fromMarker==null) {
                    fromMarker = googleMap.addMarker(new MarkerOptions()
                            .position(loc)
                            .title(fromAddress.getAddressLine(0))
                            .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green))
                    );
                } else {
                    fromMarker.setPosition(loc);
                    fromMarker.setTitle(fromAddress.getAddressLine(0));
                }
                fromMarker.showInfoWindow();
            }
        }
        if (to!=null) {
            this.toAddress = to;
            if (googleMap!=null && mapReady) {
                final LatLng loc = new LatLng(toAddress.getLatitude(), toAddress.getLongitude());
                if (toMarker==null) {
                    toMarker = googleMap.addMarker(new MarkerOptions()
                            .position(loc)
                            .title(toAddress.getAddressLine(0))
                            .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue))
                    );
                } else {
                    toMarker.setPosition(loc);
                    toMarker.setTitle(toAddress.getAddressLine(0));
                }
                toMarker.showInfoWindow();

            }
        }
        if (googleMap != null && mapReady) {
            // With no destination yet, the blue marker starts on the origin so the user can drag
            // it from there. toAddress stays null, so the destination button stays disabled.
            if (toAddress==null && toMarker==null && fromAddress!=null) {
                final LatLng loc = new LatLng(fromAddress.getLatitude(), fromAddress.getLongitude());
                toMarker = googleMap.addMarker(new MarkerOptions()
                        .position(loc)
                        .title(fromAddress.getAddressLine(0))
                        .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue))
                );
                toMarker.showInfoWindow();
            }
            // Animates to the destination marker at the kept zoom.
            updateCamera(false, false);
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
        View root = inflater.inflate(R.layout.fragment_folix_order_to, container, false);
        fromText = root.findViewById(R.id.fromPlace);
        // Shows the origin text right away, before the map or onAddressesChanged runs.
        if (fromAddress!=null && fromAddress.getAddressLine(0).length() > 0) {
            fromText.setText(fromAddress.getAddressLine(0));
        }
        // The layout must contain both child fragments. The casts and later calls assume they are
        // found.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        this.autocompleteFragment = (CustomSupportPlaceAutocompleteFragment) getChildFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment);
        if (this.bounds != null) {
            // Limits autocomplete suggestions to the stored bounds.
            this.autocompleteFragment.setLocationBounds(this.bounds);
        }

        this.fromButton = root.findViewById(R.id.btnSelectFrom);
        // Both buttons start disabled: the origin button is enabled by onAddressesChanged, the
        // destination button by updatePlace.
        fromButton.setEnabled(false);
        fromButton.setOnClickListener(this::onFromClicked);
        this.toButton = root.findViewById(R.id.btnSelectTo);
        toButton.setEnabled(false);
        toButton.setOnClickListener(this::onToClicked);
        autocompleteFragment.setPlaceListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                CharSequence address = place.getAddress();
                // The formatted address becomes the place name, or "" when the place has none.
                placeName = address != null ? address.toString() : "";
                updatePlace(placeName, place.getName().toString(), place.getLatLng().latitude, place.getLatLng().longitude);
            }

            @Override
            public void onError(Status status) {
            }

        });

        mapFragment.getMapAsync(googleMap -> FolixToFragment.this.onMapReady(googleMap));
        // When the view is rebuilt, the kept placeName and toAddress restore the destination and
        // the search text.
        if (placeName!=null && placeName.length() > 0 && toAddress!=null) {
            updatePlace(placeName, "", toAddress.getLatitude(), toAddress.getLongitude());
            this.autocompleteFragment.setLocationText(placeName);
        }

        return root;

    }

    @Override
    public void onDetach() {
        // Clearing mapReady and the pending runnable stops camera and geocode work after detach.
        // cameraHandler.handler is always the latest handler, since scheduling replaces it.
        this.mapReady = false;
        cameraHandler.handler.removeCallbacks(cameraHandler.geocodeRunnable);
        super.onDetach();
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
        // After a resume, the camera animates back to the destination marker.
        if (mapReady) {
            updateCamera(false, false);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        mapFragment.onStart();
    }

    /**
     * Always stores the bounds, but applies them only once the map is ready. Without a destination
     * marker, the camera is framed with 10 px padding and its target is then restricted to the
     * bounds.
     */
    public synchronized void setBounds(LatLngBounds Tbounds) {
        bounds = Tbounds;
        if (bounds!=null) {
            try {
                if (mapReady) {
                    this.autocompleteFragment.setLocationBounds(Tbounds);
                    if (toMarker == null && googleMap!=null) {
                        final CameraUpdate loc = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                        googleMap.moveCamera(loc);
                        googleMap.setLatLngBoundsForCameraTarget(bounds);

                    }
                }
            } catch(Exception ex) {
                Log.e("FolixToFragment","Error setting bounds",ex);
            }
        }
    }

    /**
     * Stores the route for onMapReady. The polygon is drawn only if the map is ready and none has
     * been drawn yet.
     */
    public synchronized void setRoute(JSONObject jsonObject) {
        try {
            routeJson = jsonObject;
            if (googleMap!=null && mapReady && !boundsApplied) {
                boundsApplied = true;
                MapPolygonHelper.buildPolygon(jsonObject, googleMap, getActivity());
            }
        } catch(Exception ex) {
            Log.e("FolixToFragment","Error setting bounds",ex);
        }
    }

    /**
     * Turns a picked point into toAddress, passing type as both middle arguments. It enables the
     * destination button, creates or moves the blue marker, and jumps the camera there.
     */
    public void updatePlace(String addressName, String type, double lat, double lng) {
        toAddress = MapPolygonHelper.createAddress(addressName, type, type, lat, lng);
        toButton.setEnabled(true);
        if (toMarker == null && googleMap!=null) {
            toMarker = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .title(placeName)
                    .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue))
            );

        }
        if (toMarker !=null) {

            toMarker.setPosition(new LatLng(lat, lng));
            toMarker.setTitle(addressName);
            toMarker.showInfoWindow();
        }
        updateCamera(true, false);
    }

    /**
     * With a destination marker, the camera centres on it at the kept zoom. The from marker is
     * framed only when useFromMarker is true and there is no destination marker. With no markers
     * at all, the camera jumps to the stored bounds.
     */
    public void updateCamera(final boolean move, final boolean useFromMarker) {
        if (this.toMarker!=null || this.fromMarker!=null) {
            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
            boolean includeFromMarker = false;
            if (this.fromMarker!=null && useFromMarker && this.toMarker==null) {
                latLngBounds.include(this.fromMarker.getPosition());
                includeFromMarker = true;
            }
            if (this.toMarker!=null) {
                latLngBounds.include(this.toMarker.getPosition());
            }
            // Set camera position
            LatLngBounds cameraPos = latLngBounds.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            // For example, a 1080 px wide screen gives padding 108.
            int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen

            CameraUpdate loc = CameraUpdateFactory.newLatLngZoom(cameraPos.getCenter(), this.zoom);
            if (includeFromMarker) {
                // Fits the bounds to the full screen size in pixels instead of keeping the zoom.
                loc = CameraUpdateFactory.newLatLngBounds(cameraPos, width, height, padding);
            }
            if (googleMap!=null) {
                if (move) {
                    googleMap.moveCamera(loc);
                } else {
                    googleMap.animateCamera(loc);
                }
            }
        } else if(mapReady && googleMap!=null && bounds != null) {
            CameraUpdate loc = CameraUpdateFactory.newLatLngBounds(bounds, 10);
            googleMap.moveCamera(loc);
        }

    }

    public void setToListener(ToSelectionListener toListener) {
        this.toListener = toListener;
    }

    public void setPinListener(PinSelectionListener pinListener) {
        this.pinListener = pinListener;
    }
}
