/*
 * Shows a tappable location field that opens the Google Places autocomplete overlay, limited to
 * addresses in Finland and biased toward a rectangle the caller sets. Taps on the field go to
 * launchAutocomplete, which builds the Places intent and starts it through placeLauncher; the
 * outcome comes back to onPlaceResult. On success the chosen address is written back into the
 * field and the place is passed to the listener set by setPlaceListener. setLocationBounds must be
 * called before the field is tapped, because the launch reads both corners of the bounds.
 */
package net.valdeza.turunjoukkoliikenne.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.Arrays;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;

public class CustomSupportPlaceAutocompleteFragment extends Fragment {
    private LatLngBounds locationBounds;
    private PlaceSelectionListener placeListener;
    private TextView editLocationView;

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed and before it starts, as the Activity Result API requires.
     */
    private final ActivityResultLauncher<Intent> placeLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onPlaceResult(result)
    );

    /**
     * Only RESULT_OK and the Places RESULT_ERROR code are handled, so a cancelled overlay changes
     * nothing. A place without an address leaves the field text as it was, but the place still
     * reaches the listener.
     */
    private void onPlaceResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            if (result.getData() != null) {
                Intent intent = result.getData();
                Place place = Autocomplete.getPlaceFromIntent(intent);
                Log.i("CustomAutocompleteFrag", "Place: " + place.getName() + ", " + place.getId());

                final String address = place.getAddress();
                if (address != null) {
                    setLocationText(address);
                }

                if (placeListener != null) {
                    placeListener.onPlaceSelected(place);
                }
            }
        } else if (result.getResultCode() == AutocompleteActivity.RESULT_ERROR) {
            if (result.getData() != null) {
                Intent intent = result.getData();
                Status status = Autocomplete.getStatusFromIntent(intent);
                Log.i("CustomAutocompleteFrag", status.getStatusMessage());
            }
        }
    }

    private void onLocationClick(View v) {
        launchAutocomplete();
    }

    private void launchAutocomplete() {
        String apiKey = getString(R.string.google_places_key);
        // Places is initialized on the first launch using the key from resources; later launches
        // skip this step.
        if (!Places.isInitialized()) {
            Places.initialize(getActivity(), apiKey);
        }
        // Set the fields to specify which types of place data to return.
        List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);


        // Start the autocomplete intent.
        Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.OVERLAY, fields).setInitialQuery(editLocationView.getText().toString())
                .setLocationBias(RectangularBounds.newInstance(locationBounds.southwest, locationBounds.northeast))
                .setCountry("FI")
                .setTypeFilter(TypeFilter.ADDRESS)
                .build(getActivity());
        // The overlay opens with the field's current text as its query, so reopening it continues
        // from the last chosen address.
        placeLauncher.launch(intent);
    }

    public void setLocationBounds(LatLngBounds locationBounds) {
        this.locationBounds = locationBounds;
    }

    public void setPlaceListener(PlaceSelectionListener placeListener) {
        this.placeListener = placeListener;
    }

    /**
     * Before onCreateView or after onDestroyView the text is dropped, which also covers place
     * results that arrive while the view is gone.
     */
    public void setLocationText(CharSequence text) {
        if (editLocationView != null) {
            editLocationView.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_place_autocomplete, container, false);
        editLocationView = view.findViewById(R.id.editLocation);
        editLocationView.setOnClickListener(v -> onLocationClick(v));
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is destroyed so that setLocationText and late results don't
        // write into a detached view.
        editLocationView = null;
        super.onDestroyView();
    }
}
