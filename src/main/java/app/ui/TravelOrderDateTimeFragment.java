/*
 * Lets the user choose a pickup date and time, or ask for the soonest pickup, for a trip shown as
 * labels and as green and blue markers on a map with its gestures off. Addresses arrive through
 * onAddressesChanged or setToAddress and are replayed in onMapReady, because the map loads
 * asynchronously. The pickup button's label doubles as the mode. While it reads the
 * as-soon-as-possible text, a tap sends the current minute. After a date or time is picked it
 * reads the select text, and a tap checks both pickers, combines them in getPickupDate and sends
 * the result. Sending disables the pickup and address buttons and reports step 3; showError or a
 * new address enables them again.
 */
package app.ui;

import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import app.util.MapPolygonHelper;
import app.location.AddressPairListener;
import app.security.TimeProvider;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.Marker;
import geo.ColorResolver;

import java.util.Calendar;
import java.util.Date;

import net.valdeza.turunjoukkoliikenne.R;

public class TravelOrderDateTimeFragment extends Fragment implements AddressPairListener {
    private Location location;
    private final String placeTitle = null;
    private DateTimeStepListener stepListener;
    private GoogleMap googleMap = null;
    private boolean mapReady = false;
    private SupportMapFragment mapFragment;
    private Address fromAddress;
    private Address toAddress;
    private TextView fromText, toText;
    private LinearLayout errorLayout;
    private TextView errorText;
    private Button pickupTimeButton;
    private AppCompatButton fromButton, toButton;
    /**
     * Assigned in onCreateView and handed to each DatePickerFragment opened from the date label.
     */
    private DatePickerFragment.DateSelectedListener dateSelectedListener;
    /**
     * Loaded in onCreateView; the button and label texts are compared against these strings to
     * tell the mode and which picker is still unset.
     */
    private String asSoonAsPossibleText, selectText, setDateText, setTimeText;
    private TextView pickupDateText;
    private TextView pickupTimeText;
    private Marker fromMarker = null;
    private Marker toMarker = null;
    /**
     * pickupCalendar supplies only hour and minute, and dateCalendar only day, month and year;
     * both stay null until the user picks them.
     */
    private Calendar pickupCalendar;
    private Calendar dateCalendar;
    public interface DateTimeStepListener {
        void onStepChanged(final int step);
    }
    private PickupTimeListener timeListener;

    private final LatLngBounds defaultBounds = null;

    public interface PickupTimeListener {
        void onTimeSelected(final long pickupTimeMillis);
    }

    /**
     * Time picker bound to one label. Each tap builds a new helper, so its calendar starts empty
     * and the dialog opens at the current hour and minute from Calendar.getInstance.
     */
    public class TimePickerHelper implements TimePickerDialog.OnTimeSetListener {

        private final TextView textView;
        private final Context context;
        private java.text.DateFormat timeFormat;
        private Calendar calendar;

        TimePickerHelper(final TextView textView, final Context context) {
            super();

            this.textView = textView;
            this.context = context;
        }

        public void show() {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }

            final int hour = calendar.get(Calendar.HOUR_OF_DAY);
            final int minute = calendar.get(Calendar.MINUTE);

            // Follows the device's 12- or 24-hour setting, so the dialog matches the displayed
            // time format.
            final boolean is24Hour = DateFormat.is24HourFormat(getActivity());
            final TimePickerDialog picker = new TimePickerDialog(context, R.style.MaterialDatePickerTheme, this, hour, minute, is24Hour);
            picker.show();
        }

