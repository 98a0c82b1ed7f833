package app.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

/**
 * Map screen for picking a trip's start address. A search result, a user drag of the map, or a
 * geocoded position each becomes selectedAddress and enables the select button. Tapping the button
 * hands the address to addressListener, then calls listener.onDone. Both listeners must be set
 * before the button can be tapped.
 */
public class TravelOrderFromFragment extends Fragment implements AddressPairListener {

    private GoogleMap          map               = null;
    private boolean          mapReady          = false;
    private Marker          marker            = null;
    /**
     * Shown in the search field, and used as the marker title when a marker is created.
     */
    private String           selectedAddressText   = null;
    private LatLngBounds bounds            = null;
    private JSONObject       route             = null;
    private Address          selectedAddress;
    private Location userLocation;
    private OnDoneListener listener;
    private OnAddressSelectedListener addressListener;
    boolean routeDrawn = false;
    private SupportMapFragment mapFragment;
    private CustomSupportPlaceAutocompleteFragment placeAutocompleteFragment;
    private AppCompatButton selectButton;
    /**
     * Its Handler is bound to the main looper; the geocode itself runs on a background thread and
     * its result is applied on the UI thread.
     */
    private final    CameraIdleGeocoder cameraIdleGeocoder = new CameraIdleGeocoder();
    /**
     * This callback is called when user has clicked the select button.
     */
    private void onSelectClicked(View view) {
        // The address is delivered before onDone is called.
        addressListener.onAddressSelected(selectedAddress);
        listener.onDone();
    }

    /**
     * This method is used to create new instances of the fragment.
     *
     * @return The new instance of the fragment.
     */
    public static TravelOrderFromFragment newInstance(LatLngBounds bounds, Location location) {
        TravelOrderFromFragment fragment = new TravelOrderFromFragment();
        // The bounds and location go into fields, not arguments, so the system cannot restore them
        // when it recreates the fragment.
        fragment.bounds       = bounds;
        fragment.userLocation = location;
        return fragment;
    }

    /**
     * Only after an m() call with reason 1 does s() store the map position and schedule a geocode.
     * Camera moves with any other reason leave the coordinates and address unchanged.
     */
    private class CameraIdleGeocoder implements GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraIdleListener, GoogleMap.OnCameraMoveCanceledListener {
        boolean userGesture = false;
        public Handler handler = new Handler(Looper.getMainLooper());
        double  latitude   = 0;
        double  longitude  = 0;
        // Schedule the reverse geocoding task
        public synchronized void scheduleGeocode() {
            // This is a debounce: the pending task is removed before it is posted again, so calls
            // closer together than 300 ms give a single geocode. Example: calls at 0, 100 and 250
            // ms give one run near 550 ms, using the coordinates from the last call.
            if (handler != null) {
                handler.removeCallbacks(this.geocodeTask);
                handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(this.geocodeTask, 300);
            }
        }

        @Override
        public void onCameraMoveCanceled() {}
        // Reason 1 marks a camera move started by a user gesture
        @Override
        public void onCameraMoveStarted(int reason) { userGesture = (reason == 1); }

        @Override
        public void onCameraIdle() {
            if (userGesture) {
                final double lat = map.getCameraPosition().target.latitude;
                final double lng = map.getCameraPosition().target.longitude;
                this.latitude  = lat;
                this.longitude = lng;
                //Move marker to center
                if (marker != null) {
                    marker.setPosition(new LatLng(lat, lng));
                }
                //Geocode with the selected address
                scheduleGeocode();
            }
        }

