/*
 * Runs the destination step of a trip order: a map shows the origin as a green marker and the
 * destination as a blue one, and the user picks the destination by choosing an autocomplete place
 * or by dragging the map. Both paths end in updatePlace, which rebuilds toAddress, moves the blue
 * marker and recentres the camera; map drags get there through a debounced reverse geocode run by
 * MapCameraListener. Bounds, a route and addresses may arrive before the map is ready; onMapReady
 * replays them. The select buttons report steps 0 and 2 to the StepListener, and selecting the
 * destination also passes toAddress to the AddressListener.
 */
package app.ui;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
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
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import app.location.AddressPairListener;
import geo.ColorResolver;
import app.util.MapPolygonHelper;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.fragments.CustomSupportPlaceAutocompleteFragment;

import org.json.JSONObject;

public class TravelOrderToFragment extends Fragment implements AddressPairListener {

    /**
     * Shared by all three camera callbacks so the gesture flag set when a move starts is still
     * there when the camera goes idle; only idles that follow a user gesture move the blue marker
     * and start geocoding.
     */
    private class MapCameraListener
            implements  GoogleMap.OnCameraMoveStartedListener,
            GoogleMap.OnCameraIdleListener,
            GoogleMap.OnCameraMoveCanceledListener {

        /**
         * Programmatic moves from updateCamera or setBounds clear this flag, so their animations
         * never relocate the marker or trigger a geocode.
         */
        boolean userGesture = false;
        public android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

        @Override
        public void onCameraMoveStarted(int reason) {
            if (reason == 1) { // the user moved the map with a gesture
                userGesture = true;
            } else { // API animation or developer action
                userGesture = false;
                // this may be a programmatic animation
            }
        }
        @Override
        public void onCameraIdle() {

            // Recorded on every idle, so later updateCamera calls keep the zoom the user left
            // rather than the default.
            zoom = googleMap.getCameraPosition().zoom;

            if (userGesture) {
                double latitude = googleMap.getCameraPosition().target.latitude;
                double longitude = googleMap.getCameraPosition().target.longitude;
                // These are the coordinates the geocode task reads, and its callback compares
                // against them to spot a newer drag.
                lastLatitude = latitude;
                lastLongitude = longitude;
                if (toMarker != null) {
                    toMarker.setPosition(new LatLng(latitude, longitude));
                }
                if (handler != null) {
                    // Cancelling the pending task makes this a debounce: two idles 100 ms apart
                    // remove the first task, and only one geocode runs, 300 ms after the second.
                    handler.removeCallbacks(reverseGeocodeTask);
                    handler = new android.os.Handler(Looper.getMainLooper());
                    handler.postDelayed(reverseGeocodeTask, 300); // delay to avoid too many geocoder calls
                }
            }
        }
        @Override
        public void onCameraMoveCanceled() {

        }
        double lastLatitude = 0.0;
        double lastLongitude = 0.0;
        final Runnable reverseGeocodeTask = new Runnable() {
            @Override
            public synchronized void run() {
                // The snapshot lets the callback below drop a result when the user has dragged
                // again since, or when the view is gone, so a slow lookup cannot overwrite a newer
                // position.
                final double latitude = lastLatitude;
                final double longitude = lastLongitude;
                final FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                ColorResolver.reverseGeocode(activity, latitude, longitude, address -> {
                if (getView() == null || latitude != lastLatitude || longitude != lastLongitude) {
                    return;
                }
                if (address != null) {
                    // Null parts become empty strings so the street never reads "null"; a street
                    // with no house number gives the street name followed by a space.
                    String currentThoroughfare = address.getThoroughfare();
                    String currentSubThoroughfare = address.getSubThoroughfare();
                    String thoroughfare = currentThoroughfare == null ? "" : currentThoroughfare;
                    String subThoroughfare = currentSubThoroughfare == null ? "" : currentSubThoroughfare;
                    String currentStreet = thoroughfare + " " + subThoroughfare;
                    String premiseName = address.getAddressLine(0);
                    // A result is accepted only when it has a street; the full address line
                    // becomes the place name and the premises the address. Without a street, the
                    // search text and marker title are cleared while toAddress stays as it was.
                    if (address.getThoroughfare() != null) {
                        currentAddress = currentStreet;
                        placeAutocompleteFragment.setLocationText(currentAddress);
                        updatePlace(premiseName,
                                    address.getPremises(),
                                    latitude,
                                    longitude
                        );
                    } else {
                        placeAutocompleteFragment.setLocationText("");
                        if (toMarker != null) {
                            toMarker.setTitle("");
                        }
                    }
                } else {
                    if (toMarker != null) {
                        toMarker.setTitle("");
                    }                }
                });
            }
        };
    }
    /**
     * Starts at 12 and is changed by camera idles and setZoom; updateCamera centres the
     * destination at this zoom.
     */
    private float zoom = 12.0f;
    private Address fromAddress = null;
    private GoogleMap googleMap = null;
    /**
     * Set only in onMapReady; it gates camera updates in onAddressesChanged and onResume and route
     * drawing in drawRoute.
     */
    private boolean mapReady = false;
    private TextView  fromPlaceText = null;
    private AppCompatButton selectFromButton = null;