        @Override
        public void onTimeSet(final TimePicker timePicker, int hourOfDay, final int minute) {
            final String updatedTime;

            if (this.timeFormat == null) {
                this.timeFormat = DateFormat.getTimeFormat(getActivity());
            }

            // The calendar is reset to TimeProvider's current time before the chosen hour and
            // minute are applied, so seconds and milliseconds come from now; getPickupDate reads
            // only hour and minute from it.
            final long tstamp = TimeProvider.getInstance()
                    .getCurrentTime();

            final Date date = new Date(tstamp);

            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            updatedTime = this.timeFormat.format(calendar.getTime());

            // pickupCalendar refers to this helper's calendar object itself, not to a copy.
            pickupCalendar = calendar;

            // A non-empty formatted time switches the button to the select text, which sends
            // onPickupTimeClick down the explicit-time path. It also turns the label back to black
            // after an earlier red warning.
            if (updatedTime.length() > 0) {
                pickupTimeButton.setText(selectText);
                this.textView.setText(updatedTime);
                final int timeColor = androidx.core.content.ContextCompat.getColor(getActivity(), R.color.black);
                pickupTimeText.setTextColor(timeColor);

            } else {
                pickupTimeButton.setText(asSoonAsPossibleText);
            }
        }
    }

    private static void onMapClick(LatLng position) {

    }

    private void onMapReady(GoogleMap map) {
        this.googleMap = map;

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setCompassEnabled(false);
        // With zoom, scroll and rotate gestures off, the camera moves only through
        // updateMapBounds.
        uiSettings.setZoomGesturesEnabled(false);
        uiSettings.setScrollGesturesEnabled(false);
        uiSettings.setMapToolbarEnabled(false);

        mapReady = true;

        this.googleMap.getUiSettings().setRotateGesturesEnabled(false);
        this.googleMap.setOnMapClickListener(position -> onMapClick(position));

        // Replays the addresses stored before the map existed. Because mapReady is already true,
        // that call animates a fit that includes both markers, and the instant fit that follows
        // leaves the start marker out.
        onAddressesChanged(fromAddress, toAddress);

        updateMapBounds(false, false);
    }

    public static TravelOrderDateTimeFragment newInstance() {
        return new TravelOrderDateTimeFragment();
    }

    private void openTimePicker(final TextView textView, final Context context, View v) {
        final TimePickerHelper picker = new TimePickerHelper(textView, context);
        picker.show();
    }

    private void setTimeClickListener(final TextView textView, final Context context) {
        textView.setOnClickListener(v -> openTimePicker(textView, context, v));
    }

    private void onPickupTimeClick(View v) {
        String dateTime = "";
        long pickupTimeMillis;

        // The label decides the mode: onCreateView sets it to the as-soon-as-possible text, and it
        // switches to the select text once a date or time is picked.
        boolean asSoonAsPossible = pickupTimeButton.getText()
                .equals(asSoonAsPossibleText);

        if (asSoonAsPossible) {
            long tstamp = TimeProvider.getInstance()
                    .getCurrentTime();

            Calendar calendar = Calendar.getInstance();
            Date date = new Date(tstamp);

            // Zeroing the seconds leaves the milliseconds from TimeProvider's time: 12:34:56.789
            // becomes 12:34:00.789.
            calendar.setTime(date);
            calendar.set(Calendar.SECOND, 0);

            date = calendar.getTime();

            pickupTimeMillis = date.getTime();

            new StringBuilder().append("selected pickup time in local time : ").append(date);

        } else {
            // A missing date is checked before a missing time, so each tap turns at most one label
            // red and sends nothing to the listener.
            if (pickupDateText.getText()
                    .equals(setDateText)) {
                final int dateRed = androidx.core.content.ContextCompat.getColor(getActivity(), R.color.red);
                pickupDateText.setTextColor(dateRed);
                return;
            }

            if (pickupTimeText.getText()
                    .equals(setTimeText)) {
                final int timeRed = androidx.core.content.ContextCompat.getColor(getActivity(), R.color.red);
                pickupTimeText.setTextColor(timeRed);
                return;
            }

            final int timeColor = androidx.core.content.ContextCompat.getColor(getActivity(), R.color.black);
            pickupTimeText.setTextColor(timeColor);

            // When getPickupDate returns null, 0 milliseconds is sent to the listener in place of
            // a time.
            final Date pickupDate = getPickupDate();

            if(pickupDate != null) {
                dateTime = pickupDate.toString();
                pickupTimeMillis = pickupDate.getTime();

            } else {
                pickupTimeMillis = 0;
            }
        }

        new StringBuilder().append("DateTime ; ").append(dateTime);

        // timeListener and stepListener must be set by now. Disabling the three buttons blocks
        // repeat requests until showError or onAddressesChanged enables them again.
        timeListener.onTimeSelected(pickupTimeMillis);
        pickupTimeButton.setEnabled(false);
        fromButton.setEnabled(false);
        toButton.setEnabled(false);

        stepListener.onStepChanged(3);
    }

    private void onFromClick(View v) {
        errorLayout.setVisibility(View.GONE);

        stepListener.onStepChanged(0);
    }
    private void onToClick(View v) {
        errorLayout.setVisibility(View.GONE);

        stepListener.onStepChanged(1);
    }

    /**
     * Stores the chosen date for getPickupDate, shows it in the long date format and switches the
     * button to the select text.
     */
    private void onDateSelected(Calendar returnDate) {
        new StringBuilder().append("returnDate ").append(returnDate);

        int color = androidx.core.content.ContextCompat.getColor(getActivity(), R.color.black);
        pickupDateText.setTextColor(color);
        final String dateText = android.text.format.DateFormat.getLongDateFormat(getActivity())
                .format(returnDate.getTime());
        pickupDateText.setText(dateText);

        dateCalendar = returnDate;
        pickupTimeButton.setText(selectText);
    }

    private void openDatePicker(View view) {
        DatePickerFragment pickerFragment = new DatePickerFragment();
        pickerFragment.setListener(dateSelectedListener);
        // The result comes back through dateSelectedListener to onDateSelected.
        pickerFragment.show(getParentFragmentManager(), "datePicker");
    }

    public void setStepListener(DateTimeStepListener listener) {
        stepListener = listener;
    }

    public void setTimeListener(PickupTimeListener listener) {
        timeListener = listener;
    }

    /**
     * Needs the view to exist, because errorText and errorLayout are bound in onCreateView. The
     * null check on pickupTimeButton also stands for fromButton and toButton, since all three are
     * assigned there.
     */
    public void showError(final String error) {

        errorText.setText(error);
        errorLayout.setVisibility(View.VISIBLE);

        if (pickupTimeButton != null) {
            pickupTimeButton.setEnabled(true);
            fromButton.setEnabled(true);
            toButton.setEnabled(true);
        }
    }

    public void setToAddress(final String placeTitle, final String placeCategory, double lat, double lng) {
        // Replaces the destination and enables the destination button; unlike onAddressesChanged,
        // it leaves the toText label unchanged.
        toAddress = MapPolygonHelper.createAddress(placeTitle, placeCategory, placeCategory, lat, lng);
        toButton.setEnabled(true);

        if (toMarker == null && googleMap != null) {
            this.toMarker = googleMap.addMarker(new MarkerOptions().position(new LatLng(lat, lng))
                    .title(this.placeTitle)
                    .icon(ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
        }

        // This block also runs for a marker created just above, so the title ends up as the
        // placeTitle parameter, not the field of the same name.
        if (toMarker != null) {
            this.toMarker.setPosition(new LatLng(lat, lng));
            this.toMarker.setTitle(placeTitle);
            this.toMarker.showInfoWindow();
        }

        // Animates a fit around the destination marker alone, leaving the start marker out.
        updateMapBounds(true, false);
    }

    /**
     * inclFrom decides whether the start marker joins the bounds; the destination marker is
     * included whenever it exists.
     */
    public void updateMapBounds(final boolean animate, final boolean inclFrom) {
        if (toMarker == null && fromMarker == null) {
            if (mapReady && googleMap != null && defaultBounds != null) {

                final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(
                        defaultBounds,
                        (int) (((getResources().getDisplayMetrics().widthPixels * getResources().getDisplayMetrics().heightPixels) / 2) * 0.4));

                googleMap.animateCamera(update);
            }

            return;
        }

        final LatLngBounds.Builder builder = new LatLngBounds.Builder();

        if (fromMarker != null && inclFrom) {
            builder.include(fromMarker.getPosition());
        }

        if (toMarker != null) {
            builder.include(toMarker.getPosition());
        }

        final LatLngBounds bounds = builder.build();

        // Padding comes from boundsPadding, which gives 0 while the map fragment has no view.
        final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, boundsPadding());

        if(googleMap != null) {

            if (animate) {
                googleMap.animateCamera(update);

            } else {
                googleMap.moveCamera(update);
            }
        }
    }

    @Override
    public void onAddressesChanged(Address fromAddress, Address toAddress) {

        // Any address change re-enables the pickup and address buttons that a sent pickup request
        // disabled.
        if (pickupTimeButton != null) {
            pickupTimeButton.setEnabled(true);
            fromButton.setEnabled(true);
            toButton.setEnabled(true);
        }

        // A null argument keeps the stored address and marker for that end; the info window is
        // reopened after each marker update.
        if (fromAddress != null) {
            this.fromAddress = fromAddress;

            fromText.setText(this.fromAddress.getAddressLine(0));
            LatLng startPos = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());

            if (fromMarker != null) {
                fromMarker.setPosition(startPos);
                fromMarker.setTitle(this.fromAddress.getAddressLine(0));

            } else if (googleMap != null) {
                this.fromMarker = googleMap.addMarker(new MarkerOptions().position(startPos).title(this.fromAddress.getAddressLine(0)).icon(
                        ColorResolver.resolveMarkerIcon(getActivity(), R.color.green)));
            }

            if (fromMarker != null) fromMarker.showInfoWindow();
        }

        if (toAddress != null) {
            this.toAddress = toAddress;

            toText.setText(this.toAddress.getAddressLine(0));
            LatLng endPos = new LatLng(this.toAddress.getLatitude(), this.toAddress.getLongitude());

            if (toMarker != null) {
                toMarker.setPosition(endPos);
                toMarker.setTitle(this.toAddress.getAddressLine(0));

            } else if (googleMap != null) {
                this.toMarker = googleMap.addMarker(new MarkerOptions().position(endPos).title(this.toAddress.getAddressLine(0)).icon(
                        ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));
            }

            if (toMarker != null) toMarker.showInfoWindow();
        }

        // without a destination, the destination marker is placed at the start
        if (this.toAddress == null && toMarker == null && this.fromAddress != null && googleMap != null) {

            LatLng endPos = new LatLng(this.fromAddress.getLatitude(), this.fromAddress.getLongitude());

            this.toMarker = googleMap.addMarker(new MarkerOptions().position(endPos).title(this.fromAddress.getAddressLine(0)).icon(
                    ColorResolver.resolveMarkerIcon(getActivity(), R.color.blue)));

            if (toMarker != null) toMarker.showInfoWindow();
        }

        // Animated fit that includes both markers; before the map is ready, onMapReady does the
        // replay instead.
        if (mapReady) {
            updateMapBounds(true, true);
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

        View view = inflater.inflate(R.layout.fragment_travel_order_date_time, container, false);

        fromText = (TextView) view.findViewById(R.id.fromPlace);
        toText = (TextView) view.findViewById(R.id.toPlace);
        errorLayout = (LinearLayout) view.findViewById(R.id.ll_error);
        // Starts hidden and is shown only by showError.
        errorLayout.setVisibility(View.GONE);
        errorText = (TextView) view.findViewById(R.id.tv_error);

        if (fromAddress != null && fromAddress.getAddressLine(0).length() > 0) {
            fromText.setText(fromAddress.getAddressLine(0));
        }

        if (toAddress != null && toAddress.getAddressLine(0).length() > 0) {
            toText.setText(toAddress.getAddressLine(0));
        }

        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        pickupTimeText = (TextView) view.findViewById(R.id.pickup_time);
        pickupTimeButton = (Button) view.findViewById(R.id.btnPickupTime);
        pickupTimeButton.setOnClickListener(this::onPickupTimeClick);
        asSoonAsPossibleText = getContext().getString(R.string.as_soon_as_possible);
        // Starts in as-soon-as-possible mode. The placeholder texts set on the date and time
        // labels below are what onPickupTimeClick compares against to detect an unset picker.
        pickupTimeButton.setText(asSoonAsPossibleText);
        selectText = getContext().getString(R.string.select);
        setTimeClickListener(pickupTimeText, getContext());

        pickupDateText = (TextView) view.findViewById(R.id.pickup_date);

        setDateText = getContext().getString(R.string.set_date);

        pickupDateText.setText(setDateText);

        setTimeText = getContext().getString(R.string.set_time);

        pickupTimeText.setText(setTimeText);

        fromButton = (AppCompatButton)view.findViewById(R.id.btnSelectFrom);
        toButton = (AppCompatButton)view.findViewById(R.id.btnSelectTo);

        fromButton.setOnClickListener(this::onFromClick);
        toButton.setOnClickListener(this::onToClick);

        dateSelectedListener = this::onDateSelected;

        pickupDateText.setOnClickListener(this::openDatePicker);

        // Map setup continues in onMapReady; addresses that arrive earlier are only stored.
        mapFragment.getMapAsync(this::onMapReady);

        if (placeTitle != null && placeTitle.length() > 0 && location != null) {
            setToAddress(placeTitle, "", location.getLatitude(), location.getLongitude());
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

        mapFragment.onPause();

        // Leaving the screen clears any error shown by showError.
        hideError();
    }

    @Override
    public void onResume() {
        super.onResume();

        mapFragment.onResume();

        if (mapReady) {
            // Instant fit, including the start marker, on each resume once the map is ready.
            updateMapBounds(false, true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        mapFragment.onStart();
    }

    /**
     * Combines hour and minute from pickupCalendar with day, month and year from dateCalendar on a
     * fresh Calendar and zeroes the seconds. Picking 08:30 and a date yields 08:30:00 on that
     * date, with milliseconds left from the current instant. Calendar.MONTH is zero-based on both
     * sides, so it is copied without adjustment.
     */
    public Date getPickupDate() {

        int pickupHour = pickupCalendar.get(Calendar.HOUR_OF_DAY);
        int pickupMin = pickupCalendar.get(Calendar.MINUTE);
        int pickupDay = dateCalendar.get(Calendar.DATE);
        int pickupMonth = dateCalendar.get(Calendar.MONTH);
        int pickupYear = dateCalendar.get(Calendar.YEAR);

        if (dateCalendar == null || pickupCalendar == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.HOUR_OF_DAY, pickupHour);
        calendar.set(Calendar.MINUTE, pickupMin);

        calendar.set(Calendar.DATE, pickupDay);
        calendar.set(Calendar.MONTH, pickupMonth);
        calendar.set(Calendar.YEAR, pickupYear);

        calendar.set(Calendar.SECOND, 0);

        final Date date = calendar.getTime();

        return date;
    }

    public void hideError() {
        this.errorLayout.setVisibility(View.GONE);
    }

    /**
     * 40% of half the smaller map view side, halved in integers first: a 720 x 1280 view gives 360
     * * 0.4 = 144 px.
     */
    private int boundsPadding() {
        final View mapView = mapFragment.getView();
        if (mapView == null) {
            return 0;
        }
        return (int) ((Math.min(mapView.getWidth(), mapView.getHeight()) / 2) * 0.4);
    }
}
