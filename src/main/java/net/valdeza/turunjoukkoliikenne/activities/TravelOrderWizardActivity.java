/*
 * Runs a four-page wizard with swiping turned off for ordering a travel product: the rider picks a
 * start address and an end address on maps bounded to the product's area, then a date and time,
 * then one of the pickup times the server offers, after which the purchase screen is launched.
 * Each page is a fragment whose position in the fragments list fixes its page number, and its
 * callbacks feed the shared state startAddress, endAddress, pickupTime and travelOrder. onCreate
 * builds the pages before setting the adapter, and onStart fetches the product's area when it is
 * missing before refreshMap draws it. The searchStarted and purchaseStarted flags allow one time
 * query and one purchase launch in flight at a time.
 */
package net.valdeza.turunjoukkoliikenne.activities;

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
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.account.WalletSdk;
import app.auth.VirtualConsumerManager;
import app.location.AddressPairListener;
import app.model.ApiResponse;
import app.model.PaymentAccount;
import app.model.Product2;
import app.model.ProductList;
import purchase.PurchaseObject;
import app.security.AnalyticsLogger;
import app.security.LocationFinder;
import app.security.TimeProvider;
import app.ui.TravelOrderConfirmFragment;
import app.ui.TravelOrderDateTimeFragment;
import app.ui.TravelOrderFromFragment;
import app.ui.TravelOrderToFragment;
import app.util.LocaleHelper;
import app.util.MapPolygonHelper;
import app.util.StatusBarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.utils.CustomViewPager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity implements a wizard UI for travel order purchasing
 */
public class TravelOrderWizardActivity extends AppCompatActivity
{
    /**
     * Read from the intent; its product seeds travelOrder, and the updated product is written back
     * into it before the purchase screen is launched.
     */
    private PurchaseObject purchaseObject;

    private CustomViewPager viewPager;
    /**
     * Passed through unchanged, together with messageText, to the purchase screen.
     */
    private PaymentAccount selectedAccount=null;
    private TextView titleView;
    private LinearLayout progressSpinner;

    private String messageText=null;
    /**
     * The product being ordered. onOrderLoaded replaces it with the server copy when it lacks
     * location data, and proceedToPurchase adds the trip locations to it.
     */
    private Product2 travelOrder=null;
    /**
     * Bounding box of the product's area polygon; null until refreshMap runs, and also whenever
     * MapPolygonHelper returns none.
     */
    private LatLngBounds searchBounds=null;
    /**
     * Map center: the device location from onCreate if it parsed, otherwise the middle of
     * searchBounds as set in refreshMap.
     */
    private Location centerLocation=null;

    /**
     * Index n holds page n (0 start address, 1 end address, 2 date/time, 3 confirm); every
     * fragments.get(n) cast in this class relies on that order.
     */
    private final List<Fragment> fragments=new ArrayList<>();
    /**
     * Time chosen on page 2; it stays 0 if that page never reported one, and searchTimes formats
     * it as it is.
     */
    private long pickupTime=0;
    private boolean purchaseStarted=false;
    private boolean searchStarted=false;

    private Address startAddress;
    private Address endAddress;

    private WizardPagerAdapter pagerAdapter;
    /**
     * The product's location JSON, kept so that setStartAddress can redraw the route on page 1.
     */
    private JSONObject selectionJson;

