/*
 * Confirms an order's start and destination on a map and lists pickup times to choose from. The
 * host passes addresses through onAddressesChanged, which updates the labels and the green start
 * and blue destination markers, and passes pickup times through setPickupTimes. A tapped time goes
 * to the TravelTimeListener, while the two select buttons clear the times and report step 0 or 1
 * to the TravelStepListener. The map arrives asynchronously, so addresses received before
 * onMapReady are stored and replayed there. The camera is refitted around the markers when they
 * change, when the map becomes ready, or when the fragment resumes.
 */
package app.ui;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import geo.ColorResolver;
import app.location.AddressPairListener;
import app.security.TimeProvider;
import app.ui.selection.PickUpTimeAdapter;
import com.google.android.gms.maps.model.Marker;
import net.valdeza.turunjoukkoliikenne.R;

public class TravelOrderConfirmFragment extends Fragment implements AddressPairListener {
    private TravelStepListener stepListener;
    private GoogleMap googleMap = null;
    /**
     * Set in onMapReady. Until then only the stored addresses and labels change, and
     * onAddressesChanged and onResume attempt no camera update.
     */
    private boolean mapReady = false;
    private Marker fromMarker = null;
    private Marker toMarker = null;
    private SupportMapFragment mapFragment;
    private Address fromAddress;
    private Address toAddress;
    private TextView fromText;
    private TextView toText;
    private TravelTimeListener timeListener;
    private PickUpTimeAdapter adapter;
    /**
     * Holds epoch milliseconds. It is handed to the adapter in onCreateView and changed in place
     * afterwards, each change followed by notifyDataSetChanged.
     */
    private final List<Long> pickupTimes = new ArrayList<>();
    public interface TravelStepListener {
        void onStepChanged(final int step);
    }
    public interface TravelTimeListener {
        void onTimeSelected(final long pickupTimeMillis);
    }

    /**
     * Clears the listed times before reporting step 0, so no time shown before the address change
     * can still be tapped.
     */
    private void onFromClick(View v) {
        pickupTimes.clear();
        adapter.notifyDataSetChanged();

        stepListener.onStepChanged(0);
    }
    private void onToClick(View v) {
        pickupTimes.clear();
        adapter.notifyDataSetChanged();

        stepListener.onStepChanged(1);
    }

    /**
     * position indexes pickupTimes directly, so it must match the adapter's rows; the stored
     * milliseconds are passed on unchanged, and timeListener must already be set.
     */
    private void onPickupTimeSelected(int position) {
        new StringBuilder().append("onItemClick ").append(position);
        long selectedTime = pickupTimes.get(position);
        new StringBuilder().append("selected pickup time in UTC : ").append(selectedTime);
        timeListener.onTimeSelected(selectedTime);
    }

    private static void onMapClick(LatLng position) {

    }

    private void onMapReady(GoogleMap map) {
        this.googleMap = map;
        // Zoom is held between levels 10 and 16, and the 150 px top padding keeps camera fits
        // below the top strip of the map view.
        this.googleMap.setMinZoomPreference(10.0f);
        this.googleMap.setMaxZoomPreference(16.0f);

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setMapToolbarEnabled(false);

        mapReady = true;

        this.googleMap.setOnMapClickListener(position -> onMapClick(position));
        this.googleMap.setPadding(0, 150, 0, 0);

        // Replays the addresses stored while the map was loading, so their markers are created
        // now; mapReady is already true, so this call also fits the camera.
        onAddressesChanged(fromAddress, toAddress);

        updateMapBounds(false);
    }

    public static TravelOrderConfirmFragment newInstance() {
        return new TravelOrderConfirmFragment();
    }

    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {

        // A null argument keeps the previous address, label and marker for that end, so a caller
        // can update just one end.
        if (fromAddress != null) {
            this.fromAddress = fromAddress;
            fromText.setText(this.fromAddress.getAddressLine(0));
            LatLng startPos = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());

            // An existing marker is moved and retitled; a new one is added only when the map
            // exists, otherwise the replay in onMapReady adds it later.
            if (fromMarker != null) {
                fromMarker.setPosition(startPos);
                fromMarker.setTitle(this.fromAddress.getAddressLine(0));
            } else {
                if (googleMap != null) {
                    this.fromMarker = googleMap.addMarker(new MarkerOptions().position(startPos).title(this.fromAddress.getAddressLine(0)).icon(
                            ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));

                    fromMarker.showInfoWindow();
                }
            }
        }

        if (toAddress != null) {
            this.toAddress = toAddress;
            toText.setText(this.toAddress.getAddressLine(0));
            LatLng endPos = new LatLng(this.toAddress.getLatitude(), this.toAddress.getLongitude());

            if (toMarker != null) {
                toMarker.setPosition(endPos);
                toMarker.setTitle(this.toAddress.getAddressLine(0));
            } else {
                if (googleMap != null) {
                    this.toMarker = googleMap.addMarker(new MarkerOptions().position(endPos).title(this.toAddress.getAddressLine(0)).icon(
                            ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));

                    toMarker.showInfoWindow();
                }
            }
        }

