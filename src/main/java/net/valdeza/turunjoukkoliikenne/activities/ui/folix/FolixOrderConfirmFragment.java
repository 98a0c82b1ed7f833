/*
 * Shows the route's origin and destination on an interactive map, plus a list of offered pickup
 * times that the host supplies as strings. setPickupTimes parses them into epoch milliseconds in a
 * list shared with the PickUpTimeAdapter; tapping a row hands that value to the time listener. The
 * from and to buttons empty the list and report 0 or 1 so the host can change an address.
 * onAddressesChanged updates the texts and markers, and refits the camera once the map is ready.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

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

import app.location.AddressPairListener;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import geo.ColorResolver;
import app.security.TimeProvider;
import app.ui.selection.PickUpTimeAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * A FolixOrderStart fragment containing a simple view.
 */
public class FolixOrderConfirmFragment extends Fragment implements AddressPairListener {

    /**
     * Receives 0 to change the origin and 1 to change the destination.
     */
    public interface PickupTimeListener {
      void onSelected(int i);
    }

    public interface TimeSelectListener {
        void onTimeSelected( long utcMillis );
    }

    private TextView fromView;
    private TextView toView;

    /**
     * Set only through onAddressesChanged. That method writes to fromView and toView, so it needs
     * the view to exist first.
     */
    private Address fromAddress, toAddress;
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap = null;

    /**
     * Null until the map exists and an address has arrived; fitMapBounds returns early while both
     * are null.
     */
    private Marker fromMarker = null, toMarker = null;

    private PickupTimeListener listener;
    private TimeSelectListener timeListener;

    /**
     * Final, so the adapter built in onCreateView keeps referring to this same list. Its contents
     * are replaced in place and the adapter is notified.
     */
    private final List<Long> pickupTimes = new ArrayList<>();

    private PickUpTimeAdapter adapter;

    private boolean mapReady = false;

    public FolixOrderConfirmFragment() {
        // Required empty public constructor
    }

    public static FolixOrderConfirmFragment newInstance() {
        FolixOrderConfirmFragment fragment = new FolixOrderConfirmFragment();
        return fragment;
    }

    /**
     * The texts update at once, but markers are added only when the map exists; onMapReady replays
     * the stored addresses to add them later. Existing markers are moved and retitled: green for
     * the origin, blue for the destination.
     */
    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {
        LatLng latLng;
        if ( fromAddress != null ) {
            this.fromAddress = fromAddress;
            fromView.setText(fromAddress.getAddressLine(0));
            latLng = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());
            if ( fromMarker != null ) {
                fromMarker.setPosition(latLng);
                fromMarker.setTitle(this.fromAddress.getAddressLine(0));
            }
            else {
                if ( googleMap != null ) {
                    fromMarker = googleMap.addMarker( new MarkerOptions().position(latLng).
                            title(this.fromAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));
                    fromMarker.showInfoWindow();
                }
            }
        }