        // Runnable task for reverse geocoding
        final Runnable geocodeTask = new Runnable() {
            @Override
            public synchronized void run() {
                // The coordinates are read when the task runs, not when it was scheduled, so the
                // latest stored position wins.
                final double  lat      = TravelOrderFromFragment.CameraIdleGeocoder.this.latitude;
                final double  lng      = TravelOrderFromFragment.CameraIdleGeocoder.this.longitude;
                final FragmentActivity activity = getFragment().getActivity();
                if (activity == null) {
                    return;
                }
                ColorResolver.reverseGeocode(activity, lat, lng, adress -> {
                if (getFragment().getView() == null || lat != TravelOrderFromFragment.CameraIdleGeocoder.this.latitude || lng != TravelOrderFromFragment.CameraIdleGeocoder.this.longitude) {
                    return;
                }
                if (adress != null) {
                    String street1 = adress.getThoroughfare();
                    String street2 = adress.getSubThoroughfare();
                    if (street1 == null) {
                        street1 = "";
                    }
                    if (street2 == null) {
                        street2 = "";
                    }
                    String address = street1 + " " + street2;
                    String addressLine = adress.getAddressLine(0);
                    // Only a result with a street name is accepted. The field then shows street
                    // and number, for example "Main Street" and "12" give "Main Street 12"; a
                    // missing number leaves a trailing space. selectPlace receives the first
                    // address line and the premises.
                    if (adress.getThoroughfare() != null) {
                        //Set autocompleted location to textview
                        selectedAddressText = address;
                        placeAutocompleteFragment.setLocationText(selectedAddressText);
                        selectPlace(addressLine, adress.getPremises(), lat, lng);
                    } else {
                        placeAutocompleteFragment.setLocationText("");
                        if (marker != null) {
                            marker.setTitle("");
                        }
                        // With no street, or no result at all, the button is disabled, so an
                        // earlier selection cannot be confirmed for the new position.
                        selectButton.setEnabled(false);
                    }
                } else { //No geocoding candidates found for this position
                    if (marker != null) {
                        marker.setTitle("");
                    }
                    selectButton.setEnabled(false);
                }
                });
            }
        };
        final TravelOrderFromFragment getFragment() {
            return TravelOrderFromFragment.this;
        }
    }
    /**
     * Called with the address selected as the starting point and the one selected as the ending point.
     *
     * @param addressFrom The address the user selected as the starting point of the trip.
     * @param addressTo   The address the user selected as the ending point of the trip.
     */
    @Override
    public void onAddressesChanged(Address addressFrom, Address addressTo) {
        if (addressFrom != null) {
            selectedAddress = addressFrom;
            // This needs userLocation and map to be set. The marker is placed at userLocation.
            LatLng position = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            if (marker != null) {
                marker.remove();
            }
            marker = map.addMarker(new MarkerOptions().position(position).title(selectedAddressText)
                            .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));
            marker.showInfoWindow();
        }

