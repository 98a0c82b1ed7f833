package net.valdeza.turunjoukkoliikenne.cards;

import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import app.account.WalletSdk;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.FoliTravelCardReaderActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardDetailActivity;
import net.valdeza.turunjoukkoliikenne.activities.TravelcardListActivity;

/** Travel cards listed, added by number, viewed and removed, against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class CardsWizardsTravelcardTest {

    @Test
    public void travelCardsAreListedViewedAndRemoved() throws Exception {
        WalletSdk sdk = CardsWizardsTestSupport.startLoggedIn("cards@example.com");
        ActivityController<TravelcardListActivity> listScreen = Robolectric.buildActivity(TravelcardListActivity.class).setup();
        RecyclerView cards = listScreen.get().findViewById(R.id.travelcard_list);
        CardsWizardsTestSupport.pump();
        assertEquals(1, cards.getAdapter().getItemCount());

        // the add row opens the detail screen in add mode (no remove button)
        row(cards, 0).findViewById(R.id.add_new_card).performClick();
        TravelcardDetailActivity add = detail(listScreen.get());
        assertEquals("ADD_CARD", add.getIntent().getStringExtra("SELECTED_CARD_ID"));
        assertEquals(View.GONE, add.findViewById(R.id.button_delete).getVisibility());
        // the user types a name and the card's number and saves; the screen closes once the backend took it
        ((EditText) add.findViewById(R.id.travelcard_name_edit)).setText("Work");
        ((EditText) add.findViewById(R.id.travelcard_number_edit)).setText("12345678");
        add.findViewById(R.id.button_save).performClick();
        assertTrue(waitFor(add::isFinishing));

        listScreen.pause().resume();
        assertTrue(waitFor(() -> cards.getAdapter().getItemCount() == 2));
        View card = row(cards, 0);
        assertEquals("12345678", ((TextView) card.findViewById(R.id.card_number)).getText().toString());
        assertEquals(1, sdk.getConsumerSession().getConsumerIds().size());

        // viewing it shows the number; removing asks first
        card.findViewById(R.id.edit_details).performClick();
        TravelcardDetailActivity view = detail(listScreen.get());
        assertEquals("12345678", ((EditText) view.findViewById(R.id.travelcard_number_edit)).getText().toString());
        view.findViewById(R.id.button_delete).performClick();
        CardsWizardsTestSupport.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertTrue(waitFor(view::isFinishing));

        listScreen.pause().resume();
        assertTrue(waitFor(() -> cards.getAdapter().getItemCount() == 1));
        assertEquals(0, sdk.getConsumerSession().getConsumerIds().size());
    }

    /** On a device with NFC the detail screen offers a scan of the card, which opens the card reader. */
    @Test
    public void travelCardScanOpensTheReaderWhereNfcIsPresent() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        CardsWizardsTestSupport.startLoggedIn("scanner@example.com");
        TravelcardListActivity list = Robolectric.buildActivity(TravelcardListActivity.class).setup().get();
        CardsWizardsTestSupport.pump();
        row(list.findViewById(R.id.travelcard_list), 0).findViewById(R.id.add_new_card).performClick();
        TravelcardDetailActivity add = detail(list);
        View scan = add.findViewById(R.id.button_scan_tc);
        assertEquals(View.VISIBLE, scan.getVisibility());
        scan.performClick();
        assertEquals(FoliTravelCardReaderActivity.class.getName(),
                shadowOf(add).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static TravelcardDetailActivity detail(Activity from) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(TravelcardDetailActivity.class.getName(), started.getComponent().getClassName());
        TravelcardDetailActivity screen = Robolectric.buildActivity(TravelcardDetailActivity.class, started).setup().get();
        CardsWizardsTestSupport.pump();
        return screen;
    }
}
