package net.valdeza.turunjoukkoliikenne.activities.ui;

import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.valdeza.turunjoukkoliikenne.TestWaits;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import app.dialogs.AppPinDialog;
import app.dialogs.BarcodeDialog;
import app.dialogs.PatternDialog;
import app.milafen.PaymentLayer;
import app.model.ApiResponse;
import app.ui.NullSafeShadowWebView;
import app.util.FormatUtils;
import app.util.PinLockManager;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.activities.ui.appstart.AppStartActivity;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayBarcodeLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayPlaceholderLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayPriceLayout;
import net.valdeza.turunjoukkoliikenne.fragments.displayitems.DisplayTextLayout;
import net.valdeza.turunjoukkoliikenne.pattern.PatternView;
import net.valdeza.turunjoukkoliikenne.services.MyFirebaseMessagingService;
import net.valdeza.turunjoukkoliikenne.services.TicketNfcCardService;

/**
 * The main screen's ticket jobs, each run after a login against the stand-in backend: the consumer
 * is registered and logged in through WalletSdk, a ticket is bought, then MainActivity starts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NullSafeShadowWebView.class)
public class MainTicketsTest {
    private static final String EMAIL = "tickets@example.com";
    private static final String PASSWORD = "ticket-secret-1";
    private static final String PIN = "2468";

    private Context context;
    private WalletSdk sdk;
    private MainActivity activity;
    private ActivityController<MainActivity> controller;

    @Before
    public void loggedIn() throws Exception {
        // spinners report a selection as a device does (only a changed one), not at every setSelection
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        backend.StandInBackend.start();
        startCore();
        context = RuntimeEnvironment.getApplication();
        sdk = WalletSdk.getInstance();
        // the splash screen's step: server and shop info (the registration shop's credentials come with it)
        AtomicReference<Boolean> info = new AtomicReference<>();
        sdk.ensureServerInfo((ok, response) -> info.set(ok));
        assertTrue(waitFor(() -> info.get() != null) && info.get());
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", EMAIL);
        params.put("consumer_str_password", PASSWORD);
        ApiResponse registered = call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache"));
        assertTrue(registered.getResultCode() + " " + registered.getDescription(), registered.isAccepted());
        ApiResponse login = call(m -> sdk.submitConsumerForm(m, EMAIL, PASSWORD, null));
        assertTrue(login.toString(), login.isAccepted());
        sdk.setConsumerName(PIN);
    }

    /** Buys the ticket, then starts the main screen as the start screens do after the login. */
    private MainActivity launch(String productId) {
        TestWaits.buyTicket(sdk, productId);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        pump(1500);
        return activity;
    }

    /** A user without tickets is offered the shop on the tickets tab, not a blank screen. */
    @Test
    public void aUserWithoutTicketsSeesTheShopButton() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pump(1500);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.menu_products);
        assertTrue(waitFor(() -> activity.findViewById(R.id.shopButton) != null && activity.findViewById(R.id.shopButton).isShown()));
    }

    @Test
    public void tabsSwitchWithTheTicketBadge() {
        launch("1001");
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        assertTrue(waitFor(() -> nav.getBadge(R.id.menu_products) != null));
        BadgeDrawable badge = nav.getBadge(R.id.menu_products);
        assertTrue(badge.isVisible());

        TextView title = activity.findViewById(R.id.toolbar_title);
        for (int i = 0; i < nav.getMenu().size(); i++) {
            MenuItem item = nav.getMenu().getItem(i);
            if (!item.isVisible()) continue;
            nav.setSelectedItemId(item.getItemId());
            pump(300);
            assertEquals(item.getTitle().toString(), title.getText().toString());
        }
        nav.setSelectedItemId(R.id.menu_products);
        pump(300);
        Fragment products = activity.getSupportFragmentManager().findFragmentByTag("fragmentProducts");
        assertFalse(products.isHidden());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("fragmentSettings").isHidden());
    }

    @Test
    public void myTicketsShowTheirRowsRefreshOnPullAndAPlaceholderWhileLoading() {
        launch("1001");
        RecyclerView list = productList();
        assertTrue(waitFor(() -> rows(list, DisplayTextLayout.class).size() > 0));
        assertTrue(texts(list).contains("Single ticket, adult"));
        assertEquals(1, rows(list, DisplayBarcodeLayout.class).size());
        assertEquals(1, rows(list, DisplayPriceLayout.class).size());

        TestWaits.buyTicket(sdk, "1002");
        pull(list);
        assertTrue(waitFor(() -> texts(list).contains("Single ticket, child")));

        ((BaseFragment) activity.getSupportFragmentManager().findFragmentByTag("fragmentProducts")).onTransactionsLoaded(null);
        pump(300);
        assertEquals(1, rows(list, DisplayPlaceholderLayout.class).size());
    }

    @Test
    public void theValidityCountdownShowsTheDaysOfA7DayTicket() {
        launch("2007");
        RecyclerView list = productList();
        assertTrue(String.valueOf(texts(list)), waitFor(() -> texts(list).stream().anyMatch(t -> t.matches("Valid for 6d 23:5\\d:\\d\\d"))));
        TestWaits.buyTicket(sdk, "2001");
        pull(list);
        assertTrue(String.valueOf(texts(list)), waitFor(() -> texts(list).stream().anyMatch(t -> t.matches("Valid for 23:5\\d:\\d\\d"))));
    }

    @Test
    public void aTimerFormatThatIsNoDatePatternLeavesTheTimeOut() throws Exception {
        DisplayTextLayout row = (DisplayTextLayout) LayoutInflater.from(context).inflate(R.layout.display_text, null);
        row.bind(new JSONObject("{\"type\": \"text\", \"value\": \"Bought {timer}\", \"timer\": {\"format\": \"at HH:mm\"}}"), null, null, null);
        row.show();
        assertEquals("Bought ", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
    }

    @Test
    public void aTicketsBarcodeOpensInTheBarcodeDialog() {
        launch("1001");
        RecyclerView list = productList();
        assertTrue(waitFor(() -> rows(list, DisplayBarcodeLayout.class).size() > 0));
        rows(list, DisplayBarcodeLayout.class).get(0).performClick();
        pump(500);
        BarcodeDialog dialog = find(BarcodeDialog.class);
        assertNotNull(dialog);
        assertTrue(waitFor(() -> {
            android.widget.ImageView image = dialog.getDialog().findViewById(R.id.displayBarcodeImage);
            return image != null && image.getDrawable() != null;
        }));
        assertEquals(Gravity.START, dialog.getDialog().getWindow().getAttributes().gravity);

        // a turn of the screen shows the barcode again; a restore after the app's process was gone closes it
        activity = controller.recreate().get();
        pump(1500);
        android.widget.ImageView turned = find(BarcodeDialog.class).getDialog().findViewById(R.id.displayBarcodeImage);
        assertNotNull(turned.getDrawable());
        Bundle saved = new Bundle();
        controller.pause().saveInstanceState(saved).stop();
        activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        pump(1500);
        assertNull(find(BarcodeDialog.class));
    }

    @Test
    public void aTicketIsStartedByButtonAndStampedByPattern() {
        launch("1001");
        RecyclerView list = productList();
        assertTrue(waitFor(() -> textRow(list, "Start the trip") != null));
        textRow(list, "Start the trip").performClick();
        // the start is recorded, sent as consumerstamp, and cleared by the ticket refresh that follows its acceptance
        assertFalse(stampKeys().isEmpty());
        assertTrue(waitFor(() -> stampKeys().isEmpty()));
        assertNull(find(app.dialogs.MessageDialog.class));

        assertTrue(waitFor(() -> textRow(list, "Stamp with a pattern") != null));
        // the refreshed ticket shows each display row once
        assertEquals(1, java.util.Collections.frequency(texts(list), "Zone AB"));
        textRow(list, "Stamp with a pattern").performClick();
        pump(300);
        PatternDialog pattern = find(PatternDialog.class);
        assertNotNull(pattern);
        PatternView view = pattern.getDialog().findViewById(R.id.patternView);
        draw(view, 1, 2, 3);
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("validationComplete") != null));
        assertEquals("TicketAcceptDialog",
                activity.getSupportFragmentManager().findFragmentByTag("validationComplete").getClass().getSimpleName());
    }

    @Test
    public void theAppLocksAfterTheTimeoutUntilThePinIsGiven() {
        // a 5 minute lock, the app last used 10 minutes ago
        PinLockManager.getInstance().setLockTimeout(context, 5);
        sdk.getConsumerSession().getUserCache().putLong("timeStamp",
                app.security.TimeProvider.getInstance().getCurrentTime() - 10 * 60 * 1000);
        launch("1001");
        assertTrue(waitFor(() -> find(AppPinDialog.class) != null));
        AppPinDialog lock = find(AppPinDialog.class);
        EditText pin = lock.getDialog().findViewById(R.id.app_pin_edit);
        pin.setText("1111");
        lock.getDialog().findViewById(R.id.app_pin_ok).performClick();
        pump(200);
        assertEquals(View.VISIBLE, lock.getDialog().findViewById(R.id.app_pin_warning).getVisibility());
        pin.setText(PIN);
        lock.getDialog().findViewById(R.id.app_pin_ok).performClick();
        pump(300);
        assertNull(find(AppPinDialog.class));
        assertFalse(PinLockManager.getInstance().isLockExpired());
    }

    @Test
    public void theTicketNotificationNfcAndAPushMessage() throws Exception {
        launch("2001");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(0) != null));
        Notification ticket = shadowOf(nm).getNotification(0);
        assertEquals(context.getString(R.string.app_name), ticket.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Show Day ticket", ticket.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        TicketNfcCardService nfc = Robolectric.setupService(TicketNfcCardService.class);
        byte[] select = FormatUtils.fromHex("00A40400" + String.format("%02X", context.getString(R.string.nfc_aid).length() / 2)
                + context.getString(R.string.nfc_aid));
        String reply = new String(nfc.processCommandApdu(select, null));
        assertTrue(reply, reply.startsWith("TKT1|"));

        Bundle push = new Bundle();
        push.putString("gcm.n.e", "1");
        push.putString("gcm.n.title", "Service change");
        push.putString("gcm.n.body", "Line 1 runs on a detour today.");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        Notification message = shadowOf(nm).getNotification(0);
        assertEquals("Service change", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Line 1 runs on a detour today.", message.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AppStartActivity.class.getName(),
                shadowOf(message.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aConsumerLostByTheBackendLeadsBackToLogin() {
        launch("1001");
        RecyclerView list = productList();
        assertTrue(waitFor(() -> rows(list, DisplayTextLayout.class).size() > 0));
        // the backend has lost the consumer and its one-time passwords: the next request gets error 5
        backend.StandInBackend.reset();
        pull(list);
        assertTrue(waitFor(() -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(AppStartActivity.class.getName());
        }));
    }

    // ---------------------------------------------------------------------------------------

    private java.util.Set<String> stampKeys() {
        return sdk.getConsumerSession().getUserCache().getStringSet("transaction_stamp_keys");
    }

    private RecyclerView productList() {
        BottomNavigationView nav = activity.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.menu_products);
        pump(300);
        Fragment products = activity.getSupportFragmentManager().findFragmentByTag("fragmentProducts");
        assertNotNull(products);
        return products.getView().findViewById(R.id.product_display_list);
    }

    private void pull(RecyclerView list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, list.getHeight(), 0));
        pump(300);
    }

    private void draw(PatternView view, int... dots) {
        view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = 50 + ((dots[i] - 1) % 3) * 100, y = 50 + ((dots[i] - 1) / 3) * 100;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 250, 50, 0));
    }

    private <T extends Fragment> T find(Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static <T extends View> List<T> rows(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> found) {
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) found.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
        }
    }

    private static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        for (TextView t : rows(root, TextView.class)) out.add(t.getText().toString());
        return out;
    }

    private static DisplayTextLayout textRow(View root, String text) {
        for (DisplayTextLayout row : rows(root, DisplayTextLayout.class)) {
            TextView name = row.findViewById(R.id.text_name);
            if (name.getText().toString().equals(text)) return row;
        }
        return null;
    }

    private ApiResponse call(Consumer<Matcher> op) {
        return TestWaits.call(op, 15000, 20);
    }

    private static void pump(long ms) {
        TestWaits.waitFor(() -> false, ms);
    }

    private static boolean waitFor(BooleanSupplier condition) {
        return TestWaits.waitFor(condition, 15000);
    }
}