        if ( toAddress != null ) {
            this.toAddress = toAddress;
            toView.setText(toAddress.getAddressLine(0));
            latLng = new LatLng(this.toAddress.getLatitude(), this.toAddress.getLongitude());
            if ( toMarker != null ) {
                toMarker.setPosition(latLng);
                toMarker.setTitle(this.toAddress.getAddressLine(0));
            }
            else {
                if ( googleMap != null ) {
                    toMarker = googleMap.addMarker( new MarkerOptions().position(latLng).
                            title(this.toAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
                    toMarker.showInfoWindow();
                }
            }

        }

        // With an origin and no destination, a blue destination marker is placed on the origin. A
        // later destination moves that marker.
        if ( this.toAddress == null && toMarker == null && this.fromAddress != null ) {
            // tearoff keikka
            latLng = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());
            if ( googleMap != null ) {
                toMarker = googleMap.addMarker( new MarkerOptions().position(latLng).
                        title(this.fromAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
                toMarker.showInfoWindow();
            }
        }

        if ( mapReady ) {
            // false until onMapReady has run
            fitMapBounds(false);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Empties the offered times so none from the old route can be picked while the host changes
     * the address; listener must already be set.
     */
    private void onSelectFromClick(View view) {
      pickupTimes.clear();
      adapter.notifyDataSetChanged();
      listener.onSelected(0);
    }

    private void onSelectToClick(View view) {
      pickupTimes.clear();
      adapter.notifyDataSetChanged();
      listener.onSelected(1);
    }

    /**
     * The row position indexes pickupTimes directly, so the adapter's rows must follow the list
     * order.
     */
    private void onPickupTimeClick(int position) {
        "onItemClick ".concat(String.valueOf(position));
        long pickupTimeLong = pickupTimes.get(position);
        "selected pickup time in UTC : ".concat(String.valueOf(pickupTimeLong));
        timeListener.onTimeSelected(pickupTimeLong);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_folix_order_confirm, container, false);
        fromView = view.findViewById(R.id.fromPlace);
        toView = view.findViewById(R.id.toPlace);

        if ( fromAddress != null && fromAddress.getAddressLine(0).length() > 0 ) {
            fromView.setText(fromAddress.getAddressLine(0));
        }

        if ( toAddress != null && toAddress.getAddressLine(0).length() > 0 ) {
            toView.setText(toAddress.getAddressLine(0));
        }

        ListView pickupTimeList = view.findViewById(R.id.pickup_time_list);

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        AppCompatButton btnSelectFrom = view.findViewById(R.id.btnSelectFrom);
        AppCompatButton btnSelectTo = view.findViewById(R.id.btnSelectTo);

        btnSelectFrom.setOnClickListener(this::onSelectFromClick);
        btnSelectTo.setOnClickListener(this::onSelectToClick);

        // The adapter receives the shared list and reports row taps by position to
        // onPickupTimeClick.
        adapter = new PickUpTimeAdapter(getActivity(), pickupTimes, this::onPickupTimeClick);
        pickupTimeList.setAdapter(adapter);

        if (mapFragment != null) {
            mapFragment.getMapAsync(this::onMapReady);
        }

        return view;
    }


    /**
     * Zoom stays between 10 and 16, while scrolling and the location button stay on. The 150 px
     * top padding keeps the fitted area below the top edge of the map. The stored addresses are
     * then replayed to draw markers, and the camera is fitted without animation.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMinZoomPreference(10);
        this.googleMap.setMaxZoomPreference(16);
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        this.mapReady = true;
        this.googleMap.setOnMapClickListener(FolixOrderConfirmFragment::onMapTapped);
        this.googleMap.setPadding(0,150,0,0);
        this.onAddressesChanged(fromAddress, toAddress);
        fitMapBounds(false);
    }


    private static void onMapTapped(LatLng point) {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }


    @Override
    public void onPause() {
        super.onPause();
        if ( mapFragment != null )
           mapFragment.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if ( mapFragment != null ) {
            mapFragment.onResume();

            // Refits only after the first map callback has run; before that there are no markers
            // to fit.
            if (mapReady) {
                // false until onMapReady has run
                fitMapBounds(false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if ( mapFragment != null ) {
            mapFragment.onStart();
        }

    }

    /**
     * Each string goes through TimeProvider.parseTime and is added to the shared list in input
     * order. An empty input leaves the list empty.
     */
    public void setPickupTimes( List<String> times ) {
      /// Write longs to list item
        String date;
        pickupTimes.clear();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        TimeZone tz = TimeZone.getDefault();
        df.setTimeZone(tz);
        long millis = 0;
        for (int p=0;p<times.size();p++) {
            date = times.get(p);
            millis = TimeProvider.getInstance().parseTime(date);
            pickupTimes.add(millis);
        }
       // The wizard fills the times before the view exists; the adapter made then shares the list.
       if (adapter != null)
           adapter.notifyDataSetChanged();
    }

    public void setTimeListener(TimeSelectListener listener) {
      this.timeListener = listener;
    }

    public void setListener(PickupTimeListener listener) {
      this.listener = listener;
    }

    /**
     * Widens the bounds of the existing markers by 0.005 degrees to the west, south and east and
     * by 0.008 degrees to the north. It pads them by 40% of half the smaller side of the map view.
     * Example: a single marker at 60.000, 22.000 gives bounds from 59.995, 21.995 to 60.008,
     * 22.005; a 1080 by 1600 view gives 1080 / 2 = 540 and a padding of 216 px.
     */
    public void fitMapBounds(boolean animation) {
        if ( toMarker == null && fromMarker == null ) return;
        LatLngBounds.Builder boundsBuilder  = new LatLngBounds.Builder();
        if ( fromMarker != null )
           boundsBuilder = boundsBuilder.include(fromMarker.getPosition());
        if ( toMarker != null )
           boundsBuilder = boundsBuilder.include(toMarker.getPosition());
        LatLngBounds bounds = boundsBuilder.build();
        // widen the bounds a little, more to the north
        float offSet = 0.005f;
        float offSetAbove = 0.008f;
        LatLng sw = bounds.southwest;
        LatLng southwest = new LatLng(sw.latitude - offSet, sw.longitude - offSet);
        LatLng ne = bounds.northeast;
        LatLng northeast = new LatLng(ne.latitude + offSetAbove, ne.longitude + offSet);

        bounds = new LatLngBounds.Builder().include(northeast).include(southwest).build();
        // The integer division runs before the value widens to double, so an odd side such as 1081
        // still gives 540.
        double vol = Math.min(mapFragment.getView().getWidth(), mapFragment.getView().getHeight()) / 2;
        CameraUpdate movement = CameraUpdateFactory.newLatLngBounds(bounds, (int) (vol * 0.4));
        if ( googleMap != null ) {
            if ( animation )
                googleMap.animateCamera(movement);  // map has been init, apply changes
            else
                googleMap.moveCamera(movement);
        }
    }


}
