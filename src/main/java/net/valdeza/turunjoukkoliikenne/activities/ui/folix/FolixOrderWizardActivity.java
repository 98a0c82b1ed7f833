/*
 * Runs a step-by-step order flow for a product with a pickup and a drop-off location, swapping
 * fragments in one container. From a choice screen the user takes either a free-address path or a
 * bus-stop path, sets origin and destination, then picks a date and time. The time triggers a
 * product query whose available timestamps fill a confirm step, and choosing a slot writes both
 * locations into the product and launches the purchase screen. Product data, from the intent or
 * loaded in onStart, sets bounds, a map centre and stop lists, which the fragment factories read
 * when they are called. searchStarted and purchaseStarted keep a single query or purchase in
 * flight.
 */
package net.valdeza.turunjoukkoliikenne.activities.ui.folix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import androidx.activity.result.contract.ActivityResultContracts;
import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.Product2;
import app.model.ProductList;
import purchase.PurchaseObject;
import app.security.AnalyticsLogger;
import app.security.LocationFinder;
import app.security.TimeProvider;
import app.util.LocaleHelper;
import app.util.MapPolygonHelper;
import app.util.StatusBarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.SelectPaymentPrePurchaseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolixOrderWizardActivity extends AppCompatActivity {
    /**
     * Set by the origin step, whether it is a free address or a stop. Search and purchase need it
     * to be non-null.
     */
    private Address origin;
    private Address destination;


    /**
     * Stop lists for the bus-stop path. They are filled only when the product has the
     * ENFORCE_ONE_LOCATION flag, and stay null otherwise.
     */
    private ArrayList<Address> originOptions;
    private ArrayList<Address> destinationOptions;



    /**
     * The product's location polygon JSON, which the To step draws as its route.
     */
    private JSONObject productData;


    private PaymentAccount selectedAccount = null;
    private String messageText = null;

    private Product2 selectedProduct = null;
    private PurchaseObject purchaseObject;

    /**
     * Map limits taken from the product polygon, or failing that from its listed points. All map
     * fragments receive this value.
     */
    private LatLngBounds bounds = null;
    /**
     * Where the free From step centres its map. It is recomputed when missing or when it falls
     * outside bounds.
     */
    private Location centerLocation = null;

    /**
     * Position 1 from the choice screen starts the free-address path. Any other position starts
     * the bus-stop path, preselecting defaultOrigin.
     */
    private void showOriginStep(int position) {
        Fragment fragment;
        String tag;
        if (position == 1) {
            busStopMode = false;
            fragment = createFromLocationFragment();
            tag = "From";
        } else {
            busStopMode = true;
            fragment = createBusStopFragment(true, defaultOrigin);
            tag = "BusStop";
        }

        showFragment(fragment, tag, false);
    }

    /**
     * Pickup time chosen on the date/time step. The query sends it with the origin only.
     */
    private long pickupTime = 0;
    /**
     * Blocks a second purchase launch until the purchase result arrives.
     */
    private boolean purchaseStarted = false;
    /**
     * Blocks overlapping product queries until onProductSearchResult runs.
     */
    private boolean searchStarted = false;

    private void onPurchaseTimeChosen(long time) {
        submitPurchase(time);
    }

    /**
     * Records which path the choice screen started. The back-to-step handlers use it to reopen the
     * right fragment kind.
     */
    private boolean busStopMode = false;

    /**
     * Handles the date/time and confirm steps' requests to revisit a step. Position 2 reopens the
     * origin in the current mode. Position 3 reopens the destination: a stop list on the free
     * path, or the free To fragment on the bus-stop path. Other positions do nothing.
     */
    private void showToOrDateStep(int position) {
        Fragment fragment;
        String tag = "";
        if (position == 2) {
            if (busStopMode) {
                fragment = createBusStopFragment(true, origin);
                tag = "BusStop";
            } else {
                fragment = createFromLocationFragment();
                tag = "From";
            }
        } else if (position == 3) {
            if (!busStopMode) {
                fragment = createBusStopFragment(false, destination);
                tag = "BusStop";
            } else {
                fragment = createToLocationFragment();
                tag = "To";
            }
        } else
            return;

        showFragment(fragment, tag, false);

    }

    /**
     * Each time change starts a new search, unless one is already running.
     */
    private void onPickupTimeChanged(long pickupTime) {
        this.pickupTime = pickupTime;
        searchProducts();
    }

    /**
     * Called by the free From step. The destination is then chosen from the stop list, starting at
     * defaultDestination.
     */
    private void onOriginSelected(Address origin) {
        this.origin = origin;
        String fromLocation = origin.getAddressLine(0);
        String fromSearch = origin.getPremises();

        showFragment(createBusStopFragment(false, defaultDestination), "BusStop", false);
    }

    /**
     * Called by the free To step. The date/time step then reads origin and destination.
     */
    private void onDestinationSelected(Address destination) {
        this.destination = destination;
        String toLocation = destination.getAddressLine(0);
        String toSearch = destination.getPremises();

        showFragment(createDateTimeFragment(), "DateTime", false);
    }

    /**
     * The button value is ignored, and the origin stop list reopens with the current origin
     * selected.
     */
    private void showOriginBusStops(int button) {
        showFragment(createBusStopFragment(true, origin), "BusStop", false);
    }

    /**
     * Collects timestamps from every product whose available_times_reason is empty. The last
     * product's reason alone decides the outcome. For products with reasons "" and "closed", times
     * are gathered but the "closed" error is shown. Parse errors are logged, and the spinner is
     * hidden on every path.
     */
    private boolean onProductSearchResult(ApiResponse apiResponse) {
        searchStarted = false;
        List<String> availableTimes = new ArrayList<>();
        if (apiResponse.getStatusCode() == 1) {
            JSONObject json = apiResponse.getJson();

            // An empty or missing JSON body shows nothing new.
            if (json != null && json.length() > 0) {
                try {
                    JSONArray productArray = json.getJSONArray("product");
                    String reason = "";
                    for (int i = 0; i < productArray.length(); i++) {
                        JSONObject jsonProduct = productArray.getJSONObject(i);
                        reason = jsonProduct.getString("available_times_reason");
                        if (reason.length() == 0) {
                            JSONArray availableTimesArray = jsonProduct.getJSONArray("available_times");
                            for (int j = 0; j < availableTimesArray.length(); j++) {
                                JSONObject at = availableTimesArray.getJSONObject(j);
                                String timestamp = at.getString("timestamp");
                                availableTimes.add(at.getString("timestamp"));
                            }
                        }
                    }

                    // The confirm step goes on the back stack, so Back returns to the date/time
                    // step.
                    if (reason.length() == 0) {
                        FolixOrderConfirmFragment fragment = createTimeSlotFragment();
                        fragment.setPickupTimes(availableTimes);
                        showFragment(fragment, "Confirm", true);
                    } else {
                        // Show error message
                        dateTimeFragment.showError(reason);
                    }
                } catch (Exception e) {
                    Log.e("FolixOrderWizardA", e.getMessage());
                }
            }
        } else {
            String error = getString(R.string.no_ride_found);
            // Status 0 (error) shows the no-ride text on the date/time step. Any other non-1
            // status only hides the spinner.
            if (apiResponse.getStatusCode() == 0) {
                dateTimeFragment.showError(error);
            }
        }
        hideProgress();
        return false;
    }

    /**
     * Clears the purchase guard whatever the result. Only RESULT_OK closes the wizard, and a
     * cancel leaves the current step open for another try.
     */
    private void onPurchaseResult(ActivityResult result) {
        purchaseStarted = false;
        if (result.getResultCode() == Activity.RESULT_OK) {
            finish();
        }
        else if (result.getResultCode() == Activity.RESULT_CANCELED) {
        }
    }

    /**
     * Registered at field initialisation, because androidx requires result launchers to be
     * registered before the activity is started.
     */
    private final ActivityResultLauncher<Intent> resultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                onPurchaseResult(result);
            });


    private View progressSpinner;



    /**
     * The first product in the loaded list replaces selectedProduct. A failed or empty response
     * only hides the spinner.
     */
    private boolean onProductLoaded(ApiResponse apiResponse) {
        if (apiResponse.getStatusCode() == 1) {
            ProductList products = (ProductList) apiResponse.getData();
            if (products.size() > 0) {
                selectedProduct = (Product2) products.get(0);
                applySelectedProduct();
            }
        }
        hideProgress();
        return false;
    }

    /**
     * First entries of default_trip_from and default_trip_to, used to preselect stops on the
     * bus-stop path.
     */
    private Address defaultOrigin;
    private Address defaultDestination;

    private void applySelectedProduct() {
        if (selectedProduct == null) {
            Log.e("FolixOrderWizardA", "mSelectedProduct is NULL!");
            return;
        }
        // getLocation gives the polygon used for bounds and the route, and getListLocation gives
        // the stop and default lists.
        productData = selectedProduct.getLocation();
        JSONObject listData = selectedProduct.getListLocation();
        bounds = MapPolygonHelper.getPolygonBounds(productData);

        // Without this flag, the stop lists keep their earlier values.
        if (selectedProduct.getFlags().contains("ENFORCE_ONE_LOCATION")) {
            originOptions = MapPolygonHelper.parseAddresses(listData, "trip_from", true);
            destinationOptions = MapPolygonHelper.parseAddresses(listData, "trip_to", true);

            ArrayList<Address> defaultOrigins = MapPolygonHelper.parseAddresses(listData, "default_trip_from", true);
            ArrayList<Address> defaultDestinations = MapPolygonHelper.parseAddresses(listData, "default_trip_to", true);

            if (defaultOrigins.size() > 0)
                defaultOrigin = defaultOrigins.get(0);
            if (defaultDestinations.size() > 0)
                defaultDestination = defaultDestinations.get(0);
        }

        if (bounds == null && listData != null) {
            bounds = MapPolygonHelper.getPointsBounds(listData);
        }

        // The centre is recomputed when none exists or when it lies outside bounds. With no
        // bounds, the new Location keeps its default coordinates.
        boolean getCenter = this.centerLocation == null;
        if (this.bounds != null && centerLocation != null) {
            if (!bounds.contains(new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude()))) {
                getCenter = true;
            }
        }
        if (getCenter) {
            centerLocation = new Location("CENTER");
            if (this.bounds != null) {
                centerLocation.setLatitude(bounds.getCenter().latitude);
                centerLocation.setLongitude(bounds.getCenter().longitude);
            }
        }
    }

    /**
     * Each step replaces the container contents. Only the To step and the confirm step are added
     * to the back stack. A failed commit, such as one after state is saved, is logged rather than
     * thrown.
     */
    private void showFragment(Fragment fragment, String name, boolean backStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (true) {
                transaction.setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_left);
            }

            transaction.replace(R.id.fragmentcontainer, fragment, name);
            if (backStack) {
                transaction.addToBackStack(name);
            }

            transaction.commit();
        } catch (Exception e) {
            Log.e("FolixOrderWizardA", "Exception, could not activate fragment", e);
        }
    }

    private void hideProgress() {
        if (progressSpinner != null)
            progressSpinner.setVisibility(View.GONE);
    }

    private void showProgress() {
        if (progressSpinner != null)
            progressSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Called by a stop-list step. An origin pick moves on to the free To step, which Back can
     * undo, and a destination pick moves on to the date/time step.
     */
    private void onLocationPicked(boolean origin, Address address) {
        Fragment fragment;
        String tag;
        boolean backStack;
        if (origin) {
            this.origin = address;
            fragment = createToLocationFragment();
            tag = "To";
            backStack = true;
        } else {
            this.destination = address;
            fragment = createDateTimeFragment();
            tag = "DateTime";
            backStack = false;
        }

        showFragment(fragment, tag, backStack);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the activity's resources use the app's chosen locale.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folix_order_wizard);

        LinearLayout fragmentContainer = findViewById(R.id.fragmentcontainer);

        // Change status bar color
        StatusBarHelper.setStatusBarColor(this, R.color.statusBarColor);

        TextView title = (TextView) findViewById(R.id.title);



        progressSpinner = findViewById(R.id.progressSpinner);



        // The intent must carry PURCHASEOBJECT, because its product is read right below.
        purchaseObject = (PurchaseObject) getIntent().getSerializableExtra("PURCHASEOBJECT");
        // Fetch chosen account from Intent extra
        selectedAccount = (PaymentAccount) getIntent().getSerializableExtra("SELECTED_ACCOUNT");
        messageText = getIntent().getStringExtra("MessageText");

        selectedProduct = purchaseObject.getProduct();

        progressSpinner.setVisibility(View.GONE);


        // Parses the last known position. Missing or bad values are ignored, and the result stays
        // local to this block.
        HashMap<String, String> location = LocationFinder.getInstance().getLocationData();
        try {
            double longitude = Double.parseDouble(location.get("LONGITUDE"));
            double latitude = Double.parseDouble(location.get("LATITUDE"));
            Location currentLocation = new Location("GEO");
            currentLocation.setLatitude(latitude);
            currentLocation.setLongitude(longitude);
        } catch (Exception e) {
            // Ignore
        }

        // The choice screen is the first step and is not on the back stack.
        showFragment(createChoiceFragment(), "Choice", false);



    }

    @Override
    public void onStart() {
        super.onStart();

        // A missing product closes the wizard before any step can use it.
        if (selectedProduct == null) {
            finish();
            return;
        }

        // Without polygon data, the product is fetched asynchronously. Steps built before the
        // fetch finishes get null bounds and stop lists.
        if (selectedProduct.getLocation() == null) {

            showProgress();

            String productId = selectedProduct.getId();
            WalletSdk.getInstance().getShopProduct(productId, apiResponse -> onProductLoaded(apiResponse));
        } else {
            applySelectedProduct();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Takes bounds and originOptions or destinationOptions as they are now, so they are null if the
     * product has not been applied yet. The origin flag decides which stop list is shown and which
     * address the pick fills.
     */
    public BusStopSelectFragment createBusStopFragment(boolean origin, Address selected) {
        BusStopSelectFragment fragment = BusStopSelectFragment.newInstance(bounds, selected,
                origin ? originOptions : destinationOptions);
        fragment.setSelectionListener(address -> onLocationPicked(origin, address));
        return fragment;
    }

    public FolixChoiceFragment createChoiceFragment() {
        FolixChoiceFragment fragment = FolixChoiceFragment.newInstance();
        // The chosen position decides which path showOriginStep takes.
        fragment.setListener(this::showOriginStep);
        return fragment;
    }

    public FolixOrderConfirmFragment createTimeSlotFragment() {
        FolixOrderConfirmFragment fragment = FolixOrderConfirmFragment.newInstance();
        fragment.setTimeListener(this::onPurchaseTimeChosen);
        // From (0) and To (1) go back to the same steps as the date/time step's buttons (2, 3)
        fragment.setListener(button -> showToOrDateStep(button + 2));
        return fragment;
    }

    private FolixDateTimeFragment dateTimeFragment;

    public FolixDateTimeFragment createDateTimeFragment() {
        // Kept in a field so that a search can show or clear errors on this step later.
        dateTimeFragment = FolixDateTimeFragment.newInstance(origin, destination);
        dateTimeFragment.setListener(this::showToOrDateStep);
        dateTimeFragment.setTimeListener(this::onPickupTimeChanged);
        return dateTimeFragment;
    }

    public FolixFromFragment createFromLocationFragment() {
        FolixFromFragment fragment = FolixFromFragment.newInstance(bounds, centerLocation);
        // The From step reports its address to onOriginSelected and shows existing picks through
        // onAddressesChanged.
        fragment.setListener(this::onOriginSelected);
        fragment.setBounds(bounds);
        fragment.onAddressesChanged(origin, destination);
        return fragment;
    }

    public FolixToFragment createToLocationFragment() {
        FolixToFragment fragment = FolixToFragment.newInstance(bounds, origin);
        fragment.setToListener(this::onDestinationSelected);
        // The pin button on the To step reopens the origin stop list.
        fragment.setPinListener(this::showOriginBusStops);
        fragment.setBounds(bounds);
        fragment.setRoute(productData);
        fragment.onAddressesChanged(origin, destination);
        return fragment;
    }

    /**
     * Writes both locations into the product twice: as maps through addLocation, and as a JSON
     * array under "location" in the product JSON. Only the trip_from entry carries the timestamp.
     * It then starts the purchase screen, and the guard ignores repeat calls until
     * onPurchaseResult runs.
     */
    public synchronized void submitPurchase(long pickUpTime) {
        if (purchaseStarted == false) {
            purchaseStarted = true;

            HashMap<String, String> fromHash = new HashMap<>();
            fromHash.put("type", "trip_from");
            fromHash.put("timestamp", TimeProvider.getInstance().formatTime(pickUpTime));
            fromHash.put("latitude", String.valueOf(origin.getLatitude()));
            fromHash.put("longitude", String.valueOf(origin.getLongitude()));
            fromHash.put("normalized", origin.getAddressLine(0));

            HashMap<String, String> toHash = new HashMap<>();
            toHash.put("type", "trip_to");
            toHash.put("latitude", String.valueOf(destination.getLatitude()));
            toHash.put("longitude", String.valueOf(destination.getLongitude()));
            toHash.put("normalized", destination.getAddressLine(0));

            selectedProduct.addLocation(fromHash);
            selectedProduct.addLocation(toHash);

            JSONObject productJson = selectedProduct.getJson();
            JSONArray locationArray = new JSONArray();

            try {
                JSONObject fromObject = new JSONObject();
                JSONObject toObject = new JSONObject();

                fromObject.putOpt("type", "trip_from");
                fromObject.putOpt("timestamp", TimeProvider.getInstance().formatTime(pickUpTime));
                fromObject.putOpt("latitude", String.valueOf(origin.getLatitude()));
                fromObject.putOpt("longitude", String.valueOf(origin.getLongitude()));
                fromObject.putOpt("normalized", origin.getAddressLine(0));

                toObject.putOpt("type", "trip_to");
                toObject.putOpt("latitude", String.valueOf(destination.getLatitude()));
                toObject.putOpt("longitude", String.valueOf(destination.getLongitude()));
                toObject.putOpt("normalized", destination.getAddressLine(0));

                locationArray.put(fromObject);
                locationArray.put(toObject);

                productJson.putOpt("location", locationArray);
            } catch (JSONException e) {
                Log.e("FolixOrderWizardA", "Could not create JSON from locations!", e);
            }



            if (purchaseObject != null) {
                purchaseObject.setProduct(selectedProduct);
            }
            // Goes to the purchase screen directly, or through payment selection first when a
            // virtual consumer is in use.
            Intent purchaseIntent = new Intent();
            purchaseIntent.setClass(this, PurchaseActivity.class);
            // If VC, redirect to payment selection first
            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse()) {
                purchaseIntent.setClass(this, SelectPaymentPrePurchaseActivity.class);
                purchaseIntent.putExtra("SELECTED_PRODUCTS", selectedProduct);
            }
            purchaseIntent.putExtra("PURCHASEOBJECT", purchaseObject);

            // Pass MessageText to purchase activity via Intent extra
            purchaseIntent.putExtra("MessageText", messageText);

            // Pass chosen account to purchase activity via Intent extra
            purchaseIntent.putExtra("SELECTED_ACCOUNT", selectedAccount);
            // Keeps an existing instance of the target screen at the top instead of stacking a
            // second one.
            purchaseIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            resultLauncher.launch(purchaseIntent);
        }

    }

    /**
     * Queries products for the chosen places and time. origin, destination, dateTimeFragment and
     * selectedProduct must all be set first. The guard ignores calls until onProductSearchResult
     * clears it.
     */
    public synchronized void searchProducts() {
        if (searchStarted == false) {
            searchStarted = true;

            String timeString = TimeProvider.getInstance().formatTime(pickupTime);

            List<Map<String, String>> locations = new ArrayList<Map<String, String>>();

            HashMap<String, String> fromLocation = new HashMap<String, String>();

            fromLocation.put("latitude", String.valueOf(origin.getLatitude()));
            fromLocation.put("longitude", String.valueOf(origin.getLongitude()));
            fromLocation.put("type", "trip_from");
            fromLocation.put("normalized", origin.getAddressLine(0));
            fromLocation.put("timestamp", timeString);

            locations.add(fromLocation);


            HashMap<String, String> toLocation = new HashMap<String, String>();
            toLocation.put("latitude", String.valueOf(destination.getLatitude()));
            toLocation.put("longitude", String.valueOf(destination.getLongitude()));
            toLocation.put("type", "trip_to");
            toLocation.put("normalized", destination.getAddressLine(0));


            locations.add(toLocation);

            HashMap<String, Object> product = new HashMap<String, Object>();

            product.put("location", locations);

            showProgress();
            // Clears any earlier error, so that only this query's outcome is shown.
            dateTimeFragment.hideError();
            String tag = AnalyticsLogger.buildReference("purchase", "query for F\u00f6lix order product with time & places");
            WalletSdk.getInstance().queryShopProducts(product, selectedProduct.getId(), tag, apiResponse -> onProductSearchResult(apiResponse));
        }
    }
}