    private AppCompatButton selectToButton = null;
    private StepListener stepListener = null;

    private void onSelectFromClicked(View view) {
        // Called without a null check, so setStepListener has to run before the buttons can be
        // clicked.
        stepListener.onStep(0);
    }
    private void onSelectToClicked(View view) {
        // The button is enabled only by updatePlace, which sets toAddress first, so a click hands
        // over the latest chosen destination.
        addressListener.onAddress(toAddress);
        stepListener.onStep(2);
    }
    /**
     * Limits zoom to 8 to 16 and wires the camera listener, then replays state that was stored
     * before the map existed.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // Set the minimum and maximum zoom levels
        this.googleMap.setMinZoomPreference(8.0f);  // Set minimum zoom level
        this.googleMap.setMaxZoomPreference(16.0f); // Set maximum zoom level
        this.googleMap.setOnCameraMoveStartedListener(mapCameraListener);
        this.googleMap.setOnCameraIdleListener(mapCameraListener);
        this.googleMap.setOnCameraMoveCanceledListener(mapCameraListener);

        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(true);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setMapToolbarEnabled(false);

        // Set before the replay, because drawRoute does nothing until this is true.
        mapReady = true;
        if (bounds != null) {
            setBounds(bounds);
        }
        if (pendingRoute != null) {
            drawRoute(pendingRoute);
        }
        // Clearing the marker references makes onAddressesChanged add new markers to this map
        // instead of moving ones held from an earlier map.
        fromMarker = null;
        toMarker = null;
        onAddressesChanged(fromAddress, toAddress);
        updateCamera(false,false);
    }

    /**
     * Bounds and origin go straight into fields rather than an arguments Bundle; onCreateView and
     * onMapReady read them.
     */
    public static TravelOrderToFragment newInstance(LatLngBounds bounds, Address fromAddress) {
        TravelOrderToFragment fragment = new TravelOrderToFragment();
        fragment.bounds = bounds;
        fragment.fromAddress = fromAddress;
        return fragment;
    }

    private final MapCameraListener mapCameraListener = new   MapCameraListener();

    private String currentAddress = null;
    private Marker fromMarker = null;
    private Marker toMarker = null;
    private Address toAddress = null;
    private LatLngBounds bounds = null;
    private SupportMapFragment mapFragment;
    private CustomSupportPlaceAutocompleteFragment placeAutocompleteFragment;

    public interface AddressListener {
        void onAddress(Address address);
    }