        if (mapReady)
            moveCamera(true);
    }

    /**
     * This method can be used to get the currently used zoom level of the map.
     *
     * @return The zoom level used in google map, or default zoom level of 12.0 if the map is not ready yet.
     */
    public float getZoom() {
        if (map != null)
            return map.getCameraPosition().zoom;

        // This default is returned until onMapReady has run.
        return 12.0f;
    }

    /**
     * Passes activity results on to the place autocomplete fragment.
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        placeAutocompleteFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This callback is called when the fragment is being first associated with an activity.
     *
     * @param context The activity this fragment is being associated to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * This callback is called when the fragment is being created.
     *
     * @param savesInstanceState Bundle containing information on ways to re-create the
     *                           fragment. If null, a new instance is created, otherwise
     *                           the saved state is restored.
     */
    @Override
    public void onCreate(Bundle savesInstanceState) {
        super.onCreate(savesInstanceState);
    }

    /**
     * This callback will be invoked when Android needs the fragment to draw its user interface.
     *
     * @param inflater               The LayoutInflater Android wants to use.
     * @param container              The ViewGroup in which the UI should be placed.
     * @param savedInstanceState     A saved state (if we have one).
     *
     * @return A view containing the fragments main layout.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_travel_order_from, container, false);

        // Support map fragment
        mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        placeAutocompleteFragment = (CustomSupportPlaceAutocompleteFragment)getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Bounds given to newInstance reach the search field here; setBounds repeats this for
        // later changes.
        if(this.bounds != null)
            placeAutocompleteFragment.setLocationBounds(this.bounds);
        selectButton = view.findViewById(R.id.btnSelect);
        // The button stays disabled until a place is selected.
        selectButton.setEnabled(false);

        selectButton.setOnClickListener(x -> onSelectClicked(x));
        placeAutocompleteFragment.setPlaceListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {
                CharSequence address = place.getAddress();
                String strAddress = "";
                if (address != null) {
                    strAddress = address.toString();
                }
                // A place with no address gives "" as the text, which is also used as the marker
                // title on creation.
                selectedAddressText = strAddress;
                selectPlace(strAddress, place.getName(), place.getLatLng().latitude, place.getLatLng().longitude);
            }
            @Override
            public void onError(Status status) {
                Log.e("TravelOrderFromFragment", "An error occurred: " + status);
            }
        });
        mapFragment.getMapAsync(googleMap -> onMapReady(googleMap));

        // If the view is recreated while the fields still hold a selection, the marker and the
        // text are restored.
        if (selectedAddressText != null && selectedAddressText.length() > 0 && userLocation != null) {
            selectPlace(selectedAddressText, "", userLocation.getLatitude(), userLocation.getLongitude());
            //Set autocompleted location to textview
            placeAutocompleteFragment.setLocationText(selectedAddressText);
        }

        return view;
    }

    /**
     * Forwards the low memory callback to the map fragment.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // mapFragment is set in onCreateView; these forwards rely on the view having been created.
        this.mapFragment.onLowMemory();
    }

    /**
     * Removes a pending geocode so that it does not run against destroyed views.
     */
    @Override
    public void onDestroyView() {
        cameraIdleGeocoder.handler.removeCallbacks(cameraIdleGeocoder.geocodeTask);
        super.onDestroyView();
    }

    /**
     * Forwards the pause callback to the map fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.mapFragment.onPause();
    }

    /**
     * Forwards the resume callback to the map fragment and moves the camera to the marker.
     */
    @Override
    public void onResume() {
        super.onResume();

        this.mapFragment.onResume();
        if (this.mapReady) {
            // Returning to the screen moves the camera without animation.
            moveCamera(false);
        }
    }

    /**
     * Forwards the start callback to the map fragment.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.mapFragment.onStart();
    }

    /**
     * Stores the user's new location and moves the marker there.
     *
     * @param location The user's new location.
     */
    public void onLocationChanged(Location location) {
        this.userLocation = location;
        // Both map and marker must exist. Otherwise only the location is stored, and onMapReady
        // uses it later.
        if (map != null) {
            if(marker != null) {
                //Change location and update it
                marker.setPosition(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()));
                // The title is cleared and the button disabled until the scheduled geocode finds a
                // new address.
                marker.setTitle("");
                marker.hideInfoWindow();

                // Reverse geocode the new location
                this.cameraIdleGeocoder.latitude  = this.userLocation.getLatitude();
                this.cameraIdleGeocoder.longitude = this.userLocation.getLongitude();
                this.cameraIdleGeocoder.scheduleGeocode();

                // Zoom 12 matches the default that getZoom returns before the map is ready.
                CameraUpdate update = CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12f);
                map.animateCamera(update);
                selectButton.setEnabled(false);
            }
        }
    }

    /**
     * Called when the map is ready. Configures the map and restores the marker, bounds and route.
     */
    private void onMapReady(final GoogleMap googleMap) {
        this.map = googleMap;
        map.setMinZoomPreference(8.0f);
        map.setMaxZoomPreference(16.0f);
        // Camera listeners
        map.setOnCameraMoveStartedListener(this.cameraIdleGeocoder);
        map.setOnCameraIdleListener(this.cameraIdleGeocoder);
        map.setOnCameraMoveCanceledListener(this.cameraIdleGeocoder);

        // Set map configurations to some defaults.
        UiSettings settings = googleMap.getUiSettings();
        settings.setZoomControlsEnabled(false);
        settings.setCompassEnabled(true);
        settings.setMyLocationButtonEnabled(true);
        settings.setMapToolbarEnabled(false);
        mapReady = true;
        //If userlocation is not null, find address based on location
        if (userLocation != null && userLocation.getProvider().length() > 0) {
            LatLng position = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            marker = map.addMarker(new MarkerOptions().position(position).title(selectedAddressText)
                            .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));

            marker.showInfoWindow();

            // Reverse geocode the user's location
            this.cameraIdleGeocoder.latitude  = this.userLocation.getLatitude();
            this.cameraIdleGeocoder.longitude = this.userLocation.getLongitude();
            this.cameraIdleGeocoder.scheduleGeocode();
        }

          // Bounds and a route stored before the map was ready are applied now. setBounds frames
          // the bounds only when there is no marker, so with a user location the camera centres on
          // the marker instead.
          if(bounds != null)
            setBounds(bounds);

        if(route != null)
            setRoute(route);

        this.moveCamera(false);
    }

    /**
     * Bounds set before the map is ready are stored and applied in onMapReady. Exceptions are
     * logged, not rethrown.
     */
    public synchronized void setBounds(LatLngBounds bounds) {
        this.bounds  = bounds;

        try {
            if (this.bounds != null) {
                if(this.placeAutocompleteFragment!=null)
                    this.placeAutocompleteFragment.setLocationBounds(bounds);

                // If we don't have a marker yet, show boundary area
                if (this.marker == null && this.map != null) {

                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(this.bounds, 10);
                    this.map.setLatLngBoundsForCameraTarget(this.bounds);
                    this.map.animateCamera(update);
                }
            }
        }
        catch(Exception ex) {
            Log.e("TravelOrderFromFragment", "Error setting bounds", ex);
        }
    }

    /**
     * This method is used to set a callback which will be called to indicate user's selection.
     *
     * @param listener The listener who will be called.
     */
    public void setListener(OnDoneListener listener) {
        this.listener = listener;
    }


    /**
     * The route is drawn at most once, guarded by routeDrawn. Later calls only replace the stored
     * route; before the map is ready the route is stored and drawn in onMapReady.
     */
    public synchronized void setRoute(JSONObject route) {

        try {
            this.route = route;

            if (this.map != null && mapReady == true && !routeDrawn) {
                routeDrawn = true;
                MapPolygonHelper.buildPolygon(route, this.map, getActivity());
            }


        }
        catch(Exception ex) {
            Log.e("TravelOrderFromFragment", "Error setting bounds", ex);
        }
    }

    /**
     * This method is used to set a callback which will be called when user selects an address.
     *
     * @param listener The listener who will be called.
     */
    public void setAddressListener(OnAddressSelectedListener listener) {
        this.addressListener = listener;
    }

    public interface OnAddressSelectedListener {
        void onAddressSelected(Address address);
    }

    public interface OnDoneListener {
        void onDone();
    }
    /**
     * name becomes the marker title, and name2 is used for two fields of the address. userLocation
     * is replaced by a "USER" location at this point. Before the map is ready, only the address
     * and location are kept; the marker is created later.
     */
    public void selectPlace(String name, String name2, final double latitude, final double longitude) {

        Address address = MapPolygonHelper.createAddress(name, name2, name2, latitude, longitude);
        selectedAddress = address;
        selectButton.setEnabled(true);
        userLocation = new Location("USER");
        userLocation.setLatitude(latitude);
        userLocation.setLongitude(longitude);

        if (marker == null && map != null){
            marker = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude))
                    .title(selectedAddressText)
                            .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));
        }
        if (marker != null) {
            marker.setPosition(new LatLng(latitude, longitude));
            marker.setTitle(name);
            marker.showInfoWindow();
        }
        moveCamera(true);

    }

    /**
     * Without a marker nothing happens; without a map the bounds are built but not applied.
     * animated picks which of the two camera calls is used.
     */
    public void moveCamera(boolean animated) {
        // If marker is found, show it.
        if (marker != null) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(marker.getPosition());
            LatLngBounds bounds = boundsBuilder.build();

            DisplayMetrics metrics      = getResources().getDisplayMetrics();
            int            width        = metrics.widthPixels;
            int            height       = metrics.heightPixels;
            CameraUpdate         update       = CameraUpdateFactory.newLatLng(bounds.getCenter());

            if (map != null) {
                if (animated) {
                    map.animateCamera(update);
                } else {
                    map.moveCamera(update);
                }
            }
        }
    }
}
