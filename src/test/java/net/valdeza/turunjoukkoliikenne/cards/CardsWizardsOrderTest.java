package net.valdeza.turunjoukkoliikenne.cards;

import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.libraries.places.widget.AutocompleteActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;


import app.security.TimeProvider;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.PurchaseActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.activities.ui.folix.FolixOrderWizardActivity;
import net.valdeza.turunjoukkoliikenne.fragments.ShopFragment;
import purchase.PurchaseObject;

/**
 * A ride ordered through either wizard, places found through the place search, pickup times asked from
 * the backend, and the purchase screen started with the chosen pickup time. The map can't render here: nothing
 * waits for it.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsWizardsOrderTest {

    @Test
    public void travelOrderWizardOrdersARideToThePurchaseScreen() throws Exception {
        FragmentActivity wizard = startWizard(TravelOrderWizardActivity.class, "traveller@example.com", "On-demand ride");

        Fragment from = page(wizard, 0);
        pickPlace(wizard, from, "Market");
        click(from, R.id.btnSelect);

        Fragment to = page(wizard, 1);
        pickPlace(wizard, to, "Harbour");
        click(to, R.id.btnSelectTo);

        // as soon as possible: the wizard asks the backend for pickup times
        click(page(wizard, 2), R.id.btnPickupTime);
        long chosen = choosePickupTime(wizard, page(wizard, 3));

        assertPurchaseStarted(wizard, chosen, "Main street 1", "Harbour road 10");
    }

    @Test
    public void folixWizardOrdersARideFromAnAddressToAStop() throws Exception {
        FragmentActivity wizard = startWizard(FolixOrderWizardActivity.class, "rider@example.com", "Service-area trip");

        click(shown(wizard, "Choice"), R.id.from_start_layout);
        fromAddressToStop(wizard);
        // the confirm step's From goes back to the origin step, its To to the destination's stops
        click(shown(wizard, "Confirm"), R.id.btnSelectFrom);
        fromAddressToStop(wizard);
        click(shown(wizard, "Confirm"), R.id.btnSelectTo);
        toStop(wizard);
        long chosen = choosePickupTime(wizard, shown(wizard, "Confirm"));

        assertPurchaseStarted(wizard, chosen, "Campus street 3", "Harbour");
    }

    // ------------------------------------------------------------------------------------------

    /** The origin is an address found through the place search; then the destination's stop. */
    private static void fromAddressToStop(FragmentActivity wizard) {
        Fragment from = shown(wizard, "From");
        pickPlace(wizard, from, "University");
        click(from, R.id.btnSelect);
        toStop(wizard);
    }

    /** The destination is one of the product's stops; then the pickup times as soon as possible. */
    private static void toStop(FragmentActivity wizard) {
        Fragment stops = shown(wizard, "BusStop");
        AutoCompleteTextView stopInput = stops.getView().findViewById(R.id.editLocation);
        // the drop-down list (filtered by the text in the field) and a tap on the stop in it
        ListView dropDown = new ListView(wizard);
        dropDown.setAdapter(stopInput.getAdapter());
        int harbour = -1;
        for (int i = 0; i < dropDown.getCount(); i++) {
            if ("Harbour".equals(dropDown.getItemAtPosition(i))) harbour = i;
        }
        stopInput.getOnItemClickListener().onItemClick(dropDown, stopInput, harbour, harbour);
        click(stops, R.id.btnSelect);

        click(shown(wizard, "DateTime"), R.id.btnPickupTime);
        assertTrue(waitFor(() -> wizard.getSupportFragmentManager().findFragmentByTag("Confirm") != null));
    }

    /** Logs in, opens the native shop's trip category and taps the product: the shop starts the product's wizard. */
    private static FragmentActivity startWizard(Class<? extends FragmentActivity> wizardClass, String email, String product) throws Exception {
        CardsWizardsTestSupport.startLoggedIn(email);
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ShopFragment shop = new ShopFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, shop).commitNow();
        RecyclerView rows = shop.getView().findViewById(R.id.shop_recyclerview);
        assertTrue(waitFor(() -> rows.getAdapter().getItemCount() == 3)); // the root's categories
        shopRow(rows, 2).performClick(); // On-demand trips
        int at = -1;
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (texts(shopRow(rows, i)).contains(product)) at = i;
        }
        assertTrue(product, at >= 0);
        shopRow(rows, at).performClick();
        assertTrue(waitFor(() -> shadowOf(host).peekNextStartedActivity() != null));
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(wizardClass.getName(), intent.getComponent().getClassName());
        FragmentActivity wizard = Robolectric.buildActivity(wizardClass, intent).setup().get();
        CardsWizardsTestSupport.pump();
        return wizard;
    }

    private static View shopRow(RecyclerView rows, int position) {
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out;
    }

    /** Types a search in the step's place field, lets the (stand-in) Places screen answer and picks its first hit. */
    private static void pickPlace(FragmentActivity wizard, Fragment step, String query) {
        Fragment search = step.getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        TextView field = search.getView().findViewById(R.id.editLocation);
        field.setText(query);
        field.performClick();
        ShadowActivity.IntentForResult started = shadowOf(wizard).getNextStartedActivityForResult();
        assertNotNull(started);

        AutocompleteActivity places = Robolectric.buildActivity(AutocompleteActivity.class, started.intent).setup().get();
        ListView list = findList(places.getWindow().getDecorView());
        assertTrue(waitFor(() -> places.isFinishing() || list.getAdapter().getCount() > 0));
        if (!places.isFinishing()) list.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(places).getResultCode());
        shadowOf(wizard).receiveResult(started.intent, shadowOf(places).getResultCode(), shadowOf(places).getResultIntent());
        CardsWizardsTestSupport.pump();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
                if (l != null) return l;
            }
        }
        return null;
    }

    /** Waits for the offered pickup times and taps the first one; returns it. */
    private static long choosePickupTime(FragmentActivity wizard, Fragment confirm) {
        ListView times = confirm.getView().findViewById(R.id.pickup_time_list);
        assertTrue(waitFor(() -> times.getAdapter() != null && times.getAdapter().getCount() > 0));
        long first = (Long) times.getAdapter().getItem(0);
        View row = times.getAdapter().getView(0, null, times);
        row.findViewById(R.id.selectBtn).performClick();
        CardsWizardsTestSupport.pump();
        return first;
    }

    private static void assertPurchaseStarted(FragmentActivity wizard, long pickup, String fromName, String toName) throws Exception {
        Intent purchase = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(purchase);
        assertEquals(PurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        PurchaseObject po = (PurchaseObject) purchase.getSerializableExtra("PURCHASEOBJECT");
        JSONArray locations = po.getProduct().getJson().getJSONArray("location");
        JSONObject tripFrom = locations.getJSONObject(0);
        assertEquals("trip_from", tripFrom.getString("type"));
        assertEquals(TimeProvider.getInstance().formatTime(pickup), tripFrom.getString("timestamp"));
        assertEquals(fromName, tripFrom.getString("normalized"));
        assertEquals(toName, locations.getJSONObject(1).getString("normalized"));
    }

    private static Fragment page(FragmentActivity wizard, int index) {
        androidx.viewpager.widget.ViewPager pager = wizard.findViewById(R.id.container);
        assertTrue(waitFor(() -> pager.getCurrentItem() == index));
        return ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    private static Fragment shown(FragmentActivity wizard, String tag) {
        assertTrue(waitFor(() -> wizard.getSupportFragmentManager().findFragmentByTag(tag) != null));
        return wizard.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(Fragment step, int id) {
        View v = step.getView().findViewById(id);
        assertTrue(v.isEnabled());
        v.performClick();
        CardsWizardsTestSupport.pump();
    }
}
