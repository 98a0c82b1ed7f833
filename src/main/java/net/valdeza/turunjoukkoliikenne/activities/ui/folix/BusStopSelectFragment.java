/*
 * Lets the user pick one stop from a list of Address stops, either from an auto-complete drop-down
 * or by tapping green map markers. onCreateView wires the text field and a disabled select button
 * and asks for the map asynchronously. onMapReady then sets up the map, replays any bounds or
 * route JSON that arrived before the map existed, adds one marker per stop tagged with its
 * Address, and fits the camera to them. A drop-down pick or a marker tap sets selectedAddress and
 * enables the button, and the button hands selectedAddress to the OnStopSelectedListener. Stops
 * must be given through newInstance before the view is created, because the adapter and the
 * markers are built from stopOptions.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import geo.ColorResolver;

import app.location.AddressPairListener;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;

import com.google.android.gms.maps.model.Marker;

import app.util.KeyboardUtils;
import app.util.MapPolygonHelper;

import java.util.ArrayList;

import net.valdeza.turunjoukkoliikenne.R;

import org.json.JSONObject;

public class BusStopSelectFragment extends Fragment  implements AddressPairListener {

    /**
     * Candidate stops, in an order that drop-down lookups depend on through stopNames. When null,
     * the drop-down has no adapter and no markers are drawn.
     */
    private ArrayList<Address> stopOptions;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap = null;
    /**
     * Set true at the end of map setup and false on detach. setBounds, showRoute,
     * onAddressesChanged and onResume check it before touching the camera.
     */
    private boolean mapReady = false;
    private Address initialLocation;
    private AutoCompleteTextView locationInput;
    /**
     * The address handed to the listener. It starts as initialLocation and changes on each
     * drop-down pick or marker tap.
     */
    private Address selectedAddress;
    private AppCompatButton selectButton;
    private OnStopSelectedListener selectionListener;

    /**
     * Marker whose info window is open. While it is non-null, setBounds stores bounds but leaves
     * the camera alone.
     */
    private Marker selectedMarker = null;

    private final String markerTitle = null;
    /**
     * Holds bounds passed in before the map is ready, so that onMapReady can apply them.
     */
    private LatLngBounds pendingBounds = null;
    /**
     * Holds route JSON passed in before the map is ready, so that onMapReady can draw it.
     */
    private JSONObject pendingJson = null;
    /**
     * One marker per stopOptions entry, filled in onMapReady. It stays empty until then, so
     * fitMapToStops does nothing before the map exists.
     */
    private final ArrayList<Marker> stopMarkers = new ArrayList<>();

    /**
     * Returns feature names index-aligned with stopOptions, or an empty list when there are none.
     * Because lookups use indexOf, two stops with the same name always resolve to the first one.
     */
    private ArrayList<String> stopNames() {
        ArrayList<String> results = new ArrayList<String>();

        if (this.stopOptions != null) {
            for (Address s : this.stopOptions) {
                results.add(s.getFeatureName());
            }
        }

        return results;
    }


    public interface OnStopSelectedListener {
        void onStopSelected(Address stop);
    }

    /**
     * A threshold of 0 lets the full stop list open on a click, even with empty text.
     */
    private void onLocationClicked(View view) {
        locationInput.showDropDown();
    }

    /**
     * Opens the list as soon as the field gains focus, so the first tap shows the options.
     */
    private void onLocationFocusChanged(View view, boolean hasFocus) {
        if (hasFocus)
            locationInput.showDropDown();
    }

    /**
     * The drop-down list is filtered by the typed text, so the picked name is looked up in
     * stopNames, which keeps the order of stopOptions. Marker tags are the Address objects from
     * stopOptions, so the picked entry finds its own marker.
     */
    private void onStopItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        i = stopNames().indexOf(String.valueOf(adapterView.getItemAtPosition(i)));
        if (i >= 0 && i < this.stopOptions.size()) {
            selectedAddress = stopOptions.get(i);

            for (Marker smarker : stopMarkers) {
                if (smarker.getTag().equals(selectedAddress)) {
                    selectedMarker = smarker;
                    smarker.showInfoWindow();
                    break;
                }
            }

            fitMapToStops(true);

            KeyboardUtils.hideKeyboard(getActivity(), view);


            selectButton.setEnabled(true);
        }
    }

    /**
     * The button is disabled until a drop-down pick or marker tap, so this normally passes a stop
     * the user chose.
     */
    private void onSelectClicked(View view) {
        if (selectionListener != null) {
            selectionListener.onStopSelected(selectedAddress);
        }
    }

    /**
     * The click listener returns false, so the map still does its default centring and info
     * window. This method only syncs the selection, the button and the text field.
     */
    private void onMarkerClicked(Marker marker) {
        Address address = (Address) marker.getTag();
        if (address != null) {
            selectedAddress = address;
            selectButton.setEnabled(true);
            locationInput.setText(address.getFeatureName());
        }
    }

    /**
     * Renders marker info windows from the map_bus_info_window layout, showing the stop name as
     * the title and its premises as the snippet.
     */
    class BusStopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoContentsView;
        private final View infoWindowView;

        public BusStopInfoWindowAdapter() {
            // Each view is inflated once and reused for every marker, and fillInfoView overwrites
            // its texts on each call.
            infoContentsView = getLayoutInflater().inflate(R.layout.map_bus_info_window, null);
            infoWindowView = getLayoutInflater().inflate(R.layout.map_bus_info_window, null);
        }

        /**
         * The title and snippet come from the marker, which onMapReady sets from the Address
         * feature name and premises.
         */
        private void fillInfoView(Marker marker, View v) {
            Address address = (Address) marker.getTag();
            String title = marker.getTitle();
            TextView titleText = (TextView) v.findViewById(R.id.title);
            titleText.setText(title);

            String snippet = marker.getSnippet();
            TextView snippetText = (TextView) v.findViewById(R.id.snippet);
            snippetText.setText(snippet);


        }

        @Override
        public View getInfoWindow(Marker marker) {
            fillInfoView(marker, infoWindowView);
            return infoWindowView;
        }

        @Override
        public View getInfoContents(Marker marker) {
            fillInfoView(marker, infoContentsView);
            return infoContentsView;
        }
    }

    private void onMapReady(GoogleMap googleMapWrapper) {
        this.googleMap = googleMapWrapper;



        // These zoom limits also clamp the camera set by fitMapToStops and setBounds.
        googleMapWrapper.setMinZoomPreference(8.0f);
        googleMapWrapper.setMaxZoomPreference(16.0f);

        googleMapWrapper.setInfoWindowAdapter(new BusStopInfoWindowAdapter());

        UiSettings uiSettings = googleMapWrapper.getUiSettings();
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setRotateGesturesEnabled(false);

        // mapReady must be true before the replay below, or setBounds and showRoute would only
        // store their input again.
        mapReady = true;
        // Returning false keeps the map's default marker-click handling alongside the selection
        // update.
        googleMapWrapper.setOnMarkerClickListener((marker)-> { onMarkerClicked(marker); return false; });


        if (this.pendingBounds != null) {
            setBounds(this.pendingBounds);
        }
        if (this.pendingJson != null) {
            showRoute(this.pendingJson);
        }

        // The tag lets drop-down picks and marker taps map back to the Address.
        if (stopOptions != null) {
            for (Address address : stopOptions) {
                LatLng position = new LatLng(address.getLatitude(), address.getLongitude());
                Marker newMarker = googleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(address.getFeatureName())
                        .snippet(address.getPremises())
                        .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));

                newMarker.setTag(address);
                stopMarkers.add(newMarker);

                // A stop is matched to initialLocation only by exact latitude and longitude
                // equality. With no initialLocation, the first stop becomes it, so later stops
                // with other coordinates are not selected. For stops A, B and C, A's window opens.
                if (this.initialLocation != null) {
                    if (this.initialLocation.getLatitude() == address.getLatitude() && this.initialLocation.getLongitude() == address.getLongitude()) {
                        this.selectedMarker = newMarker;
                        newMarker.showInfoWindow();
                    } else {
                    }
                } else {
                    this.initialLocation = address;
                    this.selectedMarker = newMarker;
                    newMarker.showInfoWindow();

                }
            }

        }

        // Jumps without animation, because this is the first framing of the stops.
        fitMapToStops(false);

    }

    /**
     * Stores the arguments in fields rather than in a Bundle. Bounds go into pendingBounds, so
     * they are applied once the map is ready.
     */
    public static BusStopSelectFragment newInstance(LatLngBounds bounds, Address address, ArrayList<Address> stops) {
        BusStopSelectFragment fragment = new BusStopSelectFragment();
        fragment.pendingBounds = bounds;
        fragment.initialLocation = address;
        fragment.stopOptions = stops;
        return fragment;
    }


    @Override
    public void onAddressesChanged(Address from, Address to) {
        if (from != null) {
            this.selectedAddress = from;
            LatLng position = new LatLng(initialLocation.getLatitude(), initialLocation.getLongitude());
            selectedMarker = googleMap.addMarker(new MarkerOptions().position(position).title(markerTitle)
                    .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));
            selectedMarker.showInfoWindow();
        }
        if (mapReady) {
            fitMapToStops(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_folix_bus_stop_select, container, false);
        // The map is a child fragment declared in the layout, so it is found through the child
        // fragment manager.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        locationInput = view.findViewById(R.id.editLocation);
        if (stopOptions != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, stopNames());
            locationInput.setAdapter(adapter);
        }

        // Zero makes suggestions appear even with empty text.
        locationInput.setThreshold(0);
        locationInput.setOnClickListener(v -> onLocationClicked(v));
        locationInput.setOnFocusChangeListener((v, hasFocus) -> onLocationFocusChanged(v, hasFocus));
        locationInput.setOnItemClickListener((item, v, position, id) -> onStopItemSelected(item, v, position, id));

        // Prefills the field, but the button stays disabled until the user picks or taps.
        if (initialLocation != null) {
            this.selectedAddress = initialLocation;
            locationInput.setText(initialLocation.getFeatureName());
        }
        selectButton = view.findViewById(R.id.btnSelect);
        selectButton.setEnabled(false);
        selectButton.setOnClickListener(v -> onSelectClicked(v));


        // onMapReady runs later, once the map is available. Until then, markers and camera calls
        // are stored or skipped.
        mapFragment.getMapAsync(v -> onMapReady(v));



        return view;
    }

    @Override
    public void onDetach() {
        mapReady = false;
        super.onDetach();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Lifecycle calls are forwarded to the map fragment, which is needed when the map is
        // hosted this way.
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
        // Reframes the stops after a resume, without animation.
        if (mapReady)
            fitMapToStops(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        mapFragment.onStart();
    }

    /**
     * Always stores the bounds. The camera moves only when the map is ready and no marker is
     * selected: it restricts the camera target to the bounds and animates there with 10 px
     * padding. Failures are logged, not thrown.
     */
    public synchronized void setBounds(LatLngBounds bounds) {
        this.pendingBounds = bounds;
        if (bounds != null) {
            try {
                if (mapReady && selectedMarker == null) {
                    if (googleMap != null) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 10);
                        googleMap.setLatLngBoundsForCameraTarget(pendingBounds);
                        googleMap.animateCamera(cameraUpdate);
                    }
                }
            } catch (Exception e) {
                Log.e(FolixFromFragment.class.getSimpleName(), "Error setting bounds", e);
            }
        }
    }

    /**
     * Set after the first polygon is drawn, so later showRoute calls only store their JSON.
     */
    boolean boundsApplied = false;

    /**
     * Stores the JSON for onMapReady and builds the polygon at most once per fragment, and only
     * when the map is ready. Errors are logged.
     */
    public synchronized void showRoute(JSONObject jsonObject) {
        try {
            pendingJson = jsonObject;
            if (googleMap != null && mapReady) {
                if (!boundsApplied) {
                    boundsApplied = true;
                    MapPolygonHelper.buildPolygon(jsonObject, googleMap, getActivity());
                }
            }
        } catch (Exception e) {
            Log.e(FolixFromFragment.class.getSimpleName(), "Error setting bounds", e);
        }
    }

    public void setSelectionListener(OnStopSelectedListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Fits the camera to every stop marker, with padding of 30% of the screen width (1080 px wide
     * gives 324 px). Screen size is used, not the map view size. With no markers (the map is not
     * ready yet) there is nothing to fit.
     */
    public void fitMapToStops(boolean animate) {
        if (!stopMarkers.isEmpty()) {


            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();


            for (Marker marker : stopMarkers) {
                boundsBuilder.include(marker.getPosition());
            }

            LatLngBounds bounds = boundsBuilder.build();
            int width = getResources().getDisplayMetrics().widthPixels;
            int height = getResources().getDisplayMetrics().heightPixels;

            int padding = (int) (width * 0.30); // offset from edges of the map 30%

            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);
            if (googleMap != null) {
                // Animates for a user-driven change, and jumps on first layout or on resume.
                if (animate) {
                    googleMap.animateCamera(cu);
                } else {
                    googleMap.moveCamera(cu);
                }
            }
        }
    }
}