    public TravelOrderWizardActivity()
    {
        // registerForActivityResult has to be called before the activity is created, hence in the
        // constructor; results go to onPurchaseResult.
        resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> this.onPurchaseResult(result));
    }

    public class WizardPagerAdapter extends FragmentPagerAdapter
    {
        public WizardPagerAdapter(FragmentManager fm, int behaviour)
        {
            super(fm, behaviour);
        }

        @Override
        public int getCount()
        {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Only positions 0 to 3 map to pages; any other position gets null.
            if (position==0)
                return fragments.get(0);
            else if (position==1)
                return fragments.get(1);
            else if (position==2)
                return fragments.get(2);
            else if (position==3)
                return fragments.get(3);
            else
                return null;
        }
        @Override
        public CharSequence getPageTitle(int position)
        {
            // Page name plus its position out of the page count; for example, position 2 with four
            // pages gives the select_time text followed by " 3/4". Positions outside 0 to 3 return
            // an empty string.
            String ret="";
            if (position==0)
                ret=getString(R.string.start_address)+" "+(position+1)+"/"+fragments.size();
            else if (position==1)
                ret=getString(R.string.end_address)+" "+(position+1)+"/"+fragments.size();
            else if (position==2)
                ret=getString(R.string.select_time)+" "+(position+1)+"/"+fragments.size();
            else if (position==3)
                ret=getString(R.string.desired_pickup_time)+" "+(position+1)+"/"+fragments.size();

            new StringBuilder().append("getPageTitle : ")
                    .append(ret).toString();

            return ret;
        }
    }

    private void onEndPageRequested(int page)
    {
        setPage(page);
    }

    private void setEndAddress(Address loc)
    {
        endAddress=loc;
        String streetName=endAddress.getAddressLine(0);
        String streetNumber=endAddress.getPremises();
        new StringBuilder().append("lat :").append(endAddress.getLatitude());
        new StringBuilder().append("lon :").append(endAddress.getLongitude());
    }

    private void onTimePageRequested(int page)
    {
        // Page 2's step to page 3 does not navigate directly: it starts a time query, and
        // onTimesResponse opens page 3 only if times come back. Any other target, such as going
        // back, switches page at once.
        if (page == 3)
            searchTimes();
        else
            setPage(page);
    }

    private void setPickupTime(long pickupTs)
    {
        new StringBuilder().append("pickupTime : ").append(pickupTs);
        this.pickupTime=pickupTs;
    }

    private void onTimePageNav(int page)
    {
        setPage(page);
    }

    /**
     * Confirming a time on page 3 starts the purchase.
     */
    private void onPickupConfirmed(long pickupTs)
    {
        new StringBuilder().append("pickupTime : ").append(pickupTs);
        proceedToPurchase(pickupTs);
    }

    private boolean onTimesResponse(ApiResponse response)
    {
        // Cleared first so a new query may start whatever the outcome.
        searchStarted=false;
        List<String> times=new ArrayList<String>();
        if (response.getStatusCode()==1)
        {
            JSONObject js=response.getJson();
            // A null or empty JSON body shows nothing and leaves the page unchanged; only the
            // spinner is hidden.
            if ((js!=null) && (js.length()>0))
            {
                try
                {
                    JSONArray prod=js.getJSONArray("product");
                    String timeErrorReason="";
                    // Times are collected from every product whose available_times_reason is
                    // empty, but timeErrorReason keeps only the last product's reason, so the last
                    // product decides the outcome. Example: reasons ["too late", ""] collect the
                    // second product's times and open page 3, while reasons ["", "too late"] show
                    // "too late" even though times were collected.
                    for (int i=0;i<prod.length();i++)
                    {
                        JSONObject prodObj=prod.getJSONObject(i);
                        String availTimesErr=prodObj.getString("available_times_reason");
                        timeErrorReason=availTimesErr;
                        new StringBuilder().append("available_times_reason : ").append(timeErrorReason);
                        if (availTimesErr.length()==0)
                        {
                            JSONArray availTimes = prodObj.getJSONArray("available_times");
                            for (int j = 0; j < availTimes.length(); j++)
                            {
                                JSONObject time = availTimes.getJSONObject(j);
                                String timeStr = time.getString("timestamp");
                                times.add(time.getString("timestamp"));
                            }
                        }
                    }

                    if (timeErrorReason.length()==0)
                    {
                        Fragment f = fragments.get(3);
                        TravelOrderConfirmFragment confirmFragment=(TravelOrderConfirmFragment)f;
                        confirmFragment.setPickupTimes(times);
                        setPage(3);
                    }
                    else
                    {
                        Fragment f = fragments.get(2);
                        TravelOrderDateTimeFragment fr = (TravelOrderDateTimeFragment) f;
                        fr.showError(timeErrorReason);

                    }
                }
                catch (Exception exc)
                {
                    // A missing key or a wrong type ends parsing here; it is logged, no error is
                    // shown, and the page does not change.
                    Log.e("TravelOrderWizardAct", exc.getMessage());
                }
            }
        }
        else
        {
            // Any status other than 1 shows the generic no-ride message. Only when the status is 0
            // and the response handler's message is non-empty does that message replace it.
            String error=getString(R.string.no_ride_found);
            if (response.getStatusCode()==0)
            {
                String descr=response.getResponseHandler().getMessage();
                if ((descr!=null) && (descr.length()>0))
                    error=descr;
            }
            Fragment f = fragments.get(2);
            TravelOrderDateTimeFragment fr = (TravelOrderDateTimeFragment)f;
            fr.showError(error);
        }
        // Reached on every path, undoing the showProgress call in searchTimes.
        hideProgress();

        return false;
    }

    private void onPurchaseResult(ActivityResult result)
    {
        // Allows a new purchase launch. RESULT_OK ends the wizard; any other result leaves the
        // wizard on the page it was showing so the rider can try again.
        purchaseStarted=false;
        if (result.getResultCode() == RESULT_OK)
            finish();
        else
            result.getResultCode();
    }

    private boolean onOrderLoaded(ApiResponse response)
    {
        // Only a status-1 response with at least one product replaces travelOrder (with the first
        // product) and draws the map; otherwise the map stays undrawn and the spinner is hidden.
        if (response.getStatusCode()==1)
        {
            ProductList products=(ProductList)response.getTypedData(ProductList.class);
            if (products.size()>0)
            {
                travelOrder=(Product2)products.get(0);

                refreshMap();
            }
        }
        hideProgress();
        return false;
    }

    private void setPage(int page)
    {
        // Guarded because viewPager is assigned only in onCreate.
        if (viewPager!=null)
            viewPager.setCurrentItem(page);
    }

    private void refreshMap()
    {
        // Needs a travelOrder with location data; the bounds and route derived here go to both map
        // pages.
        selectionJson=travelOrder.getLocation();
        searchBounds= MapPolygonHelper.getPolygonBounds(selectionJson);
        Fragment f = fragments.get(0);
        TravelOrderFromFragment fromFragment =(TravelOrderFromFragment)f;
        f = fragments.get(1);
        TravelOrderToFragment toFragment =(TravelOrderToFragment)f;
        fromFragment.setBounds(searchBounds);
        toFragment.setBounds(searchBounds);

        fromFragment.setRoute(selectionJson);
        toFragment.drawRoute(selectionJson);

        // A current center inside the product area is kept. With no location, or one outside the
        // area, the view recenters on the middle of the bounds. With null bounds, the location,
        // or the lack of one, is kept.
        boolean newCenter=false;
        if (centerLocation!=null)
        {
            if (searchBounds!=null)
            {
                if (!searchBounds.contains(new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude())))
                    newCenter=true;
            }
        }
        else
            newCenter=true;

        if (newCenter && searchBounds!=null)
        {
            // The provider label "CENTER" marks this location as computed from the bounds rather
            // than taken from the device.
            centerLocation=new Location("CENTER");
            centerLocation.setLatitude(searchBounds.getCenter().latitude);
            centerLocation.setLongitude(searchBounds.getCenter().longitude);
            fromFragment.onLocationChanged(centerLocation);
        }
    }

    /**
     * Builds the four pages in fixed order and wires each fragment's callbacks to the activity. It
     * runs in onCreate before refreshMap, so the map pages start with null bounds and page 1 with
     * a null start address; refreshMap and setStartAddress supply these later.
     */
    private void createPages()
    {
        TravelOrderFromFragment f1=TravelOrderFromFragment.newInstance(searchBounds,centerLocation);
        fragments.add(0,f1);
        f1.setListener(() ->
        {
            goToEndAddress();
        });
        f1.setAddressListener((loc) ->
        {
            setStartAddress(f1,loc);
        });

        TravelOrderToFragment f2=TravelOrderToFragment.newInstance(searchBounds,startAddress);
        fragments.add(1,f2);
        f2.setStepListener((page) ->
        {
            onEndPageRequested(page);
        });
        f2.setAddressListener((loc) ->
        {
            setEndAddress(loc);
        });

        TravelOrderDateTimeFragment f3=TravelOrderDateTimeFragment.newInstance();
        fragments.add(2,f3);
        f3.setStepListener((page) ->
        {
            onTimePageRequested(page);
        });
        f3.setTimeListener((time) ->
        {
            setPickupTime(time);
        });

        TravelOrderConfirmFragment f4=TravelOrderConfirmFragment.newInstance();
        fragments.add(3,f4);
        f4.setStepListener((page) ->
        {
            onTimePageNav(page);
        });
        f4.setTimeListener((time) ->
        {
            onPickupConfirmed(time);
        });
    }

    private void hideProgress()
    {
        if (progressSpinner!=null)
            progressSpinner.setVisibility(View.GONE);
    }

    private void showProgress()
    {
        if (progressSpinner!=null)
            progressSpinner.setVisibility(View.VISIBLE);
    }

    private void goToEndAddress()
    {
        setPage(1);
    }

    /**
     * Called when page 0 picks an address: stores it and updates page 1 with the area bounds, page
     * 0's zoom, the route and the address pair. endAddress may still be null at this point.
     */
    private void setStartAddress(TravelOrderFromFragment f, Address loc)
    {
        startAddress=loc;
        String streetName=startAddress.getAddressLine(0);
        String streetNumber=startAddress.getPremises();
        new StringBuilder().append("lat :").append(startAddress.getLatitude());
        new StringBuilder().append("lon :").append(startAddress.getLongitude());

        Fragment frag=fragments.get(1);
        TravelOrderToFragment secondPage=(TravelOrderToFragment) frag;
        secondPage.setBounds(searchBounds);
        secondPage.setZoom(f.getZoom());
        secondPage.drawRoute(selectionJson);

        secondPage.onAddressesChanged(startAddress,endAddress);
    }



    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(LocaleHelper.wrap(base));
    }
    @Override
    public void onBackPressed()
    {
        // Back steps one page towards the start; only on page 0 does the default back behavior
        // close the activity.
        int target=viewPager.getCurrentItem();
        if (target==0)
            super.onBackPressed();
        else
        {
            target--;
            if (target<0)
                target=0;
            viewPager.setCurrentItem(target);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_travel_order_wizard);

        viewPager=findViewById(R.id.container);
        StatusBarHelper.setStatusBarColor(this,R.color.statusBarColor);

        // With swiping off, pages change only through setPage and onBackPressed.
        viewPager.setPagingEnabled(false);
        titleView = findViewById(R.id.title);
        progressSpinner=findViewById(R.id.progressSpinner);

        HashMap<String, String> locationData = LocationFinder.getInstance().getLocationData();
        double longi=0.0;
        double lati=0.0;
        // If either coordinate is missing or not a number, the exception is swallowed before the
        // Location is built. centerLocation then stays null, and refreshMap later centers the map
        // on the product area.
        try
        {
            longi = Double.parseDouble(locationData.get("LONGITUDE"));
            lati = Double.parseDouble(locationData.get("LATITUDE"));
            centerLocation=new Location("GEO");
            centerLocation.setLatitude(lati);
            centerLocation.setLongitude(longi);
        }
        catch (Exception exc)
        {
        }

        // The pages must exist before the adapter is attached, since getCount reads the fragments
        // list.
        createPages();

        pagerAdapter = new WizardPagerAdapter(getSupportFragmentManager(), 1);

        Intent intent = getIntent();
        purchaseObject = (PurchaseObject) intent.getSerializableExtra("PURCHASEOBJECT");
        selectedAccount = (PaymentAccount) intent.getSerializableExtra("SELECTED_ACCOUNT");
        messageText = intent.getStringExtra("MessageText");

        // A null product here makes onStart close the activity.
        travelOrder=purchaseObject.getProduct();

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int i, float v, int i1)
            {
            }

            @Override
            public void onPageScrollStateChanged(int i)
            {
            }

            // For the given page, pushes the current address pair to pages that take one and sets
            // the title from getPageTitle(page).
            @Override
            public void onPageSelected(int page)
            {
                Fragment f= fragments.get(page);
                if (f instanceof AddressPairListener)
                {
                    ((AddressPairListener)f).onAddressesChanged(startAddress,endAddress);
                }

                String titleText = pagerAdapter.getPageTitle(page).toString();
                titleView.setText(titleText);
            }
        });
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // With no product there is nothing to order, so the wizard closes.
        if (travelOrder==null)
        {
            finish();
            return;
        }

        // Without area data, the product is fetched by id with the spinner shown, and
        // onOrderLoaded draws the map. Because onStart runs on every start, returning from the
        // purchase screen redraws the map or fetches the product again.
        if (travelOrder.getLocation()==null)
        {
            showProgress();
            TravelOrderWizardActivity activity=this;
            WalletSdk.getInstance().getShopProduct(this.travelOrder.getId(), (response) ->
            {
                return activity.onOrderLoaded(response);
            });
        }
        else
        {
            refreshMap();
        }
    }

    // launcher for purchase activity
    private final ActivityResultLauncher<Intent> resultLauncher;

    /**
     * synchronized together with purchaseStarted so that repeated confirmations start only one
     * purchase until onPurchaseResult clears the flag. Both addresses must already be set. The
     * trip is recorded twice: as maps added to travelOrder, and as a "location" array that
     * replaces that key in the product JSON. Only the trip_from entry carries the pickup
     * timestamp.
     */
    public synchronized void proceedToPurchase(long pickupTS)
    {
        if (!purchaseStarted)
        {
            purchaseStarted=true;

            HashMap<String, String> from=new HashMap<>();
            from.put("type", "trip_from");
            from.put("timestamp", TimeProvider.getInstance().formatTime(pickupTS));
            from.put("latitude", String.valueOf(startAddress.getLatitude()));
            from.put("longitude", String.valueOf(startAddress.getLongitude()));
            from.put("normalized", startAddress.getAddressLine(0));

            HashMap<String, String> to=new HashMap<>();
            to.put("type", "trip_to");
            to.put("latitude", String.valueOf(endAddress.getLatitude()));
            to.put("longitude", String.valueOf(endAddress.getLongitude()));
            to.put("normalized", endAddress.getAddressLine(0));

            travelOrder.addLocation(from);
            travelOrder.addLocation(to);

            JSONObject productJs=travelOrder.getJson();
            JSONArray jsLoc=new JSONArray();
            try
            {
                JSONObject fromJs=new JSONObject();
                JSONObject toJs=new JSONObject();
                fromJs.putOpt("type", "trip_from");
                fromJs.putOpt("timestamp", TimeProvider.getInstance()
                        .formatTime(pickupTS));
                fromJs.putOpt("latitude", String.valueOf(startAddress.getLatitude()));
                fromJs.putOpt("longitude", String.valueOf(startAddress.getLongitude()));
                fromJs.putOpt("normalized", startAddress.getAddressLine(0));

                toJs.putOpt("type", "trip_to");
                toJs.putOpt("latitude", String.valueOf(endAddress.getLatitude()));
                toJs.putOpt("longitude", String.valueOf(endAddress.getLongitude()));
                toJs.putOpt("normalized", endAddress.getAddressLine(0));

                jsLoc.put(fromJs);
                jsLoc.put(toJs);
                productJs.putOpt("location", jsLoc);
            }
            catch (JSONException exc)
            {
                Log.e("TravelOrderWizardAct","Could not create JSON from locations!",exc);
            }

            // Writes the product, now carrying the trip locations, back into the purchase object
            // that is passed on.
            if (purchaseObject != null)
                purchaseObject.setProduct(travelOrder);
            Intent intent = new Intent();
            intent.setClass(this, PurchaseActivity.class);

            // Opens the purchase screen by default; when a virtual consumer is in use, the payment
            // selection screen opens instead and also receives the product itself.
            if (VirtualConsumerManager.getInstance().isVirtualConsumerInUse())
            {
                intent.setClass(this, SelectPaymentPrePurchaseActivity.class);
                intent.putExtra("SELECTED_PRODUCTS", travelOrder);
            }

            // Forwards the extras this activity received, so the next screen has the same purchase
            // context.
            intent.putExtra("PURCHASEOBJECT", purchaseObject);
            intent.putExtra("MessageText", messageText);
            intent.putExtra("SELECTED_ACCOUNT", selectedAccount);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // The result comes back to onPurchaseResult.
            resultLauncher.launch(intent);
        }
    }

    /**
     * Asks the shop for pickup times for both addresses and pickupTime; searchStarted blocks
     * further queries until onTimesResponse clears it. The request uses the same from/to shape as
     * proceedToPurchase, with the timestamp only on the from entry.
     */
    public synchronized void searchTimes()
    {
        if (!searchStarted)
        {
            searchStarted=true;
            ArrayList search_array = new ArrayList<>();

            String dateTime= TimeProvider.getInstance().formatTime(pickupTime);
            HashMap<String, String> locationItem_1 = new HashMap<>();
            locationItem_1.put("latitude", String.valueOf(startAddress.getLatitude()));
            locationItem_1.put("longitude", String.valueOf(startAddress.getLongitude()));
            locationItem_1.put("type", "trip_from");
            locationItem_1.put("normalized", startAddress.getAddressLine(0));
            locationItem_1.put("timestamp", dateTime);
            search_array.add(locationItem_1);

            HashMap<String, String> locationItem_2 = new HashMap<>();
            locationItem_2.put("latitude", String.valueOf(endAddress.getLatitude()));
            locationItem_2.put("longitude", String.valueOf(endAddress.getLongitude()));
            locationItem_2.put("type", "trip_to");
            locationItem_2.put("normalized", endAddress.getAddressLine(0));
            search_array.add(locationItem_2);

            HashMap<String, Object> search_data = new HashMap<>();
            search_data.put("location",search_array);

            showProgress();

            // Clears any earlier error on the time page before the new query, so an old message
            // does not remain while it runs.
            Fragment f = fragments.get(2);
            TravelOrderDateTimeFragment fr = (TravelOrderDateTimeFragment)f;
            fr.hideError();

            // Reference string sent with the query for analytics.
            String logEntry = AnalyticsLogger.buildReference("purchase", "query for Travel order product with time & places");
            TravelOrderWizardActivity activity=this;
            WalletSdk.getInstance().queryShopProducts(search_data, this.travelOrder.getId(), logEntry, (response) ->
            {
                return activity.onTimesResponse(response);
            });
        }
    }
}
