package app.util;

import static net.valdeza.turunjoukkoliikenne.TestWaits.resetStatic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import net.valdeza.turunjoukkoliikenne.TestWaits;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.Reader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.aztec.AztecReader;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;
import com.google.zxing.oned.Code39Reader;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.account.WalletSdk;
import app.api.WebServiceCache;
import app.auth.VirtualConsumerManager;
import app.milafen.PaymentLayer;
import app.milafen.QrCodeView;

/**
 * Ticket barcodes of every format the products use, the product image cache filled from the
 * stand-in backend's consumergetfile, the start-up connection check (ping) and the app PIN lock timeout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilJobsTest {

    @Before
    public void resetSingletons() throws Exception {
        backend.StandInBackend.reset();
        resetStatic(WalletSdk.class, "instance", null);
        resetStatic(WalletSdk.class, "initialized", Boolean.FALSE);
        resetStatic(WebServiceCache.class, "instance", null);
        resetStatic(VirtualConsumerManager.class, "instance", null);
        resetStatic(MerchantLogoCache.class, "instance", null);
    }

    @Test
    public void ticketBarcodeIsShownAndReadableInEveryFormat() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        BarcodeGenerator generator = new BarcodeGenerator(activity);
        String[][] cases = {
                {"QR", "ticket:42;zone AB"}, {"Aztec", "ticket:42;zone AB"},
                {"Code39", "TICKET42"}, {"Code128", "T-42-AB"}};
        Reader[] readers = {new QRCodeReader(), new AztecReader(), new Code39Reader(), new Code128Reader()};
        for (int i = 0; i < cases.length; i++) {
            RelativeLayout container = new RelativeLayout(activity);
            ImageView image = new ImageView(activity);
            container.addView(image);
            activity.setContentView(container);
            generator.showBarcode(new QrCodeView(activity, image, container, null), "p1", "g1",
                    cases[i][0], cases[i][1], "ticket_" + i);
            assertTrue(cases[i][0], waitFor(() -> image.getDrawable() instanceof BitmapDrawable));
            Bitmap bitmap = generator.getCachedBitmap("ticket_" + i);
            assertEquals(cases[i][0], cases[i][1], readers[i].decode(toBinary(bitmap, i >= 2)).getText());
        }
    }

    @Test
    public void productImageIsDownloadedOnceAndServedFromTheCache() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PaymentLayer.initialize(context);
        ImageView image = new ImageView(context);
        AtomicBoolean loaded = new AtomicBoolean();
        MerchantLogoCache cache = MerchantLogoCache.getInstance(context);
        String key = MerchantLogoCache.getCacheKey("42", "");

        assertNull(cache.loadLogo(key, image, 1, () -> loaded.set(true)));
        assertTrue(waitFor(loaded::get));
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertTrue(new File(context.getFilesDir(), "imageCache/product:42").length() > 0);
        // same timestamp again: from memory, no new download
        assertNotNull(cache.loadLogo(key, image, 1, () -> { }));
    }

    @Test
    public void startupConnectionCheckTellsOnlineFromOffline() {
        PaymentLayer.initialize(RuntimeEnvironment.getApplication());
        assertEquals("online", connectionCheck());
        backend.StandInBackend.setDown(true);
        try {
            assertEquals("offline", connectionCheck());
        } finally {
            backend.StandInBackend.setDown(false);
        }
    }

    private static String connectionCheck() {
        AtomicReference<String> state = new AtomicReference<>();
        NetworkCheckTask check = new NetworkCheckTask();
        check.setListener(new NetworkCheckTask.NetworkCheckListener() {
            @Override
            public void onConnected() {
                state.set("online");
            }

            @Override
            public void onDisconnected() {
                state.set("offline");
            }
        });
        check.start();
        assertTrue(waitFor(() -> state.get() != null));
        return state.get();
    }

    @Test
    public void pinLockTimeoutIsKeptPerUserAndAnnounced() {
        Context context = RuntimeEnvironment.getApplication();
        PaymentLayer.initialize(context);
        WalletSdk.getInstance().setConsumerId("rider@example.com");
        java.util.List<Boolean> announced = new java.util.ArrayList<>();
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).registerReceiver(
                new android.content.BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, android.content.Intent intent) {
                        announced.add(intent.getBooleanExtra("APP_PIN_LOCK_ENABLED", false));
                    }
                }, new android.content.IntentFilter("APP_PIN_LOCK"));
        PinLockManager lock = PinLockManager.getInstance();

        lock.setLockTimeout(context, 5);
        lock.updateTimeStamp();
        assertEquals(5, context.getSharedPreferences("localprefs_rider@example.com", 0).getInt("timeout", -1));
        assertEquals(5, lock.getLockTimeout());
        assertFalse(lock.isLockExpired());
        lock.resetTimeStamp();
        assertTrue(lock.isLockExpired());

        lock.unlock(context);
        assertFalse(lock.isLockSet());
        waitFor(() -> announced.size() == 2);
        assertEquals(java.util.Arrays.asList(true, false), announced);
    }

    /** The bitmap's pixels, enlarged 4x (linear codes turned back upright), as zxing input. */
    private static BinaryBitmap toBinary(Bitmap bitmap, boolean rotated) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] px = new int[w * h];
        bitmap.getPixels(px, 0, w, 0, 0, w, h);
        int ow = rotated ? h : w, oh = rotated ? w : h, s = 4;
        int[] out = new int[ow * s * oh * s];
        for (int y = 0; y < oh * s; y++) {
            for (int x = 0; x < ow * s; x++) {
                int sx = x / s, sy = y / s;
                // the linear codes were turned 90 degrees clockwise
                out[y * ow * s + x] = rotated ? px[sx * w + (w - 1 - sy)] : px[sy * w + sx];
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(ow * s, oh * s, out)));
    }

    static boolean waitFor(BooleanSupplier condition) {
        return TestWaits.waitFor(condition, 20000, 50);
    }
}
