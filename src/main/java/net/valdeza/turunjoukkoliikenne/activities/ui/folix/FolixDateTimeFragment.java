/*
 * Lets the user set a pickup time, either as soon as possible or as a picked date plus time, and
 * shows the origin and destination as markers on a map that cannot be scrolled. The date and time
 * pickers fill dateCalendar and timeCalendar and switch the confirm button away from its as-soon
 * text. onConfirmClick then turns the choice into epoch milliseconds for the time listener and
 * reports step 6. The host pushes addresses through onAddressesChanged, which re-enables the
 * buttons and redraws the markers once the map is ready; the from and to buttons report steps 2
 * and 3.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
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
import app.ui.DatePickerFragment;

import java.util.Calendar;
import java.util.Date;

import net.valdeza.turunjoukkoliikenne.R;

/**
 * A FolixDateTimeFragment fragment
 * if pickup datetime is not selected assume now
 */
public class FolixDateTimeFragment extends Fragment implements AddressPairListener {

    /**
     * Receives step codes from this fragment: 2 to change the origin, 3 to change the destination,
     * and 6 after a pickup time is confirmed.
     */
    public interface DateSelectListener {
        void onSelected(int i);
    }

    /**
     * Receives the pickup time as milliseconds since the epoch, or 0 when buildPickupDate returned
     * null.
     */
    public interface TimeSelectListener {
        void onTimeSelected( long utcMillis);
    }

    /**
     * The last known non-null addresses. A null argument to onAddressesChanged keeps the previous
     * value, so one side can be updated alone.
     */
    private Address fromAddress, toAddress;

    private DateSelectListener listener;

    private TimeSelectListener timeListener;

    private TextView fromView;
    private TextView toView;

    private SupportMapFragment mapFragment;
    private GoogleMap googleMap = null;
    private Button timeButton;
    private TextView dateView;
    private TextView timeView;
    private AppCompatButton fromButton;
    private AppCompatButton toButton;

    /**
     * Null until the date picker returns; holds the picked day, month and year.
     */
    private Calendar dateCalendar;
    /**
     * Null until a time is set. It is the same Calendar object the TimePickerHelper filled.
     */
    private Calendar timeCalendar;

    private Marker fromMarker = null, toMarker = null;

    private DatePickerFragment.DateSelectedListener dateListener;

    private LinearLayout errorLayout;
    private TextView errorText;

    /**
     * Localized texts that also mark state. onConfirmClick compares view texts against them to
     * tell the as-soon mode from a custom time, and an unset date or time from a set one.
     */
    private String asSoonText, selectText, setDateText, setTimeText;

    /**
     * Set by onMapReady; marker drawing and the resume refit wait for it.
     */
    private boolean mapReady = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public FolixDateTimeFragment() {
        // Required empty public constructor
    }

    /**
     * The confirm button shows asSoonText until a date or time is picked, so its text selects the
     * branch. Example: a provider time of 14:37:52 gives 14:37:00 on the same day in the as-soon
     * branch; only the seconds field is cleared.
     */
    private void onConfirmClick(View view) {

        Date pickupDate;
        String pickupDateString = "";
        long pickupDateLong = 0;

        if ( timeButton.getText().equals(asSoonText)) {
            // current time with the seconds set to 0
           long currentMillis = TimeProvider.getInstance().getCurrentTime();
           Calendar cal = Calendar.getInstance();
           Date currentTime = new Date(currentMillis);
           cal.setTime(currentTime);
           cal.set(Calendar.SECOND, 0);
           Date modifiedDate = cal.getTime();
           pickupDate = modifiedDate;
           pickupDateLong = pickupDate.getTime();
          "selected pickup time in local time : ".concat(pickupDate.toString());
        }
        else {
            // Returning early leaves the buttons enabled and calls no listener, so the user can
            // fill the red field and tap again.
            if ( dateView.getText().equals(setDateText) ) {
                int resColor = ContextCompat.getColor(getActivity(), R.color.red);
                dateView.setTextColor(resColor);
                return;
            }

            if (timeView.getText().equals(setTimeText)) {
                int resColor = ContextCompat.getColor(getActivity(), R.color.red);
                timeView.setTextColor(resColor);
                return;
            }
            // Only the time text is reset here; the date text turns black again in onDateSelected.
            int resColor = ContextCompat.getColor(getActivity(), R.color.black);
            timeView.setTextColor(resColor);

            // Both placeholder checks passed, which means onDateSelected and a non-empty onTimeSet
            // have run and both calendars are set.
            pickupDate = buildPickupDate();
            if ( pickupDate != null ) {
                pickupDateString = pickupDate.toString();
                pickupDateLong = pickupDate.getTime();
            }
        }
        "DateTime ; ".concat(pickupDateString);
        // timeListener and listener are called without null checks, so the host must set both
        // before the user can confirm.
        timeListener.onTimeSelected(pickupDateLong);

        // The buttons stay disabled until showError or onAddressesChanged enables them again,
        // which blocks a second confirm while the host handles this one.
        timeButton.setEnabled(false);
        fromButton.setEnabled(false);
        toButton.setEnabled(false);

        listener.onSelected(6);
    }