    private AddressListener addressListener;

    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {
        if (fromAddress != null) {
            this.fromAddress = fromAddress;
            selectFromButton.setEnabled(true);
            fromPlaceText.setText(this.fromAddress.getAddressLine(0));
            LatLng from = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());

            if (fromMarker != null) {
                fromMarker.setPosition(from);
                fromMarker.setTitle(this.fromAddress.getAddressLine(0));
            } else if (googleMap != null) {
                fromMarker = googleMap.addMarker(new MarkerOptions().position(from).title(this.fromAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));
            }
            if (fromMarker != null) fromMarker.showInfoWindow();
        }
        if (toAddress != null) {
            this.toAddress = toAddress;
            LatLng to = new LatLng(this.toAddress.getLatitude(), this.toAddress.getLongitude());
            if (toMarker != null) {
                toMarker.setPosition(to);
                toMarker.setTitle(this.toAddress.getAddressLine(0));
            } else if (googleMap != null) {
                toMarker = googleMap.addMarker(new MarkerOptions().position(to).title(this.toAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
            }
            if (toMarker != null) toMarker.showInfoWindow();
        }
        // With no destination yet, the blue marker starts on the origin; dragging the map then
        // moves it to the camera centre.
        if (this.toAddress == null && toMarker == null && this.fromAddress != null && googleMap != null) {
            LatLng to = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());
            toMarker = googleMap.addMarker(new MarkerOptions().position(to).title(this.fromAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
            if (toMarker != null) toMarker.showInfoWindow();
        }
        if (mapReady) {
            updateCamera(false,false);
        }
    }
    public void setZoom(float _zoom) {
        zoom = _zoom;

    }
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The map and autocomplete widgets are child fragments declared in the layout, so they are
        // looked up through the child fragment manager.
        View view = inflater.inflate(R.layout.fragment_travel_order_to, container, false);

        fromPlaceText = view.findViewById(R.id.fromPlace);
        if (fromAddress != null && fromAddress.getAddressLine(0).length() > 0) {
            fromPlaceText.setText(fromAddress.getAddressLine(0));
        }
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        CustomSupportPlaceAutocompleteFragment  currentPlaceAutocompleteFragment = (CustomSupportPlaceAutocompleteFragment) getChildFragmentManager()
                .findFragmentById(R.id.place_autocomplete_fragment);

        placeAutocompleteFragment  = currentPlaceAutocompleteFragment;

        // Passes the stored bounds to the autocomplete widget as its location bounds; setBounds
        // does the same when bounds arrive later.
        if (bounds != null) {
            placeAutocompleteFragment.setLocationBounds(bounds);
        }
        selectFromButton = view.findViewById(R.id.btnSelectFrom);
        // Both buttons start disabled: "from" is enabled once onAddressesChanged receives an
        // origin, "to" once updatePlace sets a destination.
        selectFromButton.setEnabled(false);
        selectFromButton.setOnClickListener(view1 -> {
            onSelectFromClicked(view1);
        });

        selectToButton = view.findViewById(R.id.btnSelectTo);
        selectToButton.setEnabled(false);
        selectToButton.setOnClickListener(view1 -> {
            onSelectToClicked(view1);
        });

        // Set up a PlaceSelectionListener to handle the response.
        placeAutocompleteFragment.setPlaceListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                // A missing address becomes an empty string. The address text is passed as
                // updatePlace's placeName and the place name as its address, so the marker title
                // shows the address.
                CharSequence ch = place.getAddress();
                String currentAddr = ch != null ? ch.toString() : "";
                currentAddress = currentAddr;
                updatePlace(currentAddr, place.getName(), place.getLatLng().latitude, place.getLatLng().longitude);
            }


            @Override
            public void onError(Status status) {
                // Autocomplete errors are ignored.
            }
        });
        // Map setup waits for this callback; until then googleMap is null and the other methods
        // only store state.
        mapFragment.getMapAsync(googleMap -> {
            onMapReady(googleMap);
        });


        // When the view is recreated, restores the destination already chosen so the search text
        // and marker match toAddress again.
        if (currentAddress != null && currentAddress.length() > 0) {
            if (toAddress != null) {
                updatePlace(currentAddress, "", toAddress.getLatitude(), toAddress.getLongitude());
                placeAutocompleteFragment.setLocationText(currentAddress);
            }
        }
        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The map fragment receives each lifecycle call this fragment forwards.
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
        // Recentres without animation on return, using the stored zoom.
        if (mapReady) {
            updateCamera(false,false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapFragment.onStart();
    }



    /**
     * Stores the bounds even before the map exists so onMapReady can apply them. The camera is
     * fitted with 10 px padding and held inside the bounds only while no destination marker
     * exists; any exception from these calls is logged, not thrown.
     */
    public synchronized void setBounds(LatLngBounds _bounds) {
        bounds = _bounds;
        try {
        if (bounds != null) {
            if (placeAutocompleteFragment != null) {
                placeAutocompleteFragment.setLocationBounds(bounds);
            }
            if (toMarker == null && googleMap != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                googleMap.animateCamera(cameraUpdate);
                googleMap.setLatLngBoundsForCameraTarget(bounds);
            }
        }
        } catch (Exception ex)
        {
            Log.e("TravelOrderToFragment", "Error setting bounds", ex);
        }
    }

    public void setStepListener(StepListener stepListener) {
        this.stepListener = stepListener;
    }
    public interface StepListener {
        void onStep(int step);
    }
    private JSONObject pendingRoute = null;



    boolean routeDrawn = false;
    /**
     * The route is always kept in pendingRoute so onMapReady can draw it later, but routeDrawn
     * limits drawing to once per fragment instance.
     */
    public synchronized void drawRoute(JSONObject route) {
        try
        {
        pendingRoute = route;
        if (googleMap != null && mapReady && !routeDrawn)
        {
            routeDrawn = true;
            MapPolygonHelper.buildPolygon(route, googleMap, getActivity());
        }
        } catch (Exception ex)
        {
            Log.e("TravelOrderToFragment", "Error setting bounds", ex);
        }
    }
    public void setAddressListener(AddressListener addressListener) {
        this.addressListener = addressListener;
    }


    public void updatePlace(String placeName, String address, double latitude, double longitude) {
        // The address text fills two helper arguments. The marker is created here if needed, then
        // always moved and retitled, and the camera animates to it.
        toAddress = MapPolygonHelper.createAddress(placeName, address, address, latitude, longitude);
        selectToButton.setEnabled(true);
        if (toMarker == null && googleMap != null) {
            toMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(currentAddress).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
        }
        if (toMarker != null) {
            toMarker.setPosition(new LatLng(latitude, longitude));
            toMarker.setTitle(placeName);
            toMarker.showInfoWindow();
        }
        updateCamera(true,false);
    }


    /**
     * Every call in this class passes displayFrom as false, so the branch below is normally
     * skipped and the camera centres on the blue marker at the stored zoom. With displayFrom true
     * and no blue marker, it would fit the origin inside a padding of 10% of screen width, 108 px
     * on a 1080 px screen.
     */
    public void updateCamera(boolean zoomCamera,boolean displayFrom)
    {
        if (toMarker != null || fromMarker != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean picked = false;
            if (fromMarker != null && displayFrom && toMarker == null) {
                builder.include(fromMarker.getPosition());
                picked = true;
            }
            if (toMarker != null) {
                builder.include(toMarker.getPosition());
            }
            // With one included point the bounds collapse to that point, so its centre is the
            // marker position itself.
            LatLngBounds bounds = builder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;
            int padding = (int) (width * 0.10); // offset from edges of the map 10% of screen

            // zoom and camera update
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), zoom);
            if (picked) {
                cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            }
            if (googleMap != null) {
                if (zoomCamera) {
                    googleMap.animateCamera(cu);
                } else {
                    googleMap.moveCamera(cu);
                }
            }
        } else if (mapReady && googleMap != null && bounds != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 10);
            googleMap.animateCamera(cameraUpdate);
        }
    }
}