        // without a destination, the destination marker is placed at the start
        if (this.toAddress == null && toMarker == null && this.fromAddress != null) {

            LatLng endPos = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());
            if (googleMap != null) {
                this.toMarker = googleMap.addMarker(new MarkerOptions().position(endPos)
                        .title(this.fromAddress.getAddressLine(0)).icon(
                                ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));

                toMarker.showInfoWindow();
            }
        }

        if (mapReady) {
            updateMapBounds(false);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_travel_order_confirm, container, false);

        fromText = (TextView) view.findViewById(R.id.fromPlace);
        toText = (TextView) view.findViewById(R.id.toPlace);

        // Restores the labels when the view is recreated with addresses already stored; an empty
        // first address line keeps the layout's text.
        if (fromAddress != null && fromAddress.getAddressLine(0).length() > 0) {
            fromText.setText(fromAddress.getAddressLine(0));
        }

        if (toAddress != null && toAddress.getAddressLine(0).length() > 0) {
            toText.setText(toAddress.getAddressLine(0));
        }

        AppCompatButton fromButton = (AppCompatButton)view.findViewById(R.id.btnSelectFrom);
        AppCompatButton toButton = (AppCompatButton)view.findViewById(R.id.btnSelectTo);
        ListView pickupTimeList = (ListView)view.findViewById(R.id.pickup_time_list);
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        fromButton.setOnClickListener(this::onFromClick);
        toButton.setOnClickListener(this::onToClick);

        // The adapter reports taps by row position through onPickupTimeSelected.
        adapter = new PickUpTimeAdapter(getActivity(), pickupTimes, this::onPickupTimeSelected);
        pickupTimeList.setAdapter(adapter);

        if(mapFragment != null) {
            // Map setup continues in onMapReady once the child map fragment delivers its
            // GoogleMap.
            mapFragment.getMapAsync(this::onMapReady);
        }

        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        mapFragment.onLowMemory();
    }

    @Override
    public void onPause() {
        super.onPause();

        if(mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if(mapFragment != null) {
            mapFragment.onResume();

            // The mapReady guard covers a map that is still loading; in that case onMapReady does
            // its own fit.
            if (mapReady) {
                updateMapBounds(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(mapFragment != null) {
            mapFragment.onStart();
        }
    }

    /**
     * Replaces the list rather than appending to it, converting each string to epoch milliseconds
     * with TimeProvider.parseTime; an empty input leaves an empty list. Needs onCreateView to have
     * created the adapter first.
     */
    public void setPickupTimes(final List<String> pickupTimesUtc) {
        pickupTimes.clear();

        final SimpleDateFormat serverTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        serverTimeFormat.setTimeZone(TimeZone.getDefault());

        for (int i=0; i < pickupTimesUtc.size(); i++) {
            String timeUtc = pickupTimesUtc.get(i);

            final long timestampInMillis = TimeProvider.getInstance()
                    .parseTime(timeUtc);


            pickupTimes.add(timestampInMillis);
        }

        adapter.notifyDataSetChanged();
    }

    public void setStepListener(TravelStepListener listener) {
        stepListener = listener;
    }

    public void setTimeListener(TravelTimeListener listener) {
        timeListener = listener;
    }

    /**
     * Returns until at least one marker exists, then builds bounds around both markers or the
     * single one. The padding step needs the map fragment's view.
     */
    public void updateMapBounds(final boolean animate) {
        if(toMarker == null && fromMarker == null) {
            return;
        }

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if(fromMarker != null) {
            builder.include(fromMarker.getPosition());
        }

        if(toMarker != null) {
            builder.include(toMarker.getPosition());
        }

        final LatLngBounds bounds = builder.build();

        // widen the bounds a little so the markers are not at the edges
        final LatLng fromExpanded = new LatLng(bounds.southwest.latitude - 0.005f, bounds.southwest.longitude - 0.005f);
        final LatLng toExpanded = new LatLng(bounds.northeast.latitude + 0.008f, bounds.northeast.longitude + 0.005f);
        final LatLngBounds.Builder builderExpanded = new LatLngBounds.Builder();
        builderExpanded.include(toExpanded);
        builderExpanded.include(fromExpanded);

        final LatLngBounds boundsExpanded = builderExpanded.build();

        // Padding is 40% of half the smaller view side, halved in integers first: a 1080 x 1920
        // view gives 1080 / 2 = 540, times 0.4 = 216 px.
        final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsExpanded,
                (int) ((Math.min(mapFragment.getView().getWidth(), mapFragment.getView().getHeight()) / 2) * 0.4));

        // The bounds are computed even before the map exists, but the camera moves only once
        // googleMap is set; animate chooses an animated or an instant move.
        if(googleMap != null) {
            if (animate) {
                googleMap.animateCamera(update);

            } else {
                googleMap.moveCamera(update);
            }
        }
    }
}