    /**
     * A stale error is hidden before the host switches to choosing an address.
     */
    private void onSelectFromClick(View view) {
        errorLayout.setVisibility(View.GONE);
        listener.onSelected(2);
    }

    private void onSelectToClick(View view) {
        errorLayout.setVisibility(View.GONE);
        listener.onSelected(3);
    }

    /**
     * Switching the button to selectText sends the next confirm into the custom branch, which then
     * also requires a time.
     */
    private void onDateSelected(Calendar returnDate) {
        "returnDate ".concat(returnDate.toString());
        int resColor = ContextCompat.getColor(getActivity(), R.color.black);
        dateView.setTextColor(resColor);
        String dateStr = DateFormat.getLongDateFormat(getActivity()).format(returnDate.getTime());
        dateView.setText(dateStr);
        dateCalendar = returnDate;
        timeButton.setText(selectText);
    }

    /**
     * Each tap creates a new picker. dateListener is assigned in onCreateView, which runs before
     * this handler can fire.
     */
    private void showDatePicker(View v) {
        DatePickerFragment dateFragment = new DatePickerFragment();
        dateFragment.setListener(dateListener);
        dateFragment.show(getParentFragmentManager(), "datePicker");
    }

    private static void onMapTapped(LatLng point) {
    }

    /**
     * Scrolling, the compass, the location button and the zoom controls are off, and zoom is held
     * between levels 8 and 16. The markers are drawn 300 ms later on the main thread, through
     * reloadAddresses.
     */
    private void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        UiSettings uiSettings = googleMap.getUiSettings();
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        this.mapReady = true;
        this.googleMap.setMinZoomPreference(8);
        this.googleMap.setMaxZoomPreference(16);
        this.googleMap.getUiSettings().setTiltGesturesEnabled(false);
        this.googleMap.setOnMapClickListener(FolixDateTimeFragment::onMapTapped);
        // draw the markers after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(this::reloadAddresses,300);
    }

    /**
     * Feeding the stored fields back through onAddressesChanged draws both markers and fits the
     * camera, now that mapReady is true.
     */
    private void reloadAddresses() {
        onAddressesChanged(fromAddress, toAddress);
    }

    public void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public void setTimeListener(TimeSelectListener listener) {
        this.timeListener = listener;
    }

    /**
     * Also re-enables the buttons that onConfirmClick disabled, so the user can retry. The
     * timeButton null check covers calls made before the view exists.
     */
    public void showError(String error) {
        errorText.setText(error);
        errorLayout.setVisibility(View.VISIBLE);
        if ( timeButton != null ) {
            timeButton.setEnabled(true);
            fromButton.setEnabled(true);
            toButton.setEnabled(true);
        }
    }

    /**
     * Builds bounds from whichever markers exist, one or both, and moves the camera to them with
     * 10 px padding. With no marker it returns at once; without a map it only computes the bounds.
     */
    public void fitMapBounds(boolean animation) {
        if ( fromMarker == null && toMarker == null )
            return;
        LatLngBounds.Builder boundsBuilder  = new LatLngBounds.Builder();
        if ( fromMarker != null )
            boundsBuilder = boundsBuilder.include(fromMarker.getPosition());
        if ( toMarker != null )
            boundsBuilder = boundsBuilder.include(toMarker.getPosition());
        LatLngBounds bounds = boundsBuilder.build();
        double vol = getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels;
        int offSet = 10;
        CameraUpdate movement = CameraUpdateFactory.newLatLngBounds(bounds, offSet);
        if ( googleMap != null ) {
            if ( animation )
                googleMap.animateCamera(movement);  // map has been init, apply changes
            else
                googleMap.moveCamera(movement);
        }
    }

    /**
     * Called by the host and by reloadAddresses. Addresses are stored even before the map is
     * ready, but texts and markers change only after it is ready. Existing markers are moved and
     * retitled rather than added again: green for the origin, blue for the destination.
     */
    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {
        if ( timeButton != null ) {
            timeButton.setEnabled(true);
            fromButton.setEnabled(true);
            toButton.setEnabled(true);
        }

        LatLng latLng;
        if ( fromAddress != null ) {
            this.fromAddress = fromAddress;
        }

        if ( toAddress != null ) {
            this.toAddress = toAddress;
        }

        if ( googleMap != null && mapReady ) {
            if (this.fromAddress != null) {
                if ( fromView != null ) {
                    fromView.setText(this.fromAddress.getAddressLine(0));
                }
                latLng = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());
                if (fromMarker != null) {
                    fromMarker.setPosition(latLng);
                    fromMarker.setTitle(this.fromAddress.getAddressLine(0));
                } else
                    fromMarker = googleMap.addMarker(new MarkerOptions().position(latLng).
                            title(this.fromAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));
                fromMarker.showInfoWindow();
            }

            if (this.toAddress != null) {
                toView.setText(this.toAddress.getAddressLine(0));
                latLng = new LatLng(this.toAddress.getLatitude(), this.toAddress.getLongitude());
                if (toMarker != null) {
                    toMarker.setPosition(latLng);
                    toMarker.setTitle(this.toAddress.getAddressLine(0));
                } else
                    toMarker = googleMap.addMarker(new MarkerOptions().position(latLng).
                            title(this.toAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
                toMarker.showInfoWindow();
            }

            // With an origin but no destination yet, a blue destination marker is placed on the
            // origin. Once that marker exists, a later destination moves it.
            if (this.toAddress == null && toMarker == null && this.fromAddress != null) {
                // tearoff keikka
                latLng = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());
                toMarker = googleMap.addMarker(new MarkerOptions().position(latLng).
                        title(this.fromAddress.getAddressLine(0)).icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
                toMarker.showInfoWindow();
            }

            fitMapBounds(true);
        }
    }

    /**
     * The addresses go straight into fields rather than an arguments bundle; onCreateView and the
     * map callback read them from there.
     */
    public static FolixDateTimeFragment newInstance(Address fromAddress, Address toAddress) {
        FolixDateTimeFragment fragment = new FolixDateTimeFragment();
        fragment.fromAddress = fromAddress;
        fragment.toAddress = toAddress;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_folix_order_date_time, container, false);

        fromView = view.findViewById(R.id.fromPlace);
        toView = view.findViewById(R.id.toPlace);

        errorLayout = view.findViewById(R.id.ll_error);
        errorLayout.setVisibility(View.GONE);
        errorText = view.findViewById(R.id.tv_error);

        // The texts are filled only when the first address line is non-empty; otherwise the
        // layout's own text stays.
        if ( fromAddress != null && fromAddress.getAddressLine(0).length() > 0 ) {
            fromView.setText(fromAddress.getAddressLine(0));
        }

        if ( toAddress != null && toAddress.getAddressLine(0).length() > 0 ) {
            toView.setText(toAddress.getAddressLine(0));
        }

        // The map is a child fragment declared in the layout, so it is looked up through the child
        // fragment manager.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);

        timeView = view.findViewById(R.id.pickup_time);
        timeButton = view.findViewById(R.id.btnPickupTime);

        timeButton.setOnClickListener(this::onConfirmClick);

        asSoonText = getContext().getString(R.string.as_soon_as_possible);
        timeButton.setText(asSoonText);

        selectText = getContext().getString(R.string.select);

        bindTimePicker(timeView, getContext());

        dateView = view.findViewById(R.id.pickup_date);

        setDateText = getContext().getString(R.string.set_date);
        // These placeholder texts are what onConfirmClick compares against to detect an unset date
        // or time.
        dateView.setText(setDateText);

        setTimeText = getContext().getString(R.string.set_time);
        timeView.setText(setTimeText);

        fromButton = view.findViewById(R.id.btnSelectFrom);
        toButton = view.findViewById(R.id.btnSelectTo);

        fromButton.setOnClickListener(this::onSelectFromClick);
        toButton.setOnClickListener(this::onSelectToClick);

        // Assigned before any date picker can open, since showDatePicker hands this listener to
        // each new picker.
        dateListener = this::onDateSelected;

        dateView.setOnClickListener(this::showDatePicker);

        mapFragment.getMapAsync(this::onMapReady);

        return view;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }

    /**
     * Hides any error so it is gone when the fragment comes back.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
        hideError();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapFragment.onResume();
        // Refits without animation only after the first map callback has run.
        if ( mapReady ) {
            fitMapBounds(false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mapFragment.onStart();
    }

    /**
     * Each tap creates a new helper, so its calendar starts null and the dialog opens at the
     * current device time.
     */
    private void bindTimePicker(TextView time, Context context) {
            /// Add dialog to view.
        time.setOnClickListener(view -> new TimePickerHelper(time, context).show());
    }

    /**
     * Combines the hour and minute from timeCalendar with the day, month and year from
     * dateCalendar in a fresh Calendar with seconds set to zero. Both calendars must be non-null
     * before the first get call. Example: day 5 and month index 2 with a time of 09:30 give
     * 09:30:00 on that day in the default time zone.
     */
    public Date buildPickupDate() {
        int hours = 0;
        int minutes = 0;
        hours = timeCalendar.get(Calendar.HOUR_OF_DAY);
        minutes = timeCalendar.get(Calendar.MINUTE);
        int day = dateCalendar.get(Calendar.DAY_OF_MONTH);
        int month = dateCalendar.get(Calendar.MONTH);
        int year = dateCalendar.get(Calendar.YEAR);

        if ( dateCalendar != null && timeCalendar != null ) {
            // set calendar using hours and minutes and dd mm year, second to zero
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, hours);
            cal.set(Calendar.MINUTE, minutes);
            cal.set(Calendar.DAY_OF_MONTH, day);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.SECOND, 0);
            return cal.getTime();
        }
        return null;
    }

    public void hideError() {
        errorLayout.setVisibility(View.GONE);
    }


    /**
     * An inner class, not a static one: onTimeSet writes the outer fragment's timeCalendar,
     * timeButton and timeView directly.
     */
    public class TimePickerHelper implements TimePickerDialog.OnTimeSetListener {
        /// Fields
        private final TextView textView;
        private final Context context;
        private Calendar calendar;
        private java.text.DateFormat timeFormat;

        TimePickerHelper(TextView textView, Context context){
            this.textView = textView;
            this.context = context;
        }

        /**
         * Opens the dialog at the calendar's hour and minute, using the user's 12 or 24 hour
         * setting. The dialog calls back onTimeSet on this helper.
         */
        public void show() {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            int hours = 0;
            int minutes = 0;
            hours = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);

            boolean isDefaultFormat = android.text.format.DateFormat.is24HourFormat(getActivity());
            TimePickerDialog dialog = new TimePickerDialog(context, R.style.MaterialDatePickerTheme, this, hours, minutes, isDefaultFormat);
            dialog.show();
        }

        /** Callback received when the user "picks" a time in the dialog */
        @Override
        public void onTimeSet(TimePicker view, int hours, int minutes) {
            if (timeFormat == null) {
                timeFormat = android.text.format.DateFormat.getTimeFormat(getActivity());
            }

            // The date part is reset to the provider's current time before the picked hour and
            // minute are set. buildPickupDate reads only the hour and minute from this calendar,
            // so the day here has no effect.
            long currentMillis = TimeProvider.getInstance().getCurrentTime();
            Date currentTime = new Date(currentMillis);
            calendar.setTime(currentTime);

            calendar.set(Calendar.HOUR_OF_DAY, hours);
            calendar.set(Calendar.MINUTE, minutes);

            String time = timeFormat.format(calendar.getTime());
            timeCalendar = calendar;
            // A non-empty formatted time puts the confirm button into custom mode; an empty one
            // falls back to as-soon mode.
            if ( time.length() > 0 ) {
                timeButton.setText(selectText);
                textView.setText(time);
                int resColor = ContextCompat.getColor(getActivity(), R.color.black);
                timeView.setTextColor(resColor);
            }
            else {
                timeButton.setText(asSoonText);
            }
        }
    }


}
