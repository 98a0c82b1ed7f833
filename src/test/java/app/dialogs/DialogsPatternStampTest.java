package app.dialogs;

import static net.valdeza.turunjoukkoliikenne.TestWaits.call;
import static net.valdeza.turunjoukkoliikenne.TestWaits.loadServerInfo;
import static net.valdeza.turunjoukkoliikenne.TestWaits.startCore;
import static net.valdeza.turunjoukkoliikenne.TestWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import net.valdeza.turunjoukkoliikenne.TestWaits;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.Matcher;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.model.BoughtProduct;
import net.valdeza.turunjoukkoliikenne.R;
import net.valdeza.turunjoukkoliikenne.pattern.PatternView;

/**
 * A bought ticket stamped by drawing the pattern (the stand-in backend gets consumerstamp with
 * stamper "self_123" and the accept dialog shows the ticket), and shown as a full-screen barcode.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsPatternStampTest {
    private WalletSdk sdk;

    @Before
    public void startApp() throws Exception {
        startCore();
        Context context = RuntimeEnvironment.getApplication();
        sdk = WalletSdk.getInstance();
    }

    @Test
    public void drawnPatternStampsTheTicketAndShowsItAccepted() {
        BoughtProduct ticket = buyTicket();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PatternDialog dialog = new PatternDialog();
        dialog.setTicket(ticket);
        dialog.show(activity.getSupportFragmentManager(), "show_draw_area");
        assertTrue(waitFor(() -> dialog.getDialog() != null));

        PatternView pattern = dialog.getDialog().findViewById(R.id.patternView);
        pattern.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pattern.layout(0, 0, 300, 300);
        // dots 1, 2, 3: the top row, left to right
        touch(pattern, MotionEvent.ACTION_DOWN, 50);
        touch(pattern, MotionEvent.ACTION_MOVE, 150);
        touch(pattern, MotionEvent.ACTION_UP, 250);

        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("validationComplete") != null));
        DialogFragment result = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("validationComplete");
        assertTrue(result instanceof TicketAcceptDialog);
        assertTrue(waitFor(() -> result.getDialog() != null));
        assertEquals(ticket.getName(), ((TextView) result.getDialog().findViewById(R.id.txtName)).getText().toString());
    }

    @Test
    public void barcodeDialogShowsTheTicketBarcodeFullScreen() {
        BoughtProduct ticket = buyTicket();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BarcodeDialog dialog = BarcodeDialog.show(activity, activity.getSupportFragmentManager(), ticket,
                new org.json.JSONObject(), null);
        assertTrue(waitFor(() -> dialog.getDialog() != null));
        android.widget.ImageView barcode = dialog.getDialog().findViewById(R.id.displayBarcodeImage);
        assertTrue(waitFor(() -> barcode.getDrawable() != null));
        assertEquals(ticket.getName(), ((TextView) dialog.getDialog().findViewById(R.id.title)).getText().toString());
        dialog.getDialog().findViewById(R.id.back_button).performClick();
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("BarcodeDialog") == null));
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 50, 0));
    }

    private BoughtProduct buyTicket() {
        loadServerInfo(sdk);
        HashMap<String, Object> params = new HashMap<>();
        params.put("consumer_str_email", "stamper@example.com");
        params.put("consumer_str_password", "stamp-secret-1");
        assertTrue(call(m -> sdk.getConsumerSession().registerConsumer(m, params, "force_skip_cache")).isAccepted());
        return TestWaits.buyTicket(sdk, "1001");
    }
}
